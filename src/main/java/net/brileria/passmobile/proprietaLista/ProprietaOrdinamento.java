/*
 * Holds one sort setting: a database field, its description and a direction taken from three
 * string constants. A new instance is empty, with a blank field and direction Nessuno, until
 * inizializza fills it; cambiaDirezione then toggles the direction.
 */
package net.brileria.passmobile.proprietaLista;

public class ProprietaOrdinamento {


    public final static String Ascendente = "Ascendente";
    public final static String Discendente = "Discendente";
    public final static String Nessuno = "Nessuno";

    private String mcampoDB;
    private String mdescrizione;
    private String mdirezione;


    ProprietaOrdinamento() {
        mcampoDB = "";
        mdescrizione = "";
        mdirezione = Nessuno;
    }


    /**
     * Emptiness depends only on the field name, not on the direction.
     */
    boolean isEmpty() {
        return mcampoDB.compareTo("") == 0;
    }


    void inizializza(String campoDB, String descrizione, String direzione) {
        mcampoDB = campoDB;
        mdescrizione = descrizione;
        mdirezione = direzione;
    }

    public String getCampoDB() {
        return mcampoDB;
    }

    public String getDescrizione() {
        return mdescrizione;
    }

    public String getTipoOrdinamento() {
        return mdirezione;
    }

    /**
     * Anything other than the Ascendente constant, including Nessuno, becomes Ascendente, so the
     * first toggle of a fresh instance gives Ascendente.
     */
    void cambiaDirezione() {
        if (mdirezione == Ascendente)
            mdirezione = Discendente;
        else
            mdirezione = Ascendente;
    }


}
