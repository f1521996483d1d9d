package net.brileria.passmobile.gui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.gui.WInputView.EditTextCustomIME;

/**
 * Rows are inner instances, so the keypad, action buttons, focus and swipe state in these fields
 * are shared by every row of the list.
 */
public class WListComponentView implements MxRuntime.Prop {

    private static Context context;
    WInputView.NumericKeypad _numPad;
    View _numPadView;
    ViewGroup _actionButtons;
    /**
     * This is the row that owns the currently focusable field, shared by all rows.
     */
    private CartInputLayout _cartInputLayoutFocusableEditText;
    private boolean mSwipe = false;
    private float downX = 0.0F;
    private float downY = 0.0F;
    private float upY = 0.0F;
    private float upX = 0.0F;
    /**
     * _focusableEditText is the single field currently made focusable. _newFocusableEditText is
     * non-null only while handleTouchDown is switching fields.
     */
    private EditText _focusableEditText, _newFocusableEditText;

    static class ViewHolder {
        CartInputLayout cartInputView;
        CartOutputLayout cartOutputView;
        OutputView campoImageView;
        AddButtonLayout addButtonLayout;
        Riga valori;
        ArrayList<OutputView> campiTextView;
        ArrayList<Boolean> campiTextViewVisibility;

    }

    abstract public class ClickRunnable implements Runnable {
        public ClickRunnable() { }
        public void run() { }
        public abstract void run(View view, int listPosition, int opId);
    }

    class CartInputLayout extends LinearLayout {
        public static final int OP_ID_INFO = 1;
        public static final int OP_ID_TAGLIE = 2;
        private WInputView _colliInputView, _quantitaInputView;
        private EditTextCustomIME _colli, _quantita;
        private Context _context;
        private ViewGroup _layout;
        private ImageButton _taglie;
        private ImageButton _info;
        private TextView _prezzo;
        private Runnable _changeRunnable;
        private ClickRunnable _clickRunnable;
        private int _listPosition = -1; // Per callClickRunnable
        private boolean _isColliEditable = true, _isQuantitaEditable = true;
        private OutputView _codiceStruttOutputView;

        /**
         * --------------- Costruttore ---------------
         */
        public CartInputLayout(Context context) {
            super(context);
            _context = context;
            // ----- Layout -----
            this.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layoutCodiceStrutt = new LinearLayout(context);
            layoutCodiceStrutt.setOrientation(LinearLayout.VERTICAL);
            OutputView outputViewCodiceStrutt = new OutputView();
            outputViewCodiceStrutt.useMatchParent();
            outputViewCodiceStrutt.init(layoutCodiceStrutt, false);
            layoutCodiceStrutt.addView(outputViewCodiceStrutt.getOutputLayout());
            ((TextView)outputViewCodiceStrutt.getLabelView()).setText("Codice strutt.");
            ((TextView)outputViewCodiceStrutt.getOutputObject()).setEllipsize(TextUtils.TruncateAt.START);
            LinearLayout layoutColliQta = new LinearLayout(context);
            layoutColliQta.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout layoutPrezzoInfo = new LinearLayout(context);
            layoutPrezzoInfo.setOrientation(LinearLayout.HORIZONTAL);
            // ----- Colli/Quantità -----
            WInputView inputViewColli = new WInputView();
            final boolean useCustomIME = true;
            if (useCustomIME)
                inputViewColli.useCustomIME();
            inputViewColli.init(this);
            inputViewColli.setProp("_WIDES$", 0, 0, 0, "Colli");
            inputViewColli.setPropLenCar(4);

            WInputView inputViewQta = new WInputView();
            if (useCustomIME)
                inputViewQta.useCustomIME();
            inputViewQta.init(this);
            inputViewQta.setProp("_WIDES$", 0, 0, 0, "Quantità");
            inputViewQta.setPropLenCar(4);
            EditTextCustomIME colli = (EditTextCustomIME) inputViewColli.getInputObject();
            layoutColliQta.addView(inputViewColli.getInputLayout());
            EditTextCustomIME quantita = (EditTextCustomIME) inputViewQta.getInputObject();
            layoutColliQta.addView(inputViewQta.getInputLayout());
            // ----- Pulsante Taglie -----
            ImageButton taglie = new ImageButton(context);
            WInputView.setImageButtonIco(taglie, "tshirt", null);
            taglie.setBackgroundColor(Color.TRANSPARENT);
            LayoutParams taglieLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            taglie.setLayoutParams(taglieLP);
            // The button cannot take focus from the input fields but still receives clicks.
            taglie.setFocusable(false);
            layoutColliQta.addView(taglie);
            // ----- Pulsante info -----
            ImageButton info = new ImageButton(context);
            info.setImageResource(net.brileria.passmobile.R.drawable.ic_info_outline_black_24px);
            info.setBackgroundColor(Color.TRANSPARENT);
            info.setFocusable(false);
            // ----- Prezzo -----
            OutputView outputViewPrezzo = new OutputView();
            outputViewPrezzo.init(this, false);
            ((TextView)outputViewPrezzo.getLabelView()).setText("Prezzo");
            outputViewPrezzo.setNumCar(8, true);
            TextView prezzo = (TextView) outputViewPrezzo.getOutputObject();
            ViewGroup.LayoutParams prezzoLP = outputViewPrezzo.getOutputLayout().getLayoutParams();
            // Weight 1 lets the price fill the row beside the info button. It is applied only when
            // the params are LinearLayout params.
            if (prezzoLP != null && prezzoLP instanceof LayoutParams) {
                LinearLayout.LayoutParams prezzoLLP = (LinearLayout.LayoutParams) prezzoLP;
                prezzoLLP.weight = 1.0f;
                outputViewPrezzo.getOutputLayout().setLayoutParams(prezzoLLP);
            }
            layoutPrezzoInfo.addView(outputViewPrezzo.getOutputLayout());
            layoutPrezzoInfo.addView(info);
            // ----- Riferimenti -----
            this.addView(layoutCodiceStrutt);
            this.addView(layoutColliQta);
            this.addView(layoutPrezzoInfo);
            _codiceStruttOutputView = outputViewCodiceStrutt;
            _colliInputView = inputViewColli;
            _quantitaInputView = inputViewQta;
            _layout = this;
            _colli = colli;
            _quantita = quantita;
            // The tag lets code holding only the colli field reach its row layout.
            _colli.setTag(this);                // Setta il riferimento 'this' dentro al tag
            _taglie = taglie;
            _prezzo = prezzo;
            _info = info;
            // ----- Gestione Focus -----
            setFocusableOnTouch(_quantita);
            setFocusableOnTouch(_colli);
            setFocusChangeListener(_quantitaInputView, true);
            setFocusChangeListener(_colliInputView, true);
            // ----- Gestione interazione -----
            _info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callClickRunnable(info, OP_ID_INFO);
                }
            });
            taglie.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callClickRunnable(taglie, OP_ID_TAGLIE);
                }
            });
        }

        public boolean hasColliFocus(){
            return _colli.hasFocus();
        }

        public void setPropertiesByArticolo(WInputView.StrutturaArticolo.Articolo articolo) {
            // The full code row is shown only for articles whose code is incomplete. GONE removes
            // its space otherwise.
            if (articolo.isCodiceNonCompleto())
            {
                ((TextView)_codiceStruttOutputView.getOutputObject()).setText(articolo.codiceCompleto);
                _codiceStruttOutputView.getOutputLayout().setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)_codiceStruttOutputView.getOutputObject()).setText("");
                _codiceStruttOutputView.getOutputLayout().setVisibility(View.GONE);
            }
            final EditTextCustomIME editTextColli = _colli;
            editTextColli.setIsCollo();
            EditTextCustomIME editTextQta = _quantita;
            editTextQta.setIsQuantita();
            // Articles sold in sizes lock both fields, so quantities are entered through the
            // taglie button.
            if (articolo.isATaglie()) {
                setTaglieButtonVisible(true);
                editTextQta.setIsTaglia();
                setColliEditable(false);
                setQuantitaEditable(false);
            } else {
                setTaglieButtonVisible(false);
                if (articolo != null)
                    editTextQta.setNumDec(articolo.numeroDecimali);
                setColliEditable(true);
                setQuantitaEditable(true);
            }
            // For peso netto articles the quantity field is relabelled and holds the gross weight.
            if (articolo.isAPesoNetto()) {
                editTextQta.setIsPesoLordo();
                _quantitaInputView.setProp("_WIDES$", 0, 0, 0, "P. lordo");
            }
            else
            {
                _quantitaInputView.setProp("_WIDES$", 0, 0, 0, "Quantità");
            }
            // This check comes after the taglie branch, so a corpo article locks colli even though
            // that branch made it editable.
            if (articolo.isACorpo()) {
                editTextQta.setIsCorpo();
                setColliEditable(false);
            }
        }

        public void setTaglieButtonVisible(boolean isVisible) {
            if (isVisible) {
                _taglie.setVisibility(View.VISIBLE);
            } else {
                boolean noSpace = false;
                if (noSpace) { // Non c'è spazio
                    _taglie.setVisibility(View.GONE);
                } else {
                    // INVISIBLE keeps the button's space, so the colli and quantità fields do not
                    // shift when it is hidden.
                    _taglie.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void setColliEditable(boolean editable) {
            // The listener is swapped only on an actual change. Both flags start true, matching
            // the listeners registered in the constructor.
            if (_isColliEditable != editable) {
                _isColliEditable = editable;
                if (editable) {
                    _colliInputView.setPropOutOnly("N");
                    _colliInputView.getInputObject().setFocusable(false); // Non focusable, altrimenti tiene il focus
                    _colliInputView.changeOutOnlyToEditable(false);
                } else {
                    _colliInputView.setPropOutOnly("N");
                    _colliInputView.getInputObject().setFocusable(false);
                    _colliInputView._setPropOutOnlyToGui();
                }
                // A non-editable field gets the listener in its other mode: gaining focus fires
                // OP_ID_TAGLIE instead of opening the keypad.
                setFocusChangeListener(_colliInputView, editable);
            }
        }

        public void setQuantitaEditable(boolean editable) {
            if (_isQuantitaEditable != editable) {
                _isQuantitaEditable = editable;
                if (editable) {
                    _quantitaInputView.setPropOutOnly("N");
                    _quantitaInputView.getInputObject().setFocusable(false);
                    _quantitaInputView.changeOutOnlyToEditable(false);
                } else {
                    _quantitaInputView.setPropOutOnly("N");
                    _quantitaInputView.getInputObject().setFocusable(false);
                    _quantitaInputView._setPropOutOnlyToGui();
                }
                setFocusChangeListener(_quantitaInputView, editable);
            }
        }

        public void setListPosition(int listPosition) { _listPosition = listPosition; }

        /**
         * A null argument is ignored, so the runnable set earlier stays in place.
         */
        public void setOnClickRunnable(ClickRunnable clickRunnable) {
            if (clickRunnable != null)
                _clickRunnable = clickRunnable;
        }

        /**
         * The position stays -1 until setListPosition is called.
         */
        private void callClickRunnable(View view, int opId) {
            if (_clickRunnable != null)
                _clickRunnable.run(view, _listPosition, opId);
        }

        /**
         * The synthetic down at 0,0 reaches the field's own touch listener, which runs
         * handleTouchDown and makes the field focusable before focus is requested.
         */
        private void performTouch() {
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0);
            _quantita.dispatchTouchEvent(event);
            _quantita.requestFocusFromTouch();
        }

        public boolean isLogEnabled() {
            return Preferences.getInstance().getLogEnabled();
        }

        @Override
        public void clearFocus() {
            super.clearFocus();
            if (isLogEnabled())
                Log.e("PM_WLISTCOMPONENTVIEW", "clearFocus()");
        }

        @Override
        public void setFocusable(boolean b) {
            super.setFocusable(b);
            if (isLogEnabled())
                Log.e("PM_WLISTCOMPONENTVIEW", "setFocusable: " + b);
        }

        /**
         * With the flag false, focus only triggers the taglie operation. With it true, focus shows
         * the numeric keypad and binds it to the field, and blur may hide it.
         */
        private void setFocusChangeListener(WInputView inputView, final boolean setOnFocusChangeListenerNotNull) {
            EditText editText = (EditText) inputView.getInputObject();
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public boolean oldHasFocus;

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Every focus change, gain or loss, closes the add buttons on all rows.
                    controlloSuAddButtonCloseAll();    // Chiude i pulsanti Add di tutte le righe
                    if (isLogEnabled())
                        Log.e("PM_WLISTCOMPONENTVIEW", "onFocusChange: " + v + " " + hasFocus);
                    if (!setOnFocusChangeListenerNotNull) {
                        if (hasFocus)
                            callClickRunnable(_taglie, OP_ID_TAGLIE);
                    } else {
                        if (hasFocus) { // Focus
                            // The keypad is made visible only when it is hidden and the field has
                            // already been made focusable by a touch.
                            if (_numPadView.getVisibility() == View.GONE
                                    || _numPadView.getVisibility() == View.INVISIBLE) {
                                boolean isFocusabile = false;
                                if (v.isFocusable())
                                    isFocusabile = true;
                                if (isFocusabile) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Tastierino numerico da rendere visibile");
                                    _numPadView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (v instanceof EditTextCustomIME) {
                                if (isLogEnabled())
                                    Log.e("PM_WLISTCOMPONENTVIEW", "Campo di input focus: " + v);
                                _numPad.setEditTextWithFocus((EditTextCustomIME)v);
                            }
                        } else { // Blur
                            // A blur on a field that is no longer focusable means editing was
                            // ended on purpose, either by closeCustomIME or by touching another
                            // field. The keypad is hidden only if the calculator is not showing
                            // and no other field is being made focusable. The change runnable runs
                            // on both branches below.
                            if (!v.isFocusable()) {
                                // Solo se la calcolatrice è invisibile rendo invisibile anche il tastierino numerico
                                boolean calcolatriceMascherata = true;
                                if (_numPad.isCalculatorVisible())
                                    calcolatriceMascherata = false;
                                if (calcolatriceMascherata && _newFocusableEditText == null) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Tastierino numerico da rendere invisibile");
                                    _numPadView.setVisibility(View.GONE);
                                }
                                final Runnable noFocusRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_changeRunnable != null) {
                                            _changeRunnable.run();
                                        }
                                    }
                                };
                                if (v instanceof EditTextCustomIME) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Campo di input no focus: " + v);
                                    noFocusRunnable.run();
                                } else {
                                    noFocusRunnable.run();
                                }
                            }
                            // Focus tolto dal sistema a un campo ancora focusable: lo si richiede
                            else {
                                if (isLogEnabled())
                                    Log.e("PM_WLISTCOMPONENTVIEW", "requestFocus() dopo clearFocus() di sistema: " + v);
                                v.requestFocus();
                            }
                        }
                        oldHasFocus = hasFocus;
                    }
                }
            });
        }

        public void openCustomIMEQuantita() {
            handleTouchDown(_quantita);
            _quantita.requestFocusFromTouch();
        }

        public void openCustomIMEColli() {
            handleTouchDown(_colli);
            _colli.requestFocusFromTouch();
        }

        /**
         * The quantità field is opened when it is not yet focusable; otherwise the colli field is
         * opened.
         */
        public void openCustomIME() {
            if (!_quantita.isFocusable())
                openCustomIMEQuantita();
            else
                openCustomIMEColli();
        }

        /**
         * Dropping focusability takes the focus away, and the blur handler then hides the keypad
         * and runs the change runnable.
         */
        private void closeCustomIME(EditText editText) {
            editText.setFocusable(false);
            if (editText == _focusableEditText)
                _focusableEditText = null;
        }

        /**
         * Only the field that is currently focusable is closed, with quantità checked first.
         */
        public void closeCustomIME() {
            if (_quantita.isFocusable())
                closeCustomIME(_quantita);
            else if (_colli.isFocusable())
                closeCustomIME(_colli);
        }

        /**
         * Order matters here. _newFocusableEditText is set before the previous field is made
         * non-focusable, so that field's blur handler sees a pending field and keeps the numeric
         * keypad visible. It is cleared again once the switch is done. Only one field across all
         * rows stays focusable at a time.
         */
        private void handleTouchDown(EditText editText) {
            _newFocusableEditText = editText;
            if (_focusableEditText != null && _focusableEditText != editText) {
                _focusableEditText.setFocusable(false);
            }
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            _focusableEditText = editText;
            _cartInputLayoutFocusableEditText = this;
            _newFocusableEditText = null;
            if (_actionButtons != null) {
                _actionButtons.removeAllViews();
                _actionButtons.setVisibility(View.GONE);
                _actionButtons = null;
            }
            // This replaces any listener set by an earlier touch, so only the latest row's
            // listener is active.
            getListView().setOnTouchListener(new View.OnTouchListener() {
                private View _viewTouchDown = null;
                private int _viewTouchDownPosition = -1;
                private boolean log = false;

                // Raw screen coordinates are shifted into list coordinates because hit rects are
                // relative to the list. For example, a list at screen y 200 touched at raw y 350
                // gives y 150. Every row not hit has its add button closed, and each child's tag
                // must be a ViewHolder.
                private View getViewFromEvent(MotionEvent event) {
                    View viewTouched = null;
                    Rect rect = new Rect();
                    int childCount = getListView().getChildCount();
                    int[] listViewCoords = new int[2];
                    getListView().getLocationOnScreen(listViewCoords);
                    int x = (int) event.getRawX() - listViewCoords[0];
                    int y = (int) event.getRawY() - listViewCoords[1];
                    View child;
                    for (int i = 0; i < childCount; i++) {
                        child = getListView().getChildAt(i);
                        child.getHitRect(rect);
                        if (rect.contains(x, y))        // NB. Contains == inside
                            viewTouched = child;
                        else
                            controlloSuAddButtonClose((ViewHolder) child.getTag());
                    }
                    return viewTouched;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On down, the touched row's top is recorded. On move, a changed top means the
                    // list scrolled, so editing is dropped and this listener removes itself.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _viewTouchDown = getViewFromEvent(event);
                        if (_viewTouchDown != null)
                            _viewTouchDownPosition = _viewTouchDown.getTop();
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "MotionEvent.ACTION_DOWN: " + _viewTouchDown + " at " + _viewTouchDownPosition);
                        // These coordinates are relative to the list view and are kept in outer
                        // fields shared by all rows.
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (_viewTouchDown != null) {
                            int viewTouchDownNewPosition = _viewTouchDown.getTop();
                            if (log)
                                Log.e("PM_WLISTCOMPONENTVIEW", "MotionEvent.ACTION_MOVE: " + _viewTouchDown + " from " + _viewTouchDownPosition + " to " + viewTouchDownNewPosition);
                            // La riga si è spostata: scrolling della lista
                            if (_viewTouchDownPosition != viewTouchDownNewPosition) {
                                setFocusableEditTextNoFocusable();
                                getListView().setOnTouchListener(null);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        upX = event.getX();
                        upY = event.getY();
                        float deltaX = downX - upX;
                        float deltaY = downY - upY;
                        // A horizontal move of more than 100 px counts as a swipe; the vertical
                        // delta plays no part. deltaX is down minus up, so a leftward swipe is
                        // positive: down at 400 and up at 250 gives 150, which opens the row's add
                        // button. A rightward swipe closes it. Returning true consumes the event.
                        if (Math.abs(deltaX) > 100) {    // Verifica che trattasi di uno swipe
                            _viewTouchDown = getViewFromEvent(event);
                            if (_viewTouchDown != null) {
                                if ((deltaX < 0)) {
                                    controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
                                    return true;
                                }
                                if ((deltaX > 0)) {
                                    mSwipe = true;
                                    controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Fields start non-focusable, so the list handles touches itself. A touch down makes the
         * field focusable, and returning false lets the EditText still process the same touch and
         * take focus.
         */
        private void setFocusableOnTouch(EditText editText) {

            editText.setFocusable(false);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        handleTouchDown(editText);
                        setEditingPosition(_listPosition, false);
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        setEditingPosition(_listPosition, false);
                    }
                    return false;
                }
            });
        }

        private View getView() {
            return _layout;
        }

        private void setQuantitaText(String text) {
            _quantita.setText(text);
        }

        private void setColliText(String text) {
            _colli.setText(text);
        }

        private void setPrezzoText(String text) {
            _prezzo.setText(text);
        }

        private void setChangeRunnable(Runnable changeRunnable) {
            _changeRunnable = changeRunnable;
        }

        public void setBlurRunnable(Runnable runnable) {

        }
    }

    public class Cart {
        private Runnable _firstFormRefreshHeaderRunnable, _secondFormRefreshHeaderRunnable,
            _firstFormRefreshListRunnable, _secondFormRefreshListRunnable;

        private boolean _haEseguitoCartFirstEvent = false;
        private int _cartFirstEventCounter = 0;
        private String _warningCheckCampiObbligatori = "";

        // Cart Map: chiave=rowid, valore=cartValue
        private boolean _isCallCartQtaSprixEventEnabled = true;
        /**
         * The map, keyed by rowid, and the list are filled separately, so their counts can differ.
         */
        private HashMap<Long, SprixCartValue> _cartMap = new HashMap<>();
        ArrayList<SprixCartValue> _cartList = new ArrayList<>();

        public ArrayList<SprixCartValue> getCartList() {
            return _cartList;
        }

        public boolean haEseguitoCartFirstEvent() {
            return _haEseguitoCartFirstEvent;
        }

        /**
         * The loop body runs once. The cart is empty only when both the map and the list are
         * empty; any other combination is non-empty.
         */
        public boolean isEmpty() {
            boolean bRet = false;
            do {
                if (getNumeroArticoliFromMap() == 0 && getNumeroArticoliFromList() == 0) {
                    bRet=true;
                    break;
                }
                if (getNumeroArticoliFromMap()!=0 && getNumeroArticoliFromList()==0) {
                    break;
                }
                // Sempre non vuoto se passo di qui.
                break;
            } while (true);
            return bRet;
        }

        public int getNumeroArticoliFromMap() {
            return _cartMap.keySet().size();
        }

        public int getNumeroArticoliFromList() {
            return _cartList.size();
        }

        /**
         * An item whose quantity equals zero counts as having no quantity; only the list is
         * scanned.
         */
        public boolean hasArticoloSenzaQuantita() {
            boolean bReturn = false;
            for (int i = 0; i < _cartList.size(); i++) {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv.quantita == 0) {
                    bReturn = true;
                    break;
                }
            }
            return bReturn;
        }

        public ArrayList<String> getCodiciArticoloSenzaQuantita() {
            ArrayList<String> codici = new ArrayList<>();
            for (int i = 0; i < _cartList.size(); i++) {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv.quantita == 0) {
                    codici.add(lcv.codiceArticolo);
                }
            }
            return codici;
        }


        public SprixCartValue getArticoloFromMap(long rowid) {
            SprixCartValue cv;
            cv = _cartMap.get(rowid);
            return cv;
        }

        /**
         * Only the rowid is looked up in the map; codiceArticolo does not affect the result.
         */
        public boolean isArticoloInside(long rowid, String codiceArticolo) {
            boolean bRet = false;
            SprixCartValue cv;
            cv = _cartMap.get(rowid);
            if (cv!=null)
                bRet=true;
            return bRet;
        }

        /**
         * This is a linear scan of the list that stops at the first matching rowid; codiceArticolo
         * is not used.
         */
        public boolean isArticoloInsideList(long rowid, String codiceArticolo) {
            boolean bRet = false;
            SprixCartValue lcv;
            for (int i=0; i<_cartList.size(); i++) {
                lcv = _cartList.get(i);
                if (lcv.rowid==rowid) {
                    bRet=true;
                    break;
                }
            }
            return bRet;
        }
    }
}
