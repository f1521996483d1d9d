/*
 * Image button with a gear icon that opens a chain of popup menus for setting how a ProprietaLista
 * is displayed. Every menu is built from two shared fields, the ordered labels in mPropArray and
 * the label-to-checked map mspinnerProprArray; each apri_ method refills them and calls
 * showPopupMenu again, and item clicks are dispatched only by their title text. Changes go into
 * the ProprietaLista, then scegliImmagineImpostazioni swaps the icon and saves, and the
 * WListComponentView is refreshed. setProprietaLista must be called before any click, since the
 * handlers read mproprietaLista.
 */
package net.brileria.passmobile.proprietaLista;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WListComponentView;

public class PropListButton extends AppCompatImageButton {

    Context _context;
    ProprietaLista mproprietaLista;
    /**
     * Checked state per menu label; every label in mPropArray needs an entry here, because
     * showPopupMenu unboxes it into setChecked.
     */
    Map<String, Boolean> mspinnerProprArray;
    /**
     * Labels in display order for the next popup; always cleared and refilled together with
     * mspinnerProprArray.
     */
    ArrayList<String> mPropArray;
    /**
     * Whether the next popup shows check marks: true for the size, position and block value menus,
     * false for the navigation menus.
     */
    boolean mIsItemCheckable;

    public PropListButton(Context context) {
        super(context);
        _context = context;
        setImageResource(R.drawable.gear);
        setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams ordButtonLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(ordButtonLParams);

        mspinnerProprArray = new HashMap<String, Boolean>();
        mPropArray = new ArrayList<String>();

        // Each click rebuilds the top-level menu from the current settings, so options that depend
        // on the show type or the global ordering flag stay current.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpinnerProprArray();
                mIsItemCheckable = false;
                showPopupMenu(v);
            }
        });//setOnclick Listener

    }//costruttore

    /**
     * The plain gear is used only when all five settings are at their defaults: one block per row,
     * multiplier 1, icon on the left, nothing hidden and ordering unchanged; any other combination
     * shows gear_imp.
     */
    public void scegliImmagineImpostazioni() {
        if (mproprietaLista.getNumeroBlocchi() == 1
                && mproprietaLista.getMoltiplicatore() == 1
                && mproprietaLista.getPosizione() == Posizione.Sinistra
                && !mproprietaLista.isElementiNascostiPresenti()
                && !mproprietaLista.isOrdinamentoModificato())
            setImageResource(R.drawable.gear);
        else
            setImageResource(R.drawable.gear_imp);
        // Settings are written out on every call, including the first one made from
        // setProprietaLista.
        mproprietaLista.ScriviJson();
    }

    public void setProprietaLista(ProprietaLista prop) {
        mproprietaLista = prop;
        // Sets the icon at once, so it reflects the loaded settings before any click.
        scegliImmagineImpostazioni();
    }

    /**
     * One method renders every level of the menu; nested menus are opened from the item handlers,
     * which refill the shared fields and call back here.
     */
    private void showPopupMenu(final View v) {
        PopupMenu popup = new PopupMenu(_context, v);
        final View mview = v;

        for (int i = 0; i < mPropArray.size(); i++) {
            Boolean checked = mspinnerProprArray.get(mPropArray.get(i));
            MenuItem menuItem = popup.getMenu().add(mPropArray.get(i));
            menuItem.setChecked(checked);
            menuItem.setCheckable(mIsItemCheckable);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean consumeEvent = true;
                    String description = item.getTitle().toString();


                    // Dispatch is by title. Navigation labels open submenus; a title starting with
                    // x is a size such as x3; a title equal to a position label is a position;
                    // only 1 and 2 are handled as block counts; any other title does nothing.
                    if (description.compareTo("Icona") == 0)
                        apri_impicona(mview);
                    else if (description.compareTo("Dimensione") == 0)
                        apri_dimensioniImmagine(mview);
                    else if (description.compareTo("Posizione") == 0)
                        apri_posizioniImmagine(mview);
                    else if (description.compareTo("Elementi per riga") == 0)
                        apri_blocchiImmagine(mview);
                    else if (description.compareTo("Nascondi/Visualizza elementi") == 0)
                        apri_VisualizzaNascondiCampi();
                    else if (description.compareTo("Ordina elementi") == 0) {
                        apri_ScegliOrdinamentoCampi();
                    } else if (description.startsWith("x")) { //dimensioni
                        cambiaDimensioneImmagine(description);
                    } else if (description.compareTo(mproprietaLista.getStringFromPosizione(Posizione.Sinistra)) == 0
                            || description.compareTo(mproprietaLista.getStringFromPosizione(Posizione.Destra)) == 0
                            || description.compareTo(mproprietaLista.getStringFromPosizione(Posizione.Sopra)) == 0
                            || description.compareTo(mproprietaLista.getStringFromPosizione(Posizione.Sotto)) == 0) {
                        cambiaPosizioneImmagine(description);
                    } else if (description.compareTo("1") == 0 || description.compareTo("2") == 0) { //blocchi
                        cambiaBlocchi(description, false);
                    } else if (description.compareTo("Personalizzata") == 0) {//Dimensione personalizzata
                        apriSceltaDimensionePersonalizzata();
                    }


                    // The click is always consumed.
                    return consumeEvent;
                }
            });
        }

        // Reset is added only to the top-level menu, which is recognized by its first label being
        // Icona or Elementi per riga.
        boolean aggiungiReset = false;
        if (mPropArray.size() >= 1) {
            if (mPropArray.get(0) == "Icona" || mPropArray.get(0) == "Elementi per riga")
                aggiungiReset = true;
        }

        if (aggiungiReset) {
            MenuItem resetMenuItem = popup.getMenu().add("Reset");
            SpannableString s = new SpannableString(resetMenuItem.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            resetMenuItem.setTitle(s);
            resetMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean consumeEvent = true;
                    if (GlobalSettings.isOrdinaCampiLista) { //ripristino ordinamenti di default e li passo al listview per fare in modo che gli oggetti siano in ordine corretto anche nella view
                        mproprietaLista.getWListComponentView().modificaProprietaLineaDaOrdinamenti(true);
                    }
                    // All four reset flags are set, so every setting goes back to its default.
                    mproprietaLista.reset(true, true, true, true);
                    // Forced, so the view switch, refresh, icon update and save run even when the
                    // block count did not change.
                    cambiaBlocchi("" + mproprietaLista.getNumeroBlocchi(), true);
                    return consumeEvent;
                }
            });
        }

        popup.show();
    }

    /**
     * Custom multiplier dialog that accepts 4 to 10 inclusive. A value outside that range, or text
     * that fails to parse such as empty input, shows an error and changes nothing. A valid value
     * goes through cambiaDimensioneImmagine as x plus the number, so 7 becomes x7.
     */
    private void apriSceltaDimensionePersonalizzata() {

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("Dimensione personalizzata");
        builder.setMessage("Inserire il moltiplicatore per la dimensione dell'icona ( 4 - 10 )");

        final EditText input = new EditText(_context);
        input.setText("" + mproprietaLista.getMoltiplicatore());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int molt = Integer.parseInt(input.getText().toString());
                    if (molt < 4 || molt > 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        builder.setTitle("Errore");
                        builder.setMessage("Il valore del moltiplicatore non è corretto ( 4 - 10 )");
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    } else {
                        cambiaDimensioneImmagine("x" + molt);
                    }
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle("Errore");
                    builder.setMessage("Il valore del moltiplicatore non è corretto ( 4 - 10 )");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * forza skips the unchanged check and is used by reset; otherwise picking the current count
     * does nothing. A non-numeric string throws NumberFormatException.
     */
    private void cambiaBlocchi(String blocchi, boolean forza) { //per cambiare numero di blocchi
        int bloc = Integer.parseInt(blocchi);
        if (forza || bloc != mproprietaLista.getNumeroBlocchi()) {
            mproprietaLista.setBlocchiRiga(bloc);
            this.scegliImmagineImpostazioni();
            mproprietaLista.getWListComponentView().scegliListViewGridView(bloc);
            mproprietaLista.getWListComponentView().refreshList();
        }
    }

    /**
     * Compares labels, not enum values: nothing happens when the chosen label equals the label of
     * the current position.
     */
    private void cambiaPosizioneImmagine(String posizione) { //per cambiare posizione delle immagini
        if (posizione.compareTo(mproprietaLista.getStringFromPosizione(mproprietaLista.getPosizione())) != 0) {
            mproprietaLista.setPosizione(mproprietaLista.getPosizioneFromString(posizione));
            this.scegliImmagineImpostazioni();
            mproprietaLista.getWListComponentView().refreshList();
        }
    }

    private void cambiaDimensioneImmagine(String moltiplicatore) { //per cambiare dimensione immagine
        // Strips every x, so x4 becomes 4; a multiplier equal to the current one is ignored.
        int molt = Integer.parseInt(moltiplicatore.replace("x", ""));
        if (molt != mproprietaLista.getMoltiplicatore()) {
            mproprietaLista.setMoltiplicatoreDimensioni(molt);
            this.scegliImmagineImpostazioni();
            mproprietaLista.getWListComponentView().refreshList();
        }
    }

    /**
     * Hide/show dialog in which the adapter edits the hidden flags on mproprietaLista directly. OK
     * is refused while every element is hidden, and the dialog closes only when
     * isElementiModificati reports a change, so OK with no change leaves it open.
     */
    private void apri_VisualizzaNascondiCampi() {
        final Dialog dialog = new Dialog(GuiHandler.getInstance().getCurrentActivity());
        dialog.setContentView(R.layout.listviewnascondivisualizza);
        dialog.setTitle("Nascondi/visualizza elementi");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


        Button okbutton = (Button) dialog.findViewById(R.id.buttonnascondivisualizza);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Verifico che non siano tutti nascosti
                if (mproprietaLista.TuttiNascosti()) {
                    AlertDialog.Builder closedialog = new AlertDialog.Builder(_context);
                    closedialog.setTitle("Errore");
                    closedialog.setMessage("Devi selezionare almeno un elemento");
                    closedialog.show();
                } else {  //ok
                    if (mproprietaLista.isElementiModificati()) {
                        scegliImmagineImpostazioni();
                        mproprietaLista.getWListComponentView().refreshList();
                        dialog.dismiss();
                    }

                }
            }
        });


        //elimino il bottone dell'annulla
        final Button cancelbutton = (Button) dialog.findViewById(R.id.buttonnascondivisualizzaannulla);
        // With cancel hidden and the dialog not cancelable, OK is the only way to close it.
        cancelbutton.setVisibility(View.GONE);

        //Rendo piu largo il bottone
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Full width with no left margin, so OK takes the space of the hidden cancel button.
        p.leftMargin = 0;
        okbutton.setLayoutParams(p);


        ListView myNames = (ListView) dialog.findViewById(R.id.listnascondivisualizza);
        nascondiVisualizzaAdapter adapter = new nascondiVisualizzaAdapter(GuiHandler.getInstance().getCurrentActivity(), mproprietaLista);
        myNames.setAdapter(adapter);

        dialog.show();

    }

    /**
     * Ordering dialog whose adapter edits the orderings live, while Annulla restores the state
     * saved on entry.
     */
    private void apri_ScegliOrdinamentoCampi() {

        // Must run before the adapter edits anything; otherwise Annulla would restore the edited
        // state.
        mproprietaLista.salvaOrdinamentiPerAnnulla();


        final Dialog dialog = new Dialog(GuiHandler.getInstance().getCurrentActivity());
        dialog.setContentView(R.layout.listviewnascondivisualizza);
        dialog.setTitle("Scegli l'ordinamento degli elementi");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


        Button okbutton = (Button) dialog.findViewById(R.id.buttonnascondivisualizza);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK is refused while any ordering is still unassigned. Otherwise the view
                // rebuilds its line properties from the new orderings, passing false where reset
                // passes true, and then refreshes.
                if (mproprietaLista.isOrdinamentoNonAssegnato()) {
                    AlertDialog.Builder closedialog = new AlertDialog.Builder(_context);
                    closedialog.setTitle("Errore");
                    closedialog.setMessage("E' presente almeno un ordinamento non assegnato (--)");
                    closedialog.show();
                } else {//ok
                    scegliImmagineImpostazioni();
                    WListComponentView list = mproprietaLista.getWListComponentView();
                    list.modificaProprietaLineaDaOrdinamenti(false);
                    list.refreshList();
                    dialog.dismiss();
                }
            }
        });


        //il bottone annulla ripristina gli ordinamenti salvati
        final Button cancelbutton = (Button) dialog.findViewById(R.id.buttonnascondivisualizzaannulla);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores the saved orderings and closes without refreshing the view.
                mproprietaLista.ripristinaOrdinamentiPerAnnulla();
                dialog.dismiss();
            }
        });

        ListView listOrdinamenti = (ListView) dialog.findViewById(R.id.listnascondivisualizza);
        scegliOrdinamentoAdapter adapter = new scegliOrdinamentoAdapter(GuiHandler.getInstance().getCurrentActivity(), mproprietaLista, listOrdinamenti);
        listOrdinamenti.setAdapter(adapter);

        dialog.show();

    }

    /**
     * Falls back to 0 when no properties are set; callers compare the result against 3 to drop
     * Elementi per riga and Posizione.
     */
    private int getShowType() {
        return mproprietaLista != null ? mproprietaLista.getShowType() : 0;

    }

    /**
     * Fills both collections with the same labels in the same order, all unchecked.
     * Nascondi/Visualizza elementi is always present, and the others depend on their conditions.
     * For example, with showOpzioneIcona true, show type 3 and ordering off, the menu is Icona,
     * then Nascondi/Visualizza elementi.
     */
    private void setSpinnerProprArray() {
        mspinnerProprArray.clear();
        if (mproprietaLista.showOpzioneIcona())
            mspinnerProprArray.put("Icona", false);


        if (getShowType() != 3)
            mspinnerProprArray.put("Elementi per riga", false);

        mspinnerProprArray.put("Nascondi/Visualizza elementi", false);

        if (GlobalSettings.isOrdinaCampiLista) {
            mspinnerProprArray.put("Ordina elementi", false);

        }

        mPropArray.clear();
        if (mproprietaLista.showOpzioneIcona())
            mPropArray.add("Icona");
        if (getShowType() != 3)
            mPropArray.add("Elementi per riga");
        mPropArray.add("Nascondi/Visualizza elementi");
        if (GlobalSettings.isOrdinaCampiLista) {
            mPropArray.add("Ordina elementi");

        }

    }

    /**
     * Icona submenu: Dimensione always, Posizione unless the show type is 3, both without check
     * marks.
     */
    private void apri_impicona(View v) {
        mspinnerProprArray.clear();
        mspinnerProprArray.put("Dimensione", false);
        if (getShowType() != 3)
            mspinnerProprArray.put("Posizione", false);

        mPropArray.clear();
        mPropArray.add("Dimensione");
        if (getShowType() != 3)
            mPropArray.add("Posizione");
        mIsItemCheckable = false;
        showPopupMenu(v);
    }

    /**
     * Size submenu: each listed multiplier becomes x plus its value, and the current one is
     * checked; Personalizzata is added last. Personalizzata is checked only when the current
     * multiplier exceeds the largest listed one. With list 1,2,3 and current 6 only Personalizzata
     * is checked; with an unlisted value below the maximum, nothing is.
     */
    private void apri_dimensioniImmagine(View v) {

        mspinnerProprArray.clear();
        mPropArray.clear();

        // Starts at 0, so with an empty list any positive multiplier checks Personalizzata.
        int max = 0;
        //aggiungo alla popup del menu le dimensioni assegnate dal programmatore
        for (int i = 0; i < mproprietaLista.getArrayMoltiplicatoreDimensoni().size(); i++) {
            boolean checked = false;
            int molt = mproprietaLista.getArrayMoltiplicatoreDimensoni().get(i);
            if (molt == mproprietaLista.getMoltiplicatore())
                checked = true;

            if (mproprietaLista.getArrayMoltiplicatoreDimensoni().get(i) > max)
                max = mproprietaLista.getArrayMoltiplicatoreDimensoni().get(i);

            // A repeated multiplier gets two menu items but a single map entry.
            mspinnerProprArray.put("x" + molt, checked);
            mPropArray.add("x" + molt);
        }

        //aggiungo la dimensione personalizzata
        boolean checked = false;
        if (mproprietaLista.getMoltiplicatore() > max)
            checked = true;
        mspinnerProprArray.put("Personalizzata", checked);
        mPropArray.add("Personalizzata");
        mIsItemCheckable = true;


        showPopupMenu(v);
    }

    private void apri_posizioniImmagine(View v) {

        mspinnerProprArray.clear();
        mPropArray.clear();

        // Keys use the display label from getStringFromPosizione, the same label the click handler
        // compares against.
        for (int i = 0; i < mproprietaLista.getArrayArrayPosizioni().size(); i++) {
            boolean checked = false;
            Posizione pos = mproprietaLista.getArrayArrayPosizioni().get(i);
            if (pos == mproprietaLista.getPosizione())
                checked = true;

            mspinnerProprArray.put(mproprietaLista.getStringFromPosizione(pos), checked);
            mPropArray.add(mproprietaLista.getStringFromPosizione(pos));
        }
        mIsItemCheckable = true;

        showPopupMenu(v);
    }

    private void apri_blocchiImmagine(View v) {

        mspinnerProprArray.clear();
        mPropArray.clear();

        // Labels are plain numbers, and the click handler acts only on 1 and 2.
        for (int i = 0; i < mproprietaLista.getArrayBlocchi().size(); i++) {
            boolean checked = false;
            int blocco = mproprietaLista.getArrayBlocchi().get(i);
            if (blocco == mproprietaLista.getNumeroBlocchi())
                checked = true;

            mspinnerProprArray.put("" + blocco, checked);
            mPropArray.add("" + blocco);
        }
        mIsItemCheckable = true;

        showPopupMenu(v);
    }


}
