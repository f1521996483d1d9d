/*
 * A connection-settings form, built as a vertical LinearLayout and returned wrapped in an
 * MDecorationView by a static factory. It offers two exclusive modes: Live (address, port, domain)
 * and a private server (PassMobile and MxServer address and port, plus an optional alias). One
 * shared checked-change listener keeps the visible Live box and a hidden private box opposite, and
 * enables the field group that matches. Callers fill the fields through the setParameters methods
 * and may ask for Conferma to be clicked automatically when the window first gains focus. After
 * the Runnable given to setRunnable runs, they read the result through getUserChoice and the
 * getters.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.global.GlobalSettings;

public class MConfigConnectionView extends LinearLayout {
	
	public static final String TEXT_TITLE = "CONFIGURAZIONE CONNESSIONE";
	public static final String TEXT_HELP_LIVE = "Deselezionare Live per effettuare una connessione ad un server presso l'utente";
	public static final String TEXT_HELP_LOCAL = "Selezionare Live per effettuare una connessione ad un server presso Brileria";
	
	public static final int USER_CHOICE_BRILERIA = 1;
	public static final int USER_CHOICE_PRIVATE = 2;
	public static final int USER_CHOICE_ALIAS_NO = 3;
	public static final int USER_CHOICE_ALIAS_SI = 4;
	
	/**
	 * Written only by the Conferma click handler, as a snapshot of the Live box at that moment.
	 */
	private int userChoice;
	private int userChoiceAlias;
	/**
	 * Set by clickNextButtonAtShow(). Together with first, it lets onWindowFocusChanged try an
	 * automatic Conferma click at most once per instance.
	 */
	private boolean clickNextButtonAtShow;
	private boolean first;
	
	/**
	 * Both statics are overwritten on every factory call, so setTabletVersion and isTabletVersion
	 * act on the decoration from the latest call, whichever instance they are called on.
	 */
	private static MConfigConnectionView singleton = null;
	private static MDecorationView singletonDecoration = null;
	
	private TextView help;
	/**
	 * The visible "Live" box. Its checked state decides userChoice and which field group is
	 * enabled.
	 */
	private CheckBox brileriaServerCheckBox;
	private CheckBox isSicuroCheckBox;
	private Button buttonDataDirPaths;
	private TextView labelDataDirPath;
	private EditText fieldDataDirPath;
	
	private TextView labelAddressLive;
	private EditText fieldAddressLive;
	private TextView labelPortaLive;
	private EditText fieldPortaLive;
	private EditText fieldDominio;

	/**
	 * Always driven to the opposite state of the Live box by checkBoxListener. When it is checked,
	 * the private-server and alias controls are enabled.
	 */
	private CheckBox privateServerCheckBox;
	private EditText fieldIndirizzo;
	private EditText fieldPorta;
	private TextView labelIndirizzoMxServer;
	private EditText fieldIndirizzoMxServer;
	private TextView labelPortaMxServer;
	private EditText fieldPortaMxServer;
	
	private CheckBox aliasServerCheckBox;
	private TextView labelAliasIndirizzo;
	private EditText fieldAliasIndirizzo;
	private TextView labelAliasPorta;
	private EditText fieldAliasPorta;
	
	private Button nextButton;
	private Button referenceButton; // pulsante invisibile usato per misurare l'altezza di un pulsante
	
	/**
	 * Run after Conferma has stored both choices. It may be null, in which case the click only
	 * records the choices.
	 */
	private Runnable runnable;
	private CompoundButton.OnCheckedChangeListener checkBoxListener;
	
	/**
	 * Private, so instances come only from getConfigConnectionViewWithDecoration.
	 */
	private MConfigConnectionView(Context context) {
		super(context);
		// -1 means Conferma has not been pressed yet. After a press the values are
		// USER_CHOICE_BRILERIA or USER_CHOICE_PRIVATE, and USER_CHOICE_ALIAS_SI or
		// USER_CHOICE_ALIAS_NO.
		userChoice = -1;
		userChoiceAlias = -1;
		clickNextButtonAtShow = false;
		first = true;
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		
		Button title = new Button(context);
		title.setText(TEXT_TITLE);
		// The Button's own left and right padding are read before any restyling and put back with
		// zero top and bottom padding, so the title row keeps its horizontal inset but stays thin.
		int paddingLeft = title.getPaddingLeft();
		int paddingRight = title.getPaddingRight();
		title.setBackgroundColor(MDecorationView.BUTTON_BACKGROUND_COLOR);
		title.setPadding(paddingLeft, 0, paddingRight, 0);
		title.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addView(title);
		
		help = new TextView(context);
		// The help text starts empty. The listener fills it when setIsBrileriaServer(true) runs at
		// the end of the constructor.
		String msg = "";
		help.setText(msg);
		help.setTextColor(MDecorationView.LABEL_COLOR);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.leftMargin = 5;
		help.setLayoutParams(layout);
		addView(help);
		
		this.setBackgroundColor(Color.WHITE);
		
		TextView labelLogin;
		TextView labelDominio;
		TextView labelIndirizzo;
		TextView labelPorta;

		labelLogin = new TextView(context);
		labelLogin.setText("Connessione a server");
		
		brileriaServerCheckBox = new CheckBox(context);
		brileriaServerCheckBox.setText("Live");
		
		isSicuroCheckBox = new CheckBox(context);
		isSicuroCheckBox.setText("Sicuro");
		
		buttonDataDirPaths = new Button(context);
		buttonDataDirPaths.setText("Cartelle");
		
		labelDataDirPath = new TextView(context);
		labelDataDirPath.setText("Cartella dati");
		
		fieldDataDirPath = MDecorationView.createInputField(context);

		labelAddressLive = new TextView(context);
		labelAddressLive.setText("Indirizzo");
		
		fieldAddressLive = MDecorationView.createInputField(context);

		labelPortaLive = new TextView(context);
		labelPortaLive.setText("Porta");
		
		fieldPortaLive = MDecorationView.createInputField(context);
		
		labelDominio = new TextView(context);
		labelDominio.setText("Dominio");
		
		fieldDominio = MDecorationView.createInputField(context);
		
		privateServerCheckBox = new CheckBox(context);
		privateServerCheckBox.setText("Brileria locale");
		// Hidden from the user. It is toggled only through the Live box and
		// setIsBrileriaServer.
		privateServerCheckBox.setVisibility(View.GONE);
		
		labelIndirizzo = new TextView(context);
		labelIndirizzo.setText("Indirizzo server PassMobile");

		fieldIndirizzo = MDecorationView.createInputField(context);
		
		labelPorta = new TextView(context);
		labelPorta.setText("Porta server PassMobile");

		fieldPorta = MDecorationView.createInputField(context);
		
		labelIndirizzoMxServer = new TextView(context);
		labelIndirizzoMxServer.setText("Indirizzo MxServer");

		fieldIndirizzoMxServer = MDecorationView.createInputField(context);
		
		labelPortaMxServer = new TextView(context);
		labelPortaMxServer.setText("Porta MxServer");

		fieldPortaMxServer = MDecorationView.createInputField(context);
		
		// The port fields take numeric input only. The alias port gets the same setting further
		// down.
		fieldPortaLive.setInputType(InputType.TYPE_CLASS_NUMBER);
		fieldPorta.setInputType(InputType.TYPE_CLASS_NUMBER);
		fieldPortaMxServer.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		aliasServerCheckBox = new CheckBox(context);
		aliasServerCheckBox.setText("Alias");
		
		labelAliasIndirizzo = new TextView(context);
		labelAliasIndirizzo.setText("Indirizzo alias");

		fieldAliasIndirizzo = MDecorationView.createInputField(context);
		
		labelAliasPorta = new TextView(context);
		labelAliasPorta.setText("Porta alias");

		fieldAliasPorta = MDecorationView.createInputField(context);
		
		fieldAliasPorta.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		nextButton = new Button(context);
		nextButton.setText("Conferma");

		// The order of the addView calls is the on-screen order: data-folder controls, the Live
		// and Sicuro boxes, the Live fields, the private fields, the alias group, and last the
		// button row.
		buttonDataDirPaths.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(buttonDataDirPaths);
		labelDataDirPath.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelDataDirPath);
		addView(fieldDataDirPath);
		
		brileriaServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
		addView(brileriaServerCheckBox);
		isSicuroCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
		addView(isSicuroCheckBox);
		
		labelAddressLive.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelAddressLive);
		addView(fieldAddressLive);
		labelPortaLive.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelPortaLive);
		addView(fieldPortaLive);
		labelDominio.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelDominio);
		addView(fieldDominio);

		privateServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
		addView(privateServerCheckBox);
		labelIndirizzo.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelIndirizzo);
		addView(fieldIndirizzo);
		labelPorta.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelPorta);
		addView(fieldPorta);
		labelIndirizzoMxServer.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelIndirizzoMxServer);
		addView(fieldIndirizzoMxServer);
		labelPortaMxServer.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelPortaMxServer);
		addView(fieldPortaMxServer);
		
		aliasServerCheckBox.setLayoutParams(MDecorationView.getCheckBoxLayoutParams());
		addView(aliasServerCheckBox);
		labelAliasIndirizzo.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelAliasIndirizzo);
		addView(fieldAliasIndirizzo);
		labelAliasPorta.setLayoutParams(MDecorationView.getLabelLayoutParams());
		addView(labelAliasPorta);
		addView(fieldAliasPorta);
		
		// The first long press reveals the Live fields, Sicuro and MxServer fields. The
		// data-folder controls appear only if the Live address field was already visible before
		// the press, so it takes a second long press to reveal them. Returning false leaves the
		// long click unconsumed.
		this.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				boolean showDataDirPath = false;
				
				if (fieldAddressLive.getVisibility() == View.VISIBLE) {
					showDataDirPath = true;
				}
				
				showAddressLive(true);
				
				if (showDataDirPath) {
					showDataDirPath(true);
				}
				
				return false;
			}
		});
		
		// Every group starts disabled. setIsBrileriaServer(true) later enables only the Live
		// group, so the private and alias controls stay disabled until the private box is checked.
		fieldAddressLive.setEnabled(false);
		labelAddressLive.setEnabled(false);
		fieldPortaLive.setEnabled(false);
		labelPortaLive.setEnabled(false);
		fieldDominio.setEnabled(false);
		labelDominio.setEnabled(false);

		fieldIndirizzo.setEnabled(false);
		labelIndirizzo.setEnabled(false);
		fieldPorta.setEnabled(false);
		labelPorta.setEnabled(false);
		fieldIndirizzoMxServer.setEnabled(false);
		labelIndirizzoMxServer.setEnabled(false);
		fieldPortaMxServer.setEnabled(false);
		labelPortaMxServer.setEnabled(false);
		
		aliasServerCheckBox.setEnabled(false);
		fieldAliasIndirizzo.setEnabled(false);
		labelAliasIndirizzo.setEnabled(false);
		fieldAliasPorta.setEnabled(false);
		labelAliasPorta.setEnabled(false);
		
		fieldDominio.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// The alias choice is read from the box's checked state even when the box is disabled or
		// hidden. A value set by setParametersPrivateServerAlias therefore still counts in Live
		// mode.
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (brileriaServerCheckBox.isChecked()) {
					userChoice = USER_CHOICE_BRILERIA;
				} else {
					userChoice = USER_CHOICE_PRIVATE;
				}
				
				if (aliasServerCheckBox.isChecked()) {
					userChoiceAlias = USER_CHOICE_ALIAS_SI;
				} else {
					userChoiceAlias = USER_CHOICE_ALIAS_NO;
				}

				if (runnable != null) {
					runnable.run();
				}
			}
		});
		
		// The reference button is INVISIBLE rather than GONE, so it still takes part in layout and
		// gets a real height that getAndroidButtonHeight can read.
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		
		referenceButton = new Button(context);
		referenceButton.setText("W");
		referenceButton.setVisibility(View.INVISIBLE);
		
		buttons.addView(referenceButton);
		buttons.addView(nextButton);
		
		layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.topMargin = 5;
		layout.bottomMargin = 5;
		layout.rightMargin = 5;
		layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		buttons.setLayoutParams(layout);
		
		addView(buttons);
		
		nextButton.getBackground();
		// Replacing a View's background drawable can reset its padding, so the left and right
		// padding are captured first and reapplied afterwards with zero vertical padding.
		paddingLeft = nextButton.getPaddingLeft();
		paddingRight = nextButton.getPaddingRight();
		nextButton.setBackgroundDrawable(MDecorationView.getButtonBackgroundColors());
		nextButton.setTextColor(MDecorationView.BUTTON_FOREGROUND_COLOR);
		nextButton.setPadding(paddingLeft, 0, paddingRight, 0);
		
		// These ColorStateLists let label and checkbox text colors follow each view's enabled
		// state, which the listener toggles.
		ColorStateList labelColors = MDecorationView.getLabelColors(context);
		
		labelLogin.setTextColor(labelColors);
		
		labelAddressLive.setTextColor(labelColors);
		labelPortaLive.setTextColor(labelColors);
		labelDominio.setTextColor(labelColors);
		labelIndirizzo.setTextColor(labelColors);
		labelPorta.setTextColor(labelColors);
		labelIndirizzoMxServer.setTextColor(labelColors);
		labelPortaMxServer.setTextColor(labelColors);
		labelAliasIndirizzo.setTextColor(labelColors);
		labelAliasPorta.setTextColor(labelColors);
		
		ColorStateList checkBoxColors = MDecorationView.getCheckBoxColors(context);
		brileriaServerCheckBox.setTextColor(checkBoxColors);
		isSicuroCheckBox.setTextColor(checkBoxColors);
		privateServerCheckBox.setTextColor(checkBoxColors);
		aliasServerCheckBox.setTextColor(checkBoxColors);
		
		// These final locals refer to the same objects as the fields. The listener uses them, and
		// the fields are never reassigned after the constructor, so both names stay equivalent.
		final TextView helpFinal = help;
		final CheckBox brileriaServerCheckBoxFinal = brileriaServerCheckBox;
		final CheckBox privateServerCheckBoxFinal = privateServerCheckBox;
		final EditText fieldAddressLiveFinal = fieldAddressLive;
		final TextView labelAddressLiveFinal = labelAddressLive;
		final EditText fieldPortaLiveFinal = fieldPortaLive;
		final TextView labelPortaLiveFinal = labelPortaLive;
		final EditText fieldDominioFinal = fieldDominio;
		final TextView labelDominioFinal = labelDominio;
		
		final EditText fieldIndirizzoFinal = fieldIndirizzo;
		final TextView labelIndirizzoFinal = labelIndirizzo;
		final EditText fieldPortaFinal = fieldPorta;
		final TextView labelPortaFinal = labelPorta;
		final EditText fieldIndirizzoMxServerFinal = fieldIndirizzoMxServer;
		final TextView labelIndirizzoMxServerFinal = labelIndirizzoMxServer;
		final EditText fieldPortaMxServerFinal = fieldPortaMxServer;
		final TextView labelPortaMxServerFinal = labelPortaMxServer;
		
		final CheckBox aliasServerCheckBoxFinal = aliasServerCheckBox;
		final EditText fieldAliasIndirizzoFinal = fieldAliasIndirizzo;
		final TextView labelAliasIndirizzoFinal = labelAliasIndirizzo;
		final EditText fieldAliasPortaFinal = fieldAliasPorta;
		final TextView labelAliasPortaFinal = labelAliasPorta;
		
		// Each branch sets the other box to the opposite state. CompoundButton only notifies
		// listeners when the state actually changes, so the bounce stops after one step. For
		// example, checking Live unchecks private, and the private branch then calls
		// setChecked(true) on Live, which is already checked, so nothing more fires.
		checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {

				if (button == brileriaServerCheckBoxFinal) {
					fieldAddressLiveFinal.setEnabled(isChecked);
					labelAddressLiveFinal.setEnabled(isChecked);
					fieldPortaLiveFinal.setEnabled(isChecked);
					labelPortaLiveFinal.setEnabled(isChecked);
					fieldDominioFinal.setEnabled(isChecked);
					labelDominioFinal.setEnabled(isChecked);
					
					// Drives the hidden private box, whose own branch enables or disables the
					// private and alias groups.
					privateServerCheckBoxFinal.setChecked(!isChecked);
					
					// Each help message points the user to the other mode: with Live unchecked the
					// text says to select Live, and with it checked it says to deselect it.
					if (!isChecked) {
						helpFinal.setText(TEXT_HELP_LOCAL);
					} else {
						helpFinal.setText(TEXT_HELP_LIVE);
						
						// Defaults fill only empty fields, so values set earlier by
						// setParametersBrileriaServer or typed by the user are kept.
						if (fieldAddressLive.getText().toString().isEmpty()) {
							fieldAddressLive.setText(GlobalSettings.HTTP_SERVER_INDIRIZZO_LIVE);
						}
						
						if (fieldPortaLive.getText().toString().isEmpty()) {
							// The numeric default port is turned into text by concatenating it
							// with an empty string.
							fieldPortaLiveFinal.setText("" + GlobalSettings.HTTP_SERVER_PORTA_LIVE);
						}
					}
					
				} else if (button == privateServerCheckBoxFinal) {
					fieldIndirizzoFinal.setEnabled(isChecked);
					labelIndirizzoFinal.setEnabled(isChecked);
					fieldPortaFinal.setEnabled(isChecked);
					labelPortaFinal.setEnabled(isChecked);
					fieldIndirizzoMxServerFinal.setEnabled(isChecked);
					labelIndirizzoMxServerFinal.setEnabled(isChecked);
					fieldPortaMxServerFinal.setEnabled(isChecked);
					labelPortaMxServerFinal.setEnabled(isChecked);
					
					brileriaServerCheckBoxFinal.setChecked(!isChecked);
					
					// The alias controls follow the private box, not the Live box, so they are
					// usable only in private mode.
					aliasServerCheckBoxFinal.setEnabled(isChecked);
					fieldAliasIndirizzoFinal.setEnabled(isChecked);
					labelAliasIndirizzoFinal.setEnabled(isChecked);
					fieldAliasPortaFinal.setEnabled(isChecked);
					labelAliasPortaFinal.setEnabled(isChecked);
				}
				
			}
		};
		
		// Both listeners must be registered before setIsBrileriaServer(true). Live starts
		// unchecked, so that call fires the listener, which enables the Live fields, sets the help
		// text and fills the default address and port.
		brileriaServerCheckBoxFinal.setOnCheckedChangeListener(checkBoxListener);
		privateServerCheckBoxFinal.setOnCheckedChangeListener(checkBoxListener);
		setIsBrileriaServer(true);
		
		// All optional sections start hidden. They are revealed by the long press, by
		// setParametersPrivateServerAlias, or by outside calls to the show methods.
		showDataDirPath(false);
		showAddressLive(false);
		showAlias(false);
	}

	/**
	 * Each call builds a fresh view, replaces both statics and returns the decoration wrapper
	 * rather than the form itself.
	 */
	public static MDecorationView getConfigConnectionViewWithDecoration(Context context) {
		singleton = new MConfigConnectionView(context);
		singletonDecoration = new MDecorationView(context, singleton);
		
		
		return singletonDecoration;
	}
	
	public void setTabletVersion(boolean tabletVersion) {
		singletonDecoration.setTabletVersion(tabletVersion);
	}
	
	public boolean isTabletVersion() {
		return singletonDecoration.isTabletVersion();
	}
	
	/**
	 * The first focus gain after the flag is set clears first even when clickNextButton finds the
	 * fields empty and does not click, so later focus changes never retry.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (clickNextButtonAtShow && hasFocus) {
			if (first) {
				clickNextButton();
				first = false;
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden controls take no space in the vertical layout.
	 */
	public void showDataDirPath(boolean show) {
		if (show) {
			buttonDataDirPaths.setVisibility(View.VISIBLE);
			labelDataDirPath.setVisibility(View.VISIBLE);
			fieldDataDirPath.setVisibility(View.VISIBLE);
		} else {
			buttonDataDirPaths.setVisibility(View.GONE);
			labelDataDirPath.setVisibility(View.GONE);
			fieldDataDirPath.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides the Live address and port, this also shows or hides the Sicuro box and the MxServer
	 * fields, so these are hidden by default even in private mode.
	 */
	public void showAddressLive(boolean show) {
		if (show) {
			labelAddressLive.setVisibility(View.VISIBLE);
			fieldAddressLive.setVisibility(View.VISIBLE);
			labelPortaLive.setVisibility(View.VISIBLE);
			fieldPortaLive.setVisibility(View.VISIBLE);
			isSicuroCheckBox.setVisibility(View.VISIBLE);
			
			labelIndirizzoMxServer.setVisibility(View.VISIBLE);
			fieldIndirizzoMxServer.setVisibility(View.VISIBLE);
			labelPortaMxServer.setVisibility(View.VISIBLE);
			fieldPortaMxServer.setVisibility(View.VISIBLE);
		} else {
			labelAddressLive.setVisibility(View.GONE);
			fieldAddressLive.setVisibility(View.GONE);
			labelPortaLive.setVisibility(View.GONE);
			fieldPortaLive.setVisibility(View.GONE);
			isSicuroCheckBox.setVisibility(View.GONE);
			
			labelIndirizzoMxServer.setVisibility(View.GONE);
			fieldIndirizzoMxServer.setVisibility(View.GONE);
			labelPortaMxServer.setVisibility(View.GONE);
			fieldPortaMxServer.setVisibility(View.GONE);
		}
	}
	
	public void showAlias(boolean show) {
		if (show) {
			aliasServerCheckBox.setVisibility(View.VISIBLE);
			labelAliasIndirizzo.setVisibility(View.VISIBLE);
			fieldAliasIndirizzo.setVisibility(View.VISIBLE);
			labelAliasPorta.setVisibility(View.VISIBLE);
			fieldAliasPorta.setVisibility(View.VISIBLE);
		} else {
			aliasServerCheckBox.setVisibility(View.GONE);
			labelAliasIndirizzo.setVisibility(View.GONE);
			fieldAliasIndirizzo.setVisibility(View.GONE);
			labelAliasPorta.setVisibility(View.GONE);
			fieldAliasPorta.setVisibility(View.GONE);
		}
	}

	/**
	 * get supplies the current data-folder path. set applies a new one, and any exception it
	 * throws has its message shown in a dialog.
	 */
	public static interface DataDirPathListener {
        public String get();
        public void set(String s);
    }
	
	/**
	 * Dialogs use the main Activity from AppManager, read once here, so that Activity must be
	 * available when this is called.
	 */
	public void setDataDirPath(final DataDirPathListener dataDirPathListener) {
		fieldDataDirPath.setText(dataDirPathListener.get());
		
		final Activity context = AppManager.getInstance().getMainActivity();
		
		buttonDataDirPaths.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = "Cartelle disponibili";
				String msg = null;
				
				final DialogView dialogListView = new DialogView(context, title, msg, true, false);
				
				final ListView listView = new ListView(context);
				
				// Each folder's absolute path is added in array order, so a list position maps
				// directly to the same index in cartelleDisponibili.
				File[] dirDisponibili = AppManager.getInstance().getAvailableFilesDirs();
				final ArrayList<String> cartelleDisponibili = new ArrayList<String>();
				
				for (int i = 0; i < dirDisponibili.length; i++) {
					String cartella = dirDisponibili[i].getAbsolutePath();
					cartelleDisponibili.add(cartella);
				}
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, cartelleDisponibili);
				listView.setAdapter(arrayAdapter);
				
				dialogListView.setView(listView);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialogListView.dismiss();
						
						// Focus is moved to the field before the text is set, so the confirmation
						// dialog appears when the field later loses focus.
						fieldDataDirPath.requestFocus();
						fieldDataDirPath.setText(cartelleDisponibili.get(position));
					}
				});
				
				dialogListView.show();
			}
		});
		
		fieldDataDirPath.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only focus loss is handled. A blank new value, or one equal to the listener's
				// current value, is ignored. For example, a current value "/a" and typed "/b"
				// opens the dialog, while "   " does nothing.
				if (!hasFocus) {
					final String oldValue = dataDirPathListener.get();
					final String newValue = fieldDataDirPath.getText().toString();

					if (newValue != null && newValue.trim().length() > 0) {
						if (!newValue.equals(oldValue)) {							
							String msg = "Il percorso della cartella dati \u00e8 stato modificato da '" + oldValue + "' a '" + newValue + "'";
							msg += "\n\nVuoi usare il nuovo percorso?";
							final String title = "Attenzione";
							
							final DialogView alertDialog = new DialogView(context, title, msg, false, false);
							
							alertDialog.setPositiveButton("S\u00ec", new Runnable() {
								
								@Override
								public void run() {
									try {										
										// If set throws, the error dialog's Ok only closes it, and
										// the field keeps the rejected new text.
										dataDirPathListener.set(newValue);
									} catch (Exception e) {
										String msg = e.getMessage();
										
										final DialogView excDialog = new DialogView(context, title, msg, false, false);
										
										excDialog.setPositiveButton("Ok", new Runnable() {
											
											@Override
											public void run() {
												
											}
										});
										
										excDialog.show();
									}
								}
							});
							
							alertDialog.setNegativeButton("No", new Runnable() {

								@Override
								public void run() {
									// Answering No restores the value the listener reported when
									// focus was lost.
									fieldDataDirPath.setText(oldValue);
								}
								
							});
							
							alertDialog.show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Live mode is selected only when dominio is non-empty, while isSicuro is always applied. The
	 * texts are set first, so the listener's empty-field defaults cannot overwrite them. If Live
	 * is already checked, as it is after the constructor, setChecked(true) fires nothing. An empty
	 * indirizzo then stays empty, because the default address is not filled in again.
	 */
	public void setParametersBrileriaServer(String indirizzo, String porta, String dominio, boolean isSicuro) {
		fieldAddressLive.setText(indirizzo);
		fieldPortaLive.setText(porta);
		fieldDominio.setText(dominio);

		if (dominio != null && dominio.length() > 0) {
			setIsBrileriaServer(true);
		}
		
		isSicuroCheckBox.setChecked(isSicuro);
	}
	
	/**
	 * Only arms the flag. The click itself is attempted in onWindowFocusChanged.
	 */
	public void clickNextButtonAtShow() {
		clickNextButtonAtShow = true;
	}

	/**
	 * This checks the domain first and otherwise requires both private address and port to be
	 * non-blank, whichever mode is checked. For example, domain "", address "h" and port "" leads
	 * to no click.
	 */
	private void clickNextButton() {
		if (getDominio().trim().length() > 0) {
			nextButton.performClick();
		} else {
			if (getPrivateServerAddress().trim().length() > 0 && getPrivateServerPort().trim().length() > 0) {
				nextButton.performClick();
			}
		}
	}
	
	/**
	 * The MxServer values are always stored, but private mode is selected only when both address
	 * and port are non-empty. When both setParameters methods are called, the last one whose
	 * condition holds decides the mode, and the last isSicuro value wins.
	 */
	public void setParametersPrivateServer(String indirizzo, String porta, String indirizzoMxServer, String portaMxServer, boolean isSicuro) {
		fieldIndirizzo.setText(indirizzo);
		fieldPorta.setText(porta);
		
		fieldIndirizzoMxServer.setText(indirizzoMxServer);
		fieldPortaMxServer.setText(portaMxServer);
		
		if (indirizzo != null && indirizzo.length() > 0 && porta != null && porta.length() > 0) {
			setIsBrileriaServer(false);
		}
		
		isSicuroCheckBox.setChecked(isSicuro);
	}
	
	/**
	 * The checkbox state is applied even when the alias section stays hidden. The section is shown
	 * only when both address and port are non-empty.
	 */
	public void setParametersPrivateServerAlias(String indirizzo, String porta, boolean useAlias) {
		fieldAliasIndirizzo.setText(indirizzo);
		fieldAliasPorta.setText(porta);
		aliasServerCheckBox.setChecked(useAlias);
		
		if (indirizzo != null && indirizzo.length() > 0 && porta != null && porta.length() > 0) {
			showAlias(true);
		}
	}
	
	/**
	 * Setting both boxes directly matches what the listener would do anyway. Each call that
	 * changes a state runs the listener's enable and default-filling logic.
	 */
	public void setIsBrileriaServer(boolean isBrileriaServer) {
		brileriaServerCheckBox.setChecked(isBrileriaServer);
		privateServerCheckBox.setChecked(!isBrileriaServer);
	}
	
	/**
	 * These getters return the raw text, untrimmed, and an empty string when a field is empty.
	 */
	public String getIndirizzoLive() {
		return fieldAddressLive.getText().toString();
	}

	public String getPortaLive() {
		return fieldPortaLive.getText().toString();
	}
	
	public String getDominio() {
		return fieldDominio.getText().toString();
	}

	public void setDominio(String dominio) {
		fieldDominio.setText(dominio);
	}
	
	public String getPrivateServerAddress() {
		return fieldIndirizzo.getText().toString();
	}
	
	public String getPrivateServerPort() {
		return fieldPorta.getText().toString();
	}
	
	public String getPrivateMxServerAddress() {
		return fieldIndirizzoMxServer.getText().toString();
	}
	
	public String getPrivateMxServerPort() {
		return fieldPortaMxServer.getText().toString();
	}
	
	public String getPrivateServerAliasAddress() {
		return fieldAliasIndirizzo.getText().toString();
	}
	
	public String getPrivateServerAliasPort() {
		return fieldAliasPorta.getText().toString();
	}
	
	/**
	 * Returns -1 until Conferma has been clicked.
	 */
	public int getUserChoice() {
		return userChoice;
	}
	
	public int getUserChoiceAlias() {
		return userChoiceAlias;
	}
	
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
	
	/**
	 * View.getHeight is 0 until the reference button has been laid out, so this is meaningful only
	 * after the form has been measured.
	 */
	public int getAndroidButtonHeight() {
		int height = referenceButton.getHeight() * 1;
		
		String s = "Altezza del pulsante di riferimento: " + height;
		
		return height;
	}
	
	/**
	 * Reflects the box's current state, unlike getUserChoice, which keeps the state from the last
	 * Conferma click.
	 */
	public boolean isBrileriaLive() {
		return brileriaServerCheckBox.isChecked();
	}
	
	public boolean isSicuro() {
		return isSicuroCheckBox.isChecked();
	}
}
