/*
 * Wraps a DialogView as a runtime-driven dialog form; the constructor needs an InnerAppActivity,
 * init reads the input id, title and message and builds the DialogView, and show displays it.
 * Without added buttons the dialog gets one "Ok" button that hides and destroys it. Each addButton
 * call fills one of three slots, with a handler that hides the dialog, runs the caller's runnable
 * and then destroys. getProp and setProp read and write title and message by numeric id or by a
 * name the native runtime resolves, and setProp also updates the shown dialog. init must precede
 * show, addButton and setProp, since all of them use _dialogView.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalGestioneEvento;

public class WDialogView implements MxRuntime.Prop, Form {
	private static final String LOG_TAG = "PM_WDialogView";
	public static final String TYPE = "DIALOG";
	private final static String DEFAULT_BUTTON_DESCRIPTION = "Ok";
	/**
	 * Dialog modes; show adds the default Ok button only while _type is still TYPE_MESSAGE.
	 */
	private static final int TYPE_MESSAGE = 1;
	private static final int TYPE_BUTTONS = 2;
	private static final int TYPE_LIST = 3;
	/**
	 * Lifecycle values written to _state; destroy reads only STATE_DISMISSED, so that dismiss is
	 * not called twice.
	 */
	private static final int STATE_UNDEFINED = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_VISIBLE = 2;
	private static final int STATE_HIDDEN = 3;
	private static final int STATE_DISMISSED = 4;
	private static final int STATE_DESTROYED = 5;
	private String _title;
	private String _message;
	private int _type = TYPE_MESSAGE;
	private String _userInputId;
	private int _handleId;
	private Runnable _defaultButtonRunnable = null;
	private int _state = STATE_UNDEFINED;
	private DialogView _dialogView = null;
	/**
	 * Handle ids that destroyHandle removes from the runtime; the list itself is handed out by
	 * getChildrenIdList.
	 */
	private ArrayList<Integer> _childrenIdList;
	/**
	 * Counts addButton calls: 0, 1 and 2 pick the positive, negative and details slot, and from 3
	 * on the button is refused.
	 */
	private int currentButtonId = 0;
	private InnerAppActivity _innerAppActivity;
	/**
	 * Input views added through addInputButtonView; each becomes an "Action" block in the
	 * developer info.
	 */
	private ArrayList<WInputView> actionButtons;


	public WDialogView(Activity activity) {
		// A null or non-InnerAppActivity argument throws NullPointerException, because _init
		// builds the DialogView on this activity.
		if (activity == null || !(activity instanceof InnerAppActivity)) {
			throw new NullPointerException("Errore inizializzazione WDialogView");
		}
		_innerAppActivity = (InnerAppActivity) activity;
		_childrenIdList = new ArrayList<Integer>();
		actionButtons =  new ArrayList<WInputView>();
	}

	@Override
	public void init(int handleid, MxRuntime.ValParList parValues,
			MxRuntime.ValVarStructList structValues) {
		// The input id is optional; with null parValues _userInputId stays null and prints as
		// "null" in the developer info.
		if (parValues != null) {
			// 1) id input
			_userInputId = parValues.getString(0);

		}

		// 2) Parametri aggiuntivi
		if (structValues == null) {
			// Struct values are required, as title and message come only from them; this throws
			// before _handleId is set.
			throw new NullPointerException("Parametri WDialogView non validi");
		}
		_handleId = handleid;
		// 2069 = titolo, 2075 = messaggio
		_title = structValues.getString(2069);
		_message = structValues.getString(2075);
		// Must follow the reads above, because the DialogView is built from _title and _message.
		_init();
	}

	// Parametri inutilizzati
	public void printFormOption(MxRuntime.ValParList parValues,
			MxRuntime.ValVarStructList structValues) {
	}

	@Override
	public void show() {
		// addButton sets TYPE_BUTTONS, so a dialog with its own buttons does not get the Ok
		// button.
		if (_type == TYPE_MESSAGE) {
			_defaultButtonRunnable = new Runnable() {
				@Override
				public void run() {
					// Hides, records the hidden state, then destroy dismisses the dialog and
					// releases the handles.
					_dialogView.hide();
					_state = STATE_HIDDEN;
					destroy();
				}
			};
			_dialogView.setPositiveButton(DEFAULT_BUTTON_DESCRIPTION,
					_defaultButtonRunnable);

		}
		_dialogView.show();
		_state = STATE_VISIBLE;
		
		if (_dialogView!=null){
			View standardTitleTextView = _dialogView.getTitleView();
			if (standardTitleTextView!=null){
				// A long press on the title opens a second dialog with the developer info when
				// developer mode is on; otherwise it returns false and leaves the press unhandled.
				standardTitleTextView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (Preferences.getInstance().getDeveloperModeEnabled()) {
							final String message = getDeveloperInfo("", "\t\t");
							DialogView dialogView = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni",
									message, true, true);
							dialogView.setCustomTextViewEnabled(true);
							dialogView.setCustomTextViewFontDefault();
							dialogView.show();
							return true;
						} else
							return false;
					}
				
				});
			}
		}

	}

	@Override
	public Object getProp(String name, int i1, int i2, int i3) {
		// Unknown names resolve to -1 and throw; known ones go to the numeric overload, which
		// ignores the three index arguments.
		int propid = MxRuntimeNative.getVarStruSprixIdFromName(name);
		if (-1 == propid)
			throw new RuntimeException("Variabile di struttura non valida: "
					+ name);
		return getProp(propid, i1, i2, i3);
	}

	public Object getProp(int propid, int i1, int i2, int i3) {
		String val;
		// Only the title and message ids are readable; any other id throws.
		switch (propid) {
		case 2069:
			val = getTitle();
			break;
		case 2075:
			val = getMessage();
			break;
		default:
			throw new RuntimeException(
					"Variabile di struttura non leggibile");
		}
		return val;
	}

	public String getTitle() {
		return _title;
	}

	public String getMessage() {
		return _message;

	}

	@Override
	public void setProp(String name, int i1, int i2, int i3, Object value) {
		int propid = MxRuntimeNative.getVarStruSprixIdFromName(name);
		if (-1 == propid)
			throw new RuntimeException("Variabile di struttura non valida: "
					+ name);
		setProp(propid, i1, i2, i3, value);
	}

	public void setProp(int propid, int i1, int i2, int i3, Object value) {
		switch (propid) {
		case 2069:
			// instanceof is false for null and for non-String values, so such values leave the
			// property unchanged without error.
			if (value instanceof String) {
				String tempTitle = (String) value;
				if (tempTitle != null) {
					setTitle(tempTitle);
				} else {
					setTitle("");
				}
				// Pushes the stored value to the DialogView, which exists only between init and
				// destroy.
				setTitleToGui(getTitle());
			}
			break;
		case 2075:
			if (value instanceof String) {
				String tempMessage = (String) value;
				if (tempMessage != null) {
					setMessage(tempMessage);
				} else {
					setMessage("");
				}
				setMessageToGui(getMessage());
			}
			break;
		default:
			throw new RuntimeException(
					"Variabile di struttura non modificabile");
		}
	}

	public void setTitle(String s) {
		_title = s;
	}

	public void setTitleToGui(String s) {
		_dialogView.setTitle(s);
	}

	public void setMessage(String s) {
		_message = s;
	}

	public void setMessageToGui(String s) {
		_dialogView.setMessage(s);
	}
	
	/**
	 * Builds the text as runtime info, then the type, input id, quoted title and message and
	 * handle id, each line prefixed by spaces. One block per action button follows, indented with
	 * spaces2; for example, title Hi gives the line Titolo: "Hi".
	 */
	private String getDeveloperInfo(String spaces, String spaces2) {
		boolean sprixInfo = true;
		String info = "";
		if (sprixInfo) {
			info += MxRuntime.getRuntime().getSprixDeveloperInfo() + "\n";
			info += "\n";
		}
		info += spaces + TYPE;
		info +="\n" + spaces + "Codice: " + _userInputId;

		info +="\n" + spaces + "Titolo: \"" + _title+"\"";
		info +="\n" + spaces + "Messaggio: \"" + _message+"\"";
		info +="\n" + spaces + "ID: " + _handleId ;		

		ArrayList<String> actionInfo = new ArrayList<String>();
		for (WInputView actionButton : actionButtons){
			info +="\n\nAction: \n" ;
			info += actionButton.getDeveloperInfo(spaces2,spaces2,false);			 
			actionInfo.add(info);
		}		 
		return info;
	}
	
	public void addInputButtonView(WInputView wInput){
		 actionButtons.add(wInput);
	}
	
	/**
	 * Aggiunge un pulsante al dialog (al massimo tre).
	 * 
	 * @param nomePulsante
	 * @param r
	 * @return true se il pulsante e' stato aggiunto
	 */
	public boolean addButton(final String nomePulsante, final Runnable r) {
		// Every call switches to button mode and advances the counter, even a refused fourth call.
		boolean toReturn = false;
		_type = TYPE_BUTTONS;
		Runnable newRunnable = new Runnable() {
			@Override
			public void run() {
				_dialogView.hide();
				_state = STATE_HIDDEN;
				// The event is marked started before the caller's runnable, and destroy runs only
				// after it, so the handles still exist while the runnable executes.
				GlobalGestioneEvento.getInstance().setControlloEventoOutIniziato();			
				r.run();
				destroy();
			}
		};
		// For example, a first call fills the positive slot, a second the negative, a third
		// details, and a fourth returns false.
		if (currentButtonId == 0) {
			_dialogView.setPositiveButton(nomePulsante, newRunnable);
			toReturn = true;
		} else if (currentButtonId == 1) {
			_dialogView.setNegativeButton(nomePulsante, newRunnable);
			toReturn = true;
		} else if (currentButtonId == 2) {
			_dialogView.setDetailsButton(nomePulsante, newRunnable);
			toReturn = true;
		}

		currentButtonId++;

		return toReturn;
	}

	@Override
	public int getId() {
		return _handleId;
	}

	public String getUserInputId() {
		return _userInputId;
	}

	@Override
	public void setVisible(boolean b) {

	}

	public ArrayList<Integer> getChildrenIdList() {
		return _childrenIdList;
	}

	@Override
	public void destroy() {
		// The state check prevents a second dismiss; the handle cleanup and reset below still run
		// on every call.
		if (_dialogView != null && _state != STATE_DISMISSED) {
			_dialogView.dismiss();
			_state = STATE_DISMISSED;
		}
		destroyHandle();
		_dialogView = null;
		_state = STATE_DESTROYED;
	}

	private void destroyHandle() {
		// Destroy childrenlist
		for (int childHandleId : _childrenIdList) {
			Handle childHandle = MxRuntime.getRuntime().getHandleById(
					childHandleId);
			if (childHandle != null)
				MxRuntime.getRuntime().removeHandle(childHandle);
		}
		// Destroy handleId
		Handle handle = MxRuntime.getRuntime().getHandleById(_handleId);
		if (handle != null)
			MxRuntime.getRuntime().removeHandle(handle);
	}

	/**
	 * Builds the DialogView without showing it; show displays it later.
	 */
	private void _init() {
		_dialogView = new DialogView(_innerAppActivity, _title, _message, false, false);
		_state = STATE_INITIALIZED;
	}
}
