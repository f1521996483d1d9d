/*
 * Builds and drives one input field of a form, dialog, list row or action menu: a label plus a row
 * with the input object (text field, check box, button, image or divider) and an optional side
 * button. The runtime init reads the structure values, checks the type and the parent, calls
 * createGui and then registers the input with its parent; show() later places body inputs in
 * FlowLayout rows of the form. Values move between the runtime form held in _value and the shown
 * form through the getSprix and getGui converters, while getProp and setProp serve WGET and WSET.
 * Focus, click and dialog results raise runtime events only when _isSprix is true, and nested
 * classes handle structured articles, their dialogs and a numeric keypad.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.Barcode.GestioneBarcode;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GestioneInputAdattati;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.icone.ManagerIcone;

/**
 * @ingroup gui
 * @brief Oggetto visuale corrispondente al campo input di livello alto
 *
 * Created by WCREATEINPUT from the _WI* structure variables, or by code through init(ViewGroup)
 * for inputs that no Sprix owns (filters, cart quantities). The Sprix value is kept in Sprix
 * form (dates as YYYYMMDD, numbers with a dot, check boxes as S/N) and shown in GUI form.
 */
public class WInputView implements MxRuntime.Prop {

	private static final String LOG_TAG = "PM_WINPUTVIEW";

	/**
	 * Message that checkCampiObbligatori sets on every empty mandatory input it finds.
	 */
	public static final String ERRORE_CAMPO_OBBLIGATORIO = "Campo obbligatorio";

	/**
	 * The label appearance is applied in createGui and passed again to cambiaDimensioneCarattere
	 * when it rescales the label.
	 */
	public final static int INPUT_LABEL_TEXT_APPEARANCE = android.R.style.TextAppearance_Small;
	public final static int INPUT_VALUE_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;
	/// Trasparenza delle icone delle azioni disabilitate (0-255)
	private final static int ICO_DISABLED_ALPHA = 80;

	/// @name Tipi di input
	/// @{
	private final static int TESTO = 1;
	/**
	 * typeToInt maps each runtime type string to one of these codes. The value 0 is kept for
	 * unknown types, which init and createGui reject with an exception.
	 */
	private final static int AREATESTO = 2;
	private final static int CHECKBOX = 3;
	private final static int DIVISORE = 4;
	private final static int PULSANTE = 5;
	private final static int ARQTA = 6;
	private final static int ARCOD = 7;
	private final static int DATA = 8;
	private final static int ORA = 9;
	private final static int NUMERO = 10;
	private final static int BARCODE = 11;
	private final static int WEB = 12;
	private final static int MAIL = 13;
	private final static int TELEFONO = 14;
	private final static int IMMAGINE = 15;
	/// @}

	/**
	 * Icon codes of _WIICO$ and internal icon names, mapped to the drawables the app holds. A
	 * name not listed here is looked up among the Sprix icon names of ManagerIcone, then as a
	 * drawable name.
	 */
	private static final HashMap<String, String> ICONE_INTERNE = new HashMap<String, String>();
	static {
		// Keys "1", "2" and "12" are _WIICO$ codes; the others are names passed by
		// setInputButtonIco and the structure dialog. Several keys share a drawable, as "12",
		// "tshirt" and "Phone" do.
		ICONE_INTERNE.put("1", "user_202");		// conferma
		ICONE_INTERNE.put("2", "user_203");		// annulla
		ICONE_INTERNE.put("12", "user_100");	// carrello
		ICONE_INTERNE.put("tshirt", "user_100");	// taglie
		ICONE_INTERNE.put("date", "user_075");
		ICONE_INTERNE.put("time", "user_092");
		ICONE_INTERNE.put("barcode", "ic_photo_camera_black_24px");
		ICONE_INTERNE.put("search", "user_068");
		ICONE_INTERNE.put("qta", "user_104");
		ICONE_INTERNE.put("Phone", "user_100");
		ICONE_INTERNE.put("Mail", "user_114");
		ICONE_INTERNE.put("Web", "user_076");
	}

	/**
	 * Code of the input, taken from the first WCREATEINPUT parameter. It stays null for inputs
	 * built by code, and getTestoPulsante then falls back to an empty text.
	 */
	private String userInputId;
	/**
	 * Stays -1 for inputs built by code. Otherwise it is the runtime id used for events and for
	 * the module whose variables setVariabiliArticoli writes.
	 */
	private int _handleId = -1;
	private int _parentId;
	private ViewGroup _parentLayout;
	/// form di appartenenza (null per gli input dei dialog e per quelli creati da codice)
	private Form parentForm;
	/**
	 * The object found by _parentId. Its class decides where registerInParent puts the input and
	 * whether the input counts as a form, action or footer input.
	 */
	private Object _parentObject;
	/**
	 * Compared with the ACTION and FOOTER zone constants; any other value, the empty default
	 * included, makes a form body input when the parent is a form.
	 */
	private String _parentZone = "";
	/**
	 * Gates every event sent to the runtime and the developer dialog; it is false for inputs built
	 * by code.
	 */
	private boolean _isSprix = false;

	// proprieta' dell'oggetto presenti a runtime
	private String _type = MxRuntime.SPRIX_TYPE_INPUT_TEXT;
	/**
	 * Runtime-form value as last set by init or setProp. For button, divider and image types it is
	 * also what getSprixValue returns, since those objects hold no editable text.
	 */
	private String _value = "";
	private String _des = "";
	private String _hint = "";
	private String _notEmpty = "";
	private String _chkEmpty = "";
	private String _outOnly = "";
	private int _listId;
	private int _listNFld;
	private int _lenCar;
	private String _line = "";
	private int _maxCar;
	private String _ico = "";
	private String _arQtaTab = "";
	private String _insPos = "";
	private int _insRifId;
	private String _userFmt = "";
	private String _imgh = "";
	/**
	 * When it equals the runtime true value, the text field is emptied each time it takes the
	 * focus, unless the input is output only.
	 */
	private String _clearFld = "";

	// input di alto livello: etichetta e riga con l'oggetto e il suo pulsante
	private LinearLayout inputLayout;
	private LinearLayout inputObjectLayout;
	private View labelView;
	private View inputObject;
	/**
	 * Side button for pickers, scan, call, mail, browser, quantity and lens. It stays hidden
	 * unless setInputButtonIco finds an icon for the type or a linked list.
	 */
	private ImageButton inputObjectButton;
	/**
	 * The EditText's own background, saved when the field is created so that
	 * changeOutOnlyToEditable can restore it after the output-only grey.
	 */
	private Drawable _editBackground;

	/**
	 * createGui builds actionObject for action inputs and sub-actions and buttonView for footer
	 * inputs. dividerView exists only for dividers, and dialogListView is replaced on each
	 * showDialogList.
	 */
	private ActionObject actionObject;
	private ButtonView buttonView;
	private DividerView dividerView;
	private DialogView dialogListView;
	/// lista usata dalla lente della struttura articolo
	private WListComponentView wListComponentView;

	/**
	 * Read from the preferences in createGui; setLabelPosition can change it later.
	 */
	private String labelPosition = GlobalInfo.PREF_LABELFORM_POSITION_TOP;
	private boolean _useCustomIME = false;
	/**
	 * Cleared by disablePerformButtonClickOnFocus, so date and time fields stop opening their
	 * picker the moment they take the focus.
	 */
	private boolean _performButtonClickOnFocus = true;
	private boolean _isGuiChangeListenerEnabled = false;
	/**
	 * True only while setValueToGui runs, so the check-box listener can tell a value set by code
	 * from a tap.
	 */
	private boolean _isSettingValue = false;
	/**
	 * Snapshot taken by saveValueChange. It is null until then, which makes isValueChanged return
	 * false.
	 */
	private String _savedValue = null;
	/**
	 * Kept so that cambiaDimensioneCarattere can rescale the compound icon and the side-button
	 * icon; 0 and null mean there is nothing to rescale.
	 */
	private int _saveCompoundId = 0;
	private String _saveIcoName = null;

	public WInputView() {
	}

	/**
	 * Has an effect only before init: the input object becomes an EditTextCustomIME, fed by the
	 * numeric keypad instead of the soft keyboard.
	 */
	public void useCustomIME() {
		_useCustomIME = true;
	}

	public void init(ViewGroup parent) {
		// Same as the two-argument form with the plain text type.
		init(parent, MxRuntime.SPRIX_TYPE_INPUT_TEXT);
	}

	/**
	 * Input built by code: nothing is registered and no event reaches Sprix. The caller adds
	 * getInputLayout() where it wants.
	 */
	public void init(ViewGroup parent, String sprixType) {
		// Only the context of this layout is used, by createGui and getActivity; nothing is added
		// to it here, and the caller places getInputLayout().
		_parentLayout = parent;
		_type = sprixType;
		_isSprix = false;
		createGui();
	}

	/**
	 * Sprix path (WCREATEINPUT): the values come from the _WI* structure variables. The parent
	 * may be a form (body, ACTION or FOOTER zone), a dialog (its buttons), a list (the button of
	 * its rows) or an action input (a sub-action).
	 */
	public void init(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
		_isSprix = true;
		userInputId = parValues.getString(0);
		_handleId = handleId;

		// Reads every property from the structure values. The same ids are the keys that getProp
		// and setProp switch on, and numeric ones arrive as doubles cast to int.
		_imgh = structValues.getString(2998);
		_clearFld = structValues.getString(3070);
		_type = structValues.getString(1872);
		_parentId = (int) structValues.getDouble(1873);
		_value = structValues.getString(1874);
		_parentZone = structValues.getString(1932);
		_des = structValues.getString(1984);
		_hint = structValues.getString(1983);
		_notEmpty = structValues.getString(2662);
		_chkEmpty = structValues.getString(2663);
		_outOnly = structValues.getString(1985);
		_listId = (int) structValues.getDouble(1986);
		_listNFld = (int) structValues.getDouble(1987);
		_lenCar = (int) structValues.getDouble(2081);
		_line = structValues.getString(2082);
		_maxCar = (int) structValues.getDouble(2839);
		_ico = structValues.getString(2155);
		_arQtaTab = structValues.getString(2253);
		_insPos = structValues.getString(2286);
		_insRifId = (int) structValues.getDouble(2287);
		_userFmt = structValues.getString(2308);

		// The type is checked first, so an unknown type fails before the parent is looked up or
		// validated.
		if (typeToInt(_type) == 0) throw new RuntimeException("Tipo di input sconosciuto: " + _type);

		_parentObject = MxRuntime.getRuntime().getObjectById(_parentId);
		if (_parentObject == null) throw new RuntimeException("Parent non esistente o non valido: " + _parentId);

		StringBuilder errorCheck = new StringBuilder();
		// One-element array that receives checkParentModule's out flag; errorCheck receives the
		// reason for a refusal.
		boolean[] isCreatedInCollageWithParentCreatedInSprix = new boolean[1];
		if (!checkParentModule("WCREATEINPUT", true, _handleId, _parentId, errorCheck, isCreatedInCollageWithParentCreatedInSprix))
			throw new RuntimeException("Parent non valido: " + _parentId + ". " + errorCheck.toString());

		// Each parent kind supplies the layout whose context the views use. A dialog has no form,
		// so parentForm stays null, and a sub-action takes form and layout from its action input.
		// Only an input in the ACTION zone can act as a parent, so nesting stops at one level.
		if (_parentObject instanceof WFormView) {
			parentForm = (Form) _parentObject;
			_parentLayout = ((WFormView) parentForm).getFormLayout();
		} else if (_parentObject instanceof WDialogView) {
			_parentLayout = GuiHandler.getInstance().getInnerAppActivity().getLayoutForForm();
		} else if (_parentObject instanceof WListComponentView) {
			parentForm = ((WListComponentView) _parentObject).getParentForm();
			_parentLayout = ((WListComponentView) _parentObject).getListComponentViewLayout();
		} else if (_parentObject instanceof WInputView && ((WInputView) _parentObject).isActionInput()) {
			parentForm = ((WInputView) _parentObject).getParentForm();
			_parentLayout = ((WInputView) _parentObject).getParentLayout();
		} else {
			throw new RuntimeException("Parent non esistente o non valido: " + _parentId);
		}
		if (_parentLayout == null) throw new RuntimeException("Parent layout non esistente o non valido. Parent id: " + _parentId);

		// createGui must run before the list link and the registration, because the parent
		// receives this input's actionObject or views already built.
		createGui();

		// lista collegata all'input (lente)
		if (_listId > 0) {
			// A list id with no list object behind it is simply not linked here. The lens button
			// still shows, because setInputButtonIco looks only at the id.
			WListComponentView list = getLinkedList();
			if (list != null) list.setLinkedInputView(this);
		}

		registerInParent();
	}

	/**
	 * Adds this input to its parent: the form's children and, by zone, its action menu or its
	 * footer; a dialog's buttons; a list's rows; an action's sub-actions.
	 */
	private void registerInParent() {
		// Action and footer inputs are recorded among the form's children as well, so their handle
		// ids sit beside those of body inputs.
		if (_parentObject instanceof WFormView) {
			WFormView form = (WFormView) _parentObject;
			form.addHandleIdToChildrenIdList(_handleId);
			if (isActionInput()) {
				form.addActionButton(this);
			} else if (isFooterInput()) {
				form.addFooterButton(this);
			}
		} else if (_parentObject instanceof WDialogView) {
			WDialogView dialog = (WDialogView) _parentObject;
			dialog.getChildrenIdList().add(_handleId);
			// The dialog button calls eseguiClickButton without the focus clearing of eseguiPress.
			// With parentForm null for dialogs, checkCampiObbligatori always lets PRESS through.
			dialog.addButton(getTestoPulsante(), new Runnable() {
				@Override
				public void run() {
					eseguiClickButton();
				}
			});
			dialog.addInputButtonView(this);
		} else if (_parentObject instanceof WListComponentView) {
			// setInputInRiga reports failure by returning false, which is turned here into an
			// exception naming both ids.
			if (!((WListComponentView) _parentObject).setInputInRiga(this))
				throw new RuntimeException("Impossibile aggiungere l'input alle righe della lista. Input id: " + _handleId + " - Lista id: " + _parentId);
		} else if (_parentObject instanceof WInputView) {
			((WInputView) _parentObject).getActionObject().add(actionObject);
			// A sub-action is added to the form's children only when its action input belongs to a
			// form.
			if (parentForm instanceof WFormView) ((WFormView) parentForm).addHandleIdToChildrenIdList(_handleId);
		}
	}

	/**
	 * Builds the views for the type. The layout holds the label and a row with the input object
	 * and its button (date, time, scan, call, list...), which stays GONE when the type has none.
	 */
	private void createGui() {
		// Every view of the input is built with the parent layout's context.
		Context context = _parentLayout.getContext();
		labelPosition = getLabelPositionFromPreferences();

		inputLayout = new LinearLayout(context);
		inputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView label = new TextView(context);
		label.setTextAppearance(context, INPUT_LABEL_TEXT_APPEARANCE);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setSingleLine();
		labelView = label;

		inputObjectLayout = new LinearLayout(context);
		inputObjectLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputObjectLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		inputObjectButton = new ImageButton(context);
		inputObjectButton.setBackgroundColor(Color.TRANSPARENT);
		// Not focusable, so a tap on it leaves the focus, and with it the IN and OUT events, on
		// the input object.
		inputObjectButton.setFocusable(false);
		inputObjectButton.setVisibility(View.GONE);
		inputObjectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eseguiPulsanteInput();
			}
		});

		// Each branch must set inputObject, because it is added to the row right after the switch.
		// Case 0 can only come from init(ViewGroup, String), since the runtime init rejected
		// unknown types before.
		int intType = typeToInt(_type);
		switch (intType) {
			case CHECKBOX:
				createCheckBox(context);
				break;
			case DIVISORE:
				dividerView = new DividerView(context);
				inputObject = dividerView.getLayout();
				// The divider stretches across the full width of the row.
				inputObject.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				break;
			case PULSANTE:
				createPulsante(context);
				break;
			case IMMAGINE:
				createImmagine(context);
				break;
			case 0:
				throw new RuntimeException("Tipo di input sconosciuto: " + _type);
			default:
				createEditText(context, intType);
				break;
		}
		// Object first and button second, so the button sits at the right end of the row.
		inputObjectLayout.addView(inputObject);
		inputObjectLayout.addView(inputObjectButton);
		setInputButtonIco(intType);

		// A sub-action (parent is an input) gets an ActionObject too, since registerInParent adds
		// it to the parent's action object.
		if (isActionInput() || (_parentObject instanceof WInputView)) {
			actionObject = new ActionObject(_handleId, userInputId, _value, Integer.valueOf(0), 5);
			actionObject.setIconDrawable(getIcoDrawable());
		} else if (isFooterInput()) {
			// The footer button is built with the inner activity as context. Its press goes
			// through eseguiPress, the same path as a body button.
			buttonView = new ButtonView(GuiHandler.getInstance().getInnerAppActivity());
			buttonView.setText(getTestoPulsante());
			buttonView.setDrawable(getIcoDrawable());
			buttonView.setOnClickRunnable(new Runnable() {
				@Override
				public void run() {
					eseguiPress();
				}
			});
		}

		// The order matters: the label position needs labelView and inputObjectLayout, while
		// value, hint and length filter need inputObject. Output-only styling is applied only when
		// the flag is set; editable inputs keep the defaults.
		applyLabelPosition();
		setDesToGui();
		setValueToGui(_value);
		setHintToGui();
		setMaxCarToGui();
		if (isOutOnly()) _setPropOutOnlyToGui();

		// With an inner activity present, cambiaDimensioneCarattere rescales text and icons and
		// ends with setLenCarToGui. Without one, only the width rules are set.
		if (GuiHandler.getInstance().getInnerAppActivity() != null) {
			cambiaDimensioneCarattere();
		} else {
			setLenCarToGui();
		}

		// One listener serves the label and, for button and image types, the object as well; text
		// fields keep their own long-press behaviour.
		View.OnLongClickListener developerListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showDeveloperInfo();
			}
		};
		labelView.setOnLongClickListener(developerListener);
		if (intType == PULSANTE || intType == IMMAGINE) inputObject.setOnLongClickListener(developerListener);

		if (GlobalSettings.colorDebugGuiMode) {
			inputLayout.setBackgroundColor(Color.YELLOW);
			labelView.setBackgroundColor(Color.BLUE);
		}
	}

	private void createEditText(Context context, final int intType) {
		// Only text-based types arrive here: text, text area, number, quantity, code, date, time,
		// barcode, web, mail and phone.
		final EditText editText = _useCustomIME ? new EditTextCustomIME(context) : new EditText(context);
		// Zero width with weight 1 lets the field take whatever width the side button leaves in
		// the row.
		editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		switch (intType) {
			case AREATESTO:
				editText.setSingleLine(false);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setMaxLines(GlobalSettings.MAXLINESTEXTAREA);
				break;
			case NUMERO:
			case ARQTA:
				editText.setSingleLine(true);
				// The accepted characters follow the device locale's decimal separator, so an
				// Italian locale accepts a comma. getSprixNumberFromGui turns it back into a dot.
				char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
				editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-" + sep));
				break;
			case TELEFONO:
				editText.setSingleLine(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case MAIL:
				editText.setSingleLine(true);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case WEB:
				editText.setSingleLine(true);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case DATA:
			case ORA:
				editText.setSingleLine(true);
				// la data e l'ora si scelgono con il pulsante, la tastiera resta chiusa
				editText.setShowSoftInputOnFocus(false);
				break;
			default:
				editText.setSingleLine(true);
				if (!_useCustomIME) editText.setInputType(GlobalUtils.getInputTypeForNoTextPrediction(InputType.TYPE_CLASS_TEXT));
				break;
		}
		// The no-resize IME flags are added to whatever options the type left on the field.
		editText.setImeOptions(GlobalUtils.getImeOptionsForNoTextResize(editText.getImeOptions()));

		// Every text field reports its focus changes to onInputFocusChange, which raises IN and
		// OUT.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onInputFocusChange(hasFocus);
			}
		});
		// Only code fields handle the keyboard action. It opens the structure dialog when the code
		// is a structure root; returning false lets the default action go on.
		if (intType == ARCOD) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return checkArticoloStrutturato();
				}
			});
		}
		_editBackground = editText.getBackground();
		inputObject = editText;
	}

	private void createCheckBox(Context context) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// ON_CHECK solo per le modifiche dell'utente, non per WSET
				if (!_isSettingValue && _isSprix) {
					MxRuntime.getRuntime().eseguiEventoSprixCollage(MxRuntime.SPRIX_EVENT_INPUT_CHECK, userInputId, _handleId,
							false, MxRuntime.getRuntime().isEventoUtente(MxRuntime.SPRIX_EVENT_INPUT_CHECK), false);
				}
			}
		});
		inputObject = checkBox;
	}

	private void createPulsante(Context context) {
		// The button text is filled in later by setValueToGui through getTestoPulsante.
		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eseguiPress();
			}
		});
		inputObject = button;
		// icona del pulsante a sinistra del testo
		int id = getInternalDrawableId(_ico);
		if (id != 0 && GuiHandler.getInstance().getInnerAppActivity() != null) {
			Drawable d = context.getResources().getDrawable(id);
			button.setCompoundDrawablesWithIntrinsicBounds(GlobalUtils.cambiaDimensioneDrawable(d, id, this), null, null, null);
		}
	}

	private void createImmagine(Context context) {
		ImageView imageView = new ImageView(context);
		// _imgh is passed through dp2px, so "120" gives the pixel size of 120 dp. Empty text keeps
		// wrap content, and a non-number is logged and ignored.
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		try {
			if (_imgh.trim().length() > 0) height = GlobalUtils.dp2px(context, Integer.parseInt(_imgh.trim()));
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "Altezza immagine non valida: " + _imgh);
		}
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
		// Adjusting view bounds with a fixed height lets the width follow the picture's aspect
		// ratio.
		imageView.setAdjustViewBounds(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eseguiPress();
			}
		});
		inputObject = imageView;
	}

	/**
	 * Icon of the button beside the object; the types without one keep it GONE.
	 */
	private void setInputButtonIco(int intType) {
		// Types with their own action choose the icon. Any other type shows the lens only when a
		// list id is set, and the button then opens that list.
		String ico = null;
		switch (intType) {
			case DATA: ico = "date"; break;
			case ORA: ico = "time"; break;
			case BARCODE: ico = "barcode"; break;
			case TELEFONO: ico = "Phone"; break;
			case MAIL: ico = "Mail"; break;
			case WEB: ico = "Web"; break;
			case ARQTA: ico = "qta"; break;
			case ARCOD: ico = "search"; break;
		}
		if (ico == null && _listId > 0) ico = "search";
		if (ico != null) {
			setImageButtonIco(inputObjectButton, ico, this);
			inputObjectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label goes before the object for TOP and LEFT, after it for BOTTOM and RIGHT; side
	 * positions lay them out in a row.
	 */
	private void applyLabelPosition() {
		// Removing the views first lets the method run again on a position change without adding
		// them twice.
		inputLayout.removeAllViews();
		boolean isSide = GlobalInfo.PREF_LABELFORM_POSITION_LEFT.equals(labelPosition) || GlobalInfo.PREF_LABELFORM_POSITION_RIGHT.equals(labelPosition);
		inputLayout.setOrientation(isSide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams objectLP = (LinearLayout.LayoutParams) inputObjectLayout.getLayoutParams();
		// Side positions share one row, with the object taking the width left over by the label.
		// Stacked positions give the object the full width.
		objectLP.width = isSide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
		objectLP.weight = isSide ? 1 : 0;
		if (GlobalInfo.PREF_LABELFORM_POSITION_RIGHT.equals(labelPosition) || GlobalInfo.PREF_LABELFORM_POSITION_BOTTOM.equals(labelPosition)) {
			inputLayout.addView(inputObjectLayout);
			inputLayout.addView(labelView);
		} else {
			inputLayout.addView(labelView);
			inputLayout.addView(inputObjectLayout);
		}
	}

	private static String getLabelPositionFromPreferences() {
		String position = null;
		try {
			// A missing key, or any failure while reading the preferences, falls back to TOP.
			position = Preferences.getInstance().getInnerPreferences().get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Posizione etichetta non disponibile");
		}
		return position != null ? position : GlobalInfo.PREF_LABELFORM_POSITION_TOP;
	}

	public void setLabelPosition(String labelPosition) {
		// Null falls back to TOP. After the layout is rebuilt, setLenCarToGui applies the object's
		// width rules again.
		this.labelPosition = labelPosition != null ? labelPosition : GlobalInfo.PREF_LABELFORM_POSITION_TOP;
		applyLabelPosition();
		setLenCarToGui();
	}

	/**
	 * Adds the layout to the form body, in the last row for an INLINE input or in a new one, and
	 * fits it among the inputs of its row. Action, footer, dialog and list inputs show through
	 * their parent and add nothing here. A layout already added is left where it is.
	 */
	public void show() {
		// Fails when createGui has not run.
		if (_parentLayout == null || inputLayout == null) throw new RuntimeException("Impossibile visualizzare inputView. handleid: " + _handleId);
		// Only body inputs are placed here. A second call returns at once, because the layout
		// already has a parent and adding it again would throw.
		if (!isFormInput() || inputLayout.getParent() != null) return;

		ViewGroup formLayout = ((WFormView) parentForm).getFormLayout();
		FlowLayout row = null;
		// INLINE joins the last row only when the form's last child is a FlowLayout. Otherwise,
		// for example for the first input or after another kind of view, a new full-width row
		// starts.
		if (MxRuntime.SPRIX_LINE_INLINE.equals(_line) && formLayout.getChildCount() > 0) {
			View last = formLayout.getChildAt(formLayout.getChildCount() - 1);
			if (last instanceof FlowLayout) row = (FlowLayout) last;
		}
		if (row == null) {
			row = new FlowLayout(formLayout.getContext());
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			formLayout.addView(row);
		}
		row.addView(inputLayout);
		GestioneInputAdattati.getInstance().controllaInput(this);
	}

	/*
	 * EVENTI
	 */

	private void eseguiEvento(String evento) {
		// Inputs built by code raise nothing.
		if (_isSprix) {
			MxRuntime.getRuntime().eseguiEventoSprixCollage(evento, userInputId, _handleId);
		}
	}

	/**
	 * A user press: the focus leaves the current input (its OUT runs first), then PRESS.
	 */
	private void eseguiPress() {
		// Output-only inputs ignore presses entirely.
		if (isOutOnly()) return;
		InnerAppActivity activity = GuiHandler.getInstance().getInnerAppActivity();
		if (activity != null) activity.clearFocus();
		eseguiClickButton();
	}

	/**
	 * PRESS of the input, once the mandatory fields of its form are filled.
	 */
	public void eseguiClickButton() {
		if (checkCampiObbligatori()) {
			eseguiEvento(MxRuntime.SPRIX_EVENT_INPUT_BUTTON_PRESS);
		}
	}

	/**
	 * IN when the object takes the focus, OUT when it leaves it. No OUT while the activity blocks
	 * it (back, close), while FOCUSINPUT has disabled it for this input, or while another event
	 * runs.
	 */
	private void onInputFocusChange(boolean hasFocus) {
		GlobalGestioneEvento gge = GlobalGestioneEvento.getInstance();
		InnerAppActivity activity = GuiHandler.getInstance().getInnerAppActivity();
		int intType = typeToInt(_type);
		if (hasFocus) {
			// Only text fields register this listener, so the cast to EditText always holds here.
			if (MxRuntime.SPRIX_BOOLEAN_TRUE.equals(_clearFld) && !isOutOnly()) {
				((EditText) inputObject).setText("");
			}
			// IN is skipped while another event is running.
			if (!gge.isEventoIniziato()) eseguiEvento(MxRuntime.SPRIX_EVENT_INPUT_IN);
			// Date and time open their picker right on focus, since the keyboard stays closed for
			// them.
			if ((intType == DATA || intType == ORA) && _performButtonClickOnFocus && !isOutOnly()) {
				eseguiPulsanteInput();
			}
		} else {
			// A number is shown again in the user format on leaving: typed "1234,5" in an Italian
			// locale becomes the formatted form of "1234.5".
			if (intType == NUMERO) setValueToGui(getSprixValue());
			boolean isBlocked = activity != null && activity.isblockOutEvent();
			if (!isBlocked && !gge.isEventoOutDisabilitato(_handleId) && !gge.isEventoIniziato()) {
				eseguiEvento(MxRuntime.SPRIX_EVENT_INPUT_OUT);
				// The OUT control is reset after each OUT that is raised.
				gge.resetControlloEventoOut();
			}
		}
	}

	/**
	 * The button beside the object: pickers for date and time, scan, call, mail, browser,
	 * quantity dialog, or the linked list.
	 */
	private void eseguiPulsanteInput() {
		if (isOutOnly()) return;
		// Null for objects that are not text. The type cases below are all text types, so they can
		// use it without a check.
		final EditText editText = inputObject instanceof EditText ? (EditText) inputObject : null;
		Activity activity = getActivity();
		switch (typeToInt(_type)) {
			case DATA:
				DialogDate date = new DialogDate();
				date.setEditText(editText, false);
				date.show(activity.getFragmentManager(), "datePicker");
				return;
			case ORA:
				Calendar c = Calendar.getInstance();
				// Hours come from characters 0-1 and minutes from 3-4 of the checked text, so
				// "09:30" gives 9 and 30. An empty result starts the picker at the current time.
				String ora = GlobalUtils.CheckTimeString(editText.getText().toString());
				int h = ora.length() > 0 ? Integer.parseInt(ora.substring(0, 2)) : c.get(Calendar.HOUR_OF_DAY);
				int m = ora.length() > 0 ? Integer.parseInt(ora.substring(3, 5)) : c.get(Calendar.MINUTE);
				new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Always two-digit hours and minutes on a 24-hour clock, the same layout
						// the parsing above reads back.
						editText.setText(String.format(Locale.ITALY, "%02d:%02d", hourOfDay, minute));
					}
				}, h, m, true).show();
				return;
			case BARCODE:
				GestioneBarcode.getInstance().ScanBarcode(editText, this);
				return;
			case TELEFONO:
				// Spaces around the number are trimmed before the tel: URI is built. ACTION_DIAL
				// opens the dialer without placing the call.
				startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + editText.getText().toString().trim())));
				return;
			case MAIL:
				startIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + editText.getText().toString().trim())));
				return;
			case WEB:
				String url = editText.getText().toString().trim();
				if (!url.contains("://")) url = "http://" + url;
				startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return;
			case ARQTA:
				showDialogQuantita();
				return;
		}
		// Types without their own action reach this point. A linked list opens in a dialog, and a
		// code field with no list tries the structure dialog instead.
		WListComponentView list = getLinkedList();
		if (list != null) {
			showDialogList(list);
		} else if (typeToInt(_type) == ARCOD) {
			checkArticoloStrutturato();
		}
	}

	private void startIntent(Intent intent) {
		// An intent with no app to handle it is only logged.
		try {
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "Nessuna applicazione per " + intent.getData());
		}
	}

	private Activity getActivity() {
		// Falls back to the handler's current activity when the parent's context is not an
		// Activity.
		Context context = _parentLayout.getContext();
		if (context instanceof Activity) return (Activity) context;
		return GuiHandler.getInstance().getCurrentActivity();
	}

	/**
	 * Shows the list in a dialog; a row tap fills this input (WListComponentView fires the list's
	 * PRESS, or its selection listener) and dismisses the dialog.
	 */
	private void showDialogList(final WListComponentView list) {
		// The list is linked to this input each time the dialog opens, not only at init.
		list.setLinkedInputView(this);
		final ViewGroup listLayout = list.getListComponentViewLayout();
		// A view can have only one parent, so the list layout is detached before the dialog takes
		// it. It is detached again on dismiss, ready for the next opening.
		if (listLayout.getParent() != null) ((ViewGroup) listLayout.getParent()).removeView(listLayout);
		// The description becomes the dialog title; an empty description passes null.
		dialogListView = new DialogView(getActivity(), _des.length() > 0 ? _des : null, null, true, true);
		dialogListView.setView(listLayout);
		dialogListView.setOnDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (listLayout.getParent() != null) ((ViewGroup) listLayout.getParent()).removeView(listLayout);
			}
		});
		list.refreshList();
		// the form starts the fill of its other lists only: this one fills when it is shown
		list.startBackgroundThreads();
		dialogListView.show();
	}

	private WListComponentView getLinkedList() {
		// Zero or a negative id means no list, and an id whose object is not a list also gives
		// null.
		if (_listId <= 0) return null;
		Object list = MxRuntime.getRuntime().getObjectById(_listId);
		return list instanceof WListComponentView ? (WListComponentView) list : null;
	}

	/**
	 * ARCOD: a code that is the root of a structure opens the structure dialog. Returns true when
	 * the dialog was opened.
	 */
	private boolean checkArticoloStrutturato() {
		// Does nothing when the structured-article feature is off, when the input is output only,
		// or when the code is empty.
		if (!GlobalSettings.isGestioneInputArticoloStrutturatoAbilitata || isOutOnly()) return false;
		String codice = getSprixValue().trim();
		if (codice.length() == 0) return false;
		StrutturaArticolo struttura;
		// A database error is logged and treated the same as "no structure".
		try {
			struttura = StrutturaArticolo.getStrutturaFromRadice(codice);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Struttura dell'articolo '" + codice + "' non leggibile: " + e.getMessage());
			return false;
		}
		if (struttura == null) return false;
		// The list set with setWListComponentView takes precedence over the linked list as the
		// dialog's lens.
		WListComponentView listaLente = wListComponentView != null ? wListComponentView : getLinkedList();
		// No starting quantity or packages, no dismiss action and no cart list.
		showDialogStruttura(struttura, 0, 0, listaLente, this, null, null);
		return true;
	}

	/**
	 * ARQTA: quantities of the article whose code is the value; confirmed, they go to the _WIAR*
	 * variables and ARQTAOK runs.
	 */
	private void showDialogQuantita() {
		// The code may match no article. getArticolo then gives null, and the dialog asks for
		// plain quantity and packages.
		String codice = getSprixValue().trim();
		final SprixArcodStruValue valore = new SprixArcodStruValue();
		valore.codiceArticolo = codice;
		StrutturaArticoloDialogFragment.InputQtaDialogFragment dialog = new StrutturaArticoloDialogFragment.InputQtaDialogFragment();
		dialog.setArticolo(StrutturaArticolo.getArticolo(codice), valore);
		dialog.setConfirmRunnable(new Runnable() {
			@Override
			public void run() {
				ArrayList<SprixArcodStruValue> values = new ArrayList<SprixArcodStruValue>();
				values.add(valore);
				// Confirmation writes a single article to the _WIAR* variables before ARQTAOK
				// runs, so the event finds them already set.
				setVariabiliArticoli(values);
				eseguiEvento(MxRuntime.SPRIX_EVENT_INPUT_ARQTAOK);
			}
		});
		dialog.show(getActivity().getFragmentManager(), dialog.getClass().getName());
	}

	/**
	 * Confirmed structure dialog: the chosen codes go to the _WIAR* variables and ARCODSTRU runs.
	 * The hidden input of a cart list overrides it to put them in the cart.
	 */
	protected void eseguiEventoArcodStru(ArrayList<SprixArcodStruValue> values, boolean isInputQta) {
		// Inputs built by code never raise it.
		if (!_isSprix) return;
		// The variables are written before the event runs, so its handler reads them.
		setVariabiliArticoli(values);
		eseguiEvento(MxRuntime.SPRIX_EVENT_INPUT_ARCODSTRU);
	}

	/**
	 * _WIARARTNUM and, per article, code, quantity, size table, the 16 sizes and the 16 extended
	 * ones, autocoded code and its error, packages.
	 */
	private void setVariabiliArticoli(ArrayList<SprixArcodStruValue> values) {
		MxRuntime rt = MxRuntime.getRuntime();
		// Every value goes into the module that owns this input.
		long lpm = rt.getHModuleById(_handleId);
		// The count is written first, then one entry per article indexed from 1; two articles fill
		// indexes 1 and 2.
		rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARARTNUM, 0, 0, 0, values.size());
		for (int i = 0; i < values.size(); i++) {
			SprixArcodStruValue v = values.get(i);
			rt.setVarStruSprixString(lpm, MxRuntimeNative.IVS_WIARART_S_A, i + 1, 0, 0, v.codiceArticolo);
			rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARQTA_A, i + 1, 0, 0, v.quantita);
			rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARTAGTAB_A, i + 1, 0, 0, v.numeroSerieTaglia);
			for (int t = 0; t < SprixArcodStruValue.NUM_TAGLIE; t++) {
				// Size t+1 receives base quantity t and extended quantity t+16. For the third size
				// (t=2) that means getQuantitaTaglia(2) and getQuantitaTaglia(18).
				rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARTAG_A, i + 1, t + 1, 0, v.getQuantitaTaglia(t));
				rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARTAGXL_A, i + 1, t + 1, 0, v.getQuantitaTaglia(t + SprixArcodStruValue.NUM_TAGLIE));
			}
			AutocodResult autocod = v.autocodResult;
			// Without an autocoding result, both the code and the error are written as empty
			// strings.
			rt.setVarStruSprixString(lpm, MxRuntimeNative.IVS_WIARATC_S_A, i + 1, 0, 0, autocod != null ? autocod.codiceArticoloCercatoOrCodificato : "");
			rt.setVarStruSprixString(lpm, MxRuntimeNative.IVS_WIARERRATC_S_A, i + 1, 0, 0, autocod != null ? autocod.errore : "");
			rt.setVarStruSprixDouble(lpm, MxRuntimeNative.IVS_WIARCOL_A, i + 1, 0, 0, v.colli);
		}
	}

	/*
	 * CAMPI OBBLIGATORI ED ERRORI
	 */

	/**
	 * For an input with _WICHKEMPTY$ "S": every mandatory (_WINOTEMPTY$ "S") body input of its
	 * form that is empty gets the error, and the first one the focus. Returns false when one was
	 * found, so that PRESS does not go on.
	 */
	public boolean checkCampiObbligatori() {
		// Nothing is checked unless this input asks for it and belongs to a form, so dialog inputs
		// and inputs built by code always pass.
		if (!MxRuntime.SPRIX_BOOLEAN_TRUE.equals(_chkEmpty) || !(parentForm instanceof WFormView)) return true;
		WInputView primoVuoto = null;
		ArrayList<Object> children = ((WFormView) parentForm).getChildrenList(false);
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof WInputView) {
				WInputView input = (WInputView) children.get(i);
				// Every empty mandatory input is marked, not only the first, so all of them show
				// their error at once.
				if (input.isCampoObbligatorioVuoto()) {
					input.setError(ERRORE_CAMPO_OBBLIGATORIO);
					if (primoVuoto == null) primoVuoto = input;
				}
			}
		}
		// Focus moves to the first empty input in child order.
		if (primoVuoto != null) primoVuoto.focusInput();
		return primoVuoto == null;
	}

	private boolean isCampoObbligatorioVuoto() {
		// Only inputs with the mandatory flag equal to the true value can count as empty.
		if (!MxRuntime.SPRIX_BOOLEAN_TRUE.equals(_notEmpty)) return false;
		switch (typeToInt(_type)) {
			case PULSANTE:
			case DIVISORE:
			case IMMAGINE:
				return false;
			case CHECKBOX:
				return !MxRuntime.SPRIX_BOOLEAN_TRUE.equals(getSprixValue());
			default:
				// Whitespace alone counts as empty.
				return getSprixValue().trim().length() == 0;
		}
	}

	/**
	 * SETERROR: the message shows on the field (on the label for objects that are not text).
	 */
	public void setError(String error) {
		// Objects that are not text show the error on their label.
		if (inputObject instanceof EditText) {
			((EditText) inputObject).setError(error);
		} else {
			((TextView) labelView).setError(error);
		}
	}

	public void focusInput() {
		if (inputObject != null) {
			inputObject.requestFocus();
		}
	}

	/**
	 * Nothing may create under a parent made by another module, except a Collage adding to a
	 * Sprix object during a SHOW event; that case is reported in the out flag.
	 */
	public static boolean checkParentModule(String istruzione, boolean isSprix, int handleId, int parentId, StringBuilder error, boolean[] isCreatedInCollageWithParentCreatedInSprix) {
		// The flag is cleared first, so every refusal and every allowed case except a Collage
		// module adding to a Sprix object leaves it false.
		if (isCreatedInCollageWithParentCreatedInSprix != null && isCreatedInCollageWithParentCreatedInSprix.length > 0)
			isCreatedInCollageWithParentCreatedInSprix[0] = false;
		// Inputs built by code are never restricted.
		if (!isSprix) return true;

		MxRuntime rt = MxRuntime.getRuntime();
		long lpm = rt.getHModuleById(handleId);
		long lpmParent = rt.getHModuleById(parentId);
		boolean isCollage = rt.isHModuleCollage(lpm);
		boolean isParentCollage = rt.isHModuleCollage(lpmParent);

		// The three rules compare the modules behind the two ids. A Sprix module may not add to a
		// Collage object, and a Collage module may add only to its own Collage objects. A Collage
		// module may add to a Sprix object only during the form SHOW event.
		if (!isCollage && isParentCollage) {
			error.append("Impossibile eseguire " + istruzione + " da Sprix Mobile su oggetto creato da Collage Mobile");
			return false;
		}
		if (isCollage && isParentCollage && lpm != lpmParent) {
			error.append("Impossibile eseguire " + istruzione + " da Collage Mobile su oggetto creato da un altro Collage Mobile");
			return false;
		}
		if (isCollage && !isParentCollage) {
			if (!MxRuntime.SPRIX_EVENT_FORM_SHOW.equals(rt.getCurrentEventName())) {
				error.append("Impossibile eseguire " + istruzione + " da Collage Mobile su oggetto creato da Sprix Mobile fuori dall'evento SHOW");
				return false;
			}
			if (isCreatedInCollageWithParentCreatedInSprix != null && isCreatedInCollageWithParentCreatedInSprix.length > 0)
				isCreatedInCollageWithParentCreatedInSprix[0] = true;
		}
		// Sprix on Sprix, and Collage on its own objects, pass without further conditions.
		return true;
	}

	/*
	 * VALORE
	 */

	/**
	 * The value in Sprix form, read from the GUI.
	 */
	public String getSprixValue() {
		// Read from the views, so it includes user edits that _value does not hold yet.
		switch (typeToInt(_type)) {
			case CHECKBOX:
				return ((CheckBox) inputObject).isChecked() ? MxRuntime.SPRIX_BOOLEAN_TRUE : MxRuntime.SPRIX_BOOLEAN_FALSE;
			case DATA:
				return getSprixDateFromGui(getTesto());
			case NUMERO:
			case ARQTA:
				return getSprixNumberFromGui(getTesto());
			case PULSANTE:
			case DIVISORE:
			case IMMAGINE:
				return _value;
			default:
				return getTesto();
		}
	}

	/**
	 * The value as the user sees it.
	 */
	public String getValue() {
		// Text objects return the text as typed, so a date reads DD/MM/YYYY here and YYYYMMDD from
		// getSprixValue.
		if (inputObject instanceof EditText) return getTesto();
		return getSprixValue();
	}

	private String getTesto() {
		return ((TextView) inputObject).getText().toString();
	}

	private void setValue(String value) {
		// Null becomes empty, and the parent's footer or action item is refreshed as well.
		_value = value != null ? value : "";
		setValueToGui(_value);
		refreshInParent();
	}

	private void setValueToGui(String value) {
		if (value == null) value = "";
		// The flag keeps the check-box listener from raising CHECK for a value set by code. The
		// finally block clears it even if a cast fails.
		_isSettingValue = true;
		try {
			switch (typeToInt(_type)) {
				case CHECKBOX:
					((CheckBox) inputObject).setChecked(MxRuntime.SPRIX_BOOLEAN_TRUE.equals(value));
					break;
				case DATA:
					((EditText) inputObject).setText(getGuiDateFromSprix(value));
					break;
				case NUMERO:
				case ARQTA:
					((EditText) inputObject).setText(getGuiNumberFromSprix(value));
					break;
				case PULSANTE:
					((Button) inputObject).setText(getTestoPulsante());
					break;
				case DIVISORE:
					// A divider shows the value only when it has no description.
					setDesToGui();
					break;
				case IMMAGINE:
					String nomeFile = ManagerIcone.getInstance().getNomeFile(value);
					// An empty file name, or a drawable that ManagerIcone fails to set, clears the
					// image instead of leaving the old one in place.
					if (nomeFile.length() == 0 || !ManagerIcone.getInstance().setDrawable(nomeFile, inputObject.getContext(), (ImageView) inputObject)) {
						((ImageView) inputObject).setImageDrawable(null);
					}
					break;
				default:
					((EditText) inputObject).setText(value);
					break;
			}
		} finally {
			_isSettingValue = false;
		}
	}

	private String getTestoPulsante() {
		// A button with no value shows its code. An input built by code has no code, so it shows
		// nothing.
		return _value.length() > 0 ? _value : (userInputId != null ? userInputId : "");
	}

	private static String getGuiDateFromSprix(String value) {
		// Only exactly eight digits are converted; anything else, empty included, passes through
		// unchanged.
		if (value.matches("[0-9]{8}")) return GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(value);
		return value;
	}

	private static String getSprixDateFromGui(String text) {
		// Only the full DD/MM/YYYY pattern is converted; partial text stays as typed.
		if (text.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}")) return GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(text);
		return text;
	}

	/**
	 * "1234.5" with the user format ".,2" shows as 1.234,50 in an Italian locale. A value that is
	 * not a number shows as given.
	 */
	private String getGuiNumberFromSprix(String value) {
		String v = value.trim();
		// Empty stays empty. Parsing first makes non-numbers return as given before any format is
		// built.
		if (v.length() == 0) return "";
		try {
			double d = Double.parseDouble(v);
			WListComponentView.DoubleFormat format = new WListComponentView.DoubleFormat(_userFmt, v);
			return String.format(format.javaStringFormat, d);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * The GUI number without grouping and with a dot: 1.234,50 (Italian) gives "1234.5". Text
	 * that is not a number is returned as it is.
	 */
	private static String getSprixNumberFromGui(String text) {
		String t = text.trim();
		if (t.length() == 0) return "";
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		// The grouping separator is removed before the decimal separator becomes a dot. Done the
		// other way round, in an Italian locale the new dot would be removed as grouping.
		t = t.replace(String.valueOf(symbols.getGroupingSeparator()), "").replace(symbols.getDecimalSeparator(), '.');
		try {
			// toPlainString avoids the exponent form that stripTrailingZeros can produce: "100"
			// strips to 1E+2 but prints as "100".
			return new BigDecimal(t).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return text;
		}
	}

	/*
	 * PROPRIETA'
	 */

	/**
	 * The name is resolved to a structure-variable id; -1 means it is unknown and throws.
	 */
	@Override
	public Object getProp(String propName, int propInd1, int propInd2, int propInd3) {
		// Names resolve through the native id table, and the int overload does the actual work.
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
			throw new RuntimeException("Variabile di struttura non valida: " + propName);
		return getProp(propId, propInd1, propInd2, propInd3);
	}

	/**
	 * Numbers are returned as Double, as WGET expects.
	 */
	public Object getProp(int propId, int propInd1, int propInd2, int propInd3) {
		switch (propId) {
			case 1872: return _type;
			case 1873: return Double.valueOf(_parentId);
			// The value is read from the view, not from _value, so WGET sees the user's edits.
			case 1874: return getSprixValue();
			case 2155: return _ico;
			case 1983: return _hint;
			case 1984: return _des;
			case 1985: return _outOnly;
			case 1986: return Double.valueOf(_listId);
			case 1987: return Double.valueOf(_listNFld);
			case 2839: return Double.valueOf(_maxCar);
			case 2253: return _arQtaTab;
			case 2662: return _notEmpty;
			// Only the ids listed above can be read; any other id throws.
			default: throw new RuntimeException("Variabile di struttura non leggibile");
		}
	}

	@Override
	public void setProp(String propName, int propInd1, int propInd2, int propInd3, Object value) {
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
			throw new RuntimeException("Variabile di struttura non valida: " + propName);
		setProp(propId, propInd1, propInd2, propInd3, value);
	}

	/**
	 * WSET passes a Double for the numeric variables and a String for the others.
	 */
	public void setProp(int propId, int propInd1, int propInd2, int propInd3, Object value) {
		switch (propId) {
			case 1874:
				// toStringValue also handles the Double that WSET passes, so a Double 5.0 becomes
				// "5.0" before setValue converts it for display.
				setValue(toStringValue(value));
				break;
			case 2155:
				_ico = toStringValue(value);
				// The new icon goes to whichever wrapper exists, then the form redraws the item.
				if (buttonView != null) buttonView.setDrawable(getIcoDrawable());
				if (actionObject != null) actionObject.setIconDrawable(getIcoDrawable());
				refreshInParent();
				break;
			case 1983:
				_hint = toStringValue(value);
				setHintToGui();
				break;
			case 1984:
				_des = toStringValue(value);
				setDesToGui();
				break;
			case 1985:
				setPropOutOnly(toStringValue(value));
				break;
			case 1986:
				_listId = toIntValue(value);
				WListComponentView list = getLinkedList();
				if (list != null) list.setLinkedInputView(this);
				// The lens appears when a list gets linked to a type that had no side button. A
				// type with its own button keeps it.
				if (_listId > 0 && inputObjectButton.getVisibility() == View.GONE) setInputButtonIco(typeToInt(_type));
				break;
			case 1987:
				setPropListNFld(toIntValue(value));
				break;
			case 2839:
				_maxCar = toIntValue(value);
				setMaxCarToGui();
				break;
			case 2253:
				setPropArQtaTab(toStringValue(value));
				break;
			case 2662:
				_notEmpty = toStringValue(value);
				break;
			default:
				// Only the cases above are writable; any other id throws.
				throw new RuntimeException("Variabile di struttura non modificabile");
		}
	}

	private static String toStringValue(Object value) {
		return value != null ? value.toString() : "";
	}

	private static int toIntValue(Object value) {
		// Numbers are truncated toward zero, so 3.7 gives 3. A string is parsed as a double first,
		// and one that is not a number throws NumberFormatException.
		if (value instanceof Number) return ((Number) value).intValue();
		return (int) Double.parseDouble(toStringValue(value));
	}

	/**
	 * The footer button and the action item show the new state.
	 */
	private void refreshInParent() {
		// The action item receives _value, not the value read from the view.
		if (actionObject != null) actionObject.setValue(_value);
		if (buttonView != null) {
			buttonView.setText(getTestoPulsante());
			// Output-only footer buttons are drawn half transparent and ignore clicks through
			// ButtonView.setEnabled.
			buttonView.setEnabled(!isOutOnly());
		}
		// The form redraws only items of its action menu and footer; body inputs need nothing
		// here.
		if (_parentObject instanceof WFormView) {
			if (isFooterInput()) ((WFormView) _parentObject).refreshFooterButton(_handleId);
			else if (isActionInput()) ((WFormView) _parentObject).refreshActionButton(_handleId);
		}
	}

	private void setDesToGui() {
		int intType = typeToInt(_type);
		if (intType == DIVISORE) {
			dividerView.setText(_des.length() > 0 ? _des : _value);
			labelView.setVisibility(View.GONE);
		} else if (intType == PULSANTE) {
			// A button shows its text on itself, so its label is hidden.
			labelView.setVisibility(View.GONE);
		} else {
			((TextView) labelView).setText(_des);
			// An empty description hides the label, so the object takes its space.
			labelView.setVisibility(_des.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void setHintToGui() {
		if (inputObject instanceof EditText) ((EditText) inputObject).setHint(_hint);
	}

	private void setMaxCarToGui() {
		if (inputObject instanceof EditText) {
			int maxCar = _maxCar;
			// A text area with no limit gets the global default; other types with 0 or less get an
			// empty filter array. setFilters replaces whatever filters the field had before.
			if (maxCar <= 0 && typeToInt(_type) == AREATESTO) maxCar = GlobalSettings.MAXCHARACTERTEXTAREA;
			((EditText) inputObject).setFilters(maxCar > 0 ? new InputFilter[] { new InputFilter.LengthFilter(maxCar) } : new InputFilter[0]);
		}
	}

	public void setPropOutOnly(String outOnly) {
		_outOnly = outOnly != null ? outOnly : "";
		// Any value other than the true one makes the input editable again, focus included.
		if (isOutOnly()) {
			_setPropOutOnlyToGui();
		} else {
			changeOutOnlyToEditable(true);
		}
		refreshInParent();
	}

	/**
	 * Shows the object as output only: it takes no focus and no clicks, with the grey background
	 * of output fields.
	 */
	public void _setPropOutOnlyToGui() {
		if (inputObject instanceof EditText) {
			// A text field is not disabled but made unfocusable, so it takes no typing and raises
			// no IN or OUT. Other objects are disabled instead.
			inputObject.setFocusable(false);
			inputObject.setFocusableInTouchMode(false);
			inputObject.setBackgroundColor(GuiHandler.COLOR_INPUT_OUTONLY);
		} else if (inputObject != null) {
			inputObject.setEnabled(false);
		}
		// The side button is disabled in both cases.
		inputObjectButton.setEnabled(false);
	}

	/**
	 * Back to editable; the object takes the focus again only when focusable is true.
	 */
	public void changeOutOnlyToEditable(boolean focusable) {
		if (inputObject instanceof EditText) {
			inputObject.setFocusable(focusable);
			inputObject.setFocusableInTouchMode(focusable);
			// Restores the background saved in createEditText, removing the output-only grey.
			inputObject.setBackground(_editBackground);
		} else if (inputObject != null) {
			inputObject.setEnabled(true);
		}
		inputObjectButton.setEnabled(true);
	}

	public void setPropLenCar(int lenCar) {
		_lenCar = lenCar;
		setLenCarToGui();
	}

	/**
	 * _WILENCAR characters ('M' wide) fix the width of a text object; 0 lets it fill its row.
	 */
	public void setLenCarToGui() {
		if (!(inputObject instanceof EditText)) return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) inputObject.getLayoutParams();
		// A positive count fixes the field's width through OutputView.setNumCar and lets the whole
		// input wrap, so it can share a FlowLayout row. Zero or less brings back weight 1 and a
		// full-width input.
		if (_lenCar > 0) {
			OutputView.setNumCar((TextView) inputObject, _lenCar);
			inputLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		} else {
			lp.width = 0;
			lp.weight = 1;
			inputLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		// Needed because only the layout params changed.
		inputObject.requestLayout();
	}

	public void setPropUserFmt(String userFmt) {
		// The value is read before the format changes and shown again under the new one. Only
		// number fields are reformatted; quantity fields keep their text.
		String sprixValue = getSprixValue();
		_userFmt = userFmt != null ? userFmt : "";
		if (typeToInt(_type) == NUMERO) setValueToGui(sprixValue);
	}

	public void setPropArQtaTab(String arQtaTab) {
		_arQtaTab = arQtaTab != null ? arQtaTab : "";
	}

	public void setPropListNFld(int listNFld) {
		_listNFld = listNFld;
	}

	public void setSaveCompoundId(int id) {
		_saveCompoundId = id;
	}

	public void setWListComponentView(WListComponentView listComponentView) {
		wListComponentView = listComponentView;
	}

	public void disablePerformButtonClickOnFocus() {
		_performButtonClickOnFocus = false;
	}

	/**
	 * Text size, icons and widths follow the font size preference.
	 */
	public void cambiaDimensioneCarattere() {
		// Each object is rescaled by its kind, and text fields use the EditText variant.
		GlobalUtils.cambiaDimensioneTestoTextView((TextView) labelView, INPUT_LABEL_TEXT_APPEARANCE);
		if (inputObject instanceof EditText) {
			GlobalUtils.cambiaDimensioneTestoEditText((EditText) inputObject, 0);
		} else if (inputObject instanceof TextView) {
			GlobalUtils.cambiaDimensioneTestoTextView((TextView) inputObject, 0);
		}
		if (_saveIcoName != null && inputObjectButton.getDrawable() != null) {
			GlobalUtils.cambiaDimensioneImageButton(inputObjectButton, _saveIcoName);
		}
		if (_saveCompoundId != 0 && inputObject instanceof TextView) {
			// Only the left compound drawable is rescaled, the position createPulsante uses.
			Drawable current = ((TextView) inputObject).getCompoundDrawables()[0];
			if (current != null) {
				((TextView) inputObject).setCompoundDrawablesWithIntrinsicBounds(GlobalUtils.cambiaDimensioneDrawable(current, _saveCompoundId, this), null, null, null);
			}
		}
		setLenCarToGui();
	}

	/*
	 * GUI CHANGE LISTENER
	 */

	public void saveValueChange() {
		// Stored in runtime form, so a date compares as YYYYMMDD whatever the display shows.
		_savedValue = getSprixValue();
	}

	public boolean isValueChanged() {
		// False before any snapshot has been taken.
		return _savedValue != null && !_savedValue.equals(getSprixValue());
	}

	public void enableGuiChangeListener() {
		_isGuiChangeListenerEnabled = true;
	}

	public void disableGuiChangeListener() {
		_isGuiChangeListenerEnabled = false;
	}

	/*
	 * INFORMAZIONI PER LO SVILUPPATORE
	 */

	private boolean showDeveloperInfo() {
		// Only for runtime inputs with developer mode on. Returning false leaves the long press to
		// the view.
		if (!_isSprix || !Preferences.getInstance().getDeveloperModeEnabled()) return false;
		DialogView developerDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", getDeveloperInfo("", "\t\t", true), true, true);
		developerDialog.setCustomTextViewEnabled(true);
		developerDialog.setCustomTextViewFontDefault();
		developerDialog.show();
		return true;
	}

	public String getDeveloperInfo(String tab, String tab2, boolean withSprixDeveloperInfo) {
		String info = "";
		if (withSprixDeveloperInfo) {
			info += MxRuntime.getRuntime().getSprixDeveloperInfo() + "\n";
			info += "\n";
		}
		info += tab + "INPUT";
		info += "\n" + tab + "Codice: " + userInputId;
		info += "\n" + tab + "Tipo: " + _type;
		info += "\n" + tab + "Descrizione: \"" + _des + "\"";
		info += "\n" + tab + "Valore: \"" + getValue() + "\"";
		info += "\n" + tab + "ID: " + _handleId;
		String[] eventi = getEventi();
		info += "\n" + tab + "Eventi:";
		for (int i = 0; i < eventi.length; i++) {
			info += "\n" + tab + tab2 + MxRuntime.getLabelFromEvent(eventi[i], userInputId, !eventi[i].startsWith(MxRuntime.SPRIX_EVENT_PREFIX));
		}
		// Collage details are appended only when there are any.
		String collageInfo = MxRuntime.getRuntime().getCollageDeveloperInfo(eventi, userInputId);
		if (collageInfo.length() > 0) info += "\n\n" + collageInfo;
		return info;
	}

	private String[] getEventi() {
		// The events each type can raise, as listed in the developer info.
		switch (typeToInt(_type)) {
			case PULSANTE:
			case IMMAGINE:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_BUTTON_PRESS };
			case CHECKBOX:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_CHECK };
			case DIVISORE:
				return new String[0];
			case BARCODE:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_IN, MxRuntime.SPRIX_EVENT_INPUT_OUT, MxRuntime.SPRIX_EVENT_ON_BARCODE };
			case ARCOD:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_IN, MxRuntime.SPRIX_EVENT_INPUT_OUT, MxRuntime.SPRIX_EVENT_INPUT_ARCODSTRU };
			case ARQTA:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_IN, MxRuntime.SPRIX_EVENT_INPUT_OUT, MxRuntime.SPRIX_EVENT_INPUT_ARQTAOK };
			default:
				return new String[] { MxRuntime.SPRIX_EVENT_INPUT_IN, MxRuntime.SPRIX_EVENT_INPUT_OUT };
		}
	}

	/*
	 * ICONE
	 */

	public Drawable getIcoDrawable() {
		return getDrawableFromIcoName(_ico);
	}

	public Drawable getIcoDrawableDisabled() {
		// mutate gives this drawable its own state, so the lowered alpha does not show on other
		// uses of the same resource.
		Drawable drawable = getIcoDrawable();
		if (drawable != null) {
			drawable = drawable.mutate();
			drawable.setAlpha(ICO_DISABLED_ALPHA);
		}
		return drawable;
	}

	/**
	 * Drawable for an icon code of _WIICO$ ("1" confirm, "2" cancel, "12" cart), a Sprix icon
	 * name (ManagerIcone) or a drawable name; null for an empty or unknown name.
	 */
	public static Drawable getDrawableFromIcoName(String icoName) {
		// Spaces around the name are trimmed before the lookup.
		if (icoName == null || icoName.trim().length() == 0) return null;
		return getInternalDrawable(icoName.trim());
	}

	/**
	 * The named icon as a BitmapDrawable, or null when the app has none.
	 */
	public static BitmapDrawable getInternalDrawable(String icoName) {
		Context context = GuiHandler.getInstance().getInnerAppActivity();
		// The current activity stands in when there is no inner activity. With neither, or an
		// unknown name, the result is null.
		if (context == null) context = GuiHandler.getInstance().getCurrentActivity();
		int id = getInternalDrawableId(icoName);
		if (context == null || id == 0) return null;
		Drawable drawable = context.getResources().getDrawable(id);
		if (drawable instanceof BitmapDrawable) return (BitmapDrawable) drawable;
		// Drawables that are not bitmaps are rasterised. One with no intrinsic size cannot be
		// rasterised and gives null.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return null;
		return new BitmapDrawable(context.getResources(), GlobalUtils.drawableToBitmap(drawable));
	}

	private static int getInternalDrawableId(String icoName) {
		Context context = GuiHandler.getInstance().getInnerAppActivity();
		if (context == null) context = GuiHandler.getInstance().getCurrentActivity();
		// Returns 0, meaning no icon, when there is no activity or the name is empty.
		if (context == null || icoName == null || icoName.length() == 0) return 0;
		String nome = ICONE_INTERNE.get(icoName);
		if (nome == null) {
			nome = ManagerIcone.getInstance().getNomeFile(icoName);
			if (nome.length() == 0) nome = icoName;
		}
		return ManagerIcone.getInstance().getDrawableId(nome, context);
	}

	/**
	 * Sets the named icon on the button; with an input, the name is kept so that the icon
	 * follows the font size.
	 */
	public static void setImageButtonIco(ImageButton imageButton, String icoName, WInputView input) {
		Drawable drawable = getInternalDrawable(icoName);
		imageButton.setImageDrawable(drawable);
		// The name is remembered only when an icon was found.
		if (input != null && drawable != null) input._saveIcoName = icoName;
	}

	/*
	 * STRUTTURE ARTICOLO
	 */

	/**
	 * Opens the structure dialog. While it is open the cart list ignores row taps; quantity and
	 * packages, when not 0, are the starting ones of the codes added with quantity input.
	 */
	public static void showDialogStruttura(StrutturaArticolo struttura, int quantita, int colli, WListComponentView listaLente,
			WInputView input, Runnable dismissNotConfirmRunnable, WListComponentView listaCarrello) {
		StrutturaArticoloDialogFragment dialogFragment = new StrutturaArticoloDialogFragment();
		dialogFragment.setStruttura(struttura, quantita, colli, listaLente, input, dismissNotConfirmRunnable, listaCarrello);
		// The cart list receives the dialog so that it ignores row taps while the dialog is open;
		// onDismiss clears it again.
		if (listaCarrello != null) listaCarrello.setDialogStruttura(dialogFragment);
		Activity activity = GuiHandler.getInstance().getCurrentActivity();
		// With a focused view the dialog goes through AppManager; otherwise it is shown on the
		// current activity's fragment manager.
		if (activity.getCurrentFocus() != null) {
			AppManager.getInstance().showDialogFragment(dialogFragment);
		} else {
			dialogFragment.show(activity.getFragmentManager(), dialogFragment.getClass().getName());
		}
	}

	/**
	 * Null when the ARTI archive holds every field that structured articles read, otherwise the
	 * message naming the missing ones.
	 */
	public static String checkCampiObbligatoriPerStrutture() {
		if (!GlobalSettings.isGestioneInputArticoloStrutturatoAbilitata) return null;
		HashSet<String> colonne = new HashSet<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
			cursor = db.rawQuery("PRAGMA table_info(" + StrutturaArticolo.ARCHIVIO_ARTICOLI + ")", null);
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) colonne.add(cursor.getString(nameIndex));
		} catch (Exception e) {
			// An unreadable archive is reported as the returned message rather than thrown. The
			// finally block still closes the cursor and the database.
			return "Archivio " + StrutturaArticolo.ARCHIVIO_ARTICOLI + " non disponibile: " + e.getMessage();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		// Missing fields are joined with commas in CAMPI_ARTICOLO order, for example "NDC_ART,
		// NMP_PESO_TARA".
		String mancanti = "";
		for (int i = 0; i < StrutturaArticolo.CAMPI_ARTICOLO.length; i++) {
			if (!colonne.contains(StrutturaArticolo.CAMPI_ARTICOLO[i])) {
				mancanti += (mancanti.length() > 0 ? ", " : "") + StrutturaArticolo.CAMPI_ARTICOLO[i];
			}
		}
		return mancanti.length() > 0 ? "Campi obbligatori mancanti nell'archivio " + StrutturaArticolo.ARCHIVIO_ARTICOLI + ": " + mancanti : null;
	}

	/*
	 * GETTER
	 */

	public boolean isOutOnly() {
		// Only the runtime true value counts; empty or any other value means editable.
		return MxRuntime.SPRIX_BOOLEAN_TRUE.equals(_outOnly);
	}

	public boolean isImage() {
		return typeToInt(_type) == IMMAGINE;
	}

	public boolean isActionInput() {
		// Only a form can have action and footer inputs. An input under an action is neither, and
		// not a form input either.
		return _parentObject instanceof WFormView && MxRuntime.SPRIX_ZONE_ACTION.equals(_parentZone);
	}

	public boolean isFooterInput() {
		return _parentObject instanceof WFormView && MxRuntime.SPRIX_ZONE_FOOTER.equals(_parentZone);
	}

	public boolean isFormInput() {
		// Body input, the only kind that show() places.
		return _parentObject instanceof WFormView && !isActionInput() && !isFooterInput();
	}

	public ButtonPos createButtonPos() {
		ButtonPos pos = new ButtonPos();
		// Copies the insertion settings read at init.
		pos.insPos = _insPos;
		pos.insRifId = _insRifId;
		return pos;
	}

	public int getHandleId() { return _handleId; }

	public int getParentId() { return _parentId; }

	/**
	 * The form of the input, or null for inputs of dialogs and inputs built by code.
	 */
	public Form getParentForm() { return parentForm; }

	public ViewGroup getParentLayout() { return _parentLayout; }

	public String getUserInputId() { return userInputId; }

	public String getType() { return _type; }

	public String getPropDes() { return _des; }

	public String getPropLine() { return _line; }

	public int getPropLenCar() { return _lenCar; }

	public String getImgh() { return _imgh; }

	/**
	 * 1-based column of the linked list copied into the input.
	 */
	public int getListFld() { return _listNFld; }

	public LinearLayout getInputLayout() { return inputLayout; }

	public View getInputObject() { return inputObject; }

	public View getLabelView() { return labelView; }

	public ImageButton getInputObjectButton() { return inputObjectButton; }

	public int getInputObjectButtonWidth() {
		// Before layout the width is 0, so the button is measured with unspecified specs to get
		// its natural width.
		if (inputObjectButton.getWidth() > 0) return inputObjectButton.getWidth();
		inputObjectButton.measure(0, 0);
		return inputObjectButton.getMeasuredWidth();
	}

	public ActionObject getActionObject() { return actionObject; }

	public ButtonView getButtonView() { return buttonView; }

	public DialogView getDialogListView() { return dialogListView; }

	/*converte il type in intero per lo switch*/
	private static int typeToInt(String type) {
		// Returns 0 for null or any unknown string.
		if (type == null) return 0;
		switch (type) {
			case MxRuntime.SPRIX_TYPE_INPUT_TEXT: return TESTO;
			case MxRuntime.SPRIX_TYPE_INPUT_TEXTAREA: return AREATESTO;
			case MxRuntime.SPRIX_TYPE_INPUT_CHECKBOX: return CHECKBOX;
			case MxRuntime.SPRIX_TYPE_INPUT_DIVIDER: return DIVISORE;
			case MxRuntime.SPRIX_TYPE_INPUT_BUTTON: return PULSANTE;
			case MxRuntime.SPRIX_TYPE_INPUT_ARQTA: return ARQTA;
			case MxRuntime.SPRIX_TYPE_INPUT_ARCOD: return ARCOD;
			case MxRuntime.SPRIX_TYPE_INPUT_DATE: return DATA;
			case MxRuntime.SPRIX_TYPE_INPUT_TIME: return ORA;
			case MxRuntime.SPRIX_TYPE_INPUT_NUMBER: return NUMERO;
			case MxRuntime.SPRIX_TYPE_INPUT_BARCODE: return BARCODE;
			case MxRuntime.SPRIX_TYPE_INPUT_WEB: return WEB;
			case MxRuntime.SPRIX_TYPE_INPUT_MAIL: return MAIL;
			case MxRuntime.SPRIX_TYPE_INPUT_PHONE: return TELEFONO;
			case MxRuntime.SPRIX_TYPE_INPUT_IMAGE: return IMMAGINE;
			default: return 0;
		}
	}

	/*
	 * CLASSI INTERNE
	 */

	/**
	 * Where a Collage input goes among the Sprix ones: BEFOREFIRST, BEFORE or AFTER the input with
	 * id insRifId, AFTERLAST; anything else appends it.
	 */
	public static class ButtonPos {
		public String insPos = "";
		public int insRifId;
	}

	/**
	 * Outcome of the search, or of the autocoding, of a structured code.
	 */
	public static class AutocodResult {
		public String codiceArticoloCercatoOrCodificato = "";
		public boolean isEsistente = false;
		public String errore = "";

		/**
		 * True when create stored any error text.
		 */
		public boolean isError() {
			return errore.length() > 0;
		}

		/**
		 * A valid code is searched; one that does not exist yet is autocoded, when that is
		 * enabled.
		 */
		static AutocodResult create(String codiceArticolo) {
			AutocodResult result = new AutocodResult();
			StringBuilder codiceCercato = new StringBuilder();
			StringBuilder errore = new StringBuilder();
			// The returned array holds validity at index 0 and existence at index 1. Null, or a
			// filled error buffer, means the check itself failed.
			boolean[] isValidoAndEsistente = MxRuntime.getRuntime().isCodiceArticoloValido(codiceArticolo, codiceCercato, errore);
			// Cases in order: the check failed, the code is invalid, the article exists (its
			// searched code is kept), the article is missing with autocoding off, or the article
			// is missing and gets autocoded.
			if (isValidoAndEsistente == null || errore.length() > 0) {
				result.errore = errore.length() > 0 ? errore.toString() : "Codice articolo non valido";
			} else if (!isValidoAndEsistente[0]) {
				result.errore = "Codice articolo non valido: " + codiceArticolo;
			} else if (isValidoAndEsistente[1]) {
				result.isEsistente = true;
				result.codiceArticoloCercatoOrCodificato = codiceCercato.toString();
			} else if (!GlobalSettings.isGestioneInputArticoloStrutturatoAutocodificaAbilitata) {
				result.errore = "Articolo non esistente: " + codiceArticolo;
			} else {
				StringBuilder codiceCodificato = new StringBuilder();
				if (MxRuntime.getRuntime().codificaArticoloStrutturato(codiceArticolo, codiceCodificato, errore)) {
					result.codiceArticoloCercatoOrCodificato = codiceCodificato.toString();
				} else {
					result.errore = errore.toString();
				}
			}
			return result;
		}
	}

	/**
	 * One structured code chosen in the dialog, with its quantities: 16 sizes, then 16 extended
	 * ones.
	 */
	public static class SprixArcodStruValue {
		public static final int NUM_TAGLIE = 16;

		public String codiceArticolo = "";
		public String codiceArticoloDaMovimentare = "";
		public double quantita;
		public double colli;
		public int numeroSerieTaglia;
		public AutocodResult autocodResult;
		private HashMap<Integer, Double> quantitaTaglie = new HashMap<Integer, Double>();

		public void setCodiceArticoloDaMovimentare(String codiceArticoloDaMovimentare) {
			this.codiceArticoloDaMovimentare = codiceArticoloDaMovimentare;
		}

		public double getQuantitaTaglia(int indice) {
			// A size that was never set reads as 0.
			Double quantita = quantitaTaglie.get(indice);
			return quantita != null ? quantita : 0;
		}

		void setQuantitaTaglia(int indice, double quantita) {
			quantitaTaglie.put(indice, quantita);
		}
	}

	/**
	 * A structure of articles: its root code, whose longer codes are the variants, and the
	 * article data read from the ARTI archive.
	 */
	public static class StrutturaArticolo {
		static final String ARCHIVIO_ARTICOLI = "ARTI";
		/**
		 * Every column that getArticolo reads; checkCampiObbligatoriPerStrutture verifies that all
		 * of them exist.
		 */
		static final String[] CAMPI_ARTICOLO = { "CKY_ART", "CDS_ART", "IFL_ART_CART", "NDC_ART", "CSG_UNIMIS_PRI",
				"CSG_UNIMIS_SEC", "NKY_STRUTT_ART", "CDS_TIPO_CONF", "NMP_CONFEZIONE", "NMP_PESO_TARA" };

		private int numero;
		private String radice;
		private String descrizione;

		StrutturaArticolo(int numero, String radice, String descrizione) {
			this.numero = numero;
			this.radice = radice;
			this.descrizione = descrizione;
		}

		public String getDescrizione() {
			return descrizione;
		}

		/**
		 * The structure whose root is the code: an article of a structure (NKY_STRUTT_ART above
		 * 0) that no shorter code of the same structure begins. Null otherwise.
		 */
		public static StrutturaArticolo getStrutturaFromRadice(String codice) {
			Articolo articolo = getArticolo(codice);
			// No article, or one whose structure number is 0 or less, means no structure.
			if (articolo == null || articolo.numeroStruttura <= 0) return null;
			ArrayList<String> codici = new ArrayList<String>();
			SQLiteDatabase db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
			Cursor cursor = null;
			try {
				// Every code sharing the article's structure number.
				cursor = db.rawQuery("SELECT CKY_ART FROM " + ARCHIVIO_ARTICOLI + " WHERE NKY_STRUTT_ART = ?", new String[] { String.valueOf(articolo.numeroStruttura) });
				while (cursor.moveToNext()) codici.add(cursor.getString(0));
			} finally {
				// The cursor and the database are closed even when the query fails.
				if (cursor != null) cursor.close();
				db.close();
			}
			for (int i = 0; i < codici.size(); i++) {
				String c = codici.get(i);
				// A shorter code of the same structure that prefixes the given one marks it as a
				// variant, not the root. With "AB" and "ABC1" in one structure, "ABC1" gives null
				// and "AB" is a root.
				if (c != null && c.length() < codice.length() && codice.startsWith(c)) return null;
			}
			return new StrutturaArticolo(articolo.numeroStruttura, codice, articolo.descrizione);
		}

		/**
		 * The root, when the code is the root of the structure; null for any other code.
		 */
		public static String getRadice(StrutturaArticolo struttura, String codice) {
			return struttura != null && struttura.radice.equals(codice) ? struttura.radice : null;
		}

		/**
		 * The ARTI record with the code, or null.
		 */
		public static Articolo getArticolo(String codice) {
			// A null or empty code gives null without opening the database.
			if (codice == null || codice.length() == 0) return null;
			SQLiteDatabase db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT rowid, * FROM " + ARCHIVIO_ARTICOLI + " WHERE CKY_ART = ?", new String[] { codice });
				// Only the first matching row is read.
				if (!cursor.moveToFirst()) return null;
				Articolo articolo = new Articolo();
				articolo.rowid = cursor.getLong(0);
				articolo.codice = getString(cursor, "CKY_ART");
				articolo.descrizione = getString(cursor, "CDS_ART");
				String cartella = getString(cursor, "IFL_ART_CART");
				// Only the first character of the flag is kept. Empty gives a space, which
				// isATaglie treats as no sizes.
				articolo.haCartellaAbbinamenti = cartella.length() > 0 ? cartella.charAt(0) : ' ';
				articolo.numeroDecimali = (int) getDouble(cursor, "NDC_ART");
				articolo.unitaMisuraPrimaria = getString(cursor, "CSG_UNIMIS_PRI");
				articolo.unitaMisuraAlternativa = getString(cursor, "CSG_UNIMIS_SEC");
				// Stored as a number in the archive and cast to int.
				articolo.numeroStruttura = (int) getDouble(cursor, "NKY_STRUTT_ART");
				articolo.tipoConfezione = getString(cursor, "CDS_TIPO_CONF");
				articolo.confezione = getDouble(cursor, "NMP_CONFEZIONE");
				articolo.pesoTara = getDouble(cursor, "NMP_PESO_TARA");
				return articolo;
			} finally {
				if (cursor != null) cursor.close();
				db.close();
			}
		}

		private static String getString(Cursor cursor, String colonna) {
			int index = cursor.getColumnIndex(colonna);
			// A missing column or a null value reads as an empty string; getDouble gives 0 for a
			// missing column.
			String value = index != -1 ? cursor.getString(index) : null;
			return value != null ? value : "";
		}

		private static double getDouble(Cursor cursor, String colonna) {
			int index = cursor.getColumnIndex(colonna);
			return index != -1 ? cursor.getDouble(index) : 0;
		}

		/**
		 * An ARTI article. tipoConfezione "P" sells by net weight (the quantity is the gross
		 * weight, each package weighs pesoTara), "A" sells as a whole (no packages); confezione is
		 * the quantity in a package.
		 */
		public static class Articolo {
			public static final String CONFEZIONE_PESO_NETTO = "P";
			public static final String CONFEZIONE_A_CORPO = "A";

			public long rowid;
			public String codice = "";
			/// codice della struttura quando l'articolo movimentato ha un codice diverso
			public String codiceCompleto;
			public String descrizione = "";
			public char haCartellaAbbinamenti = ' ';
			public int numeroDecimali;
			public String unitaMisuraPrimaria = "";
			public String unitaMisuraAlternativa = "";
			public int numeroStruttura;
			public String tipoConfezione = "";
			public double confezione;
			public double pesoTara;

			public static class ColliQtaDef {
				public double quantita;
				public double colli;
			}

			public boolean isATaglie() {
				// 'S' marks an article sold by sizes.
				return haCartellaAbbinamenti == 'S';
			}

			public boolean isAPesoNetto() {
				return CONFEZIONE_PESO_NETTO.equals(tipoConfezione);
			}

			public boolean isACorpo() {
				return CONFEZIONE_A_CORPO.equals(tipoConfezione);
			}

			public boolean isCodiceNonCompleto() {
				// True only when a complete code is set and differs from the code.
				return codiceCompleto != null && codiceCompleto.length() > 0 && !codiceCompleto.equals(codice);
			}

			/**
			 * A copy whose code is the complete one.
			 */
			public Articolo createArticoloConCodiceCompleto() {
				Articolo articolo = new Articolo();
				articolo.rowid = rowid;
				// The copy uses the complete code only when it differs; every other field is
				// copied as it is.
				articolo.codice = isCodiceNonCompleto() ? codiceCompleto : codice;
				articolo.codiceCompleto = codiceCompleto;
				articolo.descrizione = descrizione;
				articolo.haCartellaAbbinamenti = haCartellaAbbinamenti;
				articolo.numeroDecimali = numeroDecimali;
				articolo.unitaMisuraPrimaria = unitaMisuraPrimaria;
				articolo.unitaMisuraAlternativa = unitaMisuraAlternativa;
				articolo.numeroStruttura = numeroStruttura;
				articolo.tipoConfezione = tipoConfezione;
				articolo.confezione = confezione;
				articolo.pesoTara = pesoTara;
				return articolo;
			}

			/**
			 * Starting quantity and packages of a new cart line: none for sizes and net weight
			 * (one package to weigh), a package for articles in packages, otherwise 1 when
			 * quantitaUno (0 if not).
			 */
			public ColliQtaDef getColliQtaDefault(boolean quantitaUno) {
				// The checks run in order, so sizes win over net weight. With confezione 6 and not
				// a corpo the result is 1 package of 6. A net-weight article with confezione 6
				// gets 1 package and quantity 0, to be weighed.
				ColliQtaDef def = new ColliQtaDef();
				if (isATaglie()) {
					def.quantita = 0;
				} else if (isAPesoNetto()) {
					def.quantita = 0;
					def.colli = confezione > 0 ? 1 : 0;
				} else if (confezione > 0 && !isACorpo()) {
					def.colli = 1;
					def.quantita = confezione;
				} else {
					def.quantita = quantitaUno ? 1 : 0;
				}
				return def;
			}

			/**
			 * Gross weight less the tare of the packages, e.g. 10,5 kg in 2 packages of 0,25 gives
			 * "10,00 kg" with 2 decimals.
			 */
			public String getPesoNettoStringWithUM(double quantita, double colli) {
				// Each GlobalUtils.calculate call does one operation: tare times packages, then
				// gross minus that product.
				return getStringWithUM(GlobalUtils.calculate(quantita, GlobalUtils.calculate(pesoTara, colli, "*"), "-"));
			}

			public String getPesoTaraStringWithUM(double quantita, double colli) {
				return getStringWithUM(GlobalUtils.calculate(pesoTara, colli, "*"));
			}

			private String getStringWithUM(double value) {
				// Negative decimals count as 0. The format uses the default locale, so an Italian
				// locale prints a comma.
				String s = String.format("%." + Math.max(numeroDecimali, 0) + "f", value);
				return unitaMisuraPrimaria != null && unitaMisuraPrimaria.length() > 0 ? s + " " + unitaMisuraPrimaria : s;
			}
		}
	}

	/**
	 * Dialog of a structure: a code starting with the root is written or chosen with the lens
	 * from the list, and added (with its quantities when the input asks for them); confirmed, the
	 * codes are searched or autocoded and handed to the input.
	 */
	public static class StrutturaArticoloDialogFragment extends DialogFragment {
		private StrutturaArticolo _struttura;
		private int _quantita, _colli;
		private WListComponentView _listaLente, _listaCarrello;
		private WInputView _input;
		private Runnable _dismissNotConfirmRunnable;
		private Runnable _showRunnable;
		private boolean _isConfermato = false;
		private ArrayList<SprixArcodStruValue> _values = new ArrayList<SprixArcodStruValue>();
		private EditText _codice;
		private TextView _riepilogo;

		public StrutturaArticoloDialogFragment() {
			// Retained across activity re-creation, so the fields given by setStruttura survive;
			// they are not kept in the fragment arguments.
			setRetainInstance(true);
		}

		void setStruttura(StrutturaArticolo struttura, int quantita, int colli, WListComponentView listaLente, WInputView input,
				Runnable dismissNotConfirmRunnable, WListComponentView listaCarrello) {
			_struttura = struttura;
			_quantita = quantita;
			_colli = colli;
			_listaLente = listaLente;
			_input = input;
			_dismissNotConfirmRunnable = dismissNotConfirmRunnable;
			_listaCarrello = listaCarrello;
		}

		public void setShowRunnable(Runnable showRunnable) {
			_showRunnable = showRunnable;
		}

		private boolean isInputQta() {
			// The owning input's _arQtaTab equal to the true value makes each added code ask for
			// its quantities.
			return MxRuntime.SPRIX_BOOLEAN_TRUE.equals(_input._arQtaTab);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Activity activity = getActivity();
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			int p = GlobalUtils.dp2px(activity, 8);
			layout.setPadding(p, p, p, p);

			TextView info = new TextView(activity);
			info.setText("Radice: " + _struttura.radice + " (" + _struttura.numero + ")");
			layout.addView(info);

			LinearLayout rigaCodice = new LinearLayout(activity);
			rigaCodice.setOrientation(LinearLayout.HORIZONTAL);
			_codice = new EditText(activity);
			_codice.setSingleLine(true);
			// The field starts at the root, so only the variant part needs typing.
			_codice.setText(_struttura.radice);
			_codice.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			rigaCodice.addView(_codice);
			if (_listaLente != null) {
				ImageButton lente = new ImageButton(activity);
				setImageButtonIco(lente, "search", null);
				lente.setBackgroundColor(Color.TRANSPARENT);
				lente.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The lens's selection listener writes the chosen row value into the code
						// field instead of into the input; onDismiss removes it.
						_listaLente.setRigaSelectionListener(new WListComponentView.RigaSelectionListener() {
							@Override
							public void onSelection(WListComponentView.Riga riga, Object obj) {
								_codice.setText(String.valueOf(obj));
							}
						});
						// The list dialog is opened through the owning input's showDialogList.
						_input.showDialogList(_listaLente);
					}
				});
				rigaCodice.addView(lente);
			}
			layout.addView(rigaCodice);

			Button aggiungi = new Button(activity);
			aggiungi.setText("Aggiungi");
			aggiungi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					aggiungiCodice();
				}
			});
			layout.addView(aggiungi);

			_riepilogo = new TextView(activity);
			layout.addView(_riepilogo);

			ScrollView scrollView = new ScrollView(activity);
			scrollView.addView(layout);

			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(_struttura.getDescrizione())
					.setView(scrollView)
					.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							conferma();
						}
					})
					.setNegativeButton("Annulla", null)
					.create();
			// _showRunnable, when set, runs each time the dialog is shown.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					if (_showRunnable != null) _showRunnable.run();
				}
			});
			return dialog;
		}

		/**
		 * A code of the structure, longer than the root, joins the chosen ones; with quantity
		 * input its quantities are asked first.
		 */
		private void aggiungiCodice() {
			String codice = _codice.getText().toString().trim();
			// A code must start with the root and be longer than it. With root "AB", "AB" and
			// "XAB1" are refused and "AB1" is accepted.
			if (codice.length() <= _struttura.radice.length() || !codice.startsWith(_struttura.radice)) {
				_codice.setError("Il codice deve iniziare con la radice " + _struttura.radice);
				return;
			}
			final SprixArcodStruValue valore = new SprixArcodStruValue();
			valore.codiceArticolo = codice;
			// Starting quantity and packages come from showDialogStruttura and are 0 when none
			// were given.
			valore.quantita = _quantita;
			valore.colli = _colli;
			if (isInputQta()) {
				InputQtaDialogFragment dialog = new InputQtaDialogFragment();
				dialog.setArticolo(StrutturaArticolo.getArticolo(codice), valore);
				dialog.setConfirmRunnable(new Runnable() {
					@Override
					public void run() {
						aggiungiValore(valore);
					}
				});
				// The quantity dialog opens on top of this one, and the code is added only when
				// that dialog is confirmed.
				dialog.show(getFragmentManager(), dialog.getClass().getName());
			} else {
				aggiungiValore(valore);
			}
		}

		private void aggiungiValore(SprixArcodStruValue valore) {
			// The same code can be added more than once. The summary is rebuilt from every code,
			// with quantities only in quantity mode, and the field goes back to the root for the
			// next code.
			_values.add(valore);
			String riepilogo = "";
			for (int i = 0; i < _values.size(); i++) {
				riepilogo += _values.get(i).codiceArticolo + (isInputQta() ? "  " + _values.get(i).quantita : "") + "\n";
			}
			_riepilogo.setText(riepilogo);
			_codice.setText(_struttura.radice);
		}

		private void conferma() {
			// Set first, so the onDismiss that follows the positive button does not run the
			// not-confirmed runnable again. When no code results, conferma runs that runnable
			// itself, once.
			_isConfermato = true;
			// When nothing was added, a typed code still counts. Since it differs from the root
			// and starts with it, it is longer than the root.
			if (_values.size() == 0 && !_codice.getText().toString().trim().equals(_struttura.radice)) {
				String codice = _codice.getText().toString().trim();
				if (codice.startsWith(_struttura.radice)) {
					SprixArcodStruValue valore = new SprixArcodStruValue();
					valore.codiceArticolo = codice;
					valore.quantita = _quantita;
					valore.colli = _colli;
					_values.add(valore);
				}
			}
			for (int i = 0; i < _values.size(); i++) {
				// Every code is searched or autocoded now, so the _WIAR* variables carry the
				// outcome and any error.
				_values.get(i).autocodResult = AutocodResult.create(_values.get(i).codiceArticolo);
			}
			// Having no code at all is handled like a cancel.
			if (_values.size() > 0) {
				_input.eseguiEventoArcodStru(_values, isInputQta());
			} else if (_dismissNotConfirmRunnable != null) {
				_dismissNotConfirmRunnable.run();
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Listeners are cleared on every close, confirmed or not.
			if (_listaLente != null) _listaLente.setRigaSelectionListener(null);
			if (_listaCarrello != null) _listaCarrello.setDialogStruttura(null);
			if (!_isConfermato && _dismissNotConfirmRunnable != null) _dismissNotConfirmRunnable.run();
		}

		/**
		 * Quantities of one article, for a cart row or a structured code: packages and quantity,
		 * or the quantity of each size (the total is their sum). The confirm runnable runs with
		 * the values filled in, the dismiss runnable whenever the dialog closes.
		 */
		public static class InputQtaDialogFragment extends DialogFragment {
			private StrutturaArticolo.Articolo _articolo;
			private SprixArcodStruValue _valoriArcod;
			private WListComponentView.SprixCartValue _valoriCarrello;
			private Runnable _confirmRunnable, _dismissRunnable;
			private EditText _colli, _quantita;
			private EditText[] _taglie;

			public InputQtaDialogFragment() {
				// Retained, so the values and runnables set before show survive activity
				// re-creation.
				setRetainInstance(true);
			}

			/**
			 * Each overload sets one target. onCreateDialog and conferma use the cart values
			 * whenever they are present, and the structured-code values otherwise.
			 */
			public void setArticolo(StrutturaArticolo.Articolo articolo, WListComponentView.SprixCartValue valori) {
				_articolo = articolo;
				_valoriCarrello = valori;
			}

			/**
			 * The article may be null (a code not coded yet): quantity and packages are asked.
			 */
			public void setArticolo(StrutturaArticolo.Articolo articolo, SprixArcodStruValue valori) {
				_articolo = articolo;
				_valoriArcod = valori;
			}

			public void setConfirmRunnable(Runnable confirmRunnable) {
				_confirmRunnable = confirmRunnable;
			}

			public void setDismissRunnable(Runnable dismissRunnable) {
				_dismissRunnable = dismissRunnable;
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				Activity activity = getActivity();
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				int p = GlobalUtils.dp2px(activity, 8);
				layout.setPadding(p, p, p, p);
				// An article with sizes gets 32 fields, the 16 sizes and then the 16 extended
				// ones. Otherwise it gets packages and quantity, the latter labelled gross weight
				// for net-weight articles. A null article always takes the second form.
				if (_articolo != null && _articolo.isATaglie()) {
					_taglie = new EditText[SprixArcodStruValue.NUM_TAGLIE * 2];
					for (int t = 0; t < _taglie.length; t++) {
						double q = _valoriCarrello != null ? _valoriCarrello.getQuantitaTaglia(t) : _valoriArcod.getQuantitaTaglia(t);
						_taglie[t] = addCampo(layout, "Taglia " + (t + 1), q);
					}
				} else {
					_colli = addCampo(layout, "Colli", _valoriCarrello != null ? _valoriCarrello.colli : _valoriArcod.colli);
					_quantita = addCampo(layout, _articolo != null && _articolo.isAPesoNetto() ? "P. lordo" : "Quantità",
							_valoriCarrello != null ? _valoriCarrello.quantita : _valoriArcod.quantita);
				}
				ScrollView scrollView = new ScrollView(activity);
				scrollView.addView(layout);
				String codice = _valoriCarrello != null ? _valoriCarrello.codiceArticolo : _valoriArcod.codiceArticolo;
				return new AlertDialog.Builder(activity)
						.setTitle(codice + (_articolo != null ? " " + _articolo.descrizione : ""))
						.setView(scrollView)
						.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								conferma();
							}
						})
						.setNegativeButton("Annulla", null)
						.create();
			}

			private EditText addCampo(LinearLayout layout, String descrizione, double valore) {
				TextView label = new TextView(layout.getContext());
				label.setText(descrizione);
				layout.addView(label);
				EditText editText = new EditText(layout.getContext());
				editText.setSingleLine(true);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// A zero value leaves the field empty; others lose trailing zeros, so 2.50 shows
				// as "2.5".
				if (valore != 0) editText.setText(BigDecimal.valueOf(valore).stripTrailingZeros().toPlainString());
				layout.addView(editText);
				return editText;
			}

			private static double getNumero(EditText editText) {
				// Comma and dot are both read as the decimal point, and empty or unparsable text
				// gives 0.
				String s = editText.getText().toString().trim().replace(',', '.');
				try {
					return s.length() > 0 ? Double.parseDouble(s) : 0;
				} catch (NumberFormatException e) {
					return 0;
				}
			}

			private void conferma() {
				// Packages stay 0 in size mode.
				double quantita, colli = 0;
				if (_taglie != null) {
					quantita = 0;
					for (int t = 0; t < _taglie.length; t++) {
						double q = getNumero(_taglie[t]);
						if (_valoriCarrello != null) {
							// For a cart row, a size is written only when it is non-zero or was
							// already set, so untouched sizes add no entries. For a structured
							// code, all 32 are written.
							if (q != 0 || _valoriCarrello.getQuantitaTaglia(t) != 0) _valoriCarrello.setQuantitaTaglia(t, q);
						} else {
							_valoriArcod.setQuantitaTaglia(t, q);
						}
						// The quantity is the sum of the sizes, so 2 and 3 give 5.
						quantita = GlobalUtils.calculate(quantita, q, "+");
					}
				} else {
					colli = getNumero(_colli);
					quantita = getNumero(_quantita);
				}
				if (_valoriCarrello != null) {
					_valoriCarrello.setQuantita(quantita);
					// In size mode the cart row keeps its current packages.
					if (_taglie == null) _valoriCarrello.setColli(colli);
				} else {
					_valoriArcod.quantita = quantita;
					_valoriArcod.colli = colli;
				}
				// Runs after the values are stored, so the runnable reads them filled in.
				if (_confirmRunnable != null) _confirmRunnable.run();
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				super.onDismiss(dialog);
				// Runs on every close, confirmed or cancelled.
				if (_dismissRunnable != null) _dismissRunnable.run();
			}
		}
	}

	/**
	 * Numeric keypad shown in place of the soft keyboard for EditTextCustomIME fields, with a
	 * calculator row. The listener receives every key code; 13 is enter and 18 closes it.
	 */
	public static class NumericKeypad {
		public interface KeyPressListener {
			void keyPressed(int keyCode);
		}

		/**
		 * Digits 0-9 use their own value as key code, so the other keys start at 10.
		 */
		public static final int KEY_VIRGOLA = 10;
		public static final int KEY_CANCELLA = 11;
		public static final int KEY_AZZERA = 12;
		public static final int KEY_INVIO = 13;
		public static final int KEY_CALCOLATRICE = 14;
		public static final int KEY_PIU = 15;
		public static final int KEY_MENO = 16;
		public static final int KEY_PER = 17;
		public static final int KEY_CHIUDI = 18;
		public static final int KEY_DIVISO = 19;
		public static final int KEY_UGUALE = 20;

		private LinearLayout _view;
		private LinearLayout _calcolatrice;
		private EditText _editTextToChange;
		private KeyPressListener _keyPressListener;
		private double _operando;
		private String _operazione = null;

		public NumericKeypad(Context context, EditTextCustomIME editText, boolean isScreenSizeSmall) {
			_editTextToChange = editText;
			// Keys are 40 dp high on small screens and 56 dp otherwise.
			int altezza = GlobalUtils.dp2px(context, isScreenSizeSmall ? 40 : 56);
			_view = new LinearLayout(context);
			_view.setOrientation(LinearLayout.VERTICAL);
			_view.setBackgroundColor(Color.LTGRAY);
			// The calculator row is added first, so it sits above the digits, and it stays hidden
			// until Calc is pressed.
			_calcolatrice = addRiga(context, altezza, new String[] { "+", "-", "x", ":", "=" }, new int[] { KEY_PIU, KEY_MENO, KEY_PER, KEY_DIVISO, KEY_UGUALE });
			_calcolatrice.setVisibility(View.GONE);
			addRiga(context, altezza, new String[] { "7", "8", "9", "<" }, new int[] { 7, 8, 9, KEY_CANCELLA });
			addRiga(context, altezza, new String[] { "4", "5", "6", "C" }, new int[] { 4, 5, 6, KEY_AZZERA });
			addRiga(context, altezza, new String[] { "1", "2", "3", "Calc" }, new int[] { 1, 2, 3, KEY_CALCOLATRICE });
			// The key shows the locale's decimal separator, the same character keyPressed inserts.
			String virgola = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
			addRiga(context, altezza, new String[] { virgola, "0", "Chiudi", "Invio" }, new int[] { KEY_VIRGOLA, 0, KEY_CHIUDI, KEY_INVIO });
		}

		private LinearLayout addRiga(Context context, int altezza, String[] testi, int[] codici) {
			LinearLayout riga = new LinearLayout(context);
			riga.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < testi.length; i++) {
				// Copied into a final local so that each listener sends its own code.
				final int codice = codici[i];
				Button tasto = new Button(context);
				tasto.setText(testi[i]);
				// Not focusable, so a tap leaves the focus on the field being edited.
				tasto.setFocusable(false);
				tasto.setLayoutParams(new LinearLayout.LayoutParams(0, altezza, 1));
				tasto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						keyPressed(codice);
					}
				});
				riga.addView(tasto);
			}
			_view.addView(riga);
			return riga;
		}

		/**
		 * Digits and the decimal separator go in at the cursor, as many decimals as the field
		 * allows; the operations work on the field's value with the one typed next.
		 */
		void keyPressed(int keyCode) {
			EditText editText = _editTextToChange;
			if (editText != null) {
				String testo = editText.getText().toString();
				char separatore = DecimalFormatSymbols.getInstance().getDecimalSeparator();
				// -1 means any number of decimals, and plain EditTexts are never limited.
				int numDec = editText instanceof EditTextCustomIME ? ((EditTextCustomIME) editText).getNumDec() : -1;
				if (keyCode >= 0 && keyCode <= 9) {
					int virgola = testo.indexOf(separatore);
					// A digit is refused only after the separator once the decimals are full. With
					// 2 allowed, "3,14" with the cursor at the end refuses a digit, while with the
					// cursor before the comma the digit goes in.
					if (virgola == -1 || numDec < 0 || Math.max(editText.getSelectionStart(), 0) <= virgola || testo.length() - virgola - 1 < numDec) inserisci(editText, String.valueOf(keyCode));
				} else if (keyCode == KEY_VIRGOLA) {
					// Only one separator is allowed, and none when numDec is 0. In an empty field
					// it comes with a leading 0, giving "0," with a comma separator.
					if (numDec != 0 && testo.indexOf(separatore) == -1) inserisci(editText, testo.length() == 0 ? "0" + separatore : String.valueOf(separatore));
				} else if (keyCode == KEY_CANCELLA) {
					int fine = Math.max(editText.getSelectionEnd(), 0);
					// Deletes the character before the selection end; at position 0 nothing
					// happens.
					if (fine > 0) editText.getText().delete(fine - 1, fine);
				} else if (keyCode == KEY_AZZERA) {
					editText.setText("");
					// Clearing also drops any pending operation.
					_operazione = null;
				} else if (keyCode == KEY_CALCOLATRICE) {
					_calcolatrice.setVisibility(isCalculatorVisible() ? View.GONE : View.VISIBLE);
				} else if (keyCode == KEY_PIU || keyCode == KEY_MENO || keyCode == KEY_PER || keyCode == KEY_DIVISO) {
					// The current value becomes the first operand, and the field empties for the
					// second.
					_operando = getValore(editText);
					_operazione = keyCode == KEY_PIU ? "+" : keyCode == KEY_MENO ? "-" : keyCode == KEY_PER ? "*" : "/";
					editText.setText("");
				} else if (keyCode == KEY_UGUALE && _operazione != null) {
					double valore = getValore(editText);
					// Division by zero leaves the field as it is; the pending operation is dropped
					// either way.
					if (!(_operazione.equals("/") && valore == 0)) {
						BigDecimal calcolato = BigDecimal.valueOf(GlobalUtils.calculate(_operando, valore, _operazione));
						// With a decimal limit the result is rounded half up: 10 : 3 with 2
						// decimals gives 3.33.
						if (numDec >= 0) calcolato = calcolato.setScale(numDec, RoundingMode.HALF_UP);
						String risultato = calcolato.stripTrailingZeros().toPlainString();
						// The result uses the locale separator, and the cursor moves to its end.
						editText.setText(risultato.replace('.', separatore));
						editText.setSelection(editText.getText().length());
					}
					_operazione = null;
				}
			}
			// Closing and the listener run even with no field to edit. The listener receives every
			// code, digits included.
			if (keyCode == KEY_CHIUDI) closeKeyboard();
			if (_keyPressListener != null) _keyPressListener.keyPressed(keyCode);
		}

		private static void inserisci(EditText editText, String s) {
			int inizio = Math.max(editText.getSelectionStart(), 0);
			// Selection ends can be -1 or reversed, hence the max with 0 and the min and max. The
			// typed text replaces any selected text.
			int fine = Math.max(editText.getSelectionEnd(), 0);
			editText.getText().replace(Math.min(inizio, fine), Math.max(inizio, fine), s);
		}

		private static double getValore(EditText editText) {
			// Parsed like a GUI number, so grouping separators and the locale decimal are handled;
			// bad text gives 0.
			String s = getSprixNumberFromGui(editText.getText().toString());
			try {
				return s.length() > 0 ? Double.parseDouble(s) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public View getView() {
			return _view;
		}

		public void setKeyPressListener(KeyPressListener keyPressListener) {
			_keyPressListener = keyPressListener;
		}

		public EditText getEditTextToChange() {
			return _editTextToChange;
		}

		public void setEditTextWithFocus(EditTextCustomIME editText) {
			_editTextToChange = editText;
			// Switching field drops a pending operation, so a calculation cannot span two fields.
			_operazione = null;
		}

		public boolean isCalculatorVisible() {
			return _calcolatrice.getVisibility() == View.VISIBLE;
		}

		/**
		 * Hides the keypad and its calculator; the field being edited loses the focus.
		 */
		public void closeKeyboard() {
			_calcolatrice.setVisibility(View.GONE);
			_view.setVisibility(View.GONE);
			_operazione = null;
			if (_editTextToChange != null) _editTextToChange.clearFocus();
		}
	}

	/**
	 * A number field typed through NumericKeypad: the soft keyboard never opens. Packages and
	 * sizes take whole numbers; quantities as many decimals as setNumDec allows (any when
	 * negative).
	 */
	public static class EditTextCustomIME extends EditText {
		private int _numDec = -1;

		public EditTextCustomIME(Context context) {
			super(context);
			setShowSoftInputOnFocus(false);
			setSingleLine(true);
			// No full-screen extract editor appears in landscape.
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		public void setIsCollo() {
			// With 0 decimals the keypad refuses the separator key.
			_numDec = 0;
		}

		public void setIsQuantita() {
			_numDec = -1;
		}

		public void setIsTaglia() {
			_numDec = 0;
		}

		public void setIsPesoLordo() {
			_numDec = -1;
		}

		public void setIsCorpo() {
			_numDec = -1;
		}

		public void setNumDec(int numDec) {
			_numDec = numDec;
		}

		int getNumDec() {
			return _numDec;
		}
	}
}
