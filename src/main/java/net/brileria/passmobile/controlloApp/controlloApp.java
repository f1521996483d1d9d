/*
 * Runs control-app events (new app, modify app, app removal, post-sync) inside the shared
 * MxRuntime. eseguiEvento first loads the control-app collage when none is loaded, and keeps the
 * handle mlpm that every Sprix variable read and write uses. It then fires the event only if the
 * collage has a label for it. Before firing, it writes the event's data into the runtime
 * variables; after a post-sync event it reads back a button text and a menu. Sync results build up
 * in mPostSyncApp through the addPostSyncApp calls, except while the installation flag is set, and
 * every event clears that flag.
 */
package net.brileria.passmobile.controlloApp;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuInnerApp;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

import org.json.JSONArray;

/**
 * Singleton whose fields carry state from one event to the next, including mlpm and the sync
 * results collected before a post-sync event.
 */
public class controlloApp {
	
	/**
	 * Set just before the event variables are written and cleared after the read-back in
	 * eseguiEvento; an exception in between leaves it true.
	 */
	private boolean mEventoInCorso = false;
	/**
	 * Stays 0 until the first runtime initialization in eseguiEvento. That initialization happens
	 * only when the runtime has no collages, so a later event reuses the handle already stored
	 * here.
	 */
	private long mlpm = 0;
    private static final String LOG_TAG = "controlloApp";
	/**
	 * While true, the addPostSync* methods drop their input.
	 */
	private boolean minstallazione = false;

	public static controlloApp instance = null;

	/**
	 * Creates the instance on the first call; the null check is not synchronized.
	 */
	public static controlloApp getInstance() {
		if(instance == null)
			instance = new controlloApp();

		return instance;
	}

	controlloApp() {
		
	}

	public void setInstallazione(){
		minstallazione = true;
	}

	/**
	 * Clears the data of each holder that exists but keeps the holder objects; null holders are
	 * skipped.
	 */
	public void reset(){
		if(mModificaApp != null)
			mModificaApp.resetVar();
		
		if(mNuovaApp != null)
			mNuovaApp.resetVar();
		
		if(mEliminaApp != null)
			mEliminaApp.resetVar();
		
		if(mPostSyncApp != null)
			mPostSyncApp.resetVar();
	}
	
	private boolean visualizzaPulsanteEsitoSync(){
		return (mPostSyncApp != null) ? mPostSyncApp.visualizzaPulsanteEsitoSync() : false;
	}
	
	/**
	 * The button is added only when getButtonSync has read back both a non-empty text and a
	 * non-empty menu. Both are copied into final locals, so a click opens the menu captured at
	 * this moment and then closes the left menu.
	 */
	public void aggiungiPulsanteEsitoSync(DialogView dialog){
		if(mPostSyncApp != null){
			final String title = mPostSyncApp.getTestoButton();
			final String sprix = mPostSyncApp.getOpenMenu();
			if (title.compareTo("") != 0 && (sprix.compareTo("") != 0)){
				dialog.setNegativeButton(title, new Runnable() {
							public void run() {
								LeftMenuInnerApp left = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
								left.OpenMenu(sprix);
								left.closeMenu();
							}
						});
			}
		}
	}
	
	/**
	 * Event handling counts as configured only when both GlobalInfo control-app names are
	 * non-empty; eseguiEvento and esisteEvento both depend on this check.
	 */
	public boolean isEventoInizializzato(){
		return (GlobalInfo.CONTROLLOAPP_FILE_NAME.compareTo("") != 0 && GlobalInfo.CONTROLLOAPP_NAME.compareTo("") != 0) ? true : false;
	}
	
	public boolean isEventoInCorso(){
		return mEventoInCorso;
	}
	
	public void setEventoInCorso(){
		mEventoInCorso = true;
	}

	/**
	 * Clears the index-0 variables, including the element count and the two values getButtonSync
	 * reads back. This keeps a previous event's values out of the next one.
	 */
	private void resetVarSprix(){
		MxRuntime instance = MxRuntime.getRuntime();
		instance.setVarStruSprixDouble(mlpm, 2866, 0, 0, 0, 0.0);
		instance.setVarStruSprixString(mlpm, 2858, 0, 0, 0, "");
		instance.setVarStruSprixString(mlpm, 2859, 0, 0, 0, "");
		instance.setVarStruSprixString(mlpm, 2860, 0, 0, 0, "");
		instance.setVarStruSprixString(mlpm, 2869, 0, 0, 0, "");
		instance.setVarStruSprixString(mlpm, 2870, 0, 0, 0, "");
	}

	
	public void eseguiEventoNuovaApp(){
		eseguiEvento("NUOVA_APP", null);
	}

	public void eseguiEventoModificaApp(){
		eseguiEvento("MODIFICA_APP", null);
	}
	
	/**
	 * Does nothing unless at least one sync element has been collected.
	 */
	public void eseguiEventoPostSync(){
		if (mPostSyncApp != null && mPostSyncApp.getNumeroElementiAppSync() > 0)
			eseguiEvento("POST_SYNC_APP", null); 
	}
	
	private void inizializzaVariabiliEventoNuovaApp(){
		MxRuntime instanceRuntime = MxRuntime.getRuntime();
		resetVarSprix();
		
		// Each event builds a fresh holder that replaces the previous one, then copies its code
		// and version into the runtime.
		mNuovaApp = new controlloAppVar();
		instanceRuntime.setVarStruSprixString(mlpm, 2858, 0, 0, 0, mNuovaApp.getCodApp());
		instanceRuntime.setVarStruSprixString(mlpm, 2859, 0, 0, 0, mNuovaApp.getVersApp());
	}
	
	private void inizializzaVariabiliEventoEliminaApp(){
		MxRuntime instanceRuntime = MxRuntime.getRuntime();
		resetVarSprix();
		
		mEliminaApp = new controlloAppVar();
		instanceRuntime.setVarStruSprixString(mlpm, 2858, 0, 0, 0, mEliminaApp.getCodApp());
		instanceRuntime.setVarStruSprixString(mlpm, 2859, 0, 0, 0, mEliminaApp.getVersApp());
	}
	
	private void inizializzaVariabiliEventoModificaApp(){
		MxRuntime instanceRuntime = MxRuntime.getRuntime();
		resetVarSprix();

		mModificaApp = new controlloAppVar();
		instanceRuntime.setVarStruSprixString(mlpm, 2858, 0,0,0, mModificaApp.getCodApp());
		instanceRuntime.setVarStruSprixString(mlpm, 2859, 0,0,0, mModificaApp.getVersApp());
		instanceRuntime.setVarStruSprixString(mlpm, 2860, 0,0,0, mModificaApp.getVersPrecApp());
	}
	
	/**
	 * Rows are written from index 1, so element i goes to row i+1 and index 0 stays for the scalar
	 * values. A null element leaves its row unwritten, but the count still equals the full element
	 * total; for example, 3 elements fill rows 1 to 3 and set the count to 3.0.
	 */
	private void inizializzaVariabiliEventoPostSync(){
		resetVarSprix();

		if (mPostSyncApp != null && mPostSyncApp.getNumeroElementiAppSync()>0){
			MxRuntime instanceRuntime = MxRuntime.getRuntime();
			for(int i=0; i < mPostSyncApp.getNumeroElementiAppSync(); i++){
				controlloAppSync appSync = mPostSyncApp.getElementoAppSync(i);
				if (appSync != null){
					instanceRuntime.setVarStruSprixString(mlpm, 2861, i+1,0,0, appSync.getTypeop());
					instanceRuntime.setVarStruSprixString(mlpm, 2862, i+1,0,0, appSync.getTypekey());
					instanceRuntime.setVarStruSprixString(mlpm, 2863, i+1,0,0, appSync.getKey());
					instanceRuntime.setVarStruSprixString(mlpm, 2864, i+1,0,0, appSync.getKeynew());
					instanceRuntime.setVarStruSprixString(mlpm, 2865, i+1,0,0, appSync.getErr());
				}
			}

			instanceRuntime.setVarStruSprixString(mlpm, 2858, 0,0,0, mPostSyncApp.getCodApp());
			instanceRuntime.setVarStruSprixString(mlpm, 2859, 0,0,0, mPostSyncApp.getVersApp());
			instanceRuntime.setVarStruSprixDouble(mlpm, 2866, 0,0,0, mPostSyncApp.getNumeroElementiAppSync());
		}
		
	}

	/**
	 * Does its work only when the file name is null, which eseguiEvento forces for ELIMINA_APP.
	 * The app being removed then has its channel, paths, directories and info loaded before the
	 * event. The runtime is set up for ARC only if the event is configured and ARC is not yet
	 * initialized.
	 */
	private void controllaInizializzazioneApp(MSxInstallation.App appToUninstall) {
		if (GlobalInfo.CONTROLLOAPP_FILE_NAME == null){
			MxRuntime runtime = MxRuntime.getRuntime();

			AppManager appManager = AppManager.getInstance();
			appManager.setApp(appToUninstall);
			appManager.updateChannel();
			appManager.createPaths();
			appManager.inizializzaApp();

			boolean forDownloaderZip = false;
			MSxChannel.getInstance().updateAppDirs(new File(GlobalSettings.APP_PATH), forDownloaderZip);

			AppManager.getInstance().inizializzaAppInfo();
			
			if(isEventoInizializzato() && !runtime.isArcInitialized())
				AppManager.getInstance().initRuntimeForArc(runtime);
		}
		
	}
	
	/**
	 * Runs after the event has executed and reuses one ValVarStructList for both reads.
	 */
	private void getButtonSync(){
		if (mPostSyncApp != null && mPostSyncApp.getNumeroElementiAppSync()>0){
			MxRuntime instanceRuntime = MxRuntime.getRuntime();

			MxRuntime.ValVarStructList valore = new MxRuntime.ValVarStructList();
			instanceRuntime.getVarStruSprixString(mlpm, 2869, 0, 0, 0, valore);
			mPostSyncApp.setTestoButton(valore.getString(2869, 0,0,0));

			instanceRuntime.getVarStruSprixString(mlpm, 2870, 0, 0, 0, valore);
			mPostSyncApp.setOpenMenu(valore.getString(2870, 0,0,0));
		}
	}

	//appToUninstall used only for ELIMINA_APP
	private void eseguiEvento(String tipo, MSxInstallation.App appToUninstall) {
		// Clears the installation flag on every event, so later sync results are recorded again.
		minstallazione = false;
		if(tipo.compareTo("ELIMINA_APP") == 0) {
			GlobalInfo.CONTROLLOAPP_FILE_NAME = null;//Force reinitialization
			controllaInizializzazioneApp(appToUninstall);
		}
		MxRuntime instanceRuntime = MxRuntime.getRuntime();
		if (isEventoInizializzato()){
			// The control-app collage is loaded only when the runtime holds no collages; if
			// loading fails, the whole event is dropped.
			if(instanceRuntime.isCollagesEmpty()){
				boolean lresult = initRuntimeForControlloApp(instanceRuntime, GlobalInfo.CONTROLLOAPP_NAME, GlobalInfo.CONTROLLOAPP_FILE_NAME);
				if(!lresult) {
					return;
				}
				mlpm = instanceRuntime.getLpmCollageControlloAppMobile();
			}
		}
		
		// esisteEvento re-checks the configuration, so an unconfigured setup never reaches the
		// branches below.
		boolean controllo = esisteEvento(tipo);
		if (controllo){
			mEventoInCorso = true;
			if (tipo.compareTo("POST_SYNC_APP") == 0){
				inizializzaVariabiliEventoPostSync();
			}
			else if (tipo.compareTo("NUOVA_APP") == 0){
				inizializzaVariabiliEventoNuovaApp();
			}
			else if (tipo.compareTo("ELIMINA_APP") == 0){
				inizializzaVariabiliEventoEliminaApp();
			}
			else if (tipo.compareTo("MODIFICA_APP") == 0){
				inizializzaVariabiliEventoModificaApp();
			}
			
			// Variables must be written before this call, and the post-sync button values can only
			// be read after it.
			instanceRuntime.eseguiEventoSprixCollageControlloApp(tipo, "", 0);
			
			if (tipo.compareTo("POST_SYNC_APP") == 0){
				getButtonSync();
			}
			mEventoInCorso = false;
			
		}
		
	}
	
	/**
	 * Resolves the event type to a label and checks that a loaded collage contains it. The result
	 * is forced to false when event handling is not configured, even if the label exists.
	 */
	public boolean esisteEvento(String tipoevento){
		boolean controllo = false;

		String labelEventoShow = MxRuntime.getLabelFromEvent(tipoevento, "");

		MxRuntime instanceRuntime = MxRuntime.getRuntime();
		boolean resu = instanceRuntime.esisteLabelCollages(labelEventoShow);
		if (resu){
			controllo = true;
		}
		
		controllo = (isEventoInizializzato()) ? controllo : false;
		
		return controllo;
	}

	/**
	 * Wraps the single name pair in lists for initRuntimeForSprix. Any exception is logged and
	 * turned into a false return.
	 */
	public boolean initRuntimeForControlloApp(MxRuntime runtime, String nomeControlloApp, String nomeFileControlloApp){
		ArrayList<String> nomeControlloAppList = new ArrayList<String>();
		nomeControlloAppList.add(nomeControlloApp);
		ArrayList<String> nomeFileControlloAppList = new ArrayList<String>();
		nomeFileControlloAppList.add(nomeFileControlloApp);

		boolean result = true;
		try {
			AppManager appManager = AppManager.getInstance();
			appManager.initRuntimeForSprix(runtime, nomeControlloAppList, nomeFileControlloAppList, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Eccezione log: " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * One holder per event type. mPostSyncApp also gathers sync results between events and is
	 * created lazily by the add methods below.
	 */
	private controlloAppVar mNuovaApp = null; 
	private controlloAppVar mEliminaApp = null;
	private controlloAppVar mModificaApp = null;
	private controlloAppVar mPostSyncApp = null;

    /**
     * Creates the post-sync holder on first use; while an installation is flagged, the error is
     * dropped.
     */
    public void addPostSyncAppErrorSign(String nomefile, String errore, String codiceArchivio, controlloAppTipoOperazione tipoOperazione){
		if(!minstallazione) {
			if (mPostSyncApp == null)
				mPostSyncApp = new controlloAppVar();

			mPostSyncApp.addErrorSign(nomefile, errore, codiceArchivio, tipoOperazione);
		}
    }

	public void addPostSyncApp(JSONArray jsonArray, String codiceArchivio, controlloAppTipoOperazione tipoOperazione) {
		if(!minstallazione) {
			if (mPostSyncApp == null)
				mPostSyncApp = new controlloAppVar();

			mPostSyncApp.elaboraJsonRisultatoSync(jsonArray, codiceArchivio, tipoOperazione);
		}
	}
	
	public void addPostSyncApp(String jsonStringa, String codiceArchivio, controlloAppTipoOperazione tipoOperazione) {
		if(!minstallazione) {
			if (mPostSyncApp == null)
				mPostSyncApp = new controlloAppVar();

			mPostSyncApp.elaboraJsonRisultatoSync(jsonStringa, codiceArchivio, tipoOperazione);
		}
	}
	
	/**
	 * Returns an empty string when no post-sync data has been collected.
	 */
	public String getNumeroOrdineDopoSincronizzazione(int numeroPreSync, int serie, String sigla){
		return (mPostSyncApp != null) ? mPostSyncApp.getNumeroOrdineDopoSincronizzazione(numeroPreSync, serie, sigla) : "" ;
	}
	
	public boolean isDocumentoinErrore(int numeroPreSync, int serie, String sigla){
		return (mPostSyncApp != null) ? mPostSyncApp.isDocumentoinErrore(numeroPreSync, serie, sigla) : false ;
	}
}
