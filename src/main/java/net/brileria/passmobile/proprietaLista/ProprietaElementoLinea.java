package net.brileria.passmobile.proprietaLista;

public class ProprietaElementoLinea {
    /**
     * Marks that no previous index has been saved yet. mlinePrec uses "-1" in the same way.
     */
    public static int indiceNonAssegnato = -1;
    private String mCodice; //codice del campo
    private String mDescrizione; //descrizione del campo
    private boolean misNascosto; //proprietà che identifica se l'elemento è nascosto
    private String mline; // può essere "" o "INLINE"
    private String mlineInizialeLista; // line iniziale dell'elemento
    private String mlinePrec; //informazione utile per l'annulla in modifica ordinamenti gli elementi (cioè se il campo viene spostato in elemento in linea riesco a tornare al posizionamento antecedente alla modifica ordinamenti)
    private int mindiceInizialeLista; //indice di default per l'ordine degli elementi
    private int mindice;
    private int mindicePrec; //informazione utile per l'annulla in modifica ordinamenti gli elementi (cioè se il campo viene spostato in elemento in linea riesco a tornare al posizionamento antecedente alla modifica ordinamenti)


    /**
     * The initial index and line are kept apart so the default order can always be restored.
     */
    public ProprietaElementoLinea(String codice, String descrizione, String line, int indice) {
        mCodice = codice;
        mDescrizione = descrizione;
        misNascosto = false;
        mline = line;
        mlineInizialeLista = line;
        mlinePrec = "-1";
        mindiceInizialeLista = indice;
        mindice = indice;
        mindicePrec = indiceNonAssegnato;
    }

    public String getCodice() {
        return mCodice;
    }

    public String getDescrizioneCampo() {
        return mDescrizione;
    }

    /**
     * Changed when either the index or the inline flag differs from the initial values.
     */
    public boolean isOrdinamentoModificato() { //controllo se l'oggetto è stato modificato rispetto all'ordinamento "default"
        return mindiceInizialeLista != mindice || mlineInizialeLista.compareTo(mline) != 0;
    }

    public void ripristinaOrdinamentoDefault() {
        mindice = mindiceInizialeLista;
        mline = mlineInizialeLista;
    }

    /**
     * Overwrites any earlier snapshot, including one taken by setIndice or setLine.
     */
    public void salvaOrdinamentoPerAnnulla() {
        mindicePrec = mindice;
        mlinePrec = mline;
    }

    /**
     * Restores the last snapshot, whether taken here or by the first setIndice or setLine.
     */
    public void ripristinaOrdinamentoPerAnnulla() {
        if (mindicePrec != indiceNonAssegnato)
            mindice = mindicePrec;
        if (mlinePrec.compareTo("-1") != 0)
            mline = mlinePrec;
    }

    public String getLine() {
        return mline;
    }

    public String getLineIniziale() {
        return mlineInizialeLista;
    }

    public boolean isInLine() {
        return mline.compareTo("INLINE") == 0;
    }

    /**
     * The previous line is captured only while it is unset. Any non-inline value becomes "".
     */
    public void setLine(boolean inline) {
        if (mlinePrec.compareTo("-1") == 0)
            mlinePrec = mline;

        mline = "";
        if (inline)
            mline = "INLINE";
    }

    /**
     * The first call after construction also records the old index as the previous one.
     */
    public void setIndice(int indice) {
        if (mindicePrec == indiceNonAssegnato)
            mindicePrec = mindice;
        mindice = indice;
    }

    public int getIndice() {
        return mindice;
    }

    /**
     * A getter with a side effect: if nothing was saved yet, the current index becomes the
     * previous one.
     */
    public int getIndicePrec() {
        if (mindicePrec == indiceNonAssegnato)
            mindicePrec = mindice;

        return mindicePrec;
    }

    public int getIndiceIniziale() {
        return mindiceInizialeLista;
    }

    public void setNascosto(boolean isnascosto) {

        misNascosto = isnascosto;

    }

    public boolean isNascosto() {
        return misNascosto;
    }
}
