package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.proprietaLista.ProprietaLista;


public class WListComponentView implements MxRuntime.Prop {
    private static Context context;

    private ProprietaLista mProprietaLista;

    private int _numPadViewMeasuredHeight;

    private View parentView;
    private LinearLayout listComponentViewLayout;

    private SearchView headerListSearchView = null;

    private SQLiteCursor cursor;
    private Form parentForm;
    private String userListIdSprix;
    private int _handleId;

    private String _arcname;
    private int _numFieldExt;
    private ArrayList<String> _campiRigaArcList;
    private ArrayList<String> _campiRigaArcXList;
    private ArrayList<String> _tipoCampiRigaArcXList;
    private String _arPrzFormato;
    private String _arImpDes;

    private ArrayList<String> _campiRigaDescList;
    private ArrayList<String> _campiRigaLine;
    private ArrayList<String> _campiRigaFmtVal;
    private ArrayList<Integer> _campiRigaLenCar;
    private ArrayList<String> _campiRigaTpFld;

    private ArrayList<String> _campiRigaImmagine;
    private String _arcFieldForRowIcon;
    private int _numField;

    private ArrayList<Integer> _campiOrdinamento;
    private ArrayList<String> _direzioniOrdinamento;

    private String _parentZn;

    private PopupMenu mPopupFiltro;
    FilterAdvancedView _filterAdvancedView;
    private Handler _handlerFilterAndOrder = null;

    FilterCategoryCollection _categoryFilters;

    private FilterCategoryDialogFragment dialogFragment;

    private PopupWindow _infoPopupWindow;

    Cart _cart;
    private CartOutputLayout _cartOutputAction;
    private String _rowIdColumnNameAlias = "rowid";

    private int _cartInputListViewDefaultHeight;
    private int _cartInputListViewMaxHeight;

    /**
     * Adds the article to the cart, or reselects it if it is already there, and returns the cart
     * value. Returns null when no article is found for the code. When codiceArticoloDaMovimentare
     * is non-empty, that code is used for the lookup and the cart entry instead of codiceArticolo.
     */
    public SprixCartValue appendArticoloStrutturatoInCart(WInputView.SprixArcodStruValue arcodStru, boolean isInputQta, boolean setQtaZeroToUnoIfNotATaglieAndNotPN ) {
        String codiceArticolo = arcodStru.codiceArticolo;
        boolean isCodiceArticoloDaMovimentareDiverso = false;

        if( arcodStru.codiceArticoloDaMovimentare != null && arcodStru.codiceArticoloDaMovimentare.length() > 0 ) {
            codiceArticolo = arcodStru.codiceArticoloDaMovimentare;
            isCodiceArticoloDaMovimentareDiverso = true;
        }

        // Crea il cursore dell'articolo
        final CursorArticolo cursorArticolo = new CursorArticolo( codiceArticolo );

        WInputView.StrutturaArticolo.Articolo articolo = cursorArticolo.getArticolo();
        SprixCartValue value;
        if (articolo != null) {
            if( isCodiceArticoloDaMovimentareDiverso ) {
                // Se il codice articolo da movimentare è diverso, il codice completo resta quello originale
                articolo.codiceCompleto = arcodStru.codiceArticolo;
            }

            // Every path from here must reach the re-enable below. Otherwise CARTQTA stays off for
            // later changes. While it is off, the setQuantita/setColli/taglia calls do not raise
            // it one by one; it is raised once at the end with the final value.
            _cart.setCallCartQtaSprixEventEnabled( false );  // Disabilita ricezione evento CARTQTA

            boolean isArticoloInCarrello = _cart.isArticoloInside(articolo.rowid,codiceArticolo);

            if( !isArticoloInCarrello ) {
                // Se non è inserito nel carrello, crea il valore dell'articolo da aggiungere al carrello
                cursorArticolo.setArcExtAdapter(this, getArcExtAdapter(), _rowIdColumnNameAlias );
                Riga riga = cursorArticolo.getItem();
                int quantitaIniziale = 0;
                // New entries start at 0. The real quantity is set below, while CARTQTA is still
                // disabled.
                value = _cart.appendArticolo(articolo.rowid, riga, codiceArticolo, articolo, quantitaIniziale );
            }
            else {
                // Already in the cart: no Riga is built, and the existing entry is reused through
                // appendArticoloInList.
                value = _cart.appendArticoloInList( articolo );
            }

            if( isInputQta ) {
                // Se in input anche la quantità, la setta
                value.setQuantita( arcodStru.quantita );
                value.setColli( arcodStru.colli );
                value.numeroSerieTaglia = arcodStru.numeroSerieTaglia;

                // Copies 32 taglia slots in two halves. The first loop does indices 0..15, the
                // second 16..31 (t + 16).
                int numTaglie = 16;
                for( int t=0; t < numTaglie; ++t ) {
                    value.setQuantitaTaglia( t, arcodStru.getQuantitaTaglia(t) );
                }
                for( int t=0; t < numTaglie; ++t ) {
                    value.setQuantitaTaglia( t+numTaglie, arcodStru.getQuantitaTaglia(t+numTaglie) );
                }
            }
            else {
                double quantita = arcodStru.quantita;

                // A zero quantity becomes 1 only when the flag is set and the article is neither a
                // taglie nor a peso netto. With quantita 0 and a plain article, the cart gets 1; a
                // taglie article keeps 0.
                if( !articolo.isATaglie() && !articolo.isAPesoNetto() && setQtaZeroToUnoIfNotATaglieAndNotPN ) {
                    if( quantita == 0 ) quantita = 1;
                }

                value.setQuantita( quantita );
                value.setColli( arcodStru.colli );

                // Taglie and peso netto articles are always marked as modified, even when their
                // quantity stays 0.
                if( articolo.isATaglie() || articolo.isAPesoNetto() ) {
                    value.quantitaIsModified = true;
                }
            }

            // Re-enabled before the explicit call, so the single CARTQTA event sees the complete
            // value.
            _cart.setCallCartQtaSprixEventEnabled( true );  // Riabilita ricezione evento CARTQTA
            _cart.callCartQtaSprixEvent(value);
            _cart.callChangeRunnables(true, false);
        }
        else {
            value = null;
        }

        return value;
    }



    HashMap _noFocusRunnables = new HashMap<>();


    /**
     * Only the first runnable per editText is recorded; later ones run but never replace it. The
     * passed runnable always runs, synchronously.
     */
    public void callNoFocusRunnable( WInputView.EditTextCustomIME editText, Runnable runnable){
        Object v = _noFocusRunnables.get( editText );
        if( v == null ) {
            _noFocusRunnables.put( editText, runnable );
        }

        runnable.run();
    }

    Handler _handlerFocus = null;

    /**
     * Shares _handlerFocus with addFocusRunnable. Posting either kind cancels every pending focus
     * or no-focus runnable, so only the last one queued within 250 ms runs.
     */
    public void addNoFocusRunnable( View v, Runnable noFocusRunnable ) {
        if( _handlerFocus == null ) {
            _handlerFocus = new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());
        }
        // Cancella eventuali chiamate a metodi di messaggi in coda
        _handlerFocus.removeCallbacksAndMessages(null);
        _handlerFocus.postDelayed(noFocusRunnable, 250);
    }

    public void addFocusRunnable( View v, Runnable focusRunnable )
    {
        if( _handlerFocus == null ) {
            _handlerFocus = new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());
        }
        // Cancella eventuali chiamate a metodi di messaggi in coda
        _handlerFocus.removeCallbacksAndMessages(null);
        _handlerFocus.postDelayed(focusRunnable, 250);
    }

    final void removeChangeListener( View.OnLayoutChangeListener layoutChangeListener ) {
        listComponentViewLayout.removeOnLayoutChangeListener( layoutChangeListener );
    }

    private boolean resizeListHeight( View viewWithFocus )
    {
        if( _cartInputListViewMaxHeight > _numPadViewMeasuredHeight ) {
        }

        return false;
    }

    private void restoreListHeight(){
        listComponentViewLayout.getLayoutParams().height = _cartInputListViewDefaultHeight;
        listComponentViewLayout.setLayoutParams(listComponentViewLayout.getLayoutParams());
    }

    /**
     * Returns the 1-based position of "_ARCOD$" in the row fields, and only for archive "ARTI".
     * For ["CODE","_ARCOD$"] it returns 2. 0 means not ARTI or not found. _arcname must be
     * non-null.
     */
    public int getARCODIndex()
    {
        if (_arcname.equals("ARTI"))
        {
            for (int i = 0; i < _campiRigaArcList.size(); i++) {
                if (_campiRigaArcList.get(i).equals("_ARCOD$"))
                {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Builds a copy of this list for the INPUT zone, sharing parent form, view and handle id.
     */
    public WListComponentView createCloneInZoneInput() {
        WListComponentView cloneListComponent = new WListComponentView();


        cloneListComponent.parentForm = this.parentForm;
        cloneListComponent.parentView = this.parentView;
        cloneListComponent.userListIdSprix = this.userListIdSprix;
        cloneListComponent._handleId = this._handleId;

        // init runs before the field copies, so anything it sets for these fields is overwritten
        // below.
        cloneListComponent.init(-1, new MxRuntime.ValParList(), new MxRuntime.ValVarStructList(),false, false);

        cloneListComponent._numField = this._numField;
        // These lists are shared by reference, not copied. Changing one in either instance changes
        // it in both.
        cloneListComponent._campiRigaDescList = this._campiRigaDescList;
        cloneListComponent._campiRigaLenCar = this._campiRigaLenCar;
        cloneListComponent._campiRigaLine = this._campiRigaLine;

        cloneListComponent._campiRigaFmtVal = this._campiRigaFmtVal;
        cloneListComponent._campiRigaTpFld = this._campiRigaTpFld;
        cloneListComponent._campiRigaImmagine = this._campiRigaImmagine;
        cloneListComponent._arcFieldForRowIcon = this._arcFieldForRowIcon;
        cloneListComponent._parentZn = "INPUT";
        cloneListComponent._arcname = this._arcname;

        cloneListComponent._numFieldExt = this._numFieldExt;
        cloneListComponent._campiRigaArcList = this._campiRigaArcList;
        cloneListComponent._campiRigaArcXList = this._campiRigaArcXList;
        cloneListComponent._tipoCampiRigaArcXList = this._tipoCampiRigaArcXList;

        cloneListComponent._campiOrdinamento = this._campiOrdinamento;
        cloneListComponent._direzioniOrdinamento = this._direzioniOrdinamento;

        // createList runs last, after all layout and sorting fields have been copied.
        cloneListComponent.createList(true, false);

        return cloneListComponent;
    }

    public class Riga {
        private long rowid;
        private ArrayList<String> campiRiga;
        private String campoIcona;
        private boolean isSelected;
        private boolean showIMEOrDialogTaglie;

        public Riga( ArrayList<String> campiRiga){
            this.campiRiga = campiRiga;
        }

        public ArrayList<String> getCampiRiga(){
            return campiRiga;
        }


    }


    private void showDialogFilterCategory(final FilterCategory filterCategory,
                                          final boolean isNew) {

        // Filters cannot be opened while the list is still loading in the background; a warning is
        // shown instead.
        boolean areBackgroundThreadsAlive = areBackgroundThreadsAlive();
        if(areBackgroundThreadsAlive)
        {
            final DialogView warningDialog = new DialogView( GuiHandler.getInstance().getInnerAppActivity() ,  "Attenzione", "Non è possibile impostare il filtro.\nAttendere il completo caricamento della lista", false, false);
            warningDialog.setPositiveButton( "Ok", null);
            warningDialog.show();
        }
        else {

            dialogFragment = new FilterCategoryDialogFragment();
            dialogFragment.setParameters(_categoryFilters, headerListSearchView, context, _handlerFilterAndOrder);

            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {

                    // Marks the category as in edit while the dialog is open. If it already has
                    // selected values, filtering is applied at once so the preview matches them.
                    _categoryFilters.setCategoryInEdit(filterCategory);

                    if (filterCategory.get_valuesSelected().size() > 0) {

                        dialogFragment.doFilterAndOrderCategory(true);
                    }
                }
            };


            Runnable dismissRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clears the in-edit category on every dismiss, whether or not the filter was
                    // applied.
                    _categoryFilters.resetCategoryInEdit();
                }
            };

            dialogFragment.setShowRunnable(showRunnable);
            dialogFragment.setDismissRunnable(dismissRunnable);

            final String categoryDescription = filterCategory.getDescription();
            dialogFragment.setTitle("Filtro: " + categoryDescription);

            dialogFragment.setFilterCategory(filterCategory);

            // Both values and aggregates are computed with the current search text, before the
            // apply step clears it.
            ArrayList<Object> categoryValuesAggregate = _categoryFilters.getValuesAggregate(categoryDescription, headerListSearchView.getQuery().toString());
            dialogFragment.setValuesAggregate(categoryValuesAggregate);

            if (isNew) {
                ArrayList<Object> categoryValues = _categoryFilters.getValues(categoryDescription, headerListSearchView.getQuery().toString(), true);
                dialogFragment.setValues(categoryValues);
            } else {
                // Same values as a new filter, plus the current selection: a string for string
                // categories, otherwise min/max.
                ArrayList<Object> categoryValues2 = _categoryFilters.getValues(categoryDescription, headerListSearchView.getQuery().toString(), true);

                if (filterCategory.isString()) {
                    dialogFragment.setValues(categoryValues2, filterCategory.getFilterString(false));
                } else {
                    dialogFragment.setValues(categoryValues2, filterCategory.getFilterMinValue(), filterCategory.getFilterMaxValue());
                }
            }


            Runnable applyRunnable = new Runnable() {
                @Override
                public void run() {

                    // Search is cleared and collapsed before the filter is stored, so the two do
                    // not combine.
                    headerListSearchView.setQuery("", false);
                    headerListSearchView.setIconified(true);

                    filterCategory.controllaValoriSelezionatiInFiltro();

                    // The filter is persisted only when the preference is on. Otherwise it lasts
                    // only for this list.
                    if (Preferences.getInstance().getSalvaFiltriCategorie()) {
                        mProprietaLista.aggiungiFiltroCategoria(filterCategory);

                        filterCategory.SalvaFiltriJson();
                    }


                    // A new category is added; an edited one replaces the stored entry with this
                    // clone.
                    if (isNew) {
                        _categoryFilters.addCategory(filterCategory);
                        _filterAdvancedView.addFilter(categoryDescription, filterCategory.getFilterValue(true));
                    } else {
                        _categoryFilters.replaceCategory(filterCategory);
                        _filterAdvancedView.updateFilter(categoryDescription, filterCategory.getFilterValue(true));
                    }
                }
            };
            dialogFragment.setApplyRunnable(applyRunnable);

            Runnable removeRunnable = new Runnable() {
                @Override
                public void run() {

                    _categoryFilters.removeCategory(categoryDescription);
                    _filterAdvancedView.removeFilter(categoryDescription);
                }
            };

            // Remove is offered only when editing an existing filter.
            if (!isNew) {
                dialogFragment.setRemoveRunnable(removeRunnable);
            }

            dialogFragment.show(GuiHandler.getInstance().getInnerAppActivity().getFragmentManager(), dialogFragment.getClass().getName());

        }
    }


    private void showOptionsFilterByFieldValue(final Context context, final ArrayList<String> fields, final View anchorView) {
        mPopupFiltro = new PopupMenu(context, anchorView);
        // Sorts the caller's list in place with String.compareTo, which is case-sensitive, so
        // uppercase sorts before lowercase.
        Collections.sort(fields, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (int i = 0; i < fields.size(); i++) {
            final String field = fields.get(i);
            final MenuItem menuItem = mPopupFiltro.getMenu().add(field);

            // Fields that already have a filter are shown green and disabled.
            if (_categoryFilters != null && _categoryFilters.isCategoryAdded(field)) {
                menuItem.setEnabled(false);
                SpannableString s = new SpannableString(menuItem.getTitle());
                int colorGreen = context.getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
                s.setSpan(new ForegroundColorSpan(colorGreen), 0, s.length(), 0);
                menuItem.setTitle(s);
            }

            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean consumeEvent = true;

                    // The menu title is the category key. The colour span does not change its
                    // toString.
                    String categoryDescription = item.getTitle().toString();

                    if (_categoryFilters.isCategoryAdded(categoryDescription)) {
                        FilterCategory category = _categoryFilters.getCategoryClone(categoryDescription);

                        showDialogFilterCategory(category, false);
                    } else {
                        MxDBObject propCampo = _categoryFilters.getAdapter().getPropCampoFromDescrizioneCampo(categoryDescription);
                        String formatCampo = _categoryFilters.getAdapter().getFormatCampoFromDescrizioneCampo(categoryDescription);

                        FilterCategory category = new FilterCategory(categoryDescription, propCampo, formatCampo, mProprietaLista);

                        showDialogFilterCategory(category, true);
                    }

                    return consumeEvent;
                }
            });

        }

        final MenuItem resetMenuItem = mPopupFiltro.getMenu().add("Elimina tutti");
        SpannableString s = new SpannableString(resetMenuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
        resetMenuItem.setTitle(s);

        // "Elimina tutti" is disabled when no filter exists.
        if (_categoryFilters._filters.size() == 0) {
            resetMenuItem.setEnabled(false);
        }

        resetMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumeEvent = true;
                _categoryFilters.removeAllCategories();
                _filterAdvancedView.removeAllFilters();
                return consumeEvent;
            }
        });

        mPopupFiltro.show();
    }








    /**
     * Reads the row the cursor is currently on; rowid is supplied by the caller. IFL_ART_CART must
     * be a non-empty string because charAt(0) throws on "". NDC_ART and NKY_STRUTT_ART must hold
     * non-null integer values to pass the Long casts.
     */
    private WInputView.StrutturaArticolo.Articolo creaArticoloFromCursor(long rowid) {
        WInputView.StrutturaArticolo.Articolo articolo = new WInputView.StrutturaArticolo.Articolo();
        MxDBObject articoloObj = new MxDBObject();

        int columns = cursor.getColumnCount();
        for (int i = 0; i < columns; i++) {
            Object value = getFieldValue(cursor, i);
            articoloObj.setPropertyValue(cursor.getColumnName(i), value);
        }

        articolo.rowid = rowid;
        articolo.codice = (String) articoloObj.getPropertyValue("CKY_ART");
        articolo.descrizione = (String) articoloObj.getPropertyValue("CDS_ART");

        articolo.haCartellaAbbinamenti = ((String) articoloObj.getPropertyValue("IFL_ART_CART")).charAt(0);
        articolo.numeroDecimali = ((Long) articoloObj.getPropertyValue("NDC_ART")).intValue();

        articolo.unitaMisuraPrimaria = (String) articoloObj.getPropertyValue("CSG_UNIMIS_PRI");
        articolo.unitaMisuraAlternativa = (String) articoloObj.getPropertyValue("CSG_UNIMIS_SEC");

        articolo.numeroStruttura = ((Long) articoloObj.getPropertyValue("NKY_STRUTT_ART")).intValue();

        articolo.tipoConfezione = (String) articoloObj.getPropertyValue("CDS_TIPO_CONF");
        articolo.confezione = articoloObj.getPropertyValueAsDouble("NMP_CONFEZIONE");
        articolo.pesoTara = articoloObj.getPropertyValueAsDouble("NMP_PESO_TARA");

        return articolo;
    }



    private void updateCartOutputAction() {
        final String qtaString = _cart.getQuantitaTotaleString();
        // No output action means only the total is computed.
        if (_cartOutputAction != null) {
            _cartOutputAction.setText( qtaString, true, true, 0 );
        }
    }

    /**
     * Nulled after dismissing so repeated calls do nothing.
     */
    public void dismissInfoPopupWindow() {
        if( _infoPopupWindow != null ) {
            _infoPopupWindow.dismiss();
            _infoPopupWindow = null;
        }
    }

    /**
     * For totals 10,50 and 2 the header reads "Totale <_arImpDes>: 10,50 (Totale quantità: 2)".
     * The header is updated only when a parent form exists.
     */
    public void updateCartHeader() {
        if( parentForm != null ) {
            String impDesString = "Totale "+ _arImpDes;
            String impValueString = _cart.getImportoTotaleString(_arPrzFormato);
            String qtaDesString = "Totale quantità";
            String qtaValueString =  _cart.getQuantitaTotaleString();
            String totalString = impDesString + ": " + impValueString + " (" + qtaDesString + ": " + qtaValueString + ")";
            ((WFormView) parentForm).setProp( "_WFHDRTXT$", 0,0,0, totalString );
        }
    }

    private void showCarrelloVuotoDialog( String titleOp, boolean eseguiEventoCartok )
    {
        final Activity activity =  GuiHandler.getInstance().getInnerAppActivity();
        String title = titleOp;
        String message = "Il carrello è vuoto";

        // Confirming an empty cart still leaves the screen and raises the cart-ok event with no
        // articles.
        if( eseguiEventoCartok ) {
            message += "\n\nConfermi?";
            final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

            warningDialog.setPositiveButton( "Sì", new Runnable() {
                @Override
                public void run() {
                    GuiHandler.getInstance().backNotUser();
                    _cart.callCartOkSprixEventNoArticoli();
                }
            });

            warningDialog.setNegativeButton("No", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
        else {
            final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

            warningDialog.setPositiveButton( "Ok", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
    }

    private void showCarrelloConArticoliSenzaQuantitaDialog( String titleOp, String codiciArticolo )
    {
        final Activity activity =  GuiHandler.getInstance().getInnerAppActivity();
        String title = titleOp;
        String message = "Il carrello contiene articoli senza quantità";

        if( codiciArticolo != null && codiciArticolo.length() > 0 ) {
            message += "\n\nCodici: \n\n";
            message += codiciArticolo;
        }

        final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

        warningDialog.setPositiveButton( "Ok", new Runnable() {
            @Override
            public void run() {

            }
        });

        warningDialog.show();
    }

    public void showAnnullaCarrelloDialog()
    {
        // An empty cart gets the empty-cart notice instead of the delete question.
        if( !_cart.isEmpty() ) {
            final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
            String title = "Attenzione";
            String message = "Eliminare tutti gli articoli inseriti nel carrello?";

            final DialogView warningDialog = new DialogView( activity, title, message, false, false);

            warningDialog.setPositiveButton( "Sì", new Runnable() {
                @Override
                public void run() {

                    _cart.removeArticoli();
                }
            });

            warningDialog.setNegativeButton("No", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
        else {
            showCarrelloVuotoDialog( "Svuota carrello", false );
        }
    }

    public void showConfermaCarrelloDialog()
    {
        if( !_cart.isEmpty() ) {

            // Confirmation is blocked while any article has no quantity. The codes are listed one
            // per line.
            if( _cart.hasArticoloSenzaQuantita() )  {
                ArrayList<String> codici = _cart.getCodiciArticoloSenzaQuantita();
                StringBuilder sb = new StringBuilder();
                for( int i=0; i < codici.size(); ++i ) {
                    if( i > 0 ) sb.append("\n");
                    sb.append( codici.get(i) );
                }

                showCarrelloConArticoliSenzaQuantitaDialog( "Conferma carrello", sb.toString() );
            }
            else {
                // Se non ci sono articoli senza quantità, conferma carrello
                final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
                String title = "Attenzione";
                String message = "Confermi gli articoli inseriti nel carrello?";

                final DialogView warningDialog = new DialogView(activity, title, message, false, false);

                warningDialog.setPositiveButton( "Sì", new Runnable() {
                    @Override
                    public void run() {

                        // Leaves the screen first. The cart-ok event is posted to the main looper
                        // so it runs after the current message, not inside the dialog callback.
                        GuiHandler.getInstance().backNotUser();

                        Runnable cartOkRunnable = new Runnable() {
                            @Override
                            public void run() {
                                _cart.callCartOkSprixEvent(_cart._cartList);
                            }
                        };

                        new Handler( activity.getMainLooper() ).postDelayed( cartOkRunnable, 0 );
                    }
                });

                warningDialog.setNegativeButton("No", new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                warningDialog.show();
            }

        }
        else {
            showCarrelloVuotoDialog( "Conferma carrello", true );
        }
    }

    /**
     * Linear scan over every adapter row. The cursor's original position is restored on both
     * exits. Returns null when no row has the rowid.
     */
    public Riga _getItemByRowid( long rowid ) {
        int oldPosition = cursor.getPosition();
        int lastPosition = getArcExtAdapter().getCount() - 1;

        for( int position = 0; position <= lastPosition; ++position ) {
            cursor.moveToPosition(position);
            Riga item = getArcExtAdapter().getItem(cursor.getPosition());
            if (item.rowid == rowid) {
                cursor.moveToPosition(oldPosition);
                return item;
            }
        }

        cursor.moveToPosition(oldPosition);
        return null;
    }
}
