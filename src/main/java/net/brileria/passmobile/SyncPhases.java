/*
 * Records the outcome of a synchronization run as three ordered lists of step containers (general,
 * archives, attachments), plus start and end markers and a result message, and saves or loads that
 * record as a UTF-8 JSON file. toJSON writes one object holding the app version, the scalar fields
 * and one array per phase, and hands each element to SyncStepContainer.toJSON. fromJSON reads the
 * same keys back, rebuilds each list through SyncStepContainer.fromJSON and skips unknown keys
 * such as the version. getSyncResult and getDataInizioSyncServer interpret the loaded state for
 * callers.
 */
package net.brileria.passmobile;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import net.brileria.passmobile.global.GlobalInfo;

/**
 * Classe per la gestione delle informazioni sulle fasi di sincronizzazione
 */
public class SyncPhases {

    /**
     * Top-level JSON keys shared by toJSON and fromJSON; the version key is only written, and
     * fromJSON skips it as an unknown key.
     */
    public static String ETICHETTA_APP_VERSION = "versione";
    public static String ETICHETTA_DATA_INIZIO_SYNC = "dataInizioSync";
    public static String ETICHETTA_DATA_FINE_SYNC = "dataFineSync";
    public static String ETICHETTA_SYNC_RES_MESSAGE = "syncMsg";

    /**
     * Default phase names that double as the JSON keys of the three arrays; fromJSON recognizes
     * only these exact strings, so a phase renamed through its setter is written under the new
     * name but skipped when read back.
     */
    public static String ETICHETTA_NAME_PRE_ARCH = "generali";
    public static String ETICHETTA_NAME_ARCH = "archivi";
    public static String ETICHETTA_NAME_POST_ARCH = "allegati";

    private String dataInizioSync; // data inizio sincronizzazione
    private String dataFineSync; // data fine sincronizzazione
    private String syncMsg; // esito
    private String namePreArchSyncPhase;
    private ArrayList<SyncStepContainer> preArchSyncPhase; // passi della fase generali
    private String nameArchSyncPhase;
    private ArrayList<SyncStepContainer> archSyncPhase; // passi della fase archivi
    private String namePostArchSyncPhase;
    private ArrayList<SyncStepContainer> postArchSyncPhase; // passi della fase allegati

    /**
     * Leaves every field null, so the three lists must be set, for example through the setters or
     * fromJSON, before toJSON runs, because its loops call size() on each.
     */
    public SyncPhases() {
    }

    /**
     * The message starts empty rather than null so that getSyncResult can tell an interrupted run
     * from a missing result; the names take the default labels, and a null list is replaced by an
     * empty one so toJSON can iterate it.
     */
    public SyncPhases(String dataInizioSync, String dataFineSync,
                      ArrayList<SyncStepContainer> preArchSyncPhase,
                      ArrayList<SyncStepContainer> archSyncPhase,
                      ArrayList<SyncStepContainer> postArchSyncPhase) {
        this.dataInizioSync = dataInizioSync;
        this.dataFineSync = dataFineSync;
        this.syncMsg = "";
        this.namePreArchSyncPhase = ETICHETTA_NAME_PRE_ARCH;
        this.preArchSyncPhase = preArchSyncPhase;
        if (this.preArchSyncPhase == null)
            this.preArchSyncPhase = new ArrayList<SyncStepContainer>();
        this.nameArchSyncPhase = ETICHETTA_NAME_ARCH;
        this.archSyncPhase = archSyncPhase;
        if (this.archSyncPhase == null)
            this.archSyncPhase = new ArrayList<SyncStepContainer>();
        this.namePostArchSyncPhase = ETICHETTA_NAME_POST_ARCH;
        this.postArchSyncPhase = postArchSyncPhase;
        if (this.postArchSyncPhase == null)
            this.postArchSyncPhase = new ArrayList<SyncStepContainer>();
    }

    public String getDataInizioSync() {
        return dataInizioSync;
    }

    public void setDataInizioSync(String dataInizioSync) {
        this.dataInizioSync = dataInizioSync;
    }

    public String getDataFineSync() {
        return dataFineSync;
    }

    public void setDataFineSync(String dataFineSync) {
        this.dataFineSync = dataFineSync;
    }

    public String getSyncMsg() {
        return syncMsg;
    }

    /**
     * Returns the fixed no-result text when syncMsg is null, the interrupted text when the message
     * is empty and a start marker is set but the end marker is null or empty, and otherwise
     * syncMsg unchanged. Example: message "", start non-empty, end "" gives the interrupted text,
     * while the same state with an end marker set returns "".
     */
    public String getSyncResult() {
        String syncResult = syncMsg;
        if (syncMsg == null) {
            syncResult = "Nessun esito sincronizzazione disponibile";
        } else if (syncMsg.equals("") &&
                dataInizioSync != null && !dataInizioSync.equals("") &&
                (dataFineSync == null || dataFineSync.equals(""))) {
            syncResult = "Sincronizzazione interrotta";
        }

        return syncResult;
    }

    public void setSyncMsg(String syncMsg) {
        this.syncMsg = syncMsg;
    }

    public String getNamePreArchSyncPhase() {
        return namePreArchSyncPhase;
    }

    public void setNamePreArchSyncPhase(String namePreArchSyncPhase) {
        this.namePreArchSyncPhase = namePreArchSyncPhase;
    }

    public ArrayList<SyncStepContainer> getPreArchSyncPhase() {
        return preArchSyncPhase;
    }

    public void setPreArchSyncPhase(ArrayList<SyncStepContainer> preArchSyncPhase) {
        this.preArchSyncPhase = preArchSyncPhase;
    }

    public String getNameArchSyncPhase() {
        return nameArchSyncPhase;
    }

    public void setNameArchSyncPhase(String nameArchSyncPhase) {
        this.nameArchSyncPhase = nameArchSyncPhase;
    }

    public ArrayList<SyncStepContainer> getArchSyncPhase() {
        return archSyncPhase;
    }

    public void setArchSync(ArrayList<SyncStepContainer> archSyncPhase) {
        this.archSyncPhase = archSyncPhase;
    }

    public String getNamePostArchSyncPhase() {
        return namePostArchSyncPhase;
    }

    public void setNamePostArchSyncPhase(String namePostArchSyncPhase) {
        this.namePostArchSyncPhase = namePostArchSyncPhase;
    }

    public ArrayList<SyncStepContainer> getPostArchSyncPhase() {
        return postArchSyncPhase;
    }

    public void setPostArchSyncPhase(ArrayList<SyncStepContainer> postArchSyncPhase) {
        this.postArchSyncPhase = postArchSyncPhase;
    }

    /**
     * Overwrites the file at pathFile with the indented JSON form. Any failure, whether I/O or
     * format, is only logged, so the caller gets no signal and the file may be left partly
     * written.
     */
    public void toJSON(String pathFile) {
        try {
            OutputStream out = new FileOutputStream(pathFile);
            try {
                OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
                JsonWriter writer = new JsonWriter(outSW);
                writer.setIndent("   ");
                toJSON(writer);
                writer.close();
            }
            finally {
                out.close();
            }
        }
        catch (Exception e) {
            Log.e("SyncPhases", "Errore salvataggio JSON");
        }
    }

    /**
     * Writes one object whose keys come in this order: version, start, end, message, then the pre,
     * arch and post arrays. A null scalar field is written as JSON null, which fromJSON reads back
     * through nextStringOrNull.
     */
    public void toJSON(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(ETICHETTA_APP_VERSION).value(GlobalInfo.APPMANAGER_VERSION_CODE);
        writer.name(ETICHETTA_DATA_INIZIO_SYNC).value(getDataInizioSync());
        writer.name(ETICHETTA_DATA_FINE_SYNC).value(getDataFineSync());
        writer.name(ETICHETTA_SYNC_RES_MESSAGE).value(getSyncMsg());
        //preSyncPhase
        writer.name(getNamePreArchSyncPhase());
        // Each element writes its own nested object through SyncStepContainer.toJSON, and an empty
        // list gives [].
        writer.beginArray();
        int i;
        for(i=0; i<preArchSyncPhase.size(); i++) {
            preArchSyncPhase.get(i).toJSON(writer);
        }
        writer.endArray();
        //syncPhase
        writer.name(getNameArchSyncPhase());
        writer.beginArray();
        for(i=0; i<archSyncPhase.size(); i++) {
            archSyncPhase.get(i).toJSON(writer);
        }
        writer.endArray();
        //postSyncPhase
        writer.name(getNamePostArchSyncPhase());
        writer.beginArray();
        for(i=0; i<postArchSyncPhase.size(); i++) {
            postArchSyncPhase.get(i).toJSON(writer);
        }
        writer.endArray();
        //endObject
        writer.endObject();
    }

    /**
     * Loads state from pathFile into this object; a missing file leaves every field as it was, and
     * any read or parse error is logged and swallowed. Setters run as each key is parsed, so a
     * failure midway leaves the fields read before the error already updated.
     */
    public void fromJSON(String pathFile) {
        try {
            File jsonFile = new File(pathFile);
            if (jsonFile.exists()) {
                FileInputStream in = new FileInputStream(pathFile);
                InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
                JsonReader reader = new JsonReader(inSR);
                try {
                    fromJSON(reader);
                }
                catch (Exception e) {
                    // Rethrown so that the outer handler logs it; the finally block below still
                    // closes the input stream first.
                    throw e;
                }
                finally {
                    in.close();
                }
                reader.close();
            }
        }
        catch (Exception e) {
            Log.e("SyncPhases", "Errore caricamento JSON");
        }
    }

    /**
     * Reads one object in the form toJSON produces. Keys may come in any order, an absent key
     * leaves the current value untouched, and a phase key that is present replaces the whole list
     * with a newly built one.
     */
    public void fromJSON(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(ETICHETTA_DATA_INIZIO_SYNC)) {
                setDataInizioSync(nextStringOrNull(reader));
            }
            else if (name.equals(ETICHETTA_DATA_FINE_SYNC)) {
                setDataFineSync(nextStringOrNull(reader));
            }
            else if (name.equals(ETICHETTA_SYNC_RES_MESSAGE)) {
                setSyncMsg(nextStringOrNull(reader));
            }
            else if (name.equals(ETICHETTA_NAME_PRE_ARCH)) {
                setNamePreArchSyncPhase(ETICHETTA_NAME_PRE_ARCH);
                ArrayList<SyncStepContainer> genList = new ArrayList<SyncStepContainer>();
                reader.beginArray();
                // Builds one container per array element; each fromJSON call has to consume
                // exactly its element so that hasNext then sees the next one.
                while (reader.hasNext()) {
                    SyncStepContainer syncStepContainer = new SyncStepContainer();
                    syncStepContainer.fromJSON(reader);
                    genList.add(syncStepContainer);
                }
                reader.endArray();
                setPreArchSyncPhase(genList);
            }
            else if (name.equals(ETICHETTA_NAME_ARCH)) {
                setNameArchSyncPhase(ETICHETTA_NAME_ARCH);
                ArrayList<SyncStepContainer> archList = new ArrayList<SyncStepContainer>();
                reader.beginArray();
                while (reader.hasNext()) {
                    SyncStepContainer syncStepContainer = new SyncStepContainer();
                    syncStepContainer.fromJSON(reader);
                    archList.add(syncStepContainer);
                }
                reader.endArray();
                setArchSync(archList);
            }
            else if (name.equals(ETICHETTA_NAME_POST_ARCH)) {
                setNamePostArchSyncPhase(ETICHETTA_NAME_POST_ARCH);
                ArrayList<SyncStepContainer> allegList = new ArrayList<SyncStepContainer>();
                reader.beginArray();
                while (reader.hasNext()) {
                    SyncStepContainer syncStepContainer = new SyncStepContainer();
                    syncStepContainer.fromJSON(reader);
                    allegList.add(syncStepContainer);
                }
                reader.endArray();
                setPostArchSyncPhase(allegList);
            }
            else {
                // Handles the version key and every other unrecognized key, including a phase name
                // other than the three defaults.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Returns the server-side start marker of the first archive step whose name equals
     * nomeArchivio and whose marker is non-null and non-empty, otherwise dataDefault. Example:
     * with steps [A with "", A with X] and nomeArchivio A the result is X, because the empty
     * marker is passed over; with no match or a null list the result is dataDefault.
     */
    public String getDataInizioSyncServer(String nomeArchivio, String dataDefault) {
        String dataInizioSyncServer = dataDefault;
        if (this.archSyncPhase == null)
            return dataInizioSyncServer;
        for (SyncStepContainer stepContainer : this.archSyncPhase) {
            if ((stepContainer.getName().equals(nomeArchivio) &&
                    stepContainer.getDataInizioSyncServer() != null) &&
                    !stepContainer.getDataInizioSyncServer().equals("")) {
                dataInizioSyncServer = stepContainer.getDataInizioSyncServer();
                break;
            }
        }
        return dataInizioSyncServer;
    }

    /**
     * JsonReader.nextString throws on a JSON null, so the null token is consumed here and mapped
     * to null, matching the way toJSON writes null fields.
     */
    private static String nextStringOrNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

}
