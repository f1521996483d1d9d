/*
 * Builds the login form as a vertical LinearLayout of labels, text fields and a button row, and
 * hands it out only wrapped in an MDecorationView through getLoginViewWithDecoration. Callers fill
 * it with setParameters, which switches between local mode (server OS credentials shown, host in
 * the help line) and live mode (OS credentials hidden, domain shown). They then attach actions to
 * Configura and Conferma with the runnable setters and read the typed values back through the
 * getters. Confirming the Azienda field opens the date picker, which is the only way to type into
 * Data.
 */
package net.brileria.passmobile.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MLoginView extends LinearLayout {
	private static final String LOG_TAG = "PM_MLoginView";
	
	public static final String TEXT_HELP_LIVE = "Inserire le credenziali al Dominio";
	public static final String TEXT_HELP = "Inserire le credenziali al sistema operativo del server";
	public static final String TEXT_HELP_SUFFIX = " (se necessario)";
	public static final String TEXT_TITLE = "ACCESSO A BRILERIA LOCALE";
	public static final String TEXT_TITLE_LIVE = "ACCESSO A BRILERIA LIVE";
	/**
	 * These label fields are not final, so the static block below can extend the OS pair, while
	 * the Brileria pair keeps the plain text.
	 */
	public static String TEXT_USER_PASS = "Utente";
	public static String TEXT_PASSWORD_PASS = "Password";
	public static String TEXT_USER_OS = "Utente";
	public static String TEXT_PASSWORD_OS = "Password";
	static {
		// Runs once at class load. The OS labels become "Utente sistema operativo" and "Password
		// sistema operativo", while the Brileria labels stay "Utente" and "Password". The
		// constructor reads these fields, so any change to them must happen before a view is
		// built.
		MLoginView.TEXT_USER_OS = MLoginView.TEXT_USER_OS + " sistema operativo";
		MLoginView.TEXT_PASSWORD_OS = MLoginView.TEXT_PASSWORD_OS + " sistema operativo";
	}
	
	//Grafica
	private EditText fieldServer;
	private EditText fieldPort;
	private EditText fieldCommand;
	private Button connetti;
	private Button config;
	/**
	 * A Button used as a coloured header bar; setParameters switches its text between TEXT_TITLE
	 * and TEXT_TITLE_LIVE.
	 */
	private Button title;
	private EditText fieldLoginPass;
	private EditText fieldPasswordPass;
	private TextView labelAzienda;
	private EditText fieldAzienda;
	private TextView labelData;
	private EditText fieldData;
	private TextView labelLogin;
	private EditText fieldLogin;
	private TextView labelPassword;
	private EditText fieldPassword;
	/**
	 * Hidden in the constructor, yet setParameters still writes the connection text into it.
	 */
	private TextView labelDescription;
	private TextView help;
	
	//Singleton per il costruttore
	private static MLoginView singleton = null;
	/**
	 * Both statics are replaced on every call to getLoginViewWithDecoration, so they hold only the
	 * most recently built pair.
	 */
	private static MDecorationView singletonDecoration = null;
		
	/**
	 * Questo è il costruttore della view.
	 * Attenzione, non utilizzare il costruttore. Utilizzare la funzione getLoginViewWithDecoration() per ottenere la MLoginView con la decorazione.
	 */
	private MLoginView(Context context) {
		super(context);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		this.setOrientation(VERTICAL);
		
		title = new Button(context);
		title.setText(TEXT_TITLE);
		// The padding is read first and written back with top and bottom set to 0, keeping the
		// button's horizontal padding while making the header bar flatter.
		int paddingLeft = title.getPaddingLeft();
		int paddingRight = title.getPaddingRight();
		title.setBackgroundColor(MDecorationView.BUTTON_BACKGROUND_COLOR);
		title.setPadding(paddingLeft, 0, paddingRight, 0);
		title.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.addView(title);
		
		help = new TextView(context);
		// This first text has no host; setParameters rebuilds it with the host or domain in bold.
		String msg = TEXT_HELP+TEXT_HELP_SUFFIX;
		help.setText(msg);
		help.setTextColor(MDecorationView.LABEL_COLOR);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin=5;
		params.bottomMargin=5;
		help.setLayoutParams(params);
		this.addView(help);
		
		this.setBackgroundColor(Color.WHITE);
		TextView labelServer = new TextView(context);
		labelServer.setText("Indirizzo");
		fieldServer = MDecorationView.createInputField(context);
	    
		TextView labelPort = new TextView(context);
		labelPort.setText("Porta");
		fieldPort = MDecorationView.createInputField(context);	    
		
		TextView labelCommand = new TextView(context);
		labelCommand.setText("Comando");
		fieldCommand = MDecorationView.createInputField(context);
		
		TextView labelLoginPass = new TextView(context);
		labelLoginPass.setText(TEXT_USER_PASS);
		fieldLoginPass = MDecorationView.createInputField(context);
		
		TextView labelPasswordPass = new TextView(context);
		labelPasswordPass.setText(TEXT_PASSWORD_PASS);
		fieldPasswordPass = MDecorationView.createInputField(context,true);
		
		labelAzienda = new TextView(context);
		labelAzienda.setText("Azienda");
		fieldAzienda = MDecorationView.createInputField(context,false);
		// Pressing Done or Enter in Azienda fires fieldData's click listener, so the date picker
		// opens as the next step; returning true consumes the action, and any other key is
		// reported as unhandled.
		fieldAzienda.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE ||
	            	(event != null && event.getKeyCode() == 66  && event.getAction()==KeyEvent.ACTION_DOWN)) {//66 ENTER
	            	fieldData.callOnClick();
	            	handled = true;
	            }					
				return handled;
			}			
		});
		
		labelData = new TextView(context);
		labelData.setText("Data");
		fieldData = MDecorationView.createInputField(context,false);
		// Not focusable, so tapping never opens the keyboard; the value comes only from the
		// DialogDate picker or from setParameters.
		fieldData.setFocusable(false);
		fieldData.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				
				DialogDate date = new DialogDate();
				date.setEditText(fieldData, false);
			    // The picker is shown through the fragment manager of the activity that GuiHandler
			    // reports as current, so a current activity must be set by the time the field is
			    // tapped.
			    date.show(GuiHandler.getInstance().getCurrentActivity().getFragmentManager(), "datePicker");
			}
		});
		
		labelLogin = new TextView(context);
		labelLogin.setText(TEXT_USER_OS);
		fieldLogin = MDecorationView.createInputField(context);
		
		labelPassword = new TextView(context);
		labelPassword.setText(TEXT_PASSWORD_OS);
		fieldPassword = MDecorationView.createInputField(context,true);
		
		// The addView order fixes the on-screen order: description, server, port, command,
		// Brileria credentials, OS credentials, Azienda, Data, then the button row.
		labelDescription = new TextView(context);
		labelDescription.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelDescription);
		labelServer.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelServer);
		this.addView(fieldServer);
		labelPort.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelPort);
		this.addView(fieldPort);
		labelCommand.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelCommand);
		this.addView(fieldCommand);
		labelLoginPass.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelLoginPass);
		this.addView(fieldLoginPass);
		labelPasswordPass.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelPasswordPass);
		this.addView(fieldPasswordPass);
		labelLogin.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelLogin);
		this.addView(fieldLogin);
		labelPassword.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelPassword);
		this.addView(fieldPassword);
		labelAzienda.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelAzienda);
		this.addView(fieldAzienda);
		labelData.setLayoutParams(MDecorationView.getLabelLayoutParams());
		this.addView(labelData);
		this.addView(fieldData);
		
		// With debug false only the else branch runs: the description and the server, port and
		// command rows are hidden, leaving the credentials, Azienda and Data visible, while
		// setParameters and the getters still write and read those hidden fields.
		boolean debug = false;
		if (debug){
			labelDescription.setVisibility(View.GONE);
			fieldServer.setEnabled(false);
			fieldPort.setEnabled(false);
			fieldCommand.setEnabled(false);
		}
		else{
			labelDescription.setVisibility(View.GONE);
			labelServer.setVisibility(View.GONE);
			fieldServer.setVisibility(View.GONE);
		    labelPort.setVisibility(View.GONE);
		    fieldPort.setVisibility(View.GONE);
		    labelCommand.setVisibility(View.GONE);
		    fieldCommand.setVisibility(View.GONE);
		    
		}
		
		LinearLayout buttons = new LinearLayout(context);
		LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttons.setLayoutParams(buttonsParams);
		// The margins are set after setLayoutParams, which still takes effect because the view
		// keeps this same params object and reads it at layout time.
		buttonsParams.topMargin = 5;
		buttonsParams.leftMargin = 5;
		buttonsParams.bottomMargin = 5;
		buttonsParams.rightMargin = 5;
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		
			config = new Button(context);
			config.setText("Configura"); 
			config.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));		
			buttons.addView(config);
			
			// An empty spacer with weight 1 takes all the spare width, pushing Configura to the
			// left edge and Conferma to the right.
			TextView labelNascosta = new TextView(context);
			labelNascosta.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)labelNascosta.getLayoutParams()).weight = 1;			
			buttons.addView(labelNascosta);
			
			connetti = new Button(context);
			connetti.setText("Conferma");
			connetti.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));		
			buttons.addView(connetti);		
		    
			// One shared ColorStateList colours every label, including the hidden ones, so they
			// all match if made visible.
			ColorStateList labelColors = MDecorationView.getLabelColors(context);
			labelDescription.setTextColor(labelColors);
			labelServer.setTextColor(labelColors);
			labelPort.setTextColor(labelColors);
			labelCommand.setTextColor(labelColors);
			labelLoginPass.setTextColor(labelColors);
			labelPasswordPass.setTextColor(labelColors);
			labelLogin.setTextColor(labelColors);
			labelPassword.setTextColor(labelColors);
			labelAzienda.setTextColor(labelColors);
			labelData.setTextColor(labelColors);			

		// The paddings are read from config before its background drawable is replaced, and the
		// same left and right values are then applied to connetti as well, so both buttons end up
		// with equal horizontal padding and no vertical padding.
		paddingLeft = config.getPaddingLeft();
		paddingRight = config.getPaddingRight();
		config.setBackgroundDrawable(MDecorationView.getButtonBackgroundColors());
		config.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
		config.setPadding(paddingLeft, 0, paddingRight, 0);				
		
		connetti.setBackgroundDrawable(MDecorationView.getButtonBackgroundColors());
		connetti.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
		connetti.setPadding(paddingLeft, 0, paddingRight, 0);
		
		
		
		// The button row is added last, so it sits below the Data field.
		this.addView(buttons);
	}
	
	/**
	 * Each call builds a fresh form and a fresh decoration around it, overwriting both statics;
	 * callers receive only the decoration.
	 */
	public static MDecorationView getLoginViewWithDecoration(Context context){
		singleton = new MLoginView(context);
		singletonDecoration = new MDecorationView(context,singleton);
		return singletonDecoration;
	}
	
	/**
	 * Returns the same white used as the layout background in the constructor, regardless of any
	 * later background change.
	 */
	public int getBackgroundColor(){
		return Color.WHITE;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	/**
	 * Fills the Brileria password field, whereas setPassword fills the OS password field.
	 */
	public void setPasswordPass(String pw){
		this.fieldPasswordPass.setText(pw);;
	}
	
	public void setPassword(String pw){
		this.fieldPassword.setText(pw);;
	}
	
	/**
	 * Imposta i parametri da visualizzare
	 */
	public void setParameters(String server, String port, String command,
			String login, String loginPass, boolean isLive,
			String dominio, String azienda, String data,
			String password, String passwordPass) {
		// Every text field is overwritten, including the hidden server, port and command fields,
		// so the getters return these values unless the user edits them.
		fieldServer.setText(server);
		fieldPort.setText(port);
		fieldCommand.setText(command);
		fieldLogin.setText(login);
		fieldLoginPass.setText(loginPass);
		fieldPassword.setText(password);
		fieldPasswordPass.setText(passwordPass);
		
		// Live mode hides the OS user and password rows; the local branch makes them visible
		// again, so a later call with isLive false restores them.
		if (isLive){
			labelLogin.setVisibility(View.GONE);
			fieldLogin.setVisibility(View.GONE);			
			labelPassword.setVisibility(View.GONE);
			fieldPassword.setVisibility(View.GONE);
			
			// Titolo
			title.setText(TEXT_TITLE_LIVE);

			// Messaggio connessione
			labelDescription.setText("Connessione a Brileria Live : " + dominio);

			//Messaggio richiesta login
			help.setText(Html.fromHtml(TEXT_HELP_LIVE + " <b>" + dominio + "</b>"));
		}
		else {
			labelLogin.setVisibility(View.VISIBLE);
			fieldLogin.setVisibility(View.VISIBLE);
			labelPassword.setVisibility(View.VISIBLE);
			fieldPassword.setVisibility(View.VISIBLE);
			
			// Titolo
			title.setText(TEXT_TITLE);

			// For example, server srv and port 9000 give host srv:9000, shown as "Connessione a
			// srv:9000" and in bold inside the help line before the " (se necessario)" suffix.
			String host = server + ":" + port;
			// Messaggio connessione
			labelDescription.setText("Connessione a " + host);

			// Messaggio richiesta login
			help.setText(Html.fromHtml(TEXT_HELP + " <b>" + host + "</b>" + TEXT_HELP_SUFFIX));
		}		
		
		// Azienda and Data are filled in both modes.
		fieldAzienda.setText(azienda);
		fieldData.setText(data);
	}
	
	/**
	 * callOnClick runs whatever listener setConnettiRunnable attached, so code can submit the form
	 * as if Conferma were tapped; with no listener set nothing runs.
	 */
	public void callConnettiRunnable(){
		this.connetti.callOnClick();
	}
	
	/**
	 * Each call replaces the previous listener; the runnable runs on the UI thread when the button
	 * is clicked.
	 */
	public void setConnettiRunnable(final Runnable runnable){
		this.connetti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	runnable.run();
           } 
    });
	}
	
	public void setConfigRunnable(final Runnable runnable){
		this.config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	runnable.run();
           } 
    });
	}
	
	/**
	 * GONE removes the button from the row; the weighted spacer keeps the remaining button at its
	 * edge.
	 */
	public void hideConfig(){
		this.config.setVisibility(GONE);
	}
	
	
	public void hideConnetti(){
		this.connetti.setVisibility(GONE);
	}
	
	/**
	 * Imposta come non editabili i campi utente ed azienda
	 */
	public void setNoEditableUsersAndAzienda(){
		// Scans only the direct children of this layout and keeps the EditTexts that are the OS
		// user, Brileria user or Azienda field; the password and Data fields stay as they are.
		int size = this.getChildCount();
		ArrayList<View> children = new ArrayList<View>();
		for (int i=0;i<size;i++){
			View view = this.getChildAt(i);
			if (view instanceof EditText && (view == fieldLogin || view == fieldLoginPass || view == fieldAzienda))
				children.add(view);
		}
		size = children.size();
		for (int i=0;i<size;i++){
			View view = children.get(i);
			// Turning off both focus and enabled state stops typing and keyboard focus; nothing in
			// this class turns them back on.
			view.setFocusable(false);
			view.setEnabled(false);
		}
	}
	
	/**
	 * Reads the field's current text, so the result reflects any user edits made after
	 * setParameters.
	 */
	public String getServer(){
		return this.fieldServer.getText().toString();
	}
	
	public String getPort(){
		return this.fieldPort.getText().toString();
	}
	
	public String getCommand(){
		return this.fieldCommand.getText().toString();
	}	
	
	public String getLogin(){
		// Returns an empty string instead of throwing when the field is null; the constructor
		// always sets it.
		return (this.fieldLogin != null) ? this.fieldLogin.getText().toString() : "";
	}
	
	public String getPassword(){
		return (this.fieldPassword != null) ? this.fieldPassword.getText().toString() : "";
	}
	public String getLoginPass(){
		return (this.fieldLoginPass != null) ? this.fieldLoginPass.getText().toString() : "";
	}
	public String getPasswordPass(){
		return (this.fieldPasswordPass != null) ? this.fieldPasswordPass.getText().toString() : "";
	}
	public String getAzienda(){
		return (this.fieldAzienda != null) ? this.fieldAzienda.getText().toString() : "";
	}
	public String getData(){
		return (this.fieldData != null) ? this.fieldData.getText().toString() : "";
	}
	
	/**
	 * Clears both password fields but leaves the users, Azienda and Data untouched.
	 */
	public void resetPasswords(){
		this.fieldPasswordPass.setText("");
		this.fieldPassword.setText("");
	}
	
}
