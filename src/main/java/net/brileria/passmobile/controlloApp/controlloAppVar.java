package net.brileria.passmobile.controlloApp;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current app's code and versions, the outcome of each synced item and the list of
 * archives with their sync settings. The settings persist in ImpostazioniArchivi.json inside the
 * current app directory.
 */
public class controlloAppVar {

    // Dati controlloApp
    private String mUrlFileJsonImpostazioni;

    // Dati applicazione
    private String wccod = ""; //codice
    private String wcvers = ""; //versione
    private String wcverspre = ""; //versione precedente

    // Dati inviati ad evento sincronizzazione
    private String mtestoButton = "";
    private String mopenmenu = "";

    // Lista con gli archivi sincronizzati con esito
    private ArrayList<controlloAppSync> listAppSync = new ArrayList<controlloAppSync>();

    // Lista con gli archivi sincronizzabili e non
    private ArrayList<controlloAppArch> listAppArch = new ArrayList<controlloAppArch>();

    controlloAppVar() {
        setOptionApp();
    }

    // Azzero i dati e reimposto quelli dell'applicazione
    public void resetVar() {
        wccod = "";
        wcvers = "";
        wcverspre = "";
        mtestoButton = "";
        mopenmenu = "";
        listAppSync.clear();
        listAppArch.clear();
        // This must run after wccod is cleared: setOptionApp reloads the app data and the file
        // path only while wccod is empty.
        setOptionApp();
    }


    /* getNumeroElementiAppSync
     * Ritorna il numero degli elementi sincronizzati
     * return int :         numero elementi sincronizzati
     */
    public int getNumeroElementiAppSync() {
        return listAppSync.size();
    }

    /* getElementoAppSync
     * Ritorna l'elemento sincronizzato identificato dall'indice
     * param  indice   identificativo nell'elenco
     * return controlloAppSync
     */
    public controlloAppSync getElementoAppSync(int indice) {
        // An index at or past the end returns null. A negative index throws from ArrayList.get.
        if (listAppSync.size() > indice) {
            return listAppSync.get(indice);
        } else {
            return null;
        }
    }

    /* setTestoButton
     * Imposta il testo della scritta che compare nel button.
     * param testo: testo
     */
    public void setTestoButton(String testo) {
        mtestoButton = testo;
    }

    /* setOpenMenu
     * Imposta il nome del menu da aprire quando si clicca sul button
     * param  menu  nome del menu da aprire
     */
    public void setOpenMenu(String menu) {
        mopenmenu = menu;
    }

    /* getTestoButton
     * Ritorna il testo della scritta che compare nel button
     * return String :        testo button
     */
    public String getTestoButton() {
        return mtestoButton;
    }

    /* getOpenMenu
     * Ritorna il nome dell'azione menu
     * return String :        nome azione menu
     */
    public String getOpenMenu() {
        return mopenmenu;
    }

    /* visualizzaPulsanteEsitoSync
     * Ritorna se va visualizzato o no l'esitoSync
     * return visualizzaPulsanteEsitoSync :        true visualizzazione esitoSync
     */
    public boolean visualizzaPulsanteEsitoSync() {
        // The button shows only when both the text and the menu are non-empty. A null in either
        // throws from compareTo.
        return !(mtestoButton.compareTo("") == 0 || mopenmenu.compareTo("") == 0);
    }


    /* setArchivi
     * Imposta gli archivi sincronizzabili.
     * param archivi: lista archivi
     */
    public void setArchivi(ArrayList archivi) {
        listAppArch.clear();
        for (int i = 0; i < archivi.size(); i++) {
            // Each element must be a String[] with at least six entries. Entries 0 and 5 are
            // passed to controlloAppArch; a shorter array or another type throws here.
            String[] archivio = (String[]) archivi.get(i);
            controlloAppArch controllo = new controlloAppArch(archivio[0], archivio[5]);
            listAppArch.add(controllo);
        }
        // The list must be rebuilt before the file is read: settings are applied only to archives
        // already in listAppArch, and names in the file with no matching archive are ignored.
        leggiImpostazioniArchivi();
    }

    /* leggiImpostazioniArchivi
     * Scorre il file ImpostazioniArchivi.json e per ogni archivio imposta le properties sincronizzazione e scelta utente
     */
    public void leggiImpostazioniArchivi() {
        // If the file is missing, archives keep the settings given by their constructor. A read
        // error is printed and swallowed.
        File jsonArc = new File(mUrlFileJsonImpostazioni);
        if (jsonArc.exists()) {
            try {
                readJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* rimuoviSceltaUtenteArchivi
     * Imposta la propriety sceltautente su tutti gli archivi se la propriety associata all'archivio è "x" altrimenti la toglie
     */
    public void rimuoviSceltaUtenteArchivi() {
        for (int i = 0; i < listAppArch.size(); i++) {
            controlloAppArch arc = listAppArch.get(i);
            arc.rimuoviSceltaUtenteArchivi();
        }
    }

    /* impostaSincronizzaTuttiArchivi
     * Imposta la propriety sincronizza su tutti gli archivi (la propriety associata all'archivio viene settata a vuoto)
     */
    public void impostaSincronizzaTuttiArchivi() {
        for (int i = 0; i < listAppArch.size(); i++) {
            controlloAppArch arc = listAppArch.get(i);
            arc.setSincronizza();
        }
    }

    /* salvaImpostazioniArchivi
     * Scorre tutti gli archivi e scrive tutti nel file le properties associate all'archivio
     */
    public void salvaImpostazioniArchivi() {
        // The file is rewritten with a single top-level key, the current app code. Entries stored
        // under any other code are not kept.
        HashMap<String, Object> array_archivi = new HashMap();
        array_archivi.put(wccod, getJson());
        //Scrivo ImpostazioniArchivi.json sul filesystem
        try {
            scriviImpostazioniArchivi(array_archivi);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* readJson
     * Legge il file ImpostazioniArchivi.json
     */
    private void readJson() throws IOException {
        HashMap<String, Object> dict_app = new HashMap<String, Object>();
        //prendo l'inputStream della cartella indicata
        FileInputStream in = new FileInputStream(mUrlFileJsonImpostazioni);
        InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
        JsonReader reader = new JsonReader(inSR);
        try {
        // Expected layout is { "<code>": { "Archivi": [ { "Nome", "Descrizione", "Impostazione" },
        // ... ] }, ... }. Settings under every top-level code are applied, not only those under
        // wccod.
        reader.beginObject();
        while (reader.hasNext()) {
            HashMap<String, Object> dict_imp = new HashMap<String, Object>();
            dict_app.put(reader.nextName(), dict_imp);
            ArrayList<Object> array_archivi = new ArrayList<Object>();
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("Archivi")) {
                    reader.beginArray();
                    String Nome = "";
                    String Impostazione = "";
                    while (reader.hasNext()) {
                        //dizionario del singolo archivio
                        HashMap<String, Object> dictArchivi = new HashMap<String, Object>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("Nome")) {
                                Nome = reader.nextString();
                            } else if (name.equals("Descrizione")) {
                                // Descrizione is read only to move past it, so its value must be a
                                // JSON string. The description on the archive is not changed from
                                // the file.
                                reader.nextString();
                            } else if (name.equals("Impostazione")) {
                                Impostazione = reader.nextString();
                            }
                        }
                        setImpostazioneArchivioFromNome(Nome, Impostazione);
                        reader.endObject();
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
        }
        } finally {
            reader.close();
        }
    }


    /* scriviImpostazioniArchivi
 * Scrive il file ImpostazioniArchivi.json
 */
    public void scriviImpostazioniArchivi(HashMap<String, Object> array_archivi) throws IOException {

        // FileOutputStream truncates an existing file, so a failure partway leaves it incomplete.
        OutputStream out = new FileOutputStream(mUrlFileJsonImpostazioni);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        try {

        Iterator it = array_archivi.entrySet().iterator();
        writer.beginObject();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            writer.name(pair.getKey().toString());
            writer.beginObject();
            //provo a scrivere val come ArrayList
            ArrayList<HashMap<String, Object>> archivi = (ArrayList<HashMap<String, Object>>) (((HashMap<String, Object>) pair.getValue()).get("Archivi"));
            // With no archives, the key is still written, holding an empty object.
            if (archivi != null && archivi.size() > 0) {
                writer.name("Archivi");
                writer.beginArray();
                for (int i = 0; i < archivi.size(); i++) {
                    writer.beginObject();
                    HashMap<String, Object> arc = archivi.get(i);
                    writer.name("Nome").value((String) arc.get("Nome"));
                    writer.name("Descrizione").value((String) arc.get("Descrizione"));
                    writer.name("Impostazione").value((String) arc.get("Impostazione"));
                    writer.endObject();
                }
                writer.endArray();
            }

            // rimuove la voce scritta dalla mappa
            it.remove();
            writer.endObject();
        }
        writer.endObject();
        // Closing flushes the writer and closes the file stream.
        writer.close();
        } finally {
            outSW.close();
        }
    }

    /* getJson
 * Ritorna un HashMap con nome e properties di ogni archivio
 */
    private HashMap<String, Object> getJson() {
        // Builds the { "Archivi": [ ... ] } shape that scriviImpostazioniArchivi reads back.
        HashMap<String, Object> dict_imp = new HashMap<String, Object>();
        HashMap<String, Object> dictArchivi = new HashMap<String, Object>();
        ArrayList<Object> array_archivi = new ArrayList<Object>();
        for (int i = 0; i < listAppArch.size(); i++) {
            controlloAppArch arc = listAppArch.get(i);
            dictArchivi = new HashMap<String, Object>();
            dictArchivi.put("Nome", arc.getNome());
            dictArchivi.put("Descrizione", arc.getDescrizione());
            dictArchivi.put("Impostazione", arc.getImpostazione());
            array_archivi.add(dictArchivi);
        }
        dict_imp.put("Archivi", array_archivi);
        return dict_imp;
    }

    /* getNumeroArchivi
     * Ritorna il numero degli archivi sincronizzabili
     * return int :         numero archivi sincronizzabili
     */
    public int getNumeroArchivi() {
        return listAppArch.size();
    }

    /* getArchivio
     * Ritorna l'archivio identificato dall'indice della lista
     * param  index   identificativo nella lista
     * return controlloAppArch
     */
    public controlloAppArch getArchivio(int index) {
        return listAppArch.get(index);
    }

    /* getCodApp
     * Ritorna il codice dell'applicazione
     */
    public String getCodApp() {
        return wccod;
    }

    /* getVersApp
     * Ritorna la versione dell'applicazione
     */
    public String getVersApp() {
        return wcvers;
    }

    /* getVersPrecApp
     * Ritorna la versione precedente dell'applicazione
     */
    public String getVersPrecApp() {
        return wcverspre;
    }

    /* setCodApp
     * Imposta il codice dell'applicazione
     */
    public void setCodApp(String id) {
        wccod = id;
    }

    /* setVers
     * Imposta la versione dell'applicazione
     */
    public void setVers(String vers) {
        wcvers = vers;
    }

    /* setVersPre
     * Imposta la versione precedente dell'applicazione
     */
    public void setVersPre(String vers) {
        wcverspre = vers;
    }

    /* isArchivioDaSincronizzare
     * Ritorna true se l'archivio si può sincronizzare
     * param  nomeArchivio
     * return boolean :         true se l'archivio si può sincronizzare
     */
    public boolean isArchivioDaSincronizzare(String nomeArchivio) {
        // An archive not found in the list counts as one to sync.
        boolean sincronizzare = true;
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).getNome().compareTo(nomeArchivio) == 0) {
                sincronizzare = !listAppArch.get(i).nonSincronizzare();
                break;
            }
        }

        return sincronizzare;
    }

    /* mostraSceltaUtente
     * Ritorna true se almeno un archivio ha la property sceltautente
     * return boolean :         true se almeno un archivio ha la proprietà sceltautente
     */
    public boolean mostraSceltaUtente() {
        boolean trovato = false;
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).isSceltaUtente()) {
                trovato = true;
                break;
            }
        }
        return trovato;
    }

    /* getNumeroArchiviSceltaUtente
     * Ritorna il numero degli archivi con proprietà sceltautente
     * return int :         numero archivi con proprietà sceltautente
     */
    public int getNumeroArchiviSceltaUtente() {
        int cont = 0;
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).isSceltaUtente()) {
                cont++;
            }
        }
        return cont;
    }

    /* getArchivioSceltaUtente
     * Ritorna l'archivio identificato dalla posizione tra quelli che hanno la property sceltautente
     * param  position   identificativo in posizione tra gli archivi con proprietà sceltautente
     * return controlloAppArch
     */
    public controlloAppArch getArchivioSceltaUtente(int position) {

        // position is zero-based and counts only archives with sceltautente. For example, with
        // flags [no, yes, no, yes], position 1 returns list index 3. Out of range returns null.
        int cont = 0;
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).isSceltaUtente()) {
                if (cont == position) {
                    return listAppArch.get(i);
                } else {
                    cont++;
                }
            }
        }
        return null;
    }

    /* setImpostazioneArchivioFromNome
     * Scorre la lista degli archivi e per quello con il nome impostato la property sincronizza
     * param nomeArchivio: nome dell'archivio
     * param impostazione: property dell'archivio
     */
    public void setImpostazioneArchivioFromNome(String nomeArchivio, String impostazione) {
        // Every archive with that name is updated, not just the first.
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).getNome().compareTo(nomeArchivio) == 0) {
                listAppArch.get(i).setImpostazione(impostazione);
            }
        }
    }

    /* getArchivioFromNome
     * Scorre la lista degli archivi e ritorna quello con il nome impostato
     * param nomeArchivio: nome dell'archivio
     * return archivio
     */
    public controlloAppArch getArchivioFromNome(String nomeArchivio) {
        for (int i = 0; i < listAppArch.size(); i++) {
            if (listAppArch.get(i).getNome().compareTo(nomeArchivio) == 0) {
                return listAppArch.get(i);
            }
        }
        return null;
    }

    /* getDocumentoFromPreNumberSync
     * Scorre la lista dei documenti e ritorna quello con il numero pre sincronizzazione impostato
     * param numero: numero pre sincronizzazione
     * param serie: serie del documento
     * param sigla: sigla del documento
     */
    private controlloAppSync getDocumentoFromPreNumberSync(int numero, int serie, String sigla) {
        // The first entry whose number, series and sigla match wins.
        if (listAppSync.size() > 0) {
            for (int i = 0; i < listAppSync.size(); i++) {
                controlloAppSync sync = listAppSync.get(i);
                if (sync.isDocumento(numero, serie, sigla)) {
                    return sync;
                }
            }
        }
        return null;
    }

    /* isDocumentoinErrore
     * Cerca il documento con il numero pre sincronizzazione impostato
     * e ritorna true se è un nuovo documento in errore
     * param numeroPreSync: numero pre sincronizzazione
     */
    public boolean isDocumentoinErrore(int numeroPreSync, int serie, String sigla) {
        // True only for a NEW operation that is in error. A missing document or another operation
        // type gives false.
        if (listAppSync.size() > 0) {
            controlloAppSync appSync = getDocumentoFromPreNumberSync(numeroPreSync, serie, sigla);
            if (appSync != null ) {
                if (appSync.getTipoOperazione() == controlloAppTipoOperazione.NEW) {
                    return  appSync.isErrore();
                }
            }
        }
        return false;
    }

    /* getNumeroOrdineDopoSincronizzazione
     * Cerca il documento con il numero pre sincronizzazione impostato
     * e ritorna il nuovo numero documento se è un nuovo documento senza errori
     * param numeroPreSync: numero pre sincronizzazione
     */
    public String getNumeroOrdineDopoSincronizzazione(int numeroPreSync, int serie, String sigla) {
        // Stays empty when the document is missing, is not NEW, or has an error text.
        String nuovoNum = "";
        if (listAppSync.size() > 0) {
            controlloAppSync appSync = getDocumentoFromPreNumberSync(numeroPreSync, serie, sigla);
            if (appSync != null) {
                if (appSync.getTipoOperazione() == controlloAppTipoOperazione.NEW) {
                    // An error counts as present when the error text is non-empty; isErrore is not
                    // consulted here.
                    if (appSync.getErr().compareTo("") == 0) {
                        nuovoNum = appSync.getNuovoNumeroDocumento();
                    }
                }
            }
        }

        return nuovoNum;
    }

    /* setOptionApp
     * Cerco ed imposto i dati dell'applicazione
     */
    public void setOptionApp() {
        // Prendo dati dall'applicazione
        if (wccod.compareTo("") == 0) {
            MSxInstallation.App currentapp = AppManager.getInstance().getApp();
            wccod = currentapp.getCodice();
            wcvers = currentapp.getVersione();
            wcverspre = currentapp.getVersionePrec();

            mUrlFileJsonImpostazioni = MSxChannel.getInstance()._currentAppDirPath
                    + File.separator + "ImpostazioniArchivi.json";
        }
    }

    /* addErrorSign
     * Aggiungo elemento che ha dato errore di sincronizzazione
     */
    public void addErrorSign(String nomefile, String errore, String codiceArchivio, controlloAppTipoOperazione tipoOperazione) {
        // Error entries are built directly from the given fields, with no JSON parsing.
        controlloAppSync appSync = new controlloAppSync();
        appSync.setTypeop(tipoOperazione);
        appSync.setTypekey(codiceArchivio);
        appSync.setKey(nomefile);
        appSync.setErr(errore);
        listAppSync.add(appSync);
    }

    /* elaboraJsonRisultatoSync
     * Elaboro array json
     */
    public void elaboraJsonRisultatoSync(JSONArray jsonArray, String codiceArchivio, controlloAppTipoOperazione tipoOperazione) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                controlloAppSync appSync = new controlloAppSync();
                appSync.setTypeop(tipoOperazione);
                appSync.setTypekey(codiceArchivio);
                // Each array element must be a JSON string, or the cast throws, and that exception
                // is not caught. After a JSONException, entries added so far stay in the list and
                // the rest are skipped.
                appSync.elaboraJson((String) jsonArray.get(i));
                listAppSync.add(appSync);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* elaboraJsonRisultatoSync
     * Elaboro stringa json
     */
    public void elaboraJsonRisultatoSync(String jsonStringa, String codiceArchivio, controlloAppTipoOperazione tipoOperazione) {
        try {
            // A malformed string throws here, so nothing from it is added.
            JSONObject json = new JSONObject(jsonStringa);
            JSONArray jsonArray;
            // ElencoChiavi takes precedence: ErroriChiavi is read only when ElencoChiavi is
            // absent. With neither key, nothing is added.
            if (json.has("ElencoChiavi")) {
                jsonArray = json.getJSONArray("ElencoChiavi");
                for (int i = 0; i < jsonArray.length(); i++) {
                    controlloAppSync appSync = new controlloAppSync();
                    appSync.setTypeop(tipoOperazione);
                    appSync.setTypekey(codiceArchivio);
                    JSONObject ob = (JSONObject) jsonArray.get(i);
                    // false is passed for entries under ElencoChiavi; entries under ErroriChiavi
                    // get true.
                    appSync.elaboraJson(ob, false);
                    listAppSync.add(appSync);
                }
            } else if (json.has("ErroriChiavi")) {
                jsonArray = json.getJSONArray("ErroriChiavi");
                for (int i = 0; i < jsonArray.length(); i++) {
                    controlloAppSync appSync = new controlloAppSync();
                    appSync.setTypeop(tipoOperazione);
                    appSync.setTypekey(codiceArchivio);
                    JSONObject ob = (JSONObject) jsonArray.get(i);
                    appSync.elaboraJson(ob, true);
                    listAppSync.add(appSync);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
