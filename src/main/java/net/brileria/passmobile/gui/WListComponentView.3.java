package net.brileria.passmobile.gui;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;

public class WListComponentView implements MxRuntime.Prop {

    private ArrayList<String> _campiRigaDescList
            , _campiRigaArcList
            , _campiRigaArcXList
            , _campiRigaImmagine
            , _campiRigaLine;

    private ArrayList<Integer> _campiRigaLenCar;
    private boolean _isDestroyed = false;
    private String _arcname;
    private int _parentId, _handleId;
    private String _parentZn;

    private LinearLayout listComponentViewLayout;
    private Form parentForm;
    private int _numField;
    private static Context context;
    private String _type;
    private String userListIdSprix;
    private WInputView mInputInRiga;
    Cart _cart;
    private boolean _isCartOutputEnabled = false;
    private CartOutputLayout _cartOutputAction;
    ProgressBar filterProgress;
    TextView progressText;
    LinearLayout filterProgressLayout;


    public void setProgress(int value){
        filterProgress.setProgress(value);
        progressText.setText(value + "%");
    }

    public void setFilterProgress(String text, int numProcess, int numFound, int total) {
        // The label reads "terminato" only when numProcess equals total exactly.
        if(numProcess!=total){
            text = text + " in corso";
        } else {
            text = text +" terminato";
        }
        text = text + ": ";
        // Worked example: 3 of 8 processed gives 37.5, truncated to 37. With total 0 the double
        // division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE) instead of
        // throwing.
        int value = (int) (double)((double)numProcess/(double)total*100);
        ((TextView) filterProgressLayout.getChildAt(0)).setText(text+value+"% ("+numFound+" di "+total+")");

    }

    /**
     * Builds a multi-line report. s prefixes every line and pref adds the extra indent for nested
     * entries.
     */
    public String getDeveloperInfo(String s, String pref, boolean extraInfo, int selectedPos, int size, Object selectedItem) {
        String devInfo = "";

        if (extraInfo) {
            devInfo += MxRuntime.getRuntime().getSprixDeveloperInfo() + "\n";
            devInfo += "\n";
        }

        devInfo += s + "LIST " + _type;
        devInfo += "\n" + s + "Codice: " + userListIdSprix;

        String[] userEvents = new String[0];
        boolean mustShowCollageDevInfo = false;
        String typeUser = "";
        // Types other than 1 to 4 give an empty type label and no events.
        if(getTypeList() == 3) {
            typeUser = "Dinamica/archivio";
        }
        else if(getTypeList() == 2) {
            typeUser = "Archivio";
            userEvents = new String[] { "PRESS" };
        } else if(getTypeList() == 4){
            typeUser = "Archivio esteso";
            userEvents = new String[] {"ROWFILTER","ROW", "PRESS"};
        } else if(getTypeList() == 1) {
            typeUser = "Dinamica";
            userEvents = new String[] { "ROW", "PRESS" };
        }
        devInfo += "\n" + s + "Tipo: " + typeUser;

        if (_arcname != null && _arcname.length() > 0) {
            devInfo += "\n" + s + "Archivio: " + _arcname;
        }

        devInfo += "\n" + s + "Parent: " + _parentId;

        Handle parent = MxRuntime.getRuntime().getHandleById(_parentId);
        if(parent != null)
            devInfo += " (" + parent.getTypeForUser() + " " + parent._userId + ")";

        if(get_parentZn().equals("INPUT"))
            devInfo += "\n" + s + "Parent zone: " + "INPUT";

        devInfo += "\n" + s + "ID: " + getHandleId();

        devInfo += "\n" + s + "Eventi:";
        for (int i=0; i<userEvents.length; i++) {
            String labelEvento = MxRuntime.getLabelFromEvent(userEvents[i], userListIdSprix);
            boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelSprix(labelEvento);
            devInfo += "\n" + s + pref + labelEvento + ": " + (esisteLabelEvento ? "implementato" : "non implementato");
        }

        if(mustShowCollageDevInfo && MxRuntime.getRuntime().isCollageEnabled())
            devInfo += "\n\n" + MxRuntime.getRuntime().getCollageDeveloperInfo(userEvents, userListIdSprix);

        devInfo += "\n" + s + "Campi:";
        // Each field list, and each selected row's values, must hold at least _numField entries,
        // or get throws.
        for (int i=0; i<_numField; i++) {
            devInfo += "\n" + s + pref + (i+1);
            devInfo += "\n" + s + pref + "Descrizione: \"" + _campiRigaDescList.get(i) + "\"";
            devInfo += "\n" + s + pref + "Lunghezza in caratteri: " + String.valueOf(_campiRigaLenCar.get(i));
            devInfo += "\n" + s + pref + "Linea: \"" + _campiRigaLine.get(i) + "\"";
        }

        // The element section appears only for selectedPos above 0 with a non-empty size. Other
        // selected items print only the header.
        if(selectedPos > 0 && size > 0) {
            devInfo += "\n" + s + "Elemento (Posizione " + selectedPos + "/" + size + "):";
            if(selectedItem != null && selectedItem instanceof Riga) {
                Riga r = (Riga)selectedItem;
                for (int i=0; i<_numField; i++) {
                    devInfo += "\n" + s + pref + (i+1);
                    devInfo += "\n" + s + pref + "Valore: \"" + r.campiRiga.get(i) + "\"";
                }

            }
        }

        return devInfo;
    }

    /**
     * These getters return the field lists themselves, so changes by callers alter this view's
     * state.
     */
    public ArrayList<String> getPropCampiRigaDes() {
        return _campiRigaDescList;
    }

    public ArrayList<String> getPropCampiRigaArcXList() {
        return _campiRigaArcXList;
    }

    public ArrayList<String> getPropCampiRigaArcList() {
        return _campiRigaArcList;
    }

    public ArrayList<Integer> getPropCampiRigaLenCar() {
        return _campiRigaLenCar;
    }

    public ArrayList<String> getPropCampiRigaICO() {
        return _campiRigaImmagine;
    }

    public ArrayList<String> getPropCampiRigaLine() {
        return _campiRigaLine;
    }

    public void show() {

        // In the INPUT zone nothing is attached and the list is not refreshed here.
        if (!_parentZn.equals("INPUT")) {
            ((WFormView) parentForm).addViewList(listComponentViewLayout, this);
            if(_isCartOutputEnabled) {
                final CartOutputLayout cartOutput = new CartOutputLayout(context);
                cartOutput.setText("0", true, true, 0.0);
                cartOutput.setOnClickRunnable(new Runnable() {
                    @Override
                    public void run() {
                        createAndShowCartForm(null, false);
                    }
                });
                ((WFormView) parentForm).addAlternativeActionButton(cartOutput);

                // On every form show the cart's first event runs before the visible rows are
                // refreshed.
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _cart.callCartFirstEvent();
                        refreshVisiblePositions();
                    }
                };
                ((WFormView) parentForm).setShowRunnable(showRunnable);

                _cartOutputAction = cartOutput;
            }
            refreshList();
        }

    }

    /**
     * Background threads stop before the list closes and its archive cursor is released.
     */
    public void destroy() {
        stopBackgroundThreads();

        close();

        MxRuntime.getRuntime().cursorFreeArchTableExt(_handleId);

        // The row input's handle is unregistered only if the runtime still knows it.
        if(mInputInRiga != null) {
            Handle h = MxRuntime.getRuntime().getHandleById(mInputInRiga.getHandleId());
            if(h != null)
                MxRuntime.getRuntime().removeHandle(h);
        }

        // The flag is set only after all cleanup calls have returned.
        _isDestroyed = true;
    }

    public boolean isDestroyed() {
        return _isDestroyed;
    }

    /**
     * Forwards with false as the first argument.
     */
    public ViewGroup createList(boolean isListaCarrello) {
        return createList(false, isListaCarrello);
    }


    // Stale (non-running) extensions are removed while scanning
    public boolean isIterarcRun(){
        // The scan stops at the first running extension, so stale entries after it stay in the map
        // until a later call.
        Iterator iter = MxRuntime.getRuntime().getIterarcExtensions().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            MxRuntime.ListExtension e = (MxRuntime.ListExtension) pair.getValue();
            if (e.isRun()) {
                return true;
            }
            // Removal goes through the iterator so the ongoing iteration stays valid.
            iter.remove();
        }
        return false;


    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public class Riga {
        private ArrayList<String> campiRiga;
        private long rowid;
        private boolean isSelected;
        private boolean showIMEOrDialogTaglie;
        private String campoIcona;

        public Riga(ArrayList<String> campiRiga) {
            this.campiRiga = campiRiga;
        }

        public ArrayList<String> getCampiRiga() {
            return campiRiga;
        }
    }
}
