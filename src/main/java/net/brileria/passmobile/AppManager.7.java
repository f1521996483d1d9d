package net.brileria.passmobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.brileria.passmobile.activity.SignActivity;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * This class holds the current installation, login, azienda and app, and pushes them into
 * MSxChannel according to statoInstallazione.
 */
public class AppManager {

    public static String LOG_TAG = "PM_AppManager";
    public MSxInstallation.App _app;
    private MSxInstallation.Azienda _azienda;
    private MSxChannel _channel;
    private MSxInstallation _currentInstallation;
    private MSxInstallation.Login _currentLogin;
    private int statoInstallazione = 0;

    // <editor-fold desc="Gestione Path *******************************************************************************************">
    public void createPaths() {
        // inizializzo i percorsi dei file
        GlobalSettings.INST_JSON_PATH = this.getPathInsideRoot("passmobile.json");
        GlobalSettings.INST_AZIENDA_JSON_PATH = this.getPathInsideAzienda("passmobile.json");
        GlobalSettings.SYSERR_JSON_PATH = this.getPathInsideRoot("syserr.json");
        GlobalSettings.SYNC_JSON_PATH = this.getPathInsideRoot("sync.json");
    }

    public String getRootPath() {
        return MSxChannel.getInstance()._rootDirPath;
    }

    public String getPathInsideRoot(String nomeFile) {
        return MSxChannel.getInstance()._rootDirPath + File.separator + nomeFile;
    }

    /**
     * When the download directory is null or empty, the bare file name is returned, which gives a
     * relative path.
     */
    public String getPathInsideAzienda(String nomeFile) {
        String pathFile = "";
        if ((MSxChannel.getInstance()._appDownloadDirPath != null) && (MSxChannel.getInstance()._appDownloadDirPath.length() > 0)) {
            pathFile = MSxChannel.getInstance()._appDownloadDirPath + File.separator + nomeFile;
        } else {
            pathFile= nomeFile;
        }
        return pathFile;
    }

    // </editor-fold desc="Gestione Path *******************************************************************************************">

    // <editor-fold desc="Aggiorna Canale *******************************************************************************************">
    public void updateChannel() {
        MSxChannel channel = MSxChannel.getInstance();
        AppManager app = AppManager.getInstance();
        MSxInstallation.Azienda azienda = app.getAzienda();
        MSxInstallation.App appSprix = app.getApp();

        // The levels build on each other: 1 needs _currentInstallation, 2 also needs
        // _currentLogin, 3 needs the azienda and 4 needs the app. Each block dereferences its
        // object without a null check, so the state must not be raised before that object is set.
        if (statoInstallazione >= 1) {
            channel.setUrl(_currentInstallation.getUrl());
            if (_currentInstallation.isLive) {
                channel.setDominio(_currentInstallation.dominio);
                channel.setServerMx(""); // elimino l'info dopo il cambiamento di app
            } else {
                channel.setDominio("");
                // Controllo se ho le informazioni del MxServer
                if (_currentInstallation.indirizzoMxServer.length() > 0 && _currentInstallation.portaMxServer >= 0) {
                    channel.setServerMx(_currentInstallation.indirizzoMxServer + ":" + _currentInstallation.portaMxServer);
                } else {
                    channel.setServerMx(""); // elimino l'info dopo il cambiamento di app
                }
            }
        }

        if (statoInstallazione >= 2) {
            channel.setUtentePass(_currentLogin.getUtentePass());
            channel.setPasswordPass(_currentLogin.getPasswordPass());

            // Operating-system credentials are set only for non-live installations. For live ones
            // the channel keeps whatever values it already held.
            if (!_currentInstallation.isLive) {
                channel.setUtenteSO(_currentLogin.getUtenteSO());
                channel.setPasswordSO(_currentLogin.getPasswordSO());
            }

            // Aggiornamento sessione HTTP (cookies)
            channel.loadCookie(_currentLogin.getHostHTTP(), _currentLogin.getAuthenticationHTTP(), _currentLogin.getCookieHTTP(), false);

            channel.setCookieListener(new MSxChannel.CookieChangeListener() {
                // Every cookie change is written to the login and saved to file at once. An
                // IOException is rethrown unchecked, so it reaches whichever code raised the
                // event.
                public void onCookieChange(final MSxChannel.CookieChangeEvent event) {
                    Log.e(LOG_TAG, "CookieChange '???'");

                    _currentLogin.setHostHTTP(event.host);
                    _currentLogin.setAuthenticationHTTP(event.authorization);
                    _currentLogin.setCookieHTTP(event.newCookie);
                    if (event.newCookie.equals("")) {
                        // Se il cookie e' vuoto, c'era una sessione che scade
                        // in questo caso invalido anche l'informazione IdSess, che altrimenti
                        // riutilizzerei alla prossima richiesta, mentre la corretta aprioristica
                        // e' di usare solo il cookie, rinunciando temporaneamente all'ID di sessione.
                        _currentLogin.setIdSess("");
                    }
                    try {
                        AppManager.getInstance().saveInstInfoToFile();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });

            channel.setSrvChangeListener(new MSxChannel.SrvChangeListener() {
                public void onSrvChange(final MSxChannel.SrvChangeEvent event) {
                    boolean isChanged = false;
                    boolean isPxpVerChanged = false;
                    isChanged |= AppManager.this.getCurrentInstallation().setPxpVer(event.pxpver);
                    // This captures only the result of setPxpVer, before the other setters are
                    // merged into isChanged. The configuration refresh below therefore follows a
                    // version change and nothing else.
                    isPxpVerChanged = isChanged;
                    isChanged |= AppManager.this.getCurrentInstallation().setScadSap(event.scadsap);
                    isChanged |= AppManager.this.getCurrentInstallation().setIdInst(event.idinst);

                    isChanged |= AppManager.this.getCurrentInstallation().setBloccata(event.bloccata,event.motivoBlocco,true);

                    // The single "|" is deliberate: setIdSess must run on every event to store the
                    // new session ID, even when an earlier setter already reported a change. With
                    // "||" the ID would be skipped whenever isChanged is already true.
                    if (isChanged | AppManager.this.getCurrentLogin().setIdSess(event.idsess)) {
                        try {
                            AppManager.this.saveInstInfoToFile();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    if (isPxpVerChanged && AppManager.this.getApp() != null) {
                        GlobalUtils.setConfigurationUsingVersioneGestServer(AppManager.this.getCurrentInstallation().pxpver, AppManager.this.getCurrentInstallation().idinst);
                    }
                }
            });
        }

        if (statoInstallazione >= 3) {
            channel.setSiglaAzienda(azienda.nome);
            channel.setDataAzienda(azienda.data);
        }

        if (statoInstallazione >= 4) {
            channel.setCodiceApp(appSprix.getCodice());
            channel.setChkApp(appSprix.getChkApp());

            channel.setAppChangeListener(new MSxChannel.AppChangeListener() {
                // appSprix is the app that was current when updateChannel ran. A later app change
                // only takes effect here after updateChannel is called again.
                public void onAppChange(final MSxChannel.AppChangeEvent event) {
                    // The old info is read before the setters run, so the log shows both the
                    // before and the after state.
                    String oldInfo = appSprix.getInfo();

                    boolean isChanged = false;
                    isChanged |= appSprix.setLicenza(event.dataScadenza,event.livelloLicenza,"");
                    isChanged |= appSprix.setBloccata(event.bloccata,event.motivoBlocco,true,"");
                    if (isChanged) {
                        String newInfo = appSprix.getInfo();
                        Log.e(LOG_TAG, "Cambiamento stato App " + appSprix.getCodice() + ": " + oldInfo +  " -> " +  newInfo);
                        try {
                            AppManager.this.saveInstInfoToFile();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            });
        }

        // creo la directory dell'azienda se non esiste
        if (statoInstallazione >= 3) {
            // The company directory is created only once the azienda is known (state 3 or higher).
            channel.createAppDir(false);
        }

        _channel = channel;
    }

    // </editor-fold desc="Aggiorna Canale *******************************************************************************************">

    // <editor-fold desc="Gestione cambiamento stato remoto *******************************************************************************************">
    public void updateAndSaveAppRemoteChanges(List<MSxInstallation.App> remoteApps) {
        boolean isChanged = false;

        List<MSxInstallation.App> localApps = this.getListApp();
        for (int i = 0; i < localApps.size(); i++) {
            MSxInstallation.App localApp = localApps.get(i);

            for (int j = 0; j < remoteApps.size(); j++) {
                MSxInstallation.App remoteApp = remoteApps.get(j);
                // Apps are matched by code and only the first remote match is used. Local apps
                // with no remote counterpart stay as they are, and remote-only apps are ignored.
                if (localApp.getCodice().equals(remoteApp.getCodice())) {
                    boolean isAppChanged = false;
                    String oldInfo = localApp.getInfo();

                    isAppChanged |= localApp.setBloccata(remoteApp.isBloccata(),remoteApp.getMotivoBlocco(),true,"");
                    isAppChanged |= localApp.setLicenza(remoteApp.getDataScadenza(),remoteApp.getLivelloLicenza(),"");
                    if (isAppChanged) {
                        String newInfo = localApp.getInfo();
                        Log.e(LOG_TAG, "Cambiamento stato App " + localApp.getCodice() + ": " + oldInfo +  " -> " +  newInfo);
                    }

                    isChanged |= isAppChanged;

                    break;
                }
            }
        }

        // The file is saved once, and only if at least one app actually changed.
        if (isChanged) {
            try {
                AppManager.getInstance().saveInstInfoToFile();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    // </editor-fold desc="Gestione cambiamento stato remoto *******************************************************************************************">


    // <editor-fold desc="App *******************************************************************************************">
    public List<MSxInstallation.App> getRemoteListApp() throws Exception {
        List<MSxInstallation.App> appSprix = MSxChannel.getInstance().passGetListaAppSprixMobile();
        return appSprix;
    }

    /**
     * _azienda must be set before this is called.
     */
    public List<MSxInstallation.App> getListApp() {
        return _azienda.getApps();
    }

    // </editor-fold desc="App *******************************************************************************************">

    // <editor-fold desc="Firma *******************************************************************************************">
    public void getFileSignFromName(MxRuntime.ValVarStructList valVarStructSource) {
        String nomeAnagrafico = valVarStructSource.getString(2937, 0, 0, 0);
        String nomeFile = "";
        String errorMessage = "";

        if (nomeAnagrafico.compareTo("") == 0) {
            errorMessage = "Variabile _SNFILEDOC$ vuota";
        }
        // Backslashes are doubled only after the empty check, before the lookup. For example,
        // "a\b" is passed as "a\\b".
        nomeAnagrafico=nomeAnagrafico.replace("\\", "\\\\");
        if (errorMessage.compareTo("") == 0) {
            try {
                nomeFile = JsonManager.getNomeFileSignFromNomeSprix(nomeAnagrafico);
            } catch (Exception err) {
                errorMessage = err.getMessage();
            }
            if (errorMessage.compareTo("") == 0 && nomeFile.compareTo("") == 0){
                errorMessage = "File firma non trovato";
            }

        }

        if(errorMessage.compareTo("") == 0) {
            // The ".jpg" suffix and the signature folder are added only on success. For example,
            // "x" becomes FOLDER_DOCUMENTI_FIRMA + separator + "x.jpg".
            nomeFile = nomeFile + ".jpg";
            nomeFile = GlobalSettings.FOLDER_DOCUMENTI_FIRMA + File.separator + nomeFile;
        }

        MxRuntime runtime = MxRuntime.getRuntime();
        long hPlugin = runtime.getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
        // A handle of 0 means there is no module for the current form, so nothing is written and
        // no event is raised.
        if (hPlugin != 0) {
            // The two variables are always written as a pair, one of them empty. ON_GETSIGN fires
            // in both cases, so the handler must check which one is filled.
            if(errorMessage.compareTo("") != 0) {
                runtime.setVarStruSprixString(hPlugin, 2948,0, 0, 0, "");
                runtime.setVarStruSprixString(hPlugin, 2936,0, 0, 0, errorMessage);
            } else {
                runtime.setVarStruSprixString(hPlugin, 2948,0, 0, 0, nomeFile);
                runtime.setVarStruSprixString(hPlugin, 2936,0, 0, 0, "");
            }

            runtime.eseguiEventoSprixCollage("ON_GETSIGN", "", 0, false, true, false);
        }
    }

    public void deleteFileSign(String nomeFile) {

        File fileSign = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(),nomeFile);
        if(fileSign.exists()) {
            if(!fileSign.delete()) {
                Log.d(LOG_TAG, "File firma non cancellato");
            }
        }
        // The PDF shares the image's name with ".jpg" replaced, for example "x.jpg" becomes
        // "x.pdf". A failed delete is only logged.
        File filepdfSign = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(),nomeFile.replace(".jpg", ".pdf"));
        if(filepdfSign.exists()) {
            if(!filepdfSign.delete()) {
                Log.d(LOG_TAG, "File documento firma non cancellato");
            }
        }
    }
    public void getSign(String titolo, String docpdf, boolean sincronizza) {
        Activity activity = GuiHandler.getInstance().getCurrentActivity();
        // The call does nothing when there is no current activity. The extra keys must match the
        // ones SignActivity reads.
        if (activity != null) {
            Intent intent = new Intent(activity, SignActivity.class);
            // Definisco i PARAMETRI da passare
            intent.putExtra("titolo", titolo);
            intent.putExtra("docpdf", docpdf);
            intent.putExtra("sincronizza", sincronizza);
            activity.startActivity(intent);
        }
    }

    // </editor-fold desc="Firma *******************************************************************************************">

    // <editor-fold desc="Sincronizzazione *******************************************************************************************">
    public List<MxDBObject> getLocalListApp() {
        return AppListToMxDBObjectList(getListApp());
    }
    /**
     * This builds a single entry from _app, which must not be null.
     */
    public List<MxDBObject> getLocalListApp_Test() throws Exception {
        //// TEST AppSprix ////
        List<MxDBObject> propList = new ArrayList<>();

        MxDBObject propertyList = new MxDBObject();

        MSxValue v = new MSxValue();

        v.name = "NomeApp";
        v.value = _app.getNome();
        v.userName = "Nome";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "VersioneApp";
        v.value = _app.getVersione();
        v.userName = "Versione";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "CodiceApp";
        v.value = _app.getCodice();
        v.userName = "Codice";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "ChkApp";
        v.value = _app.chkApp;
        v.userName = "Chk";
        propertyList.setPropertyValue(v.name, v);

        propList.add(propertyList);

        return propList;
    }

    /**
     * Every entry must have the field holding a non-null String. A missing field or a different
     * type throws instead of being skipped. The first match wins.
     */
    private static MxDBObject getAppInLista(String idApp, String nomeCampoInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                return app;
            }
        }
        return null;
    }

    private static boolean isAppInLista(String idApp, String nomeCampoInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result comes from the first entry whose ID matches. It is false when the ID is absent or
     * when the check values differ.
     */
    private static boolean isAppInListaAndAggiornata(String idApp, String nomeCampoIDInTemplate, String chkApp, String nomeCampoCHKInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                v = (MSxValue)app.getPropertyValue(nomeCampoCHKInTemplate);
                String propriedadChkApp = (String)v.value;
                return (propriedadChkApp.equals(chkApp));
            }
        }
        return false;
    }

    /**
     * This method changes the objects in both input lists by adding the _OrigineApp,
     * _AggiornataApp, _BloccoRemoto and _DataControlloRemoto properties. It appends to unioneApp
     * without clearing it first.
     */
    public static void getUnionListaApp(List<MxDBObject> appLocali, List<MxDBObject> appRemote,  String nomeCampoIDInTemplate, String nomeCampoCHKInTemplate, List<MxDBObject> unioneApp) {
        List<MxDBObject> appLocaliEsclusive = new ArrayList<MxDBObject>();
        List<MxDBObject> appLocaliBloccate = new ArrayList<MxDBObject>();
        List<MxDBObject> appRemoteEsclusive = new ArrayList<MxDBObject>();
        List<MxDBObject> appRemoteBloccate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniAggiornate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniNONAggiornate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniBloccate = new ArrayList<MxDBObject>();

        // AppLocali (Caso: L, R, LR)
        for(int i = 0; i< appLocali.size(); i++) {
            MxDBObject app = appLocali.get(i);

            boolean isAppLocaleComune = false;
            // controllo se l'app locale è anche App Remota
            MSxValue v = new MSxValue();
            v.name = "_OrigineApp";
            v.userName = "Origine";
            MSxValue vNomeApp = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceLocaleApp = (String)vNomeApp.value;
            if (isAppInLista(codiceLocaleApp, nomeCampoIDInTemplate, appRemote)) {
                Log.d(LOG_TAG, "App locale " + codiceLocaleApp + " presente nelle App remote");
                isAppLocaleComune = true;
                v.value = "LR";
            } else {
                Log.d(LOG_TAG, "App locale " + codiceLocaleApp + " non presente nelle App remote");
                // A local-only app must carry a Boolean "Bloccata" property, or the cast fails.
                MSxValue vBloccata = (MSxValue)app.getPropertyValue("Bloccata");
                boolean isAppBloccata = (boolean)vBloccata.value;
                if(isAppBloccata) {
                    appLocaliBloccate.add(app);
                } else {
                    appLocaliEsclusive.add(app);
                }
                v.value = "L";
            }
            app.setPropertyValue(v.name,v);

           // Controllo se è stato aggiornato
            MSxValue vCHKApp = (MSxValue)app.getPropertyValue(nomeCampoCHKInTemplate);
            String chkLocaleApp = (String)vCHKApp.value;
            // For an app present on both sides, the remote licence and block fields overwrite the
            // local ones. A remote block puts the app in the blocked group, whatever its update
            // status.
            if (isAppLocaleComune) {

                v = new MSxValue();
                v.name = "_AggiornataApp";
                v.userName = "Aggiornata";

                MxDBObject appRemota = AppManager.getAppInLista(codiceLocaleApp, nomeCampoIDInTemplate, appRemote);
                // The remote object must carry DataScadenza as a String, LivelloLicenza as an
                // Integer and Bloccata as a Boolean, or the casts fail. MotivoBlocco is optional
                // and defaults to "".
                MSxValue vDataScadenzaApp = (MSxValue)appRemota.getPropertyValue("DataScadenza");
                String dataScadenzaAppRemota = (String)vDataScadenzaApp.value;
                MSxValue vLivelzoLicenzaApp = (MSxValue)appRemota.getPropertyValue("LivelloLicenza");
                int livelloLicenzaAppRemota = (int)vLivelzoLicenzaApp.value;
                MSxValue vBloccataApp = (MSxValue)appRemota.getPropertyValue("Bloccata");
                boolean isAppRemotaBloccata = (boolean)vBloccataApp.value;

                String motivoBloccoAppRemota = "";
                MSxValue vMotiloBloccoApp = (MSxValue)appRemota.getPropertyValue("MotivoBlocco");
                if(vMotiloBloccoApp != null) {
                    motivoBloccoAppRemota = (String)vMotiloBloccoApp.value;
                }

                MSxValue vDataScadenza = new MSxValue();
                vDataScadenza.name = "DataScadenza";
                vDataScadenza.value = dataScadenzaAppRemota;
                app.setPropertyValue(vDataScadenza.name,vDataScadenza);

                MSxValue vLivelloLicenza = new MSxValue();
                vLivelloLicenza.name = "LivelloLicenza";
                vLivelloLicenza.value = livelloLicenzaAppRemota;
                app.setPropertyValue(vLivelloLicenza.name,vLivelloLicenza);

                MSxValue vAppBloccata = new MSxValue();
                vAppBloccata.name = "Bloccata";
                vAppBloccata.value = isAppRemotaBloccata;
                app.setPropertyValue(vAppBloccata.name,vAppBloccata);

                MSxValue vMotivoBlocco = new MSxValue();
                vMotivoBlocco.name = "MotivoBlocco";
                vMotivoBlocco.value = motivoBloccoAppRemota;
                app.setPropertyValue(vMotivoBlocco.name,vMotivoBlocco);

                MSxValue vBloccoRemoto = new MSxValue();
                vBloccoRemoto.name = "_BloccoRemoto";
                vBloccoRemoto.value = true;
                app.setPropertyValue(vBloccoRemoto.name,vBloccoRemoto);

                Date todayDate = new Date();
                // The check date is today's date as eight digits, year then month then day.
                SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
                String todayString=formatter.format(todayDate);
                MSxValue vDataControlloRemoto = new MSxValue();
                vDataControlloRemoto.name = "_DataControlloRemoto";
                vDataControlloRemoto.value = todayString;
                app.setPropertyValue(vDataControlloRemoto.name,vDataControlloRemoto);

                if (isAppInListaAndAggiornata(codiceLocaleApp, nomeCampoIDInTemplate, chkLocaleApp, nomeCampoCHKInTemplate, appRemote)) {
                    v.value = true;
                    if(isAppRemotaBloccata) {
                        appComuniBloccate.add(app);
                    } else {
                        appComuniAggiornate.add(app);
                    }
                } else {
                    v.value = false;
                    if(isAppRemotaBloccata){
                        appComuniBloccate.add(app);
                    } else {
                        appComuniNONAggiornate.add(app);
                    }

                }
                app.setPropertyValue(v.name,v);

            } else {
                v = new MSxValue();
                v.name = "_AggiornataApp";
                v.userName = "Aggiornata";
                v.value = false;
                app.setPropertyValue(v.name,v);
            }
        }

        // appRemote esclusive (Caso: R)
        for(int i = 0; i< appRemote.size(); i++) {
            MxDBObject app = appRemote.get(i);
            MSxValue vNomeApp = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceRemotetApp = (String)vNomeApp.value;
            if(!isAppInLista(codiceRemotetApp,nomeCampoIDInTemplate,appLocali)) {
                MSxValue v = new MSxValue();
                v.name = "_OrigineApp";
                v.userName = "Origine";
                Log.d(LOG_TAG, "App remota " + codiceRemotetApp + " non presente nelle App locali");

                MSxValue vBloccata = (MSxValue)app.getPropertyValue("Bloccata");
                boolean isAppBloccata = (boolean)vBloccata.value;
                if(isAppBloccata) {
                    appRemoteBloccate.add(app);
                } else {
                    appRemoteEsclusive.add(app);
                }
                v.value = "R";
                app.setPropertyValue(v.name,v);

                MSxValue vBloccoRemoto = new MSxValue();
                vBloccoRemoto.name = "_BloccoRemoto";
                vBloccoRemoto.value = true;
                app.setPropertyValue(vBloccoRemoto.name,vBloccoRemoto);

                Date todayDate = new Date();
                SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
                String todayString=formatter.format(todayDate);
                MSxValue vDataControlloRemoto = new MSxValue();
                vDataControlloRemoto.name = "_DataControlloRemoto";
                vDataControlloRemoto.value = todayString;
                app.setPropertyValue(vDataControlloRemoto.name,vDataControlloRemoto);
            }
        }
        // Compongo la lista di ritorno
        unioneApp.addAll(appComuniAggiornate);
        unioneApp.addAll(appComuniNONAggiornate);
        unioneApp.addAll(appComuniBloccate);
        unioneApp.addAll(appLocaliBloccate);
        unioneApp.addAll(appLocaliEsclusive);
        unioneApp.addAll(appRemoteEsclusive);
    }

    /**
     * The encoding argument does not affect the result. Letter case applies only to the hex
     * digits, for example "%2F" versus "%2f".
     */
    public static String percentEncode(String value, String encoding, boolean useLowerCase) {
        try {
            char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
            if (useLowerCase) {
                HEX_DIGITS = "0123456789abcdef".toCharArray();
            }
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                // isLetterOrDigit also accepts non-ASCII letters and digits, so a character such
                // as "è" is copied as it is. Everything else becomes one %XX per UTF-8 byte, for
                // example a space becomes "%20" and "°" becomes "%C2%B0".
                if (!Character.isLetterOrDigit(ch)) {
                    // la codifica usata e' sempre UTF-8, indipendentemente da encoding
                    byte[] bytes = value.substring(i,i+1).getBytes("utf-8");
                    for (byte ic : bytes) {
                        result.append('%');
                        // Masking with 0xf0 and 0xf keeps both indexes in the range 0 to 15, even
                        // though Java bytes are signed and UTF-8 continuation bytes are negative.
                        result.append(HEX_DIGITS[(ic & 0xf0) >> 4]);
                        result.append(HEX_DIGITS[ic & 0xf]);
                    }
                } else {
                    result.append(value.substring(i,i+1));
                }
            }
            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
