/*
 * Keeps the app's settings as string key–value pairs in an ordered in-memory map, seeded with
 * defaults and then overlaid with values read from a flat JSON object file at
 * GlobalSettings.INNERAPP_PREFERENCES_PATH. One shared instance is reached through getInstance,
 * and the constructor loads only when AppManager already has an app, because the defaults need
 * that app's inner state. Typed getters and setters read and write the map. Only
 * setDimensioneCarattere, saveInnerState and setLastSync with save set to true write the file at
 * once; every other setter changes memory until saveInnerPreference rewrites the whole map. A
 * callback registered for the last-sync key runs after each setLastSync.
 */
package net.brileria.passmobile;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;

public class Preferences {

	/**
	 * Stored as the string form of GlobalInfo.APPMANAGER_VERSION_CODE, both among the defaults and
	 * by saveVersion.
	 */
	public static final String JSON_ETICHETTA_VERSION = "versione";	

	private static String LOG_TAG = "PM_Preferences";
    
    // Preferenze per il salvataggio su Json
    public static String SalvaFiltriCategorieListe = "salvafiltricategorieliste";
    public static String SalvaProprietaListe = "salvaproprietaliste";
    public static String SalvaLocalizzazione = "salvalocalizzazione";
    /**
     * Font size is kept as a string; both the default and the getter fallback are "100".
     */
    public static String DimensioneCarattere = "dimensionecarattere";

    public static String PREF_LIST_SHOWTYPE_DEFAULT = "";
    public static String PREF_LIST_SHOWTYPE_ELENCO = "ELENCO";
    public static String PREF_LIST_SHOWTYPE_FLUSSO = "FLUSSO";
    public static String PREF_LIST_SHOWTYPE_GRIGLIA = "GRIGLIA";

    /**
     * JSON keys under which the list and taglie display modes are stored; their values are the
     * PREF_LIST_SHOWTYPE_* and PREF_TAGLIE_SHOWTYPE_* constants.
     */
    public static String PREF_JSON_LIST_SHOWTYPE_N = "show_type_list";
    public static String PREF_JSON_TAGLIE_SHOWTYPE_N = "show_type_taglie";

    public static String PREF_TAGLIE_SHOWTYPE_RIDOTTA = "RIDOTTA";
    public static String PREF_TAGLIE_SHOWTYPE_ESPANSA = "ESPANSA";
    public static String PREF_TAGLIE_SHOWTYPE_DEFAULT = PREF_TAGLIE_SHOWTYPE_RIDOTTA;

    public static String JSON_ETICHETTA_INNER_STATE = "stato";
    public static String JSON_ETICHETTA_LOG = "log";
    public static String JSON_ETICHETTA_DEVELOPER_MODE = "developer_mode";
    public static String JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS = "download_attachments";
    public static String JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS = "sync_only_not_empty_fields";

    /**
     * Defaults are stored through toString as "true" or "false" and read back with
     * Boolean.parseBoolean.
     */
    private static final Boolean DEFAULT_DOWNLOAD_ATTACHMENTS = true;
    private static final Boolean DEFAULT_LOG = false;
	private static final Boolean DEFAULT_DEVELOPER_MODE = false;
	private static final Boolean DEFAULT_SYNC_ONLY_NOT_EMPTY_FIELDS = false;

    /**
     * Insertion order is kept, so toJson writes the default keys first, in seeding order, followed
     * by any extra keys that came only from the file.
     */
    private LinkedHashMap<String, String> innerPreferences;
    /**
     * Created empty in the constructor and handed out by getExternPreferences; nothing else in
     * this class reads or fills it.
     */
    private HashMap<String, String> externPreferences;
    /**
     * Assigned on the first getInstance call; unloadInnerPreferences empties this object but
     * leaves the reference in place.
     */
    public static Preferences instance = null;
    private Context context;
    
    /**
     * The constructor reads AppManager and GuiHandler state when it runs, so whether preferences
     * are loaded depends on when this is first called.
     */
    public static Preferences getInstance() {
        if (instance == null)
            instance = new Preferences();
        return instance;
    }

    /**
     * Callbacks keyed by preference key; only the last-sync key is used. The map is null until
     * setLastSyncRunnable and is reset to null by unloadInnerPreferences.
     */
    private HashMap<String, Runnable> innerPreferencesChangeRunnables;

	/**
	 * Any exception is logged and swallowed, so fields assigned after the failing step stay null.
	 */
	public Preferences() {
		try {
			this.innerPreferences = new LinkedHashMap<String, String>();
			// Without an app the map stays empty, because seeding defaults calls
			// getApp().getInnerState().
			if (AppManager.getInstance().getApp() != null)
                loadInnerPreference(true);
			externPreferences = new HashMap<String, String>();
            if (GuiHandler.getInstance().getInnerAppActivity()!=null)
			    context = GuiHandler.getInstance().getInnerAppActivity().getApplicationContext();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Errore caricamento Preference in costruttore");
		}
	} 

	/**
	 * Rewrites the whole map through toJson; I/O errors are only logged, so callers cannot tell
	 * that the save failed.
	 */
	public void saveInnerPreference() {
		try {
            toJson();
		} catch (Exception e) {
            Log.e(LOG_TAG, "Errore salvataggio Preference");
		}
	}

    /**
     * After this, getters return null or false until loadInnerPreference runs again, except
     * getDimensioneCarattere, which falls back to "100".
     */
    public void unloadInnerPreferences(){
        this.innerPreferences = new LinkedHashMap<String, String>();
        this.innerPreferencesChangeRunnables = null;
    }

	/**
	 * Defaults are put first and the file is read after them, so any key present in the file
	 * overrides its default and keys missing from the file keep their defaults.
	 */
	public void loadInnerPreference(boolean useDefault) {
        boolean setDefaultBefore = true;
        if (useDefault && setDefaultBefore){
            innerPreferences.put(JSON_ETICHETTA_VERSION, GlobalInfo.APPMANAGER_VERSION_CODE + "");
            // Needs a non-null app whenever useDefault is true.
            innerPreferences.put(JSON_ETICHETTA_INNER_STATE, AppManager.getInstance().getApp().getInnerState());
            innerPreferences.put(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N, GlobalInfo.PREF_LABELFORM_POSITION_TOP);
            innerPreferences.put(PREF_JSON_LIST_SHOWTYPE_N, PREF_LIST_SHOWTYPE_DEFAULT);
            innerPreferences.put(PREF_JSON_TAGLIE_SHOWTYPE_N, PREF_TAGLIE_SHOWTYPE_DEFAULT);
            innerPreferences.put(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N, GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT);
            innerPreferences.put(GlobalInfo.PREF_JSON_LAST_APP_UPD_N, GlobalInfo.PREF_APP_LAST_UPD_DATA_DEFAULT);
            innerPreferences.put(JSON_ETICHETTA_LOG, DEFAULT_LOG.toString());
            innerPreferences.put(JSON_ETICHETTA_DEVELOPER_MODE, DEFAULT_DEVELOPER_MODE.toString());
            innerPreferences.put(JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS, DEFAULT_DOWNLOAD_ATTACHMENTS.toString());
            innerPreferences.put(JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS, DEFAULT_SYNC_ONLY_NOT_EMPTY_FIELDS.toString());
            innerPreferences.put(SalvaFiltriCategorieListe, "true");
            innerPreferences.put(SalvaLocalizzazione, "false");
            innerPreferences.put(SalvaProprietaListe, "true");
            innerPreferences.put(DimensioneCarattere, "100");
        }

		try {
			File f = new File(GlobalSettings.INNERAPP_PREFERENCES_PATH);
			// With no file, the map keeps only the defaults, if any were put.
			if (f.exists()) {
				fromJson();
                // Pushes the stored inner state back into the app so that the app and the file
                // agree after loading.
                if ((innerPreferences.containsKey(JSON_ETICHETTA_INNER_STATE))&&(AppManager.getInstance().getApp() != null)) {
					AppManager.getInstance().getApp().setInnerState(innerPreferences.get(JSON_ETICHETTA_INNER_STATE));
				}
			}
		} catch (Exception e) {
            // Keys read before a parse error stay in the map, so a partly corrupt file still
            // overrides some defaults.
            Log.e(LOG_TAG, "Errore caricamento Preference");
		}

        if (useDefault && !setDefaultBefore){
            if (!innerPreferences.containsKey(JSON_ETICHETTA_VERSION))
                innerPreferences.put(JSON_ETICHETTA_VERSION, GlobalInfo.APPMANAGER_VERSION_CODE + "");
            if (!innerPreferences.containsKey(JSON_ETICHETTA_INNER_STATE))
                innerPreferences.put(JSON_ETICHETTA_INNER_STATE, AppManager.getInstance().getApp().getInnerState());
            if (!innerPreferences.containsKey(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N))
                innerPreferences.put(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N, GlobalInfo.PREF_LABELFORM_POSITION_TOP);
            if (!innerPreferences.containsKey(PREF_JSON_LIST_SHOWTYPE_N))
                innerPreferences.put(PREF_JSON_LIST_SHOWTYPE_N, PREF_LIST_SHOWTYPE_DEFAULT);
            if (!innerPreferences.containsKey(PREF_JSON_TAGLIE_SHOWTYPE_N))
                innerPreferences.put(PREF_JSON_TAGLIE_SHOWTYPE_N, PREF_TAGLIE_SHOWTYPE_DEFAULT);
            if (!innerPreferences.containsKey(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N))
                innerPreferences.put(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N, GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT);
            if (!innerPreferences.containsKey(GlobalInfo.PREF_JSON_LAST_APP_UPD_N))
                innerPreferences.put(GlobalInfo.PREF_JSON_LAST_APP_UPD_N, GlobalInfo.PREF_APP_LAST_UPD_DATA_DEFAULT);
            if (!innerPreferences.containsKey(JSON_ETICHETTA_LOG))
                innerPreferences.put(JSON_ETICHETTA_LOG, DEFAULT_LOG.toString());
			if (!innerPreferences.containsKey(JSON_ETICHETTA_DEVELOPER_MODE))
				innerPreferences.put(JSON_ETICHETTA_DEVELOPER_MODE, DEFAULT_DEVELOPER_MODE.toString());
            if (!innerPreferences.containsKey(JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS))
                innerPreferences.put(JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS, DEFAULT_DOWNLOAD_ATTACHMENTS.toString());
			if (!innerPreferences.containsKey(JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS))
				innerPreferences.put(JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS, DEFAULT_SYNC_ONLY_NOT_EMPTY_FIELDS.toString());
            if (!innerPreferences.containsKey(DimensioneCarattere))
                innerPreferences.put(DimensioneCarattere, "100");

        }
	}

    /**
     * Stores the int as a string and writes the file immediately.
     */
    public void setDimensioneCarattere(int dimensione){
        innerPreferences.put(DimensioneCarattere, String.valueOf(dimensione));
        saveInnerPreference();
    }

    public String getDimensioneCarattere(){
        String value = innerPreferences.get(DimensioneCarattere);
        if (value==null)
            value = "100";
        return value;
    }
	
	/**
	 * Reads one flat JSON object and merges each entry into the existing map, overwriting matching
	 * keys and keeping the others. JsonReader.nextString also accepts numbers, but a boolean, null
	 * or nested value throws. Returns the live map, not a copy.
	 */
	public LinkedHashMap<String, String> fromJson() throws IOException {

        String namePref;

        if (new File(GlobalSettings.INNERAPP_PREFERENCES_PATH).exists()) {
            FileInputStream in = new FileInputStream(GlobalSettings.INNERAPP_PREFERENCES_PATH);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            try {
            reader.beginObject();

            while (reader.hasNext()) {
                namePref = reader.nextName();
                innerPreferences.put(namePref, reader.nextString());
            }

            reader.endObject();
            } finally {
                // Closing in finally releases the file even when parsing throws.
                reader.close();
                in.close();
            }
        }

        return innerPreferences;
    }

    /**
     * FileOutputStream truncates the file, so the result holds exactly the current map, with every
     * value written as a string and indented by three spaces.
     */
    public void toJson() throws IOException {

        OutputStream out = new FileOutputStream(GlobalSettings.INNERAPP_PREFERENCES_PATH);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");

        String key;
        Set<String> keys = innerPreferences.keySet();

        writer.beginObject();

        // Iteration follows the LinkedHashMap insertion order.
        for (Object k : keys) {
            key = (String) k;
            writer.name(key).value(innerPreferences.get(key));
        }

        writer.endObject();
        writer.close();
    }
	
	/**
	 * Returns the live map, so changes made through it are saved on the next toJson.
	 */
	public HashMap<String, String> getInnerPreferences() {
		return this.innerPreferences;
	}
	
	public HashMap<String, String> getExternPreferences() {
		return this.externPreferences;
	}

    public Boolean getSalvaFiltriCategorie() {
        // True only for exactly "true", since compareTo is case-sensitive: "TRUE" gives false
        // here, whereas the parseBoolean getters would give true. A missing key gives false.
        return this.innerPreferences.get(SalvaFiltriCategorieListe)!=null && this.innerPreferences.get(SalvaFiltriCategorieListe).compareTo("true")==0;
    }

    public Boolean getSalvaProprieta() {
        return this.innerPreferences.get(SalvaProprietaListe)!=null && this.innerPreferences.get(SalvaProprietaListe).compareTo("true")==0;
    }

    public Boolean getSalvaLocalizzazione() {
        return this.innerPreferences.get(SalvaLocalizzazione)!=null && this.innerPreferences.get(SalvaLocalizzazione).compareTo("true")==0;
    }

    /**
     * Memory only; saveInnerPreference is needed to persist the change.
     */
    public void saveVersion() {
        innerPreferences.put(JSON_ETICHETTA_VERSION, GlobalInfo.APPMANAGER_VERSION_CODE + "");
    }

    /**
     * Needs a non-null app, and saves immediately.
     */
    public void saveInnerState() {
        innerPreferences.put(JSON_ETICHETTA_INNER_STATE, AppManager.getInstance().getApp().getInnerState());
        saveInnerPreference();
    }

    /**
     * Memory only until the next save.
     */
    public void setLabelPosition(String labelPosition){
        innerPreferences.put(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N, labelPosition);
    }

    /**
     * The callback runs on the calling thread whether or not the value was saved.
     */
    public void setLastSync(String lastSync, boolean save){
        innerPreferences.put(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N, lastSync);
        if (save)
            saveInnerPreference();

        Runnable changeRunnable = getLastSyncRunnable();
        if (changeRunnable!=null)
            changeRunnable.run();
    }

    public String getLastSyncDate() {
        return getLastSyncDate(false);
    }
    /**
     * Only a 19-character value other than the default is cut, to its first 16 characters,
     * dropping the last three; the default, null and other lengths come back unchanged.
     */
    public String getLastSyncDate(boolean withoutSeconds) {
        String dataUltimaSincronizzazione = innerPreferences.get(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N);
        if (withoutSeconds && dataUltimaSincronizzazione!=null && !dataUltimaSincronizzazione.equals(GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT) && dataUltimaSincronizzazione.length()==19)
            dataUltimaSincronizzazione = dataUltimaSincronizzazione.substring(0,16);
        return dataUltimaSincronizzazione;
    }
    
    public void setSalvaFiltriCategorie(Boolean salvafiltri) {
        this.innerPreferences.put(SalvaFiltriCategorieListe, salvafiltri.toString());
    }
    
    public void setSalvaProprieta(Boolean salvaproprieta) {
        this.innerPreferences.put(SalvaProprietaListe, salvaproprieta.toString());
    }
    
    public void setSalvaLocalizzazione(Boolean salvalocalizzazione) {
        this.innerPreferences.put(SalvaLocalizzazione, salvalocalizzazione.toString());
    }

    /**
     * Returns null when no callbacks are registered or none exists for the last-sync key.
     */
    private Runnable getLastSyncRunnable(){
        if (innerPreferencesChangeRunnables!=null){
            Runnable runnable = innerPreferencesChangeRunnables.get(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N);
            if (runnable!=null)
                return runnable;
        }

        return null;
    }

    /**
     * A new registration replaces the previous one; passing null leaves setLastSync with nothing
     * to run.
     */
    public void setLastSyncRunnable(Runnable changeRunnable){
        if (this.innerPreferencesChangeRunnables==null)
            this.innerPreferencesChangeRunnables = new HashMap<>();
        this.innerPreferencesChangeRunnables.put(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N, changeRunnable);
    }

    /**
     * Memory only until the next save.
     */
    public void setLastUpd(String lastUpd){
        innerPreferences.put(GlobalInfo.PREF_JSON_LAST_APP_UPD_N, lastUpd);
    }

    public void setLogEnabled(Boolean logEnabled){
        innerPreferences.put(JSON_ETICHETTA_LOG, logEnabled.toString());
    }

    /**
     * parseBoolean ignores case, and null or any other text gives false.
     */
    public Boolean getLogEnabled(){
        return Boolean.parseBoolean(innerPreferences.get(JSON_ETICHETTA_LOG));
    }

	public void setDeveloperModeEnabled(Boolean developerModeEnabled){
		innerPreferences.put(JSON_ETICHETTA_DEVELOPER_MODE, developerModeEnabled.toString());
	}

	public Boolean getDeveloperModeEnabled(){
		return Boolean.parseBoolean(innerPreferences.get(JSON_ETICHETTA_DEVELOPER_MODE));
	}

	/**
	 * May be null once the map has been unloaded.
	 */
	public String getShowTypeList() {
        return getInnerPreferences().get(PREF_JSON_LIST_SHOWTYPE_N);
    }

    public String getShowTypeTaglie() {
        return getInnerPreferences().get(PREF_JSON_TAGLIE_SHOWTYPE_N);
    }

    /**
     * Defaults to true when seeded, but a missing key, as after unloadInnerPreferences, gives
     * false.
     */
    public Boolean isDownloadAttachmentsEnabled(){
        return Boolean.parseBoolean(innerPreferences.get(JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS));
    }

    public void setDownloadAttachmentsEnabled(Boolean downloadAttachmentsEnabled){
        innerPreferences.put(JSON_ETICHETTA_DOWNLOAD_ATTACHMENTS, downloadAttachmentsEnabled.toString());
    }

	/**
	 * Same parsing as getLogEnabled; a missing key gives false, which matches this key's seeded
	 * default.
	 */
	public Boolean isSyncOnlyNotEmptyFields(){
		return Boolean.parseBoolean(innerPreferences.get(JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS));
	}

	public void setSyncOnlyNotEmptyFields(Boolean syncOnlyNotEmptyFieldsEnabled){
		innerPreferences.put(JSON_ETICHETTA_SYNC_ONLY_NOT_EMPTY_FIELDS, syncOnlyNotEmptyFieldsEnabled.toString());
	}
}
