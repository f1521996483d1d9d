package net.brileria.passmobile.net;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.controlloApp.controlloAppTipoOperazione;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the sync commands against the server and hands the JSON responses to MxRuntime for the
 * native inserts. When syncJson is set, every request and insert is also recorded as a SyncStep in
 * the container passed in.
 */
public class MSxChannel {
    public interface EventListener {
        void onEvent(String name, Event event);
    }

    /**
     * When false, each block request carries SiglaAzienda and Data itself.
     */
    private boolean _apriAzienda = true;
    private boolean syncJson = true;

    /**
     * Describes where a command's output goes. With OUTPUT_TYPE_FILE the caller sets outputDirPath
     * and outputFileName, and after passGetArchivio it reads outputFilePath to see whether a file
     * was written.
     */
    private class RequestResponse {
        public MSxRequest request;
        public MSxResponse response;
        public int outputType;
        public String outputString;
        public String outputDirPath;
        public String outputFileName;
        public String outputFilePath;
        public static final int OUTPUT_TYPE_STRING = 1;
        public static final int OUTPUT_TYPE_FILE = 2;
    }

    /**
     * Richiede al server, a blocchi di chiavi, le chiavi o i campi dell'archivio e li inserisce nel database.
     */
    private void _passGetKeyOrCampiArchivio(JSONArray appIns, int appInsLen, String type, String codiceArchivio, String chkArchivio, boolean isCampiCompleti, JSONArray campiAggiunti, SyncStepContainer syncStepContainer, EventListener listener) {
        String codiceApp;
        String chkApp;
        String command;
        boolean sendChecks;
        boolean bCampiCompleti;
        boolean bSostituzioneDati;
        getUrl();
        getSiglaAzienda();
        getDataAzienda();
        codiceApp = getCodiceApp();
        chkApp = getChkApp();
        // When isCampiCompleti is true, GetKeyArchivio is used: no checksums are sent and rows are
        // inserted with bCampiCompleti true. Otherwise GetCampiArchivio sends ChkApp/ChkArch and
        // the optional ElencoCampi list. Neither path replaces existing data.
        if (isCampiCompleti) {
            command = "GetKeyArchivio";
            sendChecks = false;
            bSostituzioneDati = false;
            bCampiCompleti = true;
        } else {
            command = "GetCampiArchivio";
            sendChecks = true;
            bSostituzioneDati = false;
            bCampiCompleti = false;
        }
        SyncStep step = null;
        int total = 0;
        double totalTimeProcess = 0.0;
        double totalTimeRequest = 0.0;
        double totalTimeResponse = 0.0;
        double totalTimeReadJSON = 0.0;
        double totalTimeWriteFile = 0.0;
        double totalTimeInsert = 0.0;
        long startTimeBlockMillis;
        long stopTimeBlockMillis;
        int numBlocks;
        int sizeBlock;

        // With no keys, nothing is requested and no step is recorded.
        if (appInsLen > 0) {
            sizeBlock = 100;

            try {

                // Ceiling division. For example, 250 keys give 2 full blocks plus 1 block for the
                // remaining 50, so 3 blocks.
                numBlocks = appInsLen / sizeBlock;
                if (appInsLen % 100 != 0) numBlocks++;
                log('d', "PM_MSxChannel", "Numero chiavi: " + appInsLen + " da richiedere a blocchi di " + sizeBlock + " chiavi => numero blocchi: " + numBlocks);

                boolean enableBlockExec = true;

                if (!enableBlockExec) {
                    sizeBlock = appInsLen;
                    numBlocks = 1;
                }

                // The b * 100 < 200000 bound stops after 2000 blocks. At most 200000 keys are
                // requested per call, whatever appInsLen is.
                for (int b = 0; (b < numBlocks) && (b * 100 < 200000); b++) {

                    startTimeBlockMillis = System.currentTimeMillis();

                    long startTimeRequestMillis = System.currentTimeMillis();

                    JSONArray subSetAppIns = new JSONArray();

                    int currentBlock = b + 1;

                    // Also bounded by appIns.length(), so the last block holds only the remainder.
                    // For example, block 3 of 250 keys holds keys 200 to 249.
                    for (int i = 0; (i < sizeBlock) && ((b * sizeBlock + i) < appIns.length()); i++) {
                        subSetAppIns.put(appIns.get(b * sizeBlock + i));
                    }

                    MSxRequest req;
                    req = new MSxRequest();
                    req.setCommand(command);

                    // Protocol version 3 is sent when only non-empty fields are to be synced;
                    // otherwise version 2 is sent.
                    if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
                        req.setVersione(3);
                    } else {
                        req.setVersione(2);
                    }

                    req.addArgument("CodiceApp", codiceApp);

                    req.addArgument("CodiceArch", codiceArchivio);

                    if (sendChecks) {
                        req.addArgument("ChkApp", chkApp);
                        req.addArgument("ChkArch", chkArchivio);
                    }

                    if (! isCampiCompleti) {
                        if (campiAggiunti != null) {
                            if (campiAggiunti.length() > 0) {
                                req.addArgument("ElencoCampi", campiAggiunti);
                            }
                        }
                    }

                    if (! _apriAzienda) {
                        req.addArgument("SiglaAzienda", getSiglaAzienda());
                        req.addArgument("Data", getDataAzienda());
                    }

                    // One REQUEST step is added per block. The container size is reset after each
                    // add so it always equals the step count.
                    if (syncJson) {
                        step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "", null);

                        step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                        step.setKeySet(type);
                        step.setKeySetLen(subSetAppIns.length());

                        SyncRes res = new SyncRes();

                        step.setRes(res);

                        syncStepContainer.getSteps().add(step);
                        syncStepContainer.setSize(syncStepContainer.getSteps().size());
                    }

                    log('d', "PM_MSxChannel", "Richiesta blocco: " + (currentBlock) + ", numero chiavi: " + subSetAppIns.length());
                    req.addArgument("ElencoChiavi", subSetAppIns);

                    // Esegue la richiesta
                    String body = req.getJsonString();

                    long stopTimeRequestMillis = System.currentTimeMillis();

                    // This time covers only building the arguments and the JSON body, not the
                    // network call.
                    totalTimeRequest += diffSeconds(startTimeRequestMillis, stopTimeRequestMillis);

                    log('d', "PM_MSxChannel", "Invio " + command + " con body JSON: " + body.length() + " caratteri\n" + body);

                    long startTimeResponseMillis = System.currentTimeMillis();

                    MSxResponse response = postJsonString(getUrl(), req);

                    long stopResponseFileMillis = System.currentTimeMillis();

                    totalTimeResponse += diffSeconds(startTimeResponseMillis, stopResponseFileMillis);

                    log('d', "PM_MSxChannel", "Risposta blocco: " + (currentBlock) );

                    // An error response aborts the whole loop. Blocks already inserted stay
                    // inserted, and the catch below turns the exception into the handled one.
                    if (response.isError()) {
                        logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
                        throw new MSxNetworkException(response);
                    }

                    // Success is set only after an error-free answer. On failure the step stays
                    // unsuccessful and reaches the exception handler.
                    if (syncJson) {
                        step.getRes().setSuccess(true);
                    }

                    String hr = response.getHTTPResponse();
                    String r = response.getResultString();

                    long startTimeReadJSONMillis = System.currentTimeMillis();

                    log('d', "PM_MSxChannel", "Risposta JSON a " + command + ": " + hr + " " + r.length() + " caratteri\n" + r);

                    long startTimeWriteFileMillis = System.currentTimeMillis();

                    String sPercorsoDirJson = getPathInDirJson( new String[]{ codiceArchivio, type } );
                    // The block number is part of the name, so each block gets its own file in the
                    // archive/type directory.
                    String fileNameJson = getFileNameForResponseJson(new String[]{ command, codiceArchivio, "" + (currentBlock) } );

                    // The native insert below reads the block from this file path, not from the
                    // string, so the file must be written first.
                    writeStringToFileInDir( r, fileNameJson, sPercorsoDirJson );

                    long stopTimeWriteFileMillis = System.currentTimeMillis();

                    totalTimeWriteFile += diffSeconds(startTimeWriteFileMillis, stopTimeWriteFileMillis);

                    // The raw response goes to controlloApp as an INS operation for this archive
                    // before it is parsed here.
                    controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.INS);

                    JSONObject o = new JSONObject(r);

                    // A missing array counts as empty. A response without ElencoChiavi or
                    // ErroriChiavi gives zero counts instead of an exception.
                    JSONArray chiaviConValore = o.optJSONArray("ElencoChiavi");
                    if (chiaviConValore == null) {
                        chiaviConValore = new JSONArray();
                    }

                    JSONArray chiaviConErrore = o.optJSONArray("ErroriChiavi");
                    if (chiaviConErrore == null) {
                        chiaviConErrore = new JSONArray();
                    }

                    int numeroChiaviConValore = chiaviConValore.length();
                    int numeroChiaviConErrore = chiaviConErrore.length();
                    int numeroChiavi = numeroChiaviConValore + numeroChiaviConErrore;

                    long stopTimeReadJSONMillis = System.currentTimeMillis();

                    totalTimeReadJSON += diffSeconds(startTimeReadJSONMillis, stopTimeReadJSONMillis);

                    log('d', "PM_MSxChannel", "Dettaglio. Chiavi con valore: " + numeroChiaviConValore + " + Chiavi con errore: " + numeroChiaviConErrore + " = " + numeroChiavi);

                    if (syncJson) {
                        step.getRes().setPath(sPercorsoDirJson + File.separator + fileNameJson);
                        step.getRes().setNumChiaviOk(numeroChiaviConValore);
                        step.getRes().setNumChiaviConErrore(numeroChiaviConErrore);
                    }

                    boolean useNativeSync = true;

                    if (useNativeSync) {

                        if (syncJson) {
                            // From here on, step refers to the NATIVE insert step. A failure in
                            // sync_putDatiArchiviApp reaches the handler with this step rather
                            // than the request step.
                            step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_putDatiArchiviApp", "", null);
                            step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                            step.setKeySet(type);

                            SyncRes res = new SyncRes();

                            step.setRes(res);

                            syncStepContainer.getSteps().add(step);
                            syncStepContainer.setSize(syncStepContainer.getSteps().size());
                        }

                        String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;

                        Date start = new Date();

                        // Inserts the block from the file saved above, reading its ElencoChiavi
                        // array, without replacing existing data.
                        MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, bSostituzioneDati, bCampiCompleti, "ElencoChiavi", sPercorsoFileJson);

                        double timeInsertBlock = (new Date().getTime() - start.getTime()) / 1000.0;
                        logAlways('d', "PM_MSxChannel", "Inseriti " + subSetAppIns.length() + " record " + codiceArchivio + " nel database in " + timeInsertBlock + " secondi");
                        totalTimeInsert += timeInsertBlock;

                        if (syncJson) {
                            step.getRes().setSuccess(true);
                        }

                        // total counts the keys sent, not the keys the server returned with a
                        // value.
                        total += subSetAppIns.length();

                        stopTimeBlockMillis = System.currentTimeMillis();

                        double timeProcessBlock = (stopTimeBlockMillis - startTimeBlockMillis) / 1000.0;
                        logAlways('d', "PM_MSxChannel", "Inseriti " + subSetAppIns.length() + " record " + codiceArchivio  + " in " + timeProcessBlock + " secondi");
                        totalTimeProcess += timeProcessBlock;

                        callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP", "Inserimenti mobile eseguiti: " + total + " di " + appInsLen, null);
                    }

                    // The cumulative totals are logged after every block, so the last line covers
                    // the whole run.
                    String logInfo = "Inseriti " + total + " record " + codiceArchivio + " in " + totalTimeProcess + " secondi";
                    logInfo += " (";
                    logInfo += "tempo costruzione richiesta " + totalTimeRequest + " secondi";
                    logInfo += ", tempo lettura risposta rete " + totalTimeResponse + " secondi";
                    logInfo += ", tempo lettura JSON " + totalTimeReadJSON + " secondi";
                    logInfo += ", tempo scrittura file " + totalTimeWriteFile + " secondi";
                    logInfo += ", tempo inserimento db " + totalTimeInsert + " secondi";
                    logInfo += ")";
                    logAlways('d', "PM_MSxChannel", logInfo);
                }
            } catch (Exception e) {
                // Any failure, including JSON parsing errors, is passed on together with whichever
                // step was created last.
                throw handleExceptionIdSessione(e, syncStepContainer, step);
            }
        }
    }

    /**
     * Waits half a second, then tells _handleException whether the session id changed since the
     * sync began. An interrupt during the wait is only printed, and the handling goes on.
     */
    private MSxNetworkException handleExceptionIdSessione(Exception e, SyncStepContainer syncStepContainer, SyncStep step) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return _handleException(e, syncStepContainer, step, MSxChannel.getInstance().isIdSessioneVariato());
    }

    /**
     * For example, 1500 ms apart gives 1.5.
     */
    private double diffSeconds(long startMillis, long stopMillis) {
        double diffSeconds = (stopMillis - startMillis) / 1000.0;
        return diffSeconds;
    }

    /**
     * Gestisce la sincronizzazione dell'archivio in sola lettura.
     * Simile a passSincArchivioLetturaScritturaUnidirect
     */
    private void passSincArchivioSolaLettura(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, SyncStepContainer syncStepContainer) {
        String url;
        String codiceApp;
        String nomeArchivio;
        SyncStep step = null;
        try {
            log('d', "PM_MSxChannel", archivio + " archivio da sincronizzare con comando GetArchivio() in quanto in sola lettura");
            url = urlString;
            codiceApp = app;
            nomeArchivio = archivio;
            RequestResponse rr = new RequestResponse();
            // The whole archive is fetched into a file. If no file exists after the call, nothing
            // is inserted and no NATIVE step is recorded.
            rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
            rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
            rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetArchivio", archivio } );
            passGetArchivio(url, siglaAzienda, apriAzienda, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, rr, syncStepContainer);

            if (new File(rr.outputFilePath).exists()) {
                log('d', "PM_MSxChannel", "Inserimento dati nell'archivio a sola lettura " + nomeArchivio);
                if (syncJson) {
                    step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_putDatiArchiviApp", "", null);
                    step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                    step.setKeySet("");

                    SyncRes res = new SyncRes();

                    step.setRes(res);

                    syncStepContainer.getSteps().add(step);
                    syncStepContainer.setSize(syncStepContainer.getSteps().size());
                }

                // Read-only archives are replaced wholesale from the ElencoRecord array.
                boolean bSostituzioneDati = true;
                boolean bCampiCompleti = true;
                MxRuntime.getRuntime().sync_putDatiArchiviApp(archivio, bSostituzioneDati, bCampiCompleti, "ElencoRecord", rr.outputFilePath);
                if (syncJson) {
                    step.getRes().setSuccess(true);
                }
            } else {
                log('d', "PM_MSxChannel", "Nessun inserimento dati nell'archivio a sola lettura " + nomeArchivio);
            }
        } catch (Exception e) {
            // The session check is not made here; false is always passed.
            throw _handleException(e, syncStepContainer, step, false);
        }
    }

    /**
     * Gestisce la sincronizzazione unidirezionale lettura-scrittura dell'archivio.
     */
    private void passSincArchivioLetturaScritturaUnidirect(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, int syncType, ArrayList campiAggiunti, SyncStepContainer syncStepContainer, EventListener listener) {
        String url;
        String codiceApp;
        String nomeArchivio;
        String command;
        final int SYNCTYPETDISC = 1;
        final int SYNCTYPEBIDIR = 3;
        boolean isArchivioAggiunto = false;
        boolean isArchivioConCampiAggiunti = false;
        // A non-empty campiAggiunti means only fields were added; an empty one means the archive
        // itself was added. A null list throws here.
        if (campiAggiunti.size() >0 ) {
            isArchivioConCampiAggiunti = true;
        } else {
            isArchivioAggiunto = true;
        }
        // Discrete sync, or bidirectional sync of an added archive, fetches the whole archive and
        // replaces its data.
        if ((syncType == SYNCTYPETDISC) || ((syncType == SYNCTYPEBIDIR) && (isArchivioAggiunto))) {
            try {
                log('d', "PM_MSxChannel", archivio + " archivio da sincronizzare con comando GetArchivio()");
                url = urlString;
                codiceApp = app;
                nomeArchivio = archivio;
                RequestResponse rr = new RequestResponse();
                rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
                rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
                rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetArchivio", archivio } );
                passGetArchivio(url, siglaAzienda, apriAzienda, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, rr, syncStepContainer);

                if (new File(rr.outputFilePath).exists()) {
                    log('d', "PM_MSxChannel", "Inserimento dati nell'archivio " + nomeArchivio);
                    boolean bSostituzioneDati = true;
                    boolean bCampiCompleti = true;
                    MxRuntime.getRuntime().sync_putDatiArchiviApp(archivio, bSostituzioneDati, bCampiCompleti, "ElencoRecord", rr.outputFilePath);
                }else {
                    log('d', "PM_MSxChannel", "Nessun inserimento dati nell'archivio " + nomeArchivio);
                }
            } catch(Exception e) {
                // Failures here are logged and wrapped directly, without the session check or step
                // handling used elsewhere.
                logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
                throw new MSxNetworkException(e);
            }
        } else if ((syncType == SYNCTYPETDISC) ||
                ((syncType == SYNCTYPEBIDIR) && (isArchivioConCampiAggiunti))) {
            // Bidirectional sync with added fields: the native layer lists the local keys into a
            // file, and only those keys are requested along with the added fields.
            String sPercorsoFileJsonElencoChiavi;
            String sNomeFileJsonElencoChiavi;
            try {
                nomeArchivio = archivio;
                command = "GetCampiArchivio";

                sNomeFileJsonElencoChiavi = getFileNameForNativeJson( new String[]{ "elencochiavi", command, nomeArchivio } );
                sPercorsoFileJsonElencoChiavi = getPathInDirJson( new String[]{ nomeArchivio, sNomeFileJsonElencoChiavi } );

                log('d', "PM_MSxChannel", "Recupero chiavi create da Brileria: " + nomeArchivio + " " + sPercorsoFileJsonElencoChiavi);

                // Writes the key list to the path that is read back just below. If the file is not
                // created, FileInputStream throws and the catch wraps the error.
                MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, true, "R", "ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);

                BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
                String jsonChiaviNativo = readInputStreamAsString(is, "utf-8", -1);
                is.close();

                RequestResponse rr = new RequestResponse();
                rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
                rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
                rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetCampiArchivio", archivio } );

                // getJSONArray throws when ElencoChiavi is missing, which also ends in the catch.
                JSONObject json = new JSONObject(jsonChiaviNativo);

                JSONArray jsonChiavi = json.getJSONArray("ElencoChiavi");

                JSONArray jsonCampiAggiunti = new JSONArray();
                for(Object campoAggiunto : campiAggiunti)
                    jsonCampiAggiunti.put(campoAggiunto);
                _passSincArchivioAppVarCampi(jsonChiavi, jsonChiavi.length(), jsonCampiAggiunti, archivio, chkArchivio, syncStepContainer, listener);
            } catch(Exception e) {
                logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
                throw new MSxNetworkException(e);
            }
        } else {
            // Any other syncType is rejected.
            throw new RuntimeException("Tipo di sincronizzazione unidirezionale non gestito: " + syncType) ;
        }
    }

    /**
     * Scrive nel log i permessi e l'esito delle prove di scrittura sul percorso indicato.
     */
    private void testFileWriteExternalStorage(final String sPercorsoFileJsonElencoChiavi) {
        // Runs synchronously on the calling thread; the Runnable only wraps the code.
        Runnable testRunnable = new Runnable() {
            @Override
            public void run() {
                boolean canRead = AppManager.getInstance().checkReadExternalStorage("sdcard", false);
                boolean canWrite = AppManager.getInstance().checkWriteExternalStorage("sdcard", false);
                boolean canWriteWithFos = true;
                Exception canWriteWithFosException = null;
                try {
                    // Opening with FileOutputStream creates the file at this path, or truncates it
                    // if it exists.
                    FileOutputStream fos = new FileOutputStream(new File(
                    sPercorsoFileJsonElencoChiavi));
                    fos.close();
                } catch (IOException e) {
                    canWriteWithFos = false;
                    canWriteWithFosException = e;
                }
                Exception canWriteWithCreateNewFileException = null;
                try {
                    File newFile = new File(sPercorsoFileJsonElencoChiavi);
                    // Any existing file is deleted first, so createNewFile is tried on an absent
                    // path.
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    newFile.createNewFile();
                } catch (IOException e) {
                    canWriteWithCreateNewFileException = e;
                }
                int oldMask = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // umask can only be read by setting it. It is set to 0 to get the old value,
                    // then restored at once; between the two calls the process mask is 0. Os.umask
                    // needs Lollipop, so oldMask stays -1 on older devices.
                    oldMask = Os.umask(0);
                    Os.umask(oldMask);
                }
                Log.e("PM_MSxChannel", "READ_EXTERNAL_STORAGE: " + canRead + " WRITE_EXTERNAL_STORAGE: " + canWrite);
                Log.e("PM_MSxChannel", sPercorsoFileJsonElencoChiavi);
                Log.e("PM_MSxChannel", "FileOutputStream: " + canWriteWithFos + " Exception: " + canWriteWithFosException);
                Log.e("PM_MSxChannel", "File.createNewFile: " + canWriteWithFos + " Exception: " + canWriteWithCreateNewFileException);
                // The mask is also printed in octal. For example, 18 prints as 22.
                Log.e("PM_MSxChannel", Thread.currentThread() + " umask: " + oldMask + " (" + Integer.toString(oldMask,8) + ")");
            }
        };
        testRunnable.run();
    }

    /**
     * Records the session id at the start of the sync, so isIdSessioneVariato has a value to
     * compare against.
     */
    private void setIdSessioneInizioSinc() {
        AppManager.getInstance().getCurrentLogin().setIdSessInizioSinc();
    }

    /**
     * Indica se l'id di sessione corrente differisce da quello registrato all'inizio della sincronizzazione.
     */
    private boolean isIdSessioneVariato() {
        String idsessInizioSinc = AppManager.getInstance().getCurrentLogin().getIdSessInizioSinc();
        String idsess = AppManager.getInstance().getCurrentLogin().getIdSess();
        // A change is reported only when both ids are non-empty and differ; an empty id on either
        // side counts as unchanged. A null start id throws here.
        return idsessInizioSinc.compareTo("") != 0 && !"".equals(idsess) && idsessInizioSinc.compareTo(idsess) != 0;
    }
}
