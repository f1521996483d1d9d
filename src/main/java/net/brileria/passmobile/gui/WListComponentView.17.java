package net.brileria.passmobile.gui;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;

/**
 * Holds the handle id and the SPRIX list id that every cart event is run with.
 */
public class WListComponentView implements MxRuntime.Prop
{
	private int _handleId;
	private String userListIdSprix;

	public class Riga {
		private ArrayList<String> campiRiga;
		private boolean showIMEOrDialogTaglie;
		private boolean isSelected;
		private String campoIcona;
		private long rowid;

		/**
		 * Stores the given list itself, so later changes to it show through getCampiRiga.
		 */
		public Riga(ArrayList<String> list) {
			this.campiRiga = list;
		}
		
		public ArrayList<String> getCampiRiga() {
			return campiRiga;
		}

	}


    /**
     * Gestione del carrello
     *
     */
    public class Cart
    {
        // Runnable di aggiornamento dell'intestazione e della lista del secondo form
        private Runnable _secondFormRefreshHeaderRunnable;
        private Runnable _secondFormRefreshListRunnable;
        // Runnable di aggiornamento dell'intestazione e della lista del primo form
        private Runnable _firstFormRefreshHeaderRunnable;
        private Runnable _firstFormRefreshListRunnable;
        // Viene azzerato dopo l'esecuzione dell'evento CARTOK
        private boolean _haEseguitoCartFirstEvent = false;
        // Indica se il metodo che esegue l'evento CARTQTA deve essere eseguito o no
        private boolean _isCallCartQtaSprixEventEnabled = true;
        // La mappa contiene un solo elemento per rowid, la lista può contenerne più di uno
        private HashMap<Long, SprixCartValue>   _cartMap   = new HashMap<Long, SprixCartValue>();
        ArrayList<SprixCartValue> _cartList = new ArrayList<SprixCartValue>();



        /**
         * Chiama l'evento sprix CARTOK
         *
         * @param cvs
         *            Articoli del carrello
         *
         */
        public void callCartOkSprixEvent(ArrayList<SprixCartValue> cvs)
        {
            boolean log = false;

            // A null or empty list runs callCartOkSprixEventNoArticoli instead of CARTOK.
            if (cvs != null && cvs.size() != 0)
            {
                logVariazioniCarrello();
                // Every variable write below goes to the module resolved from _handleId.
                long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
                // SPRIX array "lunga" WLARTNUM
                int size = cvs.size();
                double _WLARARTNUM = size;
                MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM);
                if (log)
                    Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
                for (int i = 0; i < size; i++)
                {
                    SprixCartValue cv = cvs.get(i);

                    // SPRIX array "stringa" WLARART_S
                    String _WLARART_S_A = cv.codiceArticolo;
                    // Se il codice dell'articolo non è completo, nell'evento si passa il codice completo
                    if (cv.articolo != null && cv.articolo.isCodiceNonCompleto())
                    {
                        _WLARART_S_A = cv.articolo.codiceCompleto;
                    }
                    // SPRIX arrays are indexed from 1, so Java index i goes to element i + 1.
                    // Element 0 of the count array holds the number of lines.
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2273, i + 1, 0, 0, _WLARART_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i + 1) + "): '" + _WLARART_S_A + "'");
                    // SPRIX array "numerica reale" WARTIND
                    double _WLARARTIND_A = cv.indice;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, _WLARARTIND_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i + 1) + "): '" + _WLARARTIND_A + "'");
                    // SPRIX array "numerica reale" WARTQTA
                    double _WLARQTA_A = cv.quantita;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, _WLARQTA_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i + 1) + "): " + _WLARQTA_A);
                    // WLARTAGTAB_A
                    double _WLARTAGTAB_A = cv.numeroSerieTaglia;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, _WLARTAGTAB_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i + 1) + "): " + _WLARTAGTAB_A);
                    // Each line sends 32 size quantities, split over two arrays of 16. The second
                    // loop reads sizes 16 to 31, so its t = 0 takes getQuantitaTaglia(16).
                    int numTaglie = 16;
                    // SPRIX array "numerica reale" WLARTAG_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAG_A = cv.getQuantitaTaglia(t);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2276, i + 1, t + 1, 0, _WLARTAG_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAG_A);
                    }
                    // SPRIX array "numerica reale" WLARTAGXL_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAGXL_A = cv.getQuantitaTaglia(t + numTaglie);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2277, i + 1, t + 1, 0, _WLARTAGXL_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAGXL_A);
                    }
                    // SPRIX array "numerica reale" WLARCOL_A
                    double _WLARCOL_A = cv.colli;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, _WLARCOL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i + 1) + "): " + _WLARCOL_A);
                    // SPRIX array "numerica reale" WLARPRZ_A
                    double _WLARPRZ_A = cv.prezzo;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, _WLARPRZ_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ_A(" + (i + 1) + "): " + _WLARPRZ_A);
                    // SPRIX array "stringa" WLARSCO_S_A
                    String _WLARSCO_S_A = cv.sconto;
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2281, i + 1, 0, 0, _WLARSCO_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO_S_A(" + (i + 1) + "): '" + _WLARSCO_S_A + "'");
                    // SPRIX array "numerica reale" WLARPRO_A
                    double _WLARPRO_A = cv.provvigione;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, _WLARPRO_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO_A(" + (i + 1) + "): " + _WLARPRO_A);
                    // SPRIX array "numerica reale" WLARIMPVAL_A -> importo
                    double IVS_WLARIMPVAL_A = cv.importo;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, IVS_WLARIMPVAL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL_A(" + (i + 1) + "): " + IVS_WLARIMPVAL_A);
                }
                // CARTOK runs only after every array has been filled for all lines.
                MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTOK", userListIdSprix, _handleId);
                // The flag is cleared only when CARTOK actually ran with at least one line.
                _haEseguitoCartFirstEvent = false;
            }
            else
            {
                callCartOkSprixEventNoArticoli();
            }
        }

        /**
         * Chiama l'evento sprix CARTQTA
         *
         * @param index
         *            indice dell'articolo nella lista
         * @return corrisponde a _WLCARTADD
         */
        public boolean callCartQtaSprixEvent(int index)
        {
            SprixCartValue cv = getArticoloFromList(index);
            // An index past the end returns false without running the event.
            return cv != null ? callCartQtaSprixEvent(cv) : false;
        }

        /**
         * Abilita o disabilita il metodo che esegue l'evento CARTQTA
         * @param b Se true allora il metodo che esegue l'evento CARTQTA si può eseguire
         */
        public void setCallCartQtaSprixEventEnabled(boolean b)
        {
            _isCallCartQtaSprixEventEnabled = b;
        }

        /**
         * Chiama l'evento sprix CARTQTA
         *
         * @param cv
         *            struttura con l'articolo
         * @return corrisponde a _WLCARTADD
         */
        public boolean callCartQtaSprixEvent(SprixCartValue cv)
        {
            boolean b = true;
            // When disabled, the event is skipped and true is returned, so appendArticolo accepts
            // the item without any SPRIX check.
            if (!_isCallCartQtaSprixEventEnabled)
            {
                b = true;
            }
            else
            {
                boolean log = false;
                // This message depends on the preferences setting, not on the local log flag.
                if (Preferences.getInstance().getLogEnabled())
                {
                    String message = "Evento carrello qta articolo: '" + cv.codiceArticolo + "'";
                    message += ", quantità: " + cv.quantita;
                    message += ", colli: " + cv.colli;
                    Log.e("PM_WLISTCOMPONENTVIEW", message);
                }
                long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
                // SPRIX array "lunga" WLARTNUM
                int size = 1;
                double _WLARARTNUM = size;
                MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM);
                if (log)
                    Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
                // CARTQTA always carries a single line, written at element 1.
                for (int i = 0; i < size; i++)
                {
                    // SPRIX array "stringa" WLARART_S
                    String _WLARART_S_A = cv.codiceArticolo;
                    // Se il codice dell'articolo non è completo, nell'evento si passa il codice completo
                    if (cv.articolo != null && cv.articolo.isCodiceNonCompleto())
                    {
                        _WLARART_S_A = cv.articolo.codiceCompleto;
                    }
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2273, i + 1, 0, 0, _WLARART_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i + 1) + "): '" + _WLARART_S_A + "'");
                    // SPRIX array "numerica reale" WARTIND
                    double _WLARARTIND_A = cv.indice;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, _WLARARTIND_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i + 1) + "): '" + _WLARARTIND_A + "'");
                    // SPRIX array "numerica reale" WARTQTA
                    double _WLARQTA_A = cv.quantita;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, _WLARQTA_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i + 1) + "): " + _WLARQTA_A);
                    // WLARTAGTAB_A
                    double _WLARTAGTAB_A = cv.numeroSerieTaglia;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, _WLARTAGTAB_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i + 1) + "): " + _WLARTAGTAB_A);
                    int numTaglie = 16;
                    // SPRIX array "numerica reale" WLARTAG_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAG_A = cv.getQuantitaTaglia(t);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2276, i + 1, t + 1, 0, _WLARTAG_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAG_A);
                    }
                    // SPRIX array "numerica reale" WLARTAGXL_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAGXL_A = cv.getQuantitaTaglia(t + numTaglie);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2277, i + 1, t + 1, 0, _WLARTAGXL_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAGXL_A);
                    }
                    // SPRIX array "numerica reale" WLARCOL_A
                    double _WLARCOL_A = cv.colli;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, _WLARCOL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i + 1) + "): " + _WLARCOL_A);
                    // SPRIX array "numerica reale" WLARPRZ_A
                    double _WLARPRZ_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, _WLARPRZ_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ_A(" + (i + 1) + "): " + _WLARPRZ_A);
                    // SPRIX array "stringa" WLARSCO_S_A
                    String _WLARSCO_S_A = "";
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2281, i + 1, 0, 0, _WLARSCO_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO_S_A(" + (i + 1) + "): '" + _WLARSCO_S_A + "'");
                    // SPRIX array "numerica reale" WLARPRO_A
                    double _WLARPRO_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, _WLARPRO_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO_A(" + (i + 1) + "): " + _WLARPRO_A);
                    // SPRIX array "numerica reale" WLARIMPVAL_A -> importo
                    double IVS_WLARIMPVAL_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, IVS_WLARIMPVAL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL_A(" + (i + 1) + "): " + IVS_WLARIMPVAL_A);
                }

                // Carica il record dell'articolo sul cursore per la durata dell'evento
                MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cv.rowid);

                MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTQTA", userListIdSprix, _handleId);

                // The record stays loaded only while the event runs. It is released before the
                // results are read, so the reads below do not depend on the cursor.
                MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);

                // SPRIX results "stringa" WLCARTADD
                MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();
                MxRuntime.getRuntime().getVarStruSprixString(lpm, 3069, 0, 0, 0, vsl);
                // The result is read before line 312 blanks it, so every later CARTQTA starts from
                // an empty result.
                String _WLCARTADD = vsl.getString(3069, 0, 0, 0);
                // SPRIX array "numerica reale" WLARPRZ
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2279, 1, 0, 0, vsl);
                double _WLARPRZ = vsl.getDouble(2279, 1, 0, 0);
                // SPRIX array "stringa" WLARSCO_S
                MxRuntime.getRuntime().getVarStruSprixString(lpm, 2281, 1, 0, 0, vsl);
                String _WLARSCO = vsl.getString(2281, 1, 0, 0);
                // SPRIX array "numerica reale" WLARPRO
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2293, 1, 0, 0, vsl);
                double _WLARPRO = vsl.getDouble(2293, 1, 0, 0);
                // SPRIX array "numerica reale" WLARIMPVAL
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2283, 1, 0, 0, vsl);
                double _WLARIMPVAL = vsl.getDouble(2283, 1, 0, 0);

                cv.prezzo = _WLARPRZ;
                cv.sconto = _WLARSCO;
                cv.provvigione = _WLARPRO;
                cv.importo = _WLARIMPVAL;

                // Cancella il valore della variabile _WLCARTADD
                MxRuntime.getRuntime().setVarStruSprixString(lpm, 3069, 0, 0, 0, "");
                // CARTQTA refuses the item only when the event leaves exactly "N" in the result.
                // Any other value, including the empty string written just above, counts as
                // acceptance.
                b = _WLCARTADD.compareTo("N") != 0;
            }
            return b;
        }

        /**
         * Aggiorna le quantità nella mappa ed esegue i runnable di aggiornamento dei due form
         *
         * @param withRefreshListFirstForm Indica se deve aggiornare anche la lista nel primo form
         * @param withRefreshListSecondForm Indica se deve aggiornare anche la lista nel secondo form
         */
        public void callChangeRunnables(boolean withRefreshListFirstForm, boolean withRefreshListSecondForm)
        {
            // Map quantities are recomputed before any runnable runs. Headers are always
            // refreshed, the second form first, while the lists are refreshed only when requested.
            updateQuantitaArticoloInMap();
            if (_secondFormRefreshHeaderRunnable != null)
                _secondFormRefreshHeaderRunnable.run();
            if (_firstFormRefreshHeaderRunnable != null)
                _firstFormRefreshHeaderRunnable.run();
            if (withRefreshListSecondForm && _secondFormRefreshListRunnable != null)
            {
                _secondFormRefreshListRunnable.run();
            }
            if (withRefreshListFirstForm && _firstFormRefreshListRunnable != null)
            {
                _firstFormRefreshListRunnable.run();
            }
        }

        /**
         * Ottiene gli indici (dentro _cartList) degli articoli con il codice articolo indicato.
         *
         * @param codiceArticolo Codice del articolo dal quale si vogliono ottenere gli indici
         * @return Gli indici degli articoli
         */
        public ArrayList<Integer> getArticoloIndexes(String codiceArticolo)
        {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                // Every list entry must have a non-null codiceArticolo, or this comparison throws.
                if (lcv.codiceArticolo.equals(codiceArticolo))
                {
                    indexes.add(i);
                }
            }
            return indexes;
        }

        /**
         * Ottiene l'istanza definita nella lista dell'articolo con l'indice desiderato.
         *
         * @param index L'indice dell'articolo nella lista
         * @return La struttura dell'articolo, o null se l'indice è oltre la fine della lista
         */
        public SprixCartValue getArticoloFromList(int index)
        {
            // Only the upper bound is checked, so a negative index reaches ArrayList.get and
            // throws.
            return index >= _cartList.size() ? null : _cartList.get(index);
        }

        /**
         * Ottiene la prima istanza definita nella lista dell'articolo con il rowid indicato.
         *
         * @param rowid il rowid dell'articolo dal quale ottenere l'articolo
         * @return La struttura dell'articolo, o null se non trovata
         */
        public SprixCartValue getArticoloFromListRowId(long rowid)
        {
            SprixCartValue value = null;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                // Several list entries may share a rowid, and only the first one is returned.
                if (_cartList.get(i).rowid == rowid)
                {
                    value = _cartList.get(i);
                    break;
                }
            }
            return value;
        }

        /**
         * Restituisce la somma degli importi, formattata con il format indicato
         */
        private String getImportoTotaleString(String format)
        {
            double value = getImportoTotale();
            String impTotale = getGuiStringFromDoubleValue(value, format, true, true);
            String impTotaleWithSuffix = impTotale;
            return impTotaleWithSuffix;
        }

        /**
         * Effettua la somma degli importi
         */
        private double getImportoTotale()
        {
            double importoTotale = 0;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                double importo = lcv.importo;
                importoTotale = GlobalUtils.calculate(importoTotale, importo, "+");
            }
            return importoTotale;
        }

        /**
         * Effettua la somma delle quantità tenendo conto dei colli
         *
         * @return La quantità totale, rappresentata mediante una string
         */
        public String getQuantitaTotaleString()
        {
            return getQuantitaTotaleString(true);
        }

        /**
         * Effettua la somma delle quantità tenendo conto o meno dei colli; i decimali usano la virgola
         *
         * @return La quantità totale, rappresentata mediante una string
         */
        private String getQuantitaTotaleString(boolean withColli)
        {
            double qtaTot = getQuantitaTotale(withColli);
            // Whole totals are printed without decimals, and others use a comma. For example, 12.0
            // gives "12" and 2.5 gives "2,5".
            long qtaTotLong = (long) qtaTot;
            String str = "";
            if (qtaTot == qtaTotLong)
            {
                str = str + qtaTotLong;
            }
            else
            {
                str = str + qtaTot;
                str = str.replace('.', ',');
            }
            return str;
        }

        /**
         * Effettua la somma delle quantità tenendo conto o meno dei colli
         *
         * @param withColli Tiene conto dei colli?
         * @return La quantità totale
         */
        public double getQuantitaTotale(boolean withColli)
        {
            double quantitaTotale = 0;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                double quantita = lcv.quantita;
                if (withColli)
                {
                    // Colli multiply the quantity only when positive. Quantity 6 with 3 colli
                    // counts as 18, and with 0 colli it counts as 6.
                    if (lcv.colli > 0)
                    {
                        quantita = GlobalUtils.calculate(quantita, lcv.colli, "*");
                    }
                }
                quantitaTotale = GlobalUtils.calculate(quantitaTotale, quantita, "+");
            }
            return quantitaTotale;
        }

        /**
         * Dato che gli articoli possono essere presenti più volte nella lista mentre nella map solo una
         * volta e conseguentemente occorre sommare tutte le quantità, dunque bisogna aggiornare
         * la quantita nel map
         */
        private void updateQuantitaArticoloInMap()
        {
            // For each rowid, the first list entry overwrites the map quantity and later entries
            // add to it. Stale totals from earlier calls are therefore discarded. For example,
            // rowid 7 with entries (qta 2, colli 3) and (qta 4, colli 0) gives 6 and then 10 in
            // the map.
            HashMap<Long, Boolean> found = new HashMap<Long, Boolean>();
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv == null)
                    throw new RuntimeException("Articolo presente in lista ma non presente in mappa");

                // Colli count only when positive, as in getQuantitaTotale.
                double quantitaTotale = lcv.quantita;
                if (lcv.colli > 0)
                {
                    quantitaTotale = GlobalUtils.calculate(quantitaTotale, lcv.colli, "*");
                }
                if (found.get(lcv.rowid) == null)
                {
                    // Every rowid in the list needs an entry in _cartMap, otherwise mcv is null
                    // here. appendArticolo adds to the map only after CARTQTA accepts, and it
                    // removes the list entry on refusal, which keeps this rule.
                    SprixCartValue mcv = _cartMap.get(lcv.rowid);
                    mcv.setQuantita(quantitaTotale);
                    found.put(lcv.rowid, true);
                }
                else
                {
                    SprixCartValue mcv = _cartMap.get(lcv.rowid);
                    quantitaTotale = GlobalUtils.calculate(quantitaTotale, mcv.quantita, "+");
                    mcv.setQuantita(quantitaTotale);
                }
            }
        }

        /**
         * Aggiunge un articolo al carrello
         *
         * @param rowid
         *            il rowid del articolo
         * @param codiceArticolo
         *            Codice del articolo aggiunto
         *
         * @return struttura dell'articolo, o null se l'articolo è già presente o non è stato aggiunto
         *
         */
        public SprixCartValue appendArticolo(long rowid, Riga valoriRiga, String codiceArticolo, WInputView.StrutturaArticolo.Articolo articolo, double quantita)
        {
            SprixCartValue value;
            // A rowid already in the map returns null and changes nothing. Further lines for the
            // same article go through appendArticoloInList.
            if (!_cartMap.containsKey(rowid))
            {
                SprixCartValue lcv = value = new SprixCartValue();
                lcv.rowid = rowid;
                lcv.codiceArticolo = codiceArticolo;
                lcv.setQuantita(quantita);
                // Aggiunge l'articolo alla lista
                _cartList.add(value);

                // Aggiunge l'articolo alla map, la quale permette di risalire al articolo tramite il rowid
                SprixCartValue mcv = new SprixCartValue();
                mcv.rowid = rowid;
                mcv.riga = valoriRiga;
                mcv.codiceArticolo = codiceArticolo;
                mcv.setQuantita(quantita);
                if (articolo != null)
                {
                    // With an incomplete code, the list entry keeps the original article so events
                    // send its full code, while the map gets a copy that carries the complete
                    // code. With a complete code, only the map entry has an article, and events
                    // send codiceArticolo.
                    if (articolo.isCodiceNonCompleto())
                    {
                        lcv.articolo = articolo;
                        mcv.articolo = articolo.createArticoloConCodiceCompleto();
                    }
                    else
                    {
                        mcv.articolo = articolo;
                    }
                }
                // Chiama l'evento SPRIX
                if (callCartQtaSprixEvent(_cartList.size() - 1))
                {
                    _cartMap.put(rowid, mcv);
                    callChangeRunnables(false, false);
                }
                else
                {
                    // Rimuove l'articolo appena aggiunto dalla lista
                    _cartList.remove(_cartList.size() - 1);
                    // Indica che la struttura è da rimuovere
                    value = null;
                }
            }
            else
            {
                value = null;
            }
            return value;
        }

        /**
         * Aggiunge in lista (solo nella lista) una nuova riga per l'articolo indicato.
         *
         * @param articolo
         *            L'articolo, già presente nella mappa, per il quale viene creata la struttura
         */
        public SprixCartValue appendArticoloInList(WInputView.StrutturaArticolo.Articolo articolo)
        {
            SprixCartValue lcv = new SprixCartValue();
            lcv.codiceArticolo = articolo.codice;
            if (articolo.isCodiceNonCompleto())
            {
                lcv.articolo = articolo;
            }
            // Vengono impostate le quantità in base al articolo in _cartMap
            SprixCartValue mcv = getArticoloFromMap(articolo.rowid);
            // A map entry must exist for this rowid and must carry an article. appendArticolo sets
            // mcv.articolo only when it receives a non-null article. Size-based articles start at
            // zero and are marked as modified. Others take the default quantity and colli, and
            // colli are set only when positive.
            if (mcv.articolo.isATaglie())
            {
                lcv.setQuantita(0);
                lcv.quantitaIsModified = true;
            }
            else
            {
                WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = mcv.articolo.getColliQtaDefault(true);
                double quantitaIniziale = colliQtaDef.quantita;
                double colliIniziali = colliQtaDef.colli;
                lcv.setQuantita(quantitaIniziale);
                if (colliIniziali > 0)
                    lcv.setColli(colliIniziali);
            }
            lcv.rowid = articolo.rowid;

            _cartList.add(lcv);
            // Unlike appendArticolo, the new line stays in the list whatever CARTQTA returns.
            callCartQtaSprixEvent(_cartList.size() - 1);
            // Both lists are refreshed, since a new row appears in each form.
            callChangeRunnables(true, true);
            return lcv;
        }

        /**
         * Aggiunge in lista (solo nella lista) un articolo già presente nella lista.
         *
         * @param indexTemplate
         *            L'indice del record preesistente nella lista che viene adoperato per la creazione
         *            della struttura
         * @return La nuova struttura, o null se l'indice non è valido
         */
        public SprixCartValue appendArticoloInList(int indexTemplate)
        {
            SprixCartValue lcv;
            SprixCartValue cv = getArticoloFromList(indexTemplate);
            if (cv != null)
            {
                lcv = new SprixCartValue();
                lcv.codiceArticolo = cv.codiceArticolo;
                // The new line shares the template's article instance rather than a copy.
                if (cv.articolo != null)
                    lcv.articolo = cv.articolo;

                // Vengono impostate le quantità in base al articolo in _cartMap
                SprixCartValue mcv = getArticoloFromMap(cv.rowid);
                // Same rules as the other overload: the map entry for the template's rowid must
                // exist and carry an article.
                if (mcv.articolo.isATaglie())
                {
                    lcv.setQuantita(0);
                    lcv.quantitaIsModified = true;
                }
                else
                {
                    WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = mcv.articolo.getColliQtaDefault(true);
                    double quantitaIniziale = colliQtaDef.quantita;
                    double colliIniziali = colliQtaDef.colli;
                    lcv.setQuantita(quantitaIniziale);
                    if (colliIniziali > 0)
                        lcv.setColli(colliIniziali);
                }

                lcv.rowid = cv.rowid;

                _cartList.add(lcv);

                callCartQtaSprixEvent(_cartList.size() - 1);

                callChangeRunnables(true, true);
            }
            else
                lcv = null;
            return lcv;
        }

        /**
         * Rimuove tutti gli articoli del cart
         */
        public void removeArticoli()
        {
            if (!isEmpty())
            {
                // New containers replace the old ones, so references taken earlier still see the
                // old contents. On an empty cart nothing happens and no runnable runs.
                _cartMap = new HashMap<Long, SprixCartValue>();
                _cartList = new ArrayList<SprixCartValue>();
                callChangeRunnables(true, true);
            }
        }

        /**
         * Rimuove dalla mappa l'articolo
         *
         * @param rowid
         *            Il rowid dell'articolo al quale corrisponde il mapping
         */
        private void removeArticoloFromMap(long rowid)
        {
            // Only the map is touched. List entries with this rowid must also go before the next
            // callChangeRunnables, because updateQuantitaArticoloInMap expects a map entry for
            // every listed rowid.
            _cartMap.remove(rowid);
        }
    }
}
