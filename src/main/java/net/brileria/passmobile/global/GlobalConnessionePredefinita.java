/*
 * Saves and restores a "preferred" connection kept in AppManager's installation data. Flagging
 * marks the current installation, login, app and company, then persists them, and resetting clears
 * the installation's flag. At startup the preferred app is searched in a list and opened, or the
 * flag is reset. The stored preferred installation, login and company can also be copied onto the
 * current ones; app lists are then reloaded from a per-company JSON copy, everything is saved, and
 * ListAppActivity is opened.
 */
package net.brileria.passmobile.global;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.JsonManager;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxInstallation;
import net.brileria.passmobile.net.MSxInstallation.App;
import net.brileria.passmobile.net.MSxInstallation.Azienda;
import net.brileria.passmobile.net.MSxInstallation.Login;

public class GlobalConnessionePredefinita {
	
	static String LOG_TAG = "PM_GlobalConnessionePredefinita";
	
	/**
	 * Acts only when both a current installation and a current login exist; otherwise nothing is
	 * flagged or saved.
	 */
	public static void ImpostaAppPreferita(){
		//imposto come preferite installazione, login, app e azienda correnti e salvo
		MSxInstallation Inst;
		App app;
		Login login;
		if (AppManager.getInstance().getCurrentInstallation()!=null){
			Inst = AppManager.getInstance().getCurrentInstallation();
			if (AppManager.getInstance().getCurrentLogin() != null) {
				login = AppManager.getInstance().getCurrentLogin();
				app = AppManager.getInstance().getApp();
				app.setPreferita(true);
				Inst.setPreferita(true);
				// The login's preferred value is its password, which ControllaConnessionePreferita
				// later reads back through getPreferita to set the current password.
				login.setPreferita(login.getPasswordPass());
				AppManager.getInstance().getAzienda().setPreferita(true);

				try {
					// A failed save is only logged, so the flags stay set in memory.
					AppManager.getInstance().saveInstInfoToFile();
				} catch (IOException e) {
					GlobalUtils.log('e',LOG_TAG,e.getMessage() );
				}
			}
		}
	}
	
	public static void ResetAppPreferita(){
		MSxInstallation Inst;

		if (AppManager.getInstance().getCurrentInstallation()!=null){
			Inst = AppManager.getInstance().getCurrentInstallation();
			Inst.resetPreferita();
			try {
				AppManager.getInstance().saveInstInfoToFile();
			} catch (IOException e) {
				GlobalUtils.log('e',LOG_TAG,e.getMessage() );
			}
		}
	}
	
	/***
	 * Controlla l'App preferita e, se presente in applist, la apre; altrimenti resetta le preferenze
	 * @return TRUE se l'App preferita e' stata trovata
	 */
	public static boolean ControllaAppPreferita(ArrayList<App> applist, ListAppActivity controllerListApp){
		// Matches by getCodice; indice counts the items before the match, so for codes X, Y, Z
		// with Y preferred, indice is 1.
		App app = AppManager.getInstance().getAppPreferita();
		if (app != null){
			boolean trovata = false;
			int indice = 0;
			for (App applis : applist){
				if (app.getCodice().compareTo(applis.getCodice())==0){
					trovata = true;
					break;
				}
				indice++;
			}

			if (trovata){
				//APRO DIRETTAMENTE LISTA APPLICAZIONI
				controllerListApp.handleOnItemClickSelection(indice,false);
			} else {
				ResetAppPreferita();
			}
			return trovata;
		}
		return false;
	}

	public static boolean ControllaConnessionePreferita(){
		ArrayList <Object> insta;

		MSxInstallation mInstPred = null;
		Login mLogPred = null;
		Azienda mAzPred = null;


		// Expects exactly installation, login and company at positions 0, 1 and 2; any other size
		// or type leaves a null and the method returns false.
		insta = AppManager.getInstance().getInstallazionePreferita();
		if (insta.size()==3){
			if  (insta.get(0) instanceof MSxInstallation){
				mInstPred = (MSxInstallation)insta.get(0);
			}
			if  (insta.get(1) instanceof Login){
				mLogPred = (Login)insta.get(1);
			}
			if  (insta.get(2) instanceof Azienda){
				mAzPred = (Azienda)insta.get(2);
			}
		}

		if (mInstPred != null && mLogPred!=null && mAzPred != null ) {

			MSxInstallation currentInstallation = AppManager.getInstance().getCurrentInstallation();
			if (currentInstallation != null) {

				Login currentLogin  = AppManager.getInstance().getCurrentLogin();
				if (currentLogin != null ) {

					Azienda currentAzienda = AppManager.getInstance().getAzienda();

					// Copies the preferred connection fields onto the current objects; the domain
					// is trimmed and the password comes from the login's preferred value.
					currentInstallation.isLive = mInstPred.isLive;
					currentInstallation.isSicuro = mInstPred.isSicuro;
					currentInstallation.indirizzo = mInstPred.indirizzo;
					currentInstallation.porta = mInstPred.porta;
					currentInstallation.dominio = mInstPred.dominio.trim();
					currentLogin.setUtentePass(mLogPred.getUtentePass());
					currentLogin.setPasswordPass(mLogPred.getPreferita());

					currentLogin.setIdUtentePass(mLogPred.getIdUtentePass());
					
					currentAzienda.setNome(mAzPred.getNome());
					currentAzienda.setData(mAzPred.getData());

					// Runs after the copied fields are in place, so the channel and paths see the
					// preferred connection.
					AppManager.getInstance().updateChannel();
					AppManager.getInstance().createPaths();

					File file = new File(GlobalSettings.INST_AZIENDA_JSON_PATH);
					if (file.exists()) {
						List inst;
						try{
							// A read failure yields an empty list, so no copy is applied, but the
							// save below still runs.
							inst = JsonManager.LeggiInstallazioniDaJSon(GlobalInfo.APPMANAGER_VERSION_CODE,GlobalSettings.INST_JSON_CIPHER, GlobalSettings.INST_AZIENDA_JSON_PATH);
						}catch(Exception e){
							inst = new ArrayList<MSxInstallation>();
							GlobalUtils.log('e', LOG_TAG, "Errore caricamento installazioni copia:"+ Log.getStackTraceString(e));
						}
						// Only the first installation, and its first login and first company,
						// supply the apps; the current apps are cleared first.
						MSxInstallation copy_installation = inst.isEmpty() ? null : (MSxInstallation)inst.get(0);
						if (copy_installation!=null){
							AppManager.getInstance().clearApps();

							List readSimpleUnionApps = copy_installation.getLogins().get(0).getAziende().get(0).getUnionApps();

							AppManager.getInstance().getAzienda().setUnionApps(readSimpleUnionApps);


							List lista2 = copy_installation.getLogins().get(0).getAziende().get(0).getApps();
							AppManager.getInstance().getAzienda().setApps(lista2);
							currentInstallation.CopyInstallation(copy_installation);

							Login copy_login = copy_installation.getLogins().get(0);
							currentLogin.CopyLogin(copy_login);



						}
					}
					try {
						AppManager.getInstance().saveInstInfoToFile();
					}catch(Exception e){
						GlobalUtils.log('e', LOG_TAG, "Errore saveInstInfoToFile" + Log.getStackTraceString(e));
					}

					// Checked again after saving: on a first call with no company copy, nothing is
					// reloaded and the copy is created here, so later calls reload apps from it.
					if (!file.exists()) {
						try {
							MFileHandler.copy(GlobalSettings.INST_JSON_PATH, GlobalSettings.INST_AZIENDA_JSON_PATH);
						} catch (Exception e) {
							GlobalUtils.log('e', LOG_TAG, "Errore copiaInstInfoToFile in Azienda:" + Log.getStackTraceString(e));
						}
					}
					// Only this path opens the app list and returns true.
					Intent i = new Intent(GuiHandler.getInstance().getCurrentActivity(),ListAppActivity.class);
					GuiHandler.getInstance().getCurrentActivity().startActivity(i);

					return true;
				}
			}
		}



		// Reached when the preferred triple is incomplete or there is no current installation or
		// login.
		return false;
	}
}
