/*
 * Builds a filter dialog for one category (column) of a list. The dialog shows the category's
 * values in a selectable list, under a header that holds a sort-direction button, a text search or
 * a min/max range editor, an optional remove button and an apply button. The caller sets
 * parameters, category, values and callbacks before the dialog is created, because onCreateDialog
 * builds the content from them. Search and range edits are debounced by FILTER_DELAY ms. Each
 * refresh writes the filter to the FilterCategory, asks the FilterCategoryCollection for new
 * values and swaps in a new list adapter. Apply checks that the filter and the list are not empty
 * before it dismisses and runs the apply callback.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.icone.ManagerIcone;

/**
 * A DialogFragment whose whole content is built in code. It keeps its configuration in fields that
 * the setters fill before the dialog is created.
 */
public class FilterCategoryDialogFragment extends DialogFragment {
    private final static String LOG_TAG = "PM_FilterCatDFragment";
    /**
     * Tags set on the min and max EditTexts of a range view, so the getters can find them again
     * with findViewWithTag inside _rangeLayout.
     */
    private final static String TAG_MIN_VALUE = "MIN_VALUE";
    private final static String TAG_MAX_VALUE = "MAX_VALUE";

    /**
     * Passed as the four spacing arguments of AlertDialog.setView in _setValues().
     */
    private final static int DIALOG_LEFT_PADDING_DP = 4;
    private final static int DIALOG_RIGHT_PADDING_DP = 4;
    private final static int DIALOG_TOP_PADDING_DP = 4;
    private final static int DIALOG_BOTTOM_PADDING_DP = 4;

    /**
     * Set in onCreateDialog from GuiHandler's current activity. Every view in the dialog is built
     * with _context, so no adapter or HeaderView can be made before onCreateDialog runs.
     */
    private Context _context = null;
    private Activity _activity = null;
    /**
     * The dialog returned by onCreateDialog. _setValues() puts the content into it, and the apply
     * and remove paths call dismiss() on it directly.
     */
    private AlertDialog _alertDialog = null;
    private String _title = null;
    private FilterCategory _filterCategory = null;
    /**
     * The adapter made by createAdapter reads rows from this list by position. _setValues(list)
     * replaces it with a fresh list, so every setValues call has to be followed by a new adapter,
     * as the refresh methods do.
     */
    private ArrayList<Object> _values = null;
    /**
     * Source of refreshed values. It is queried with the category description, the outer search
     * query and the sort direction.
     */
    private WListComponentView.FilterCategoryCollection _categoryFilters;
    /**
     * The show callback runs when the dialog is shown. The dismiss callback runs from onDismiss
     * and also after apply or remove. If _removeRunnable is null when the header is built, no
     * remove button is added.
     */
    private Runnable _showRunnable;
    private Runnable _dismissRunnable;
    private Runnable _applyRunnable;
    private Runnable _removeRunnable;

    /**
     * Filled only by setValuesAggregate, from a three-element list of count, min and max.
     */
    private Long _countValues;
    private Object _minValue;
    private Object _maxValue;

    private HeaderView _headerView = null;
    private ListView _listView = null;
    private View _emptyListView = null;

    /**
     * Handler and runnable for the range debounce. They are created on the first range edit and
     * reused after that.
     */
    private Handler mhandlerAggiornaValoriFiltro = null;
    private Runnable mrunnableAggiornaValoriFiltro = null;

    /**
     * Static, so it holds the last context passed to setParameters across all instances.
     * HeaderView builds its dividers, order button and search view with it, so setParameters must
     * run before the dialog is created.
     */
    private static Context context;

    /**
     * Search view of the outer list. Its query goes into every refresh, so the dialog's values
     * stay within the outer search.
     */
    private SearchView headerListSearchView = null;

    /**
     * Debounce time in milliseconds for search and range edits. It is also the extra wait before
     * Apply when a range refresh is still pending.
     */
    private final static int FILTER_DELAY = 1000;

    /**
     * Handler supplied by the caller. Search-text refreshes are posted here, the order button and
     * a search submit clear it, and Apply checks it for pending work.
     */
    private Handler _handlerFilterAndOrder = null;

    private Runnable mrunnableTextChanged;

    /**
     * True from a range edit until its debounced refresh has run. executeApplyFilter reads it to
     * wait FILTER_DELAY ms.
     */
    private boolean mrunnableTextChangedRun = false;
    /**
     * Set when Apply is pressed while a search refresh is pending. The refresh then calls
     * executeApplyFilter once the new values are in the list. The flag is reset after apply or
     * remove.
     */
    private boolean _runApplyRunnableAfterFilterOrOrder;

    /**
     * Cached row views, stored as the row's tag so recycled rows and item clicks reach them.
     * imageView is the selection mark and imageViewIcone shows the value's icon.
     */
    class ViewHolder {
        public TextView textView;
        public ViewGroup layout;
        public ImageView imageView;
        public ImageView imageViewIcone;

        private ViewHolder(ViewGroup layout, ImageView selectedInputView, TextView textView, ImageView imageViewIcona) {
            this.layout = layout;
            this.textView = textView;
            this.imageView = selectedInputView;
            this.imageViewIcone=imageViewIcona;
        }
    }



    /**
     * Must be called before the dialog is created. The header uses the static context, refreshes
     * read headerListSearchView, and the search debounce and Apply use the handler.
     */
    public void setParameters(WListComponentView.FilterCategoryCollection FilterCategoryCollection,
                              SearchView headerListSearchView, Context c,
                              Handler h) {
        _categoryFilters=FilterCategoryCollection;
        this.headerListSearchView = headerListSearchView;
        context = c;
        _handlerFilterAndOrder=h;
    }

    public void setShowRunnable(Runnable showRunnable) {
        this._showRunnable = showRunnable;
    }

    public void setDismissRunnable(Runnable dismissRunnable) {
        this._dismissRunnable = dismissRunnable;
    }

    public void setApplyRunnable(Runnable applyRunnable) {
        this._applyRunnable = applyRunnable;
    }

    public void setRemoveRunnable(Runnable removeRunnable) {
        this._removeRunnable = removeRunnable;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    /**
     * The category is changed in place. Selections, the filter string and the range are all
     * written to this object.
     */
    public void setFilterCategory(FilterCategory filterCategory) {
        this._filterCategory = filterCategory;
    }

    /**
     * Gives the category's filter value as returned by getFilterValue(true).
     */
    private String getSpecialValue() {
        String v = "";

        v = _filterCategory.getFilterValue(true);

        return v;
    }


    /**
     * Copies the element references into a new list, so later changes to the caller's list do not
     * reach the adapter, and an earlier adapter keeps its own list.
     */
    private void _setValues(ArrayList<Object> values) {
        _values = new ArrayList<Object>();
        _values.addAll(values);
    }

    public void setValues(ArrayList<Object> values) {
        _setValues(values);
    }

    /**
     * Callers store the filter on _filterCategory before calling. This overload copies only the
     * values.
     */
    public void setValues(ArrayList<Object> values, String filterString) {
        _setValues(values);
    }

    public void setValues(ArrayList<Object> values, String filterMinValue, String filterMaxValue) {
        _setValues(values);
    }

    /**
     * Acts only on a list of exactly three elements, read as count, min and max; any other size
     * changes nothing. The count is kept only when it is a Long. For example, [12L, 3, 40] gives
     * count 12, min 3, max 40, while ["12", 3, 40] keeps the old count but still sets min 3 and
     * max 40.
     */
    public void setValuesAggregate(ArrayList<Object> valuesAggregate) {
        if (valuesAggregate.size() == 3) {
            if (valuesAggregate.get(0) instanceof Long) {
                this._countValues = (Long) valuesAggregate.get(0);
            }
            this._minValue = valuesAggregate.get(1);
            this._maxValue = valuesAggregate.get(2);

            Log.e(LOG_TAG, "--- Valori aggregati ---");
            Log.e(LOG_TAG, "Count: " + this._countValues);
            Log.e(LOG_TAG, "Min: " + this._minValue);
            Log.e(LOG_TAG, "Max: " + this._maxValue);
            Log.e(LOG_TAG, "--- ---- ---");
        }
    }

    /**
     * Runs the dismiss callback each time the fragment's dialog is dismissed, including by the
     * back key.
     */
    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        if (_dismissRunnable != null) {
            _dismissRunnable.run();
        }
    }

    /**
     * The AlertDialog starts with only an optional title, and its content is added only when
     * values were already set. Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the
     * search and range fields take keyboard input, while the soft keyboard starts hidden.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _activity = GuiHandler.getInstance().getCurrentActivity();
        _context = _activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        _alertDialog = alertDialog;

        if (this._title != null) {
            _alertDialog.setTitle(this._title);
        }

        // Without values there is no header or list, and the getters that read _headerView or
        // _listView cannot be used. setValues is therefore needed before show.
        if (this._values != null) {
            this._setValues();
        }

        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener is attached only if a show callback exists at this moment, so a callback
        // set later is not run.
        if (_showRunnable != null) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    _showRunnable.run();
                }
            });
        }

        return alertDialog;
    }

    /**
     * Each row holds a selection mark, the value as text, and an optional icon. The text is the
     * value formatted by getGuiStringFromArcFieldValue with the category's field type, decimals
     * and format. Selections are stored and checked by this formatted string.
     */
    private ArrayAdapter<Object> createAdapter() {
        ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(_context, android.R.layout.simple_spinner_dropdown_item, _values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup layout;
                ImageView imageView;
                TextView textView;
                ImageView imageViewIcone;

                // New rows are built here and tagged with a ViewHolder. Recycled rows take their
                // views back from the tag.
                if (convertView == null) {
                    layout = new LinearLayout(_context);
                    ((LinearLayout) layout).setOrientation(LinearLayout.HORIZONTAL);

                    imageView = new ImageView(_context);
                    imageViewIcone=new ImageView(_context);
                    textView = new TextView(_context);

                    View sv = super.getView(position, convertView, parent);

                    if (null != sv && sv instanceof TextView) {
                    }

                    textView.setTextAppearance(layout.getContext(), android.R.style.TextAppearance_Medium);

                    int p = GlobalUtils.dp2px(_context, 8);
                    textView.setPadding(p, p, p, p);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;

                    layout.addView(imageView, layoutParams);
                    imageView.setImageDrawable(WInputView.getDrawableFromIcoName("1"));
                    imageView.setLayoutParams(layoutParams);
                    // INVISIBLE rather than GONE keeps the mark's space, so the text lines up in
                    // every row whether or not the row is selected.
                    imageView.setVisibility(View.INVISIBLE);

                    layout.addView(textView, layoutParams);

                    layout.addView(imageViewIcone, layoutParams);
                    imageViewIcone.setLayoutParams(layoutParams);
                    imageViewIcone.setVisibility(View.INVISIBLE);

                    ViewHolder vh = new ViewHolder(layout, imageView, textView, imageViewIcone);

                    convertView = layout;
                    convertView.setTag(vh);
                } else {
                    ViewHolder vh = (ViewHolder) convertView.getTag();

                    imageView = vh.imageView;
                    textView = vh.textView;
                    imageViewIcone=vh.imageViewIcone;
                }

                // Runs for both new and recycled rows. Text, icon visibility and selection mark
                // are all reset below, otherwise a recycled row would show the state of the value
                // it held before.
                Object value = _values.get(position);
                String tipoCampo= _filterCategory.getTipoCampo();
                int numDecCampo= _filterCategory.getNumDecCampo();
                String formatCampo= _filterCategory.getFormatCampo();
                String stringValue = WListComponentView.getGuiStringFromArcFieldValue(value,tipoCampo,numDecCampo,formatCampo);

                if (stringValue == null || stringValue.length() == 0) {
                    Log.e(LOG_TAG, "Stringa vuota in posizione: " + position);
                }

                // ManagerIcone maps the formatted text to an icon file name. An empty name means
                // the value has no icon.
                String percorsoIcona= ManagerIcone.getInstance().getNomeFile(stringValue);

                // Values with an associated icon are shown as the icon instead of the text
                if (percorsoIcona.compareTo("")!=0){
                    ManagerIcone.getInstance().setDrawable(percorsoIcona,_context,imageViewIcone);
                    // The text is still set while hidden, because item clicks read the selected
                    // value from textView.
                    textView.setText(stringValue);
                    textView.setVisibility(View.INVISIBLE);
                    imageViewIcone.setVisibility(View.VISIBLE);
                } else {
                    int p = GlobalUtils.dp2px(_context, 8);
                    textView.setPadding(p, p, p, p);
                    textView.setText(stringValue);
                    textView.setVisibility(View.VISIBLE);
                    imageViewIcone.setVisibility(View.INVISIBLE);
                }

                // The mark is shown when the formatted string is among the category's selected
                // values.
                if (_filterCategory.getValuesSelected().contains(stringValue)) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        };

        return arrayAdapter;
    }

    /**
     * Builds the dialog content (header, list, empty-list message) and keeps the header and list
     * in fields that later refreshes use. It needs _alertDialog from onCreateDialog, and
     * _filterCategory set, because the HeaderView constructor reads it.
     */
    public void _setValues() {

        ListView listView = new ListView(_context);

        ArrayAdapter<Object> arrayAdapter = createAdapter();
        listView.setAdapter(arrayAdapter);

        LinearLayout layout = new LinearLayout(_context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final HeaderView headerView = new HeaderView();
        layout.addView(headerView.getLayout());

        layout.addView(listView);

        final TextView emptyView = new TextView(_context);
        LinearLayout.LayoutParams emptyViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyView.setLayoutParams(emptyViewLP);

        // After the first layout pass, the empty message gets the header's measured width as its
        // minimum width. The listener then removes itself, so this runs once.
        headerView.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                emptyView.setMinWidth(headerView.getLayout().getMeasuredWidth());
                headerView.getLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("\nNessun elemento\n");
        emptyView.setTextAppearance(_context, android.R.style.TextAppearance_Medium);
        emptyView.setVisibility(View.GONE);
        // The ListView shows this view in place of the list whenever the adapter has no items. It
        // starts GONE.
        listView.setEmptyView(emptyView);
        layout.addView(emptyView);

        _alertDialog.setView(layout, DIALOG_LEFT_PADDING_DP, DIALOG_TOP_PADDING_DP, DIALOG_RIGHT_PADDING_DP, DIALOG_BOTTOM_PADDING_DP);

        // The back key closes the dialog; a touch outside it does not.
        _alertDialog.setCancelable(true);
        _alertDialog.setCanceledOnTouchOutside(false);

        // Uses the mark's visibility as the current state: an invisible mark selects the row's
        // text on the category, a visible mark removes it. The count label is then redrawn; with 2
        // selected, tapping an unmarked row shows 3.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                ViewHolder vh = (ViewHolder) view.getTag();

                                                ImageView im = vh.imageView;
                                                String selectedItemText = vh.textView.getText().toString();

                                                if (im.getVisibility() == View.INVISIBLE) {
                                                    _filterCategory.setValueSelected(selectedItemText);

                                                    im.setVisibility(View.VISIBLE);
                                                } else {
                                                    _filterCategory.removeValueSelected(selectedItemText);

                                                    im.setVisibility(View.INVISIBLE);
                                                }

                                                headerView._numelementiSelezionati.setText("Elementi selezionati : " + String.valueOf(_filterCategory.getValuesSelected().size()));

                                            }
                                        }
        );

        this._headerView = headerView;
        this._listView = listView;
    }

    /**
     * Picks the refresh by category type. String categories use the dialog's search text; all
     * others use the two range fields.
     */
    public void doFilterAndOrderCategory(Boolean isOrderAsc) {
        if (_filterCategory.isString() == true) {
            String filterStringInsideDialog = getSearchViewFilterString();

            doFilterAndOrderCategory(isOrderAsc, filterStringInsideDialog);
        } else {
            String rangeFilterValues[] = getRangeViewFilterStringValues();
            String minValueInsideDialog = rangeFilterValues[0];
            String maxValueInsideDialog = rangeFilterValues[1];

            doFilterAndOrderCategory(isOrderAsc, minValueInsideDialog, maxValueInsideDialog);
        }
    }

    /**
     * Stores the text on the category, then queries the values with the outer search view's query
     * and the sort direction. A new adapter is built over the new list. If Apply was pressed while
     * this refresh was pending, apply runs now, after the list holds the new values.
     */
    private void doFilterAndOrderCategory(Boolean isOrderAsc, String filterFullTextInsideDialog) {
        _filterCategory.setFilterString(filterFullTextInsideDialog);

        ArrayList<Object> newValues = _categoryFilters.getValues(_filterCategory.getDescription(), headerListSearchView.getQuery().toString(), isOrderAsc);

        setValues(newValues, filterFullTextInsideDialog);

        ArrayAdapter<Object> arrayAdapter = createAdapter();
        _listView.setAdapter(arrayAdapter);

        ((BaseAdapter) this._listView.getAdapter()).notifyDataSetChanged();

        if (_runApplyRunnableAfterFilterOrOrder == true) {
            executeApplyFilter();
        }
    }

    /**
     * Called by the range debounce. It takes the same steps as the three-argument
     * doFilterAndOrderCategory: store the range, query, replace the adapter, and apply if Apply
     * was waiting.
     */
    private void doFilterAndOrderCategoryFromFilterCategory(Boolean isOrderAsc, String minValueInsideDialog, String maxValueInsideDialog) {
        _filterCategory.setFilterRange(minValueInsideDialog, maxValueInsideDialog);

        String filterFullTextBeforeDialog = headerListSearchView.getQuery().toString();
        String filterFullText = filterFullTextBeforeDialog;

        ArrayList<Object> newValues = _categoryFilters.getValues(_filterCategory.getDescription(), filterFullText, isOrderAsc);

        setValues(newValues, minValueInsideDialog, maxValueInsideDialog);

        ArrayAdapter<Object> arrayAdapter = this.createAdapter();

        _listView.setAdapter(arrayAdapter);

        ((BaseAdapter) _listView.getAdapter()).notifyDataSetChanged();

        if (_runApplyRunnableAfterFilterOrOrder == true) {
            executeApplyFilter();
        }
    }

    /**
     * Stores the range on the category, queries the values with the outer query and the direction,
     * then replaces the adapter. If an Apply is waiting, it runs it.
     */
    private void doFilterAndOrderCategory(Boolean isOrderAsc, String minValueInsideDialog, String maxValueInsideDialog) {
        _filterCategory.setFilterRange(minValueInsideDialog, maxValueInsideDialog);

        String filterFullTextBeforeDialog = headerListSearchView.getQuery().toString();
        String filterFullText = filterFullTextBeforeDialog;

        ArrayList<Object> newValues = _categoryFilters.getValues(_filterCategory.getDescription(), filterFullText, isOrderAsc);

        setValues(newValues, minValueInsideDialog, maxValueInsideDialog);

        ArrayAdapter<Object> arrayAdapter = this.createAdapter();

        _listView.setAdapter(arrayAdapter);

        ((BaseAdapter) _listView.getAdapter()).notifyDataSetChanged();

        if (_runApplyRunnableAfterFilterOrOrder == true) {
            executeApplyFilter();
        }
    }

    /**
     * Builds a min field and a max field as WInputViews, stacked vertically on small screens and
     * side by side otherwise. The starting values are filled in only for number and date views.
     * Text edits are debounced before they refresh the list.
     */
    public ViewGroup createRangeView(boolean isNumber, boolean isDate, String minValue, String maxValue) {
        LinearLayout rangeLayout = new LinearLayout(_context);
        
        Boolean isSmartphone=GlobalUtils.isScreenSizeSmall();

        if (isSmartphone==true){
        	rangeLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
        	rangeLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        rangeLayout.setFocusable(true);
        rangeLayout.setFocusableInTouchMode(true);

        TextView label;

        label = new TextView(_context);
        label.setText("Valore minimo");

        WInputView inputViewMinVal = new WInputView();
        // The number format is "," followed by the category's decimals, for example ",2" for two
        // decimals. It is replaced by the category's own format when that format is not blank.
        if (isNumber) {
            inputViewMinVal.init(rangeLayout, "NUMBER");
            inputViewMinVal.setPropUserFmt("," + _filterCategory.getNumDecCampo());
            if (_filterCategory.getFormatCampo().trim().length()>0) {
                inputViewMinVal.setPropUserFmt(_filterCategory.getFormatCampo());
            }
        } else if (isDate) {
            inputViewMinVal.init(rangeLayout, "DATE");
        } else {
            inputViewMinVal.init(rangeLayout);
        }
        inputViewMinVal.setProp("_WIDES$", 0, 0, 0, "Da");
        inputViewMinVal.setPropOutOnly("N");
        inputViewMinVal.setPropLenCar(10);
        inputViewMinVal.disablePerformButtonClickOnFocus();
        rangeLayout.addView(inputViewMinVal.getInputLayout());

        EditText minValEditText = (EditText)inputViewMinVal.getInputObject();
        // getRangeMinValueEditText finds the field by this tag. The number view and the date view
        // use the same tags, so the lookup depends on which of them is _rangeLayout.
        minValEditText.setTag(TAG_MIN_VALUE);


        if (isNumber || isDate) {
            minValEditText.setText(minValue);
        }

        label = new TextView(_context);
        label.setText("Valore massimo");

        // A 2dp square spacer between the min and max fields.
        int spacePx = GlobalUtils.dp2px(_activity, 2);
        LinearLayout.LayoutParams spaceViewLayoutParams = new LinearLayout.LayoutParams(spacePx, spacePx);
        View spaceView = new View(_context);
        spaceView.setLayoutParams(spaceViewLayoutParams);
        rangeLayout.addView(spaceView);

        WInputView inputViewMaxVal = new WInputView();
        if (isNumber) {
            inputViewMaxVal.init(rangeLayout, "NUMBER");
            inputViewMaxVal.setPropUserFmt("," + _filterCategory.getNumDecCampo());
            if (_filterCategory.getFormatCampo().trim().length()>0) {
                inputViewMaxVal.setPropUserFmt(_filterCategory.getFormatCampo());
            }
        } else if (isDate) {
            inputViewMaxVal.init(rangeLayout, "DATE");
        } else {
            inputViewMaxVal.init(rangeLayout);
        }
        inputViewMaxVal.setProp("_WIDES$", 0, 0, 0, "A");
        inputViewMaxVal.setPropOutOnly("N");
        inputViewMaxVal.setPropLenCar(10);
        inputViewMaxVal.disablePerformButtonClickOnFocus();
        rangeLayout.addView(inputViewMaxVal.getInputLayout());

        EditText maxValEditText = (EditText)inputViewMaxVal.getInputObject();
        maxValEditText.setTag(TAG_MAX_VALUE);

        if (isNumber || isDate) {
            maxValEditText.setText(maxValue);
        }

        // Debounces range edits: the list is refreshed only after FILTER_DELAY ms without changes
        mrunnableTextChanged = new Runnable() {
            @Override
            public void run() {

                // removeCallbacksAndMessages(null) drops any refresh already waiting, so only the
                // last edit in a burst triggers one. For example, edits at 0, 300 and 700 ms give
                // a single refresh at 1700 ms.
                if (mhandlerAggiornaValoriFiltro == null) {
                    mrunnableAggiornaValoriFiltro = new Runnable() {

                        @Override
                        public void run() {
                            // Reads the fields when it runs, not when the edit happened, so the
                            // refresh uses the latest text. A number that fails to parse turns
                            // both bounds into empty strings.
                            String rangeFilterValues[] = getRangeViewFilterStringValues();
                            String minValueInsideDialog = rangeFilterValues[0];
                            String maxValueInsideDialog = rangeFilterValues[1];

                            _filterCategory.setFilterRange(minValueInsideDialog, maxValueInsideDialog);

                            doFilterAndOrderCategoryFromFilterCategory(getDirOrderButton().isAsc(),minValueInsideDialog,maxValueInsideDialog);

                            // Cleared so that a later Apply does not wait any longer.
                            mrunnableTextChangedRun = false;
                        }
                    };

                    // Bound to the looper of the thread that runs the TextWatcher, the UI thread.
                    mhandlerAggiornaValoriFiltro = new Handler();
                }

                mhandlerAggiornaValoriFiltro.removeCallbacksAndMessages(null);
                mhandlerAggiornaValoriFiltro.postDelayed(mrunnableAggiornaValoriFiltro, FilterCategoryDialogFragment.FILTER_DELAY);
            }
        };

        // One watcher serves both fields, and only afterTextChanged acts. It runs the field
        // mrunnableTextChanged, which the last createRangeView call assigned.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Set before the debounce is scheduled, so an Apply pressed in the meantime waits
                // FILTER_DELAY ms.
                mrunnableTextChangedRun = true;

                mrunnableTextChanged.run();
            }
        };

        // The watchers are attached after the starting values were set, so filling the fields does
        // not start a refresh.
        minValEditText.addTextChangedListener(textWatcher);
        maxValEditText.addTextChangedListener(textWatcher);

        return rangeLayout;
    }

    /**
     * The getters read through _headerView, so they work only after _setValues() has built the
     * header.
     */
    public WListComponentView.DirOrderButton getDirOrderButton() {
        return _headerView._dirOrderButton;
    }

    public SearchView getStringSearchView() {
        return _headerView._filterStringSearchView;
    }

    /**
     * _rangeLayout is set only for number and date categories. For string categories it stays
     * null, so these lookups are only for range categories.
     */
    public EditText getRangeMinValueEditText() {
        return (EditText) _headerView._rangeLayout.findViewWithTag(TAG_MIN_VALUE);
    }

    public EditText getRangeMaxValueEditText() {
        return (EditText) _headerView._rangeLayout.findViewWithTag(TAG_MAX_VALUE);
    }

    /**
     * Returns the filter input that has focus, or null. For strings this is the search view; for
     * ranges it checks the min field, then the max field.
     */
    public View getViewWithFocus() {
        View viewFocus = null;
        View view = null;

        if (_filterCategory.isString() == true) {
            SearchView sv = getStringSearchView();

            if (sv.hasFocus()) {
                viewFocus = sv;
            }
        } else {
            view = this.getRangeMinValueEditText();

            if (view.hasFocus()) {
                viewFocus = view;
            } else {
                view = this.getRangeMaxValueEditText();

                if (view.hasFocus()) {
                    viewFocus = view;
                }
            }
        }

        return viewFocus;
    }

    public String getSearchViewFilterString() {
        String s = getStringSearchView().getQuery().toString();

        return s;
    }

    /**
     * Returns the {min, max} text. For number categories, dots are removed and the comma is turned
     * into a dot only to test-parse with Double.parseDouble; the returned strings keep the comma.
     * For example, "1.234,5" is returned as "1234,5" after parsing as 1234.5. Empty fields are not
     * parsed. If either parse fails, both become "": "abc" and "10" give {"", ""}. Date values
     * come back unchanged.
     */
    public String[] getRangeViewFilterStringValues() {
        EditText minValueEditText;
        EditText maxValueEditText;

        minValueEditText = this.getRangeMinValueEditText();
        maxValueEditText = this.getRangeMaxValueEditText();

        String minValueString = minValueEditText.getText().toString();
        String maxValueString = maxValueEditText.getText().toString();

        if (minValueString.trim().isEmpty()) {
        }

        if (maxValueString.trim().isEmpty()) {
        }

        if (this._filterCategory.isNumber()) {
            boolean exceptionOccurred = false;

            // Strips thousands separators and converts the decimal comma before validating
            try {
                minValueString = minValueString.replace(".", "");
                maxValueString = maxValueString.replace(".", "");

                String minValueStringToParse = minValueString.replace(".", "").replace(',', '.');
                String maxValueStringToParse = maxValueString.trim().replace(".", "").replace(',', '.');

                Log.e(LOG_TAG, "Valore minimo range: " + minValueString + " -> " + minValueStringToParse);
                Log.e(LOG_TAG, "Valore massimo range: " + maxValueString + " -> " + maxValueStringToParse);

                if (!minValueString.trim().isEmpty()) {
                    Double v = Double.parseDouble(minValueStringToParse);
                }

                if (!maxValueString.trim().isEmpty()) {
                    Double v = Double.parseDouble(maxValueStringToParse);
                }
            } catch (Exception e) {
                exceptionOccurred = true;
            }

            if (exceptionOccurred) {
                minValueString = "";
                maxValueString = "";
            }
        }

        String rangeFilterValues[] = {minValueString, maxValueString};

        return rangeFilterValues;
    }

    private Handler getHandlerFilterAndOrder() {
        return this._handlerFilterAndOrder;
    }

    /**
     * Flips the direction, drops any pending search refresh on the caller's handler, and refreshes
     * at once with the new direction.
     */
    private void setDirOrderButtonListener(final WListComponentView.DirOrderButton dirOrderButton) {
        dirOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirOrderButton.toggle();

                getHandlerFilterAndOrder().removeCallbacksAndMessages(null);

                doFilterAndOrderCategory(dirOrderButton.isAsc());
            }
        });
    }

    /**
     * Asks for confirmation in the current activity. Yes dismisses this dialog, runs the dismiss
     * callback and then the remove callback, and cancels a waiting Apply. No just closes the
     * question.
     */
    private void setRemoveFilterButtonListener(View removeFilterButton) {
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GuiHandler.getInstance().getCurrentActivity());
                alertDialog.create();

                alertDialog.setTitle("Attenzione");
                alertDialog.setMessage("Eliminare il filtro?");

                alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _alertDialog.dismiss();

                        if (_dismissRunnable != null) {
                            _dismissRunnable.run();
                        }

                        if (_removeRunnable != null) {
                            _removeRunnable.run();
                        }

                        _runApplyRunnableAfterFilterOrOrder = false;
                    }
                });

                alertDialog.setNegativeButton("NO", null);

                alertDialog.show();
            }
        });
    }

    /**
     * Posts its check on a new handler of the calling thread. The delay is 0, or FILTER_DELAY ms
     * if a range refresh is pending. That refresh was posted FILTER_DELAY ms after an edit made
     * before Apply was pressed, so on the same looper it runs first. An empty category filter and
     * an empty result each show their own warning, and both can appear. Only when neither applies
     * is the dialog dismissed and the dismiss and apply callbacks run.
     */
    private void executeApplyFilter() {
        Handler handlerExecuteApplyFilter = new Handler();

        // Even with 0 the check is posted, so it runs after the current message, when any list
        // change already made in it is complete.
        long delay = 0;

        if (mrunnableTextChangedRun == true) {
            delay = FILTER_DELAY;
        }

        handlerExecuteApplyFilter.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean showDialogAndDoNotApplyFilter = false;

                if (_filterCategory.isFilterEmpty() == true) {
                    showDialogAndDoNotApplyFilter = true;

                    String dialogTitle = "Attenzione";
                    String dialogMessageText = "Inserire un filtro o selezionare un valore dalla lista";
                    DialogView dialogView = new DialogView(_activity, dialogTitle, dialogMessageText, false, false);
                    dialogView.setPositiveButton("Ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    dialogView.show();
                }

                if (_listView.getAdapter().getCount() == 0) {
                    showDialogAndDoNotApplyFilter = true;

                    String dialogTitle = "Applica filtro";
                    String dialogMessageText = "Il risultato del filtro è vuoto";
                    DialogView dialogView = new DialogView(_activity, dialogTitle, dialogMessageText, false, false);
                    dialogView.setPositiveButton("Ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    dialogView.show();
                }

                if (showDialogAndDoNotApplyFilter == false) {
                    _alertDialog.dismiss();

                    if (_dismissRunnable != null) {
                        _dismissRunnable.run();
                    }

                    if (_applyRunnable != null) {
                        _applyRunnable.run();
                    }
                }

                // Reset whether or not the filter was applied, so a failed Apply is not retried by
                // later refreshes.
                _runApplyRunnableAfterFilterOrOrder = false;
            }
        }, delay);
    }

    private void setApplyFilterButtonListener(View applyFilterButton) {

        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handler.postDelayed queues messages with what 0, so this is true while a
                // debounced search refresh is waiting on the handler given to setParameters. Range
                // edits use a separate handler and are covered by the FILTER_DELAY ms delay in
                // executeApplyFilter instead.
                if (getHandlerFilterAndOrder().hasMessages(0) == true) {
                    Log.e(LOG_TAG, "Applica filtro con filtro/ordinamento in esecuzione");

                    // The pending refresh sees this flag and calls executeApplyFilter once it has
                    // loaded the new values.
                    _runApplyRunnableAfterFilterOrOrder = true;
                } else {
                    Log.e(LOG_TAG, "Applica filtro senza filtro/ordinamento in esecuzione");

                    executeApplyFilter();
                }
            }
        });
    }

    /**
     * A submit cancels the pending refresh, refreshes at once and clears the field's focus. Each
     * text change stores the text on the category at once and posts a refresh FILTER_DELAY ms
     * later, replacing any pending one. Typing "a" then "ab" within a second gives one refresh
     * with "ab".
     */
    private void setSearchViewListener(final SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private boolean isFirstOnQueryTextChange = false;
            private int defaultInputType = -1;

            @Override
            public boolean onQueryTextSubmit(String filter) {
                getHandlerFilterAndOrder().removeCallbacksAndMessages(null);
                doFilterAndOrderCategory(getDirOrderButton().isAsc(), filter);
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(final String filter) {
                if (isFirstOnQueryTextChange) {
                    defaultInputType = headerListSearchView.getInputType();
                    searchView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isFirstOnQueryTextChange = false;
                }

                // With a null token this removes every pending callback and message on the
                // caller's handler, not only the ones this listener posted.
                getHandlerFilterAndOrder().removeCallbacksAndMessages(null);

                _filterCategory.setFilterString(filter);

                getHandlerFilterAndOrder().postDelayed(
                        new Runnable() {
                            public void run() {
                                doFilterAndOrderCategory(getDirOrderButton().isAsc(), filter);
                            }
                        }
                        , FILTER_DELAY);

                return true;
            }
        });
    }

    /**
     * Top part of the dialog: a divider, then a row with the order button, the filter area, an
     * optional remove button and the apply button, then the selected-count label and another
     * divider. It must be built after _filterCategory, the static context and any remove callback
     * are set.
     */
    class HeaderView {
        private static final int COLOR_DIVIDER = 0xFFCCCCCC;
        private ViewGroup _layout;
        private WListComponentView.DirOrderButton _dirOrderButton;
        private ViewGroup _rangeLayout;
        private SearchView _filterStringSearchView;
        private TextView _numelementiSelezionati;
        private Handler _handlerFilterAndOrder=new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());

        public HeaderView() {
            LinearLayout layout = new LinearLayout(_context);
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout elementiSelezionati = new LinearLayout(_context);
            elementiSelezionati.setOrientation(LinearLayout.HORIZONTAL);
            elementiSelezionati.setGravity(Gravity.LEFT);

            LinearLayout headerLayout = new LinearLayout(_context);
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);
            headerLayout.setGravity(Gravity.CENTER);

            // Full-width light-gray dividers 1dp high, with slight elevation.
            FrameLayout titleDivider = new FrameLayout(FilterCategoryDialogFragment.context);
            int heightTitleDivider = GlobalUtils.dp2px(FilterCategoryDialogFragment.context, 1);
            titleDivider.setBackgroundColor(COLOR_DIVIDER);
            ViewCompat.setElevation(titleDivider, 1);
            titleDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightTitleDivider));

            FrameLayout headerDivider = new FrameLayout(FilterCategoryDialogFragment.context);
            int heightHeaderDivider = GlobalUtils.dp2px(FilterCategoryDialogFragment.context, 1);
            headerDivider.setBackgroundColor(COLOR_DIVIDER);
            ViewCompat.setElevation(headerDivider, 1);
            headerDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightHeaderDivider));

            WListComponentView.DirOrderButton dirOrderButton = new WListComponentView.DirOrderButton(FilterCategoryDialogFragment.context);
            // Transparent at first. The selectable background set below replaces it when the theme
            // attribute resolves.
            dirOrderButton.setBackgroundColor(0);
            setDirOrderButtonListener(dirOrderButton);
            headerLayout.addView(dirOrderButton);

            FrameLayout filterView = new FrameLayout(_context);

            // A width of 1 with weight 1 gives the filter area the rest of the row beside the
            // buttons.
            LinearLayout.LayoutParams filterViewLP = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
            filterViewLP.weight = 1;
            filterView.setLayoutParams(filterViewLP);

            LinearLayout filterStringView = new LinearLayout(_context);
            filterStringView.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams filterStringViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            filterStringView.setLayoutParams(filterStringViewLP);

            SearchView filterStringSearchView = new SearchView(FilterCategoryDialogFragment.context) {
                @Override
                public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
                    return super.requestFocus(direction, previouslyFocusedRect);
                }
            };
            
            filterStringSearchView.setQueryHint("Cerca...");
            setSearchViewListener(filterStringSearchView);
            LinearLayout.LayoutParams filterStringSearchViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            filterStringSearchView.setLayoutParams(filterStringSearchViewLP);
            filterStringView.addView(filterStringSearchView);

            // Keeps the default background on top of a white layer
            if (filterStringSearchView.getBackground() != null) {
                Drawable[] drawables = {new ColorDrawable(Color.WHITE), filterStringSearchView.getBackground()};
                LayerDrawable layerDrawable = new LayerDrawable(drawables);

                filterStringSearchView.setBackground(layerDrawable);
            } else {
                filterStringSearchView.setBackgroundColor(Color.WHITE);
            }

            // String categories show the search field expanded. The stored filter text is put back
            // only when no values are selected.
            if (_filterCategory.isString() == true) {
                filterStringSearchView.setIconifiedByDefault(false);

                if (_filterCategory.getValuesSelected().size() == 0) {
                    filterStringSearchView.setQuery(_filterCategory.getFilterString(false), false);
                }
            }

            // Both range views are built for every category from the same stored bounds. Only the
            // one matching the category type is shown, becomes _rangeLayout and gets focus on its
            // min field.
            String minValue = _filterCategory.getFilterMinValue(true);
            String maxValue = _filterCategory.getFilterMaxValue(true);

            ViewGroup filterNumberView = createRangeView(true, false, minValue, maxValue);
            ViewGroup filterDateView = createRangeView(false, true, minValue, maxValue);

            filterView.addView(filterStringView);
            filterView.addView(filterNumberView);
            filterView.addView(filterDateView);

            filterStringView.setVisibility(View.GONE);
            filterNumberView.setVisibility(View.GONE);
            filterDateView.setVisibility(View.GONE);

            if (_filterCategory.isString() == true) {
                filterStringView.setVisibility(View.VISIBLE);
            } else {
                if (_filterCategory.isNumber() == true) {
                    _rangeLayout = filterNumberView;

                    _rangeLayout.findViewWithTag(TAG_MIN_VALUE).requestFocus();
                    
                    filterNumberView.setVisibility(View.VISIBLE);
                    
                } else if (_filterCategory.isDate() == true) {
                    _rangeLayout = filterDateView;

                    _rangeLayout.findViewWithTag(TAG_MIN_VALUE).requestFocus();
                    
                    filterDateView.setVisibility(View.VISIBLE);
                } else {
                    // A category that is not string, number or date cannot have a header, so
                    // building the dialog for it throws.
                    throw new RuntimeException("Filtro su campo di tipo non gestito");
                }
            }
            
            headerLayout.addView(filterView);

            Button referenceButton = new Button(_context);
            // The image buttons use the smaller of a plain Button's left and top padding on all
            // sides.
            int p = Math.min(referenceButton.getPaddingLeft(), referenceButton.getPaddingTop());

            ImageButton removeFilterButton = new ImageButton(_context);
            Drawable removeFilterDrawable = WInputView.getDrawableFromIcoName("2");
            removeFilterButton.setImageDrawable(removeFilterDrawable);
            removeFilterButton.setPadding(p, p, p, p);
            
            // The remove button is added only if a remove callback was set before the header was
            // built. Its listener is attached in either case.
            if (_removeRunnable != null){
            	headerLayout.addView(removeFilterButton);
            }
            
            setRemoveFilterButtonListener(removeFilterButton);

            ImageButton applyFilterButton = new ImageButton(_context);
            Drawable applyFilterDrawable = WInputView.getDrawableFromIcoName("1");
            applyFilterButton.setImageDrawable(applyFilterDrawable);
            applyFilterButton.setPadding(p, p, p, p);
            headerLayout.addView(applyFilterButton);
            setApplyFilterButtonListener(applyFilterButton);

            // Gives the three buttons the theme's touch-feedback background. If resolving it
            // fails, the earlier backgrounds stay.
            try {
                TypedValue outValue = new TypedValue();
                FilterCategoryDialogFragment.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                dirOrderButton.setBackgroundResource(outValue.resourceId);
                removeFilterButton.setBackgroundResource(outValue.resourceId);
                applyFilterButton.setBackgroundResource(outValue.resourceId);
            } catch (Exception e) {
            }

            // Item clicks in _setValues() rewrite this label through _numelementiSelezionati.
            TextView numElementiSelezionati = new TextView(_context);
            numElementiSelezionati.setText("Elementi selezionati : " + _filterCategory.getValuesSelected().size());
            elementiSelezionati.addView(numElementiSelezionati);

            // Top-to-bottom order: divider, header row, selected count, divider.
            layout.addView(titleDivider);
            layout.addView(headerLayout);
            layout.addView(elementiSelezionati);
            layout.addView(headerDivider);
            this._layout = layout;
            this._dirOrderButton = dirOrderButton;
            this._filterStringSearchView = filterStringSearchView;
            
            this._numelementiSelezionati=numElementiSelezionati;
        }

        private ViewGroup getLayout() {
            return this._layout;
        }
    }
}
