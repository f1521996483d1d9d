/*
 * Shows the aziende of the current login as a tappable list. Tapping one copies its name and data
 * into the application's current azienda, refreshes the channel and paths, saves the installation
 * info and opens ListAppActivity. onCreate builds the ListView in code inside the layout's
 * container and backs it with AziendeAdapter, whose rows are also built in code, one per entry.
 * The screen is set up only when the AppManager state is at least 2; otherwise it shows the
 * system-error dialog and finishes. onStart registers the activity with GuiHandler as the current
 * one.
 */
package net.brileria.passmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxInstallation;

public class ListAzieActivity extends AppCompatActivity {
	
	private Toolbar _toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("ListAzieActivity", "onCreate");
				
		// Below state 2 the login and its aziende are not read at all; the else branch only logs
		// the state and closes the activity through the error dialog.
		if (AppManager.getInstance().getCurrentState() >= 2){
		
			setContentView(R.layout.activity_list_azie);
			
			_toolbar = (Toolbar) findViewById(R.id.listazie_toolbar);
			setSupportActionBar(_toolbar);
			
			setTitle(GlobalInfo.ACTIVITY_LISTAZIE_TITLE);
			// preparo il contenitore per la ListView
			LinearLayout generalLayout = (LinearLayout) findViewById(R.id.listazie_layout);		
			
			// ListView inizializzata
			ListView azieListView = new ListView(getApplicationContext());
			// ActionBar.LayoutParams serves here only as plain MATCH_PARENT by MATCH_PARENT
			// params, so the list fills the container in both directions.
			ViewGroup.LayoutParams listLParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			
			azieListView.setLayoutParams(listLParams);
			generalLayout.addView(azieListView);
			

			MSxInstallation.Login currentLogin = AppManager.getInstance().getCurrentLogin();
			// The adapter and the click listener share this same list object, so the position
			// passed to onItemClick indexes the entry that the tapped row displays.
			final ArrayList<MSxInstallation.Azienda> currentAziendeList = (ArrayList) currentLogin.getAziende();
			AziendeAdapter aziendeAdapter = new AziendeAdapter(getApplicationContext(), currentAziendeList);		
			azieListView.setAdapter(aziendeAdapter);			
			
			azieListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				@Override									
				public void onItemClick(	AdapterView<?> parent,
									   		View view,
									   		int position,
									   		long id){
					boolean isChanged = false;	
					
					MSxInstallation.Azienda currentAzienda = AppManager.getInstance().getAzienda();
					MSxInstallation.Azienda selectedAzienda = currentAziendeList.get(position);
					
					// isChanged is true only when a current azienda already has a non-empty name
					// that differs from the selected one. For example, current "A" and selected
					// "B" gives true and clears the apps; a current empty name (a first selection)
					// or the same name gives false and keeps them.
					if (currentAzienda.getNome().length() > 0 && !selectedAzienda.getNome().equals(currentAzienda.getNome()))
						isChanged = true;
					
					// The selected values are copied into the existing current object rather than
					// replacing it, so every holder of that reference sees the new name and data.
					currentAzienda.setNome(selectedAzienda.getNome());
					currentAzienda.setData(selectedAzienda.getData());
					
					if (isChanged){
						// On a switch to a different azienda the apps list starts empty, so apps
						// stored for the previous one are not kept.
						currentAzienda.setApps(new ArrayList<>());
					}
					
					// The channel and paths are refreshed after the new name and data are in place
					// and before the save, in that order.
					AppManager.getInstance().updateChannel();
					AppManager.getInstance().createPaths();
					try 
					{
						AppManager.getInstance().saveInstInfoToFile();
					} catch (IOException e) {
						// A failed save is reported, so the azienda is not set and
						// ListAppActivity is not started.
						Log.e("ListAzieActivity", "saveInstInfoToFile", e);
						new ErrorView(ListAzieActivity.this, "Errore", e.getMessage()).show();
						return;
					}					
					
					// The current azienda stays the object updated above, not the list entry
					// itself.
					AppManager.getInstance().setAzienda(currentAzienda);
					Intent i = new Intent(ListAzieActivity.this, ListAppActivity.class);
					startActivity(i);
				}
			});
		}else{
			Log.e("ListAzieActivity", "Stato: " + AppManager.getInstance().getCurrentState());
			AppManager.getInstance().showSyserrDialogThenFinishActivity(ListAzieActivity.this);
		}
		
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Registered in onStart rather than onCreate, so the activity becomes current again each
	    // time it returns to the foreground, for example when coming back from ListAppActivity.
	    GuiHandler.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("ListaAzieActivity", "onDestroy");
	}	

	/**
	 * Adapter over the shared azienda list that builds each row in code: a logo on the left and a
	 * column with the name and the data.
	 */
	private class AziendeAdapter extends ArrayAdapter<MSxInstallation.Azienda>{

		private Context context;
		private ArrayList<MSxInstallation.Azienda> aziendaList;
		
		/**
		 * Costruttore, invoca quello della classe padre utiliz
		 * zando i parametri passati come argomento
		 * 
		 * @param context Context
		 * @param aziendaList Lista degli oggetti Azienda
		 * @see ArrayAdapter  
		 */
		public AziendeAdapter(	Context context, ArrayList<MSxInstallation.Azienda> aziendaList){
			// Resource id 0 is passed because getView builds every row itself and never asks the
			// superclass to inflate a layout.
			super(context, 0, aziendaList);
			this.aziendaList = aziendaList;
			this.context = context;
		}
				
		@Override
		public int getCount(){
			// The count and the items come from the aziendaList field rather than the superclass
			// storage, so both follow whichever list setList last assigned.
			return aziendaList.size();
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent){
			//Valore standard di margine (sia orizzontale sia verticale)
			int marginStandard = GlobalUtils.dp2px(context, 16);
					
			// preparo layout a 2 colonne: logo ed etichette
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams layoutLParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			
			layout.setLayoutParams(layoutLParams);
			
			// logo
			ImageView logo  = new ImageView(context);
			logo.setImageResource(R.mipmap.ic_launcher_new);
			LinearLayout.LayoutParams logoLParams = new LinearLayout.LayoutParams(
							   									LinearLayout.LayoutParams.WRAP_CONTENT,
							   									LinearLayout.LayoutParams.WRAP_CONTENT);
			logoLParams.setMargins(marginStandard, marginStandard, marginStandard, marginStandard);
			logo.setLayoutParams(logoLParams);
			layout.addView(logo);
						
			// recupero l'azienda dall'indice passato
			MSxInstallation.Azienda riga = getItem(position);
			
			// etichette
			LinearLayout layoutLabels = new LinearLayout(context);
			// The label column is vertical, fills the space right of the logo and centres its two
			// labels vertically against it.
			layoutLabels.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutLabelsLParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			layoutLabels.setOrientation(LinearLayout.VERTICAL);
			
						
			layoutLabels.setLayoutParams(layoutLabelsLParams);
			
			// nome azienda
			TextView azieNameTv = new TextView(context);
			azieNameTv.setText(riga.getNome());
			azieNameTv.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);				
			LinearLayout.LayoutParams azieNameTvLParams = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
			azieNameTv.setLayoutParams(azieNameTvLParams);				
			layoutLabels.addView(azieNameTv);
			
			
			// data
			TextView azieDataTv = new TextView(context);
			azieDataTv.setText(riga.getNome());
			azieDataTv.setLayoutParams(azieNameTvLParams);
			azieDataTv.setText(riga.getData());
			azieDataTv.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
			layoutLabels.addView(azieDataTv);
			
			// aggiungo colonna etichette al layout riga:
			layout.addView(layoutLabels);
			return layout;	
		}
	
		
		@Override
		 public MSxInstallation.Azienda getItem(int position) {
			 return aziendaList.get(position);
		 }
		 
		/**
		 * Imposta la lista
		 * @param list lista
		 */
		public void setList(ArrayList<MSxInstallation.Azienda> list) {
			// Copies the entries into a fresh list, so later changes to the argument do not reach
			// the adapter; getCount and getItem then read this copy.
			this.aziendaList = new ArrayList<MSxInstallation.Azienda>();
			
			for (int i = 0; i <list.size();i++)
				this.aziendaList.add(list.get(i));
		}
		
	}
	
}
