/*
 * Turns raw list settings into checked values. A one-letter code picks the icon position, size and
 * elements per row reset to 1 when out of range, and a list of S flags, matched by position, marks
 * which element codes are hidden. setDefaultProprieta then pushes position, size and row count
 * into a ProprietaLista, and isNascosto answers per code.
 */
package net.brileria.passmobile.proprietaLista;

import java.util.ArrayList;
import java.util.HashMap;

public class ImpostazioniProgrammatore {

    private Posizione mposizioneicona; //Posizione dell'icona
    private int mdimensioneicona;   //dimensione dell'icona
    private int mnumelementiriga; //numero di elementi per riga
    private HashMap<String, Boolean> mPropHide; //Proprieta di hide


    public ImpostazioniProgrammatore(String posizioneicona, int dimensioneicona, int numelementiriga, int maxdimicona, int maxnumelementi, ArrayList<String> campiRigaHideList, ArrayList<ProprietaElementoLinea> mArrayElementi) {

        //Imposto la posizione dell'icona in base alla stringa
        switch (posizioneicona) {
            // L, R, U and D map to left, right, above and below; any other code, lowercase
            // included, falls back to Sinistra, and a null code throws in the switch.
            case "L":
                mposizioneicona = Posizione.Sinistra;
                break;
            case "R":
                mposizioneicona = Posizione.Destra;
                break;
            case "U":
                mposizioneicona = Posizione.Sopra;
                break;
            case "D":
                mposizioneicona = Posizione.Sotto;
                break;
            default:
                mposizioneicona = Posizione.Sinistra;
                break;
        }

        //Imposto la dimensione dell'icona
        mdimensioneicona = dimensioneicona;
        // Out-of-range values fall to 1, not to the maximum: with maxdimicona 5, both 7 and 0
        // become 1.
        if (mdimensioneicona > maxdimicona || mdimensioneicona <= 0)
            mdimensioneicona = 1;  //Default

        //Imposto il numero di elementi per riga
        mnumelementiriga = numelementiriga;
        // Same rule as the size: with maxnumelementi 2, a request for 3 per row becomes 1.
        if (mnumelementiriga > maxnumelementi || mnumelementiriga <= 0)
            mnumelementiriga = 1; //Default


        //Imposto la proprieta di visisbilita
        mPropHide = new HashMap<String, Boolean>();

        // The i-th flag belongs to the i-th element, and only an exact "S" hides. With elements A,
        // B, C and flags ["S","N"], A is hidden while B and C, which have no flag, stay visible. A
        // repeated code keeps the last flag written.
        for (int i = 0; i < mArrayElementi.size(); i++) {
            if (campiRigaHideList.size() > i) {  //Proprieta hide definita
                if (campiRigaHideList.get(i).compareTo("S") == 0)
                    mPropHide.put(mArrayElementi.get(i).getCodice(), true);
                else
                    mPropHide.put(mArrayElementi.get(i).getCodice(), false);
            } else  //Proprieta hide di default
                mPropHide.put(mArrayElementi.get(i).getCodice(), false);
        }

    }

    /**
     * Codes the constructor never registered read as visible.
     */
    public boolean isNascosto(String codice) {
        if (mPropHide.containsKey(codice))
            return mPropHide.get(codice);
        else
            return false;
    }

    public void setDefaultProprieta(ProprietaLista prop) {
        prop.setPosizione(mposizioneicona);
        prop.setMoltiplicatoreDimensioni(mdimensioneicona);
        prop.setBlocchiRiga(mnumelementiriga);
        prop.impostaVisualizzazioneProgrammatore();
    }

    public Posizione getPosizioneIcona() {
        return mposizioneicona;
    }

    public int getDimensioneIcona() {
        return mdimensioneicona;
    }

    public int getNumeroElementiRiga() {
        return mnumelementiriga;
    }

}
