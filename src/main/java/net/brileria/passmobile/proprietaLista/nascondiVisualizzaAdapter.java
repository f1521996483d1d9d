/*
 * List adapter showing one row per element of a ProprietaLista, hidden ones included. Each row has
 * the element's description and a switch whose on position means visible. Flipping the switch
 * writes the new hidden state back through cambiaStatoElemento, keyed by the element's code.
 */
package net.brileria.passmobile.proprietaLista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import net.brileria.passmobile.R;

class nascondiVisualizzaAdapter extends BaseAdapter {

	Context context;
	ProprietaLista mproprietaLista=null;
	/**
	 * Static and reassigned by every constructor, so all instances use the inflater of the last
	 * adapter created.
	 */
	private static LayoutInflater inflater=null;



	@Override
	public int getCount() {
		return mproprietaLista.getNumeroElementi();
	}
	
	@Override
	public Object getItem(int position) {
		return mproprietaLista.getArrayElementi().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if (vi == null )
		    vi = inflater.inflate(R.layout.rownascondivisualizza, null);
	    
	    //MODIFICO LABEL
	    TextView text=(TextView)vi.findViewById(R.id.textviewnascondivisualizza);
	    // Rows follow getArrayElementi order, so a position maps directly to a list slot.
	    ProprietaElementoLinea prop=mproprietaLista.getArrayElementi().get(position);
	    text.setText(prop.getDescrizioneCampo());
	    	    
	    // MODIFICO L'HIDE/SHOW
	    Switch switchEl=(Switch)vi.findViewById(R.id.switchnascondivisualizza);
	    // Checked means visible, so a hidden element shows the switch off.
	    switchEl.setChecked(!prop.isNascosto());
	    switchEl.setTag(prop);//memorizzo lo stato nel tag per poterlo usare poi più facilmente (quando poter modificare lo stato)
	    
		//CREO L'ONCLICK LISTENER PER LO SWITCH
	    switchEl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProprietaElementoLinea prop=(ProprietaElementoLinea)v.getTag();
				Switch sw=(Switch)v;
				// The switch toggles before the click listener runs, so isChecked is already the
				// new state; turning it off passes true and hides the element.
				mproprietaLista.cambiaStatoElemento(prop.getCodice(),!sw.isChecked());
			}
		});
	    	    	    
	    
	    return vi;
	}
	
	public nascondiVisualizzaAdapter(Context context,ProprietaLista proprietaLista) {
		this.context=context;
		mproprietaLista=proprietaLista;
		inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
