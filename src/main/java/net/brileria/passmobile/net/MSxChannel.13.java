package net.brileria.passmobile.net;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxChannel {

    public String _currentAppTempDirPath = "";

    //*************************** Eventi ************************

    public interface SrvChangeListener {
        public void onSrvChange(SrvChangeEvent event);
    }

    public static class SrvChangeEvent {
        public boolean bloccata;
        public String motivoBlocco;
        public String idsess;
        public String scadsap;
        public int pxpver=-1;
        public int idinst=-1;
    }

    public interface AppChangeListener {
        public void onAppChange(AppChangeEvent appChangeEvent);
    }

    public static class AppChangeEvent {
        public boolean bloccata;
        public String motivoBlocco;
        public String dataScadenza;
        public int livelloLicenza=-1;
    }

    //************************ Libreria ************************

    public class PutOrNewOrAutoKey {
        public static final int UNDEFINED=0;
        public static final int PUT_KEY=1;
        public static final int NEW_KEY=2;
        public static final int AUTO_KEY=3;
        private int command=UNDEFINED;
        public PutOrNewOrAutoKey(String creatoDa){
            if(creatoDa.equals("R") || creatoDa.equals("L")) command=PUT_KEY;
            else if(creatoDa.equals("A")) command=NEW_KEY;
            else if(creatoDa.equals("C")) command=AUTO_KEY;
        }
        public boolean isPutKey(){
            return command==PUT_KEY;
        }
        public boolean isNewKey(){
            return command==NEW_KEY;
        }
        public boolean isAutoKey(){
            return command==AUTO_KEY;
        }
    }

    //*************************** Eventi ************************

    public interface EventListener {
        public void onEvent(String eventName, MSxChannel.Event event);
    }

    public void getApp(final String codiceApp, final boolean isOnline, final List<EventListener> listeners) {
        final String destLocalFile=(isOnline?codiceApp.toLowerCase() + "%2fonline.zip":codiceApp.toLowerCase() + ".zip");
        final String destLocalFileFinal=destLocalFile;
        Thread t = new Thread() {
            public void run() {
                for (MSxChannel.EventListener listener : listeners) {
                    callEventListener(listener, "START_GET_APP", null, null);
                }
                try {
                    if(!isOnline) {
                        passGetAppSprixMobile(codiceApp, destLocalFileFinal, isOnline);
                        for (MSxChannel.EventListener listener : listeners) {
                            callEventListener(listener, "END_GET_APP", null, null);
                        }
                    } else {
                        MSxChannel.EventListener webSocketConnectListener=new MSxChannel.EventListener() {

                            private StringBuilder _message=new StringBuilder();

                            @Override
                            public void onEvent(String eventName, Event event) {
                                if(eventName.equals("WEBSOCKET_CONNECT_OK")) {
                                    MSxRequest req=new MSxRequest();
                                    req.setCommand("GetAppSprixMobile");
                                    req.setVersione(2);
                                    req.addArgument("SiglaAzienda", getSiglaAzienda());
                                    req.addArgument("Data", getDataAzienda());
                                    req.addArgument("CodiceApp", codiceApp);
                                    req.getJsonString();
                                } else if(eventName.equals("WEBSOCKET_CONNECT_ERROR")
                                        || eventName.equals("WEBSOCKET_MESSAGE_ERROR")
                                        || eventName.equals("WEBSOCKET_SEND_ERROR")) {
                                    for (EventListener listener : listeners) {
                                        callEventListener(listener, "ERROR_GET_APP", null, new MSxNetworkException((Exception) event.object));
                                    }
                                } else if(eventName.equals("WEBSOCKET_MESSAGE")) {
                                    Log.e("PM_MSxChannel", "Messaggio: " + event.result);
                                    _message.append((String)event.result);
                                    if(((String) event.result).endsWith("}")) {
                                        String message = _message.toString();
                                        MSxResponse response = new MSxResponse();
                                        response.setContentString(message, "application/json", "uft-8");
                                        if (!response.isError()) {
                                            String jsonStringWithAppInBase64 = message;
                                            MSxChannel.getInstance().setServerMx("");
                                            MSxChannel.getInstance().setCommandMx("");
                                            String unzipDirectoryPath = _saveAndUnzipApp(jsonStringWithAppInBase64, destLocalFileFinal);
                                            updateAppOnlineDirs(new File(unzipDirectoryPath));
                                            for (EventListener listener : listeners) {
                                                callEventListener(listener, "END_GET_APP", null, null);
                                            }
                                        } else {
                                            for (EventListener listener : listeners) {
                                                callEventListener(listener, "ERROR_GET_APP", null, new MSxNetworkException(response));
                                            }
                                        }
                                    }
                                }
                            }

                        };
                        String httpUrlString="ws://appserver.example:8080/passonline/apol".replace("wss://", "https://").replace("ws://", "http://");
                        MSxChannel.getInstance().getWebDeskSSLSocketFactory();
                        MSxResponse initialResponse= MSxChannel.getInstance().postUrlOnline(httpUrlString);
                        Log.e("PM_MSxChannel", "Risposta dal server PassMobile Online: " + initialResponse.toString());
                        String cookie=initialResponse.getHTTPCookie();
                        if(cookie!=null && cookie.length()>0) {
                            MSxChannel.getInstance().openWebSocket(cookie, webSocketConnectListener);
                        } else {
                            // Se la richiesta al server contiene l'header cookie lo utilizziamo per aprire la connessione
                            // web socket.
                            String requestCookie=initialResponse.getHttpRequestHeaderCookie();
                            if(requestCookie!=null && requestCookie.length()>0) {
                                MSxChannel.getInstance().openWebSocket(requestCookie, webSocketConnectListener);
                            }
                        }
                    }
                } catch (MSxNetworkException e) {
                    for (MSxChannel.EventListener listener : listeners) {
                        callEventListener(listener, "ERROR_GET_APP", null, e);
                    }
                }
            }
        };
        t.start();
    }

    public void decodeJSONWithBase64(String srcFilePath, String destFilePath){
        Date start=new Date();
        try {
            JsonReader reader=new JsonReader(new BufferedReader(new FileReader(srcFilePath)));
            BufferedWriter writer=new BufferedWriter(new FileWriter(destFilePath));
            JsonWriter jsonWriter=new JsonWriter(writer);
            reader.beginObject();
            jsonWriter.beginObject();
            while (reader.hasNext()) {
                String name=reader.nextName();
                Log.e("PM_MSxChannel", "JSON property name 1: "+name);
                jsonWriter.name(name);
                if(name.equals("DatiOutput")){
                    reader.beginObject();
                    jsonWriter.beginObject();
                    int counter=0;
                    while (reader.hasNext()) {
                        String nameDatiOutput=reader.nextName();
                        Log.e("PM_MSxChannel", "JSON property name 2: "+nameDatiOutput);
                        jsonWriter.name(nameDatiOutput);
                        reader.beginObject();
                        jsonWriter.beginObject();
                        while(reader.hasNext()){
                            String name2=reader.nextName();
                            Log.e("PM_MSxChannel", "JSON property name 3: "+name2);
                            boolean writePropertyName=true;
                            if(name2.equals("Contenuto")){
                                counter++;
                                writePropertyName=false;
                                writer.write(",\"Contenuto.PercorsoFile\":\"");
                                reader.beginArray();
                                int i=0;
                                String pathFileContenuto=destFilePath+"."+counter;
                                Log.e("PM_MSxChannel", "Decodifica contenuto base64 e creazione file binario: "+pathFileContenuto);
                                BufferedOutputStream outputStreamContenuto=new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
                                StringBuffer stringBufferContenuto=new StringBuffer();
                                while(reader.hasNext()){
                                    String s=reader.nextString();
                                    outputStreamContenuto.write(Base64.decode(s, Base64.DEFAULT));
                                    i++;
                                }
                                reader.endArray();
                                writer.write(new File(pathFileContenuto).getName());
                                writer.write("\"");
                                outputStreamContenuto.flush();
                                outputStreamContenuto.close();
                                Log.e("PM_MSxChannel", "Fine scrittura property value Contenuto");
                            } else {
                                if(reader.peek()==JsonToken.BEGIN_ARRAY){
                                    Log.e("PM_MSxChannel", "SkipValue BEGIN_ARRAY "+name2);
                                    reader.skipValue();
                                } else if (reader.peek()==JsonToken.STRING) {
                                    jsonWriter.name(name2);
                                    String s=reader.nextString();
                                    jsonWriter.value(s);
                                } else if(reader.peek()==JsonToken.NUMBER){
                                    jsonWriter.name(name2);
                                    long l=reader.nextLong();
                                    jsonWriter.value(l);
                                } else {
                                    Log.e("PM_MSxChannel", "SkipValue "+name2);
                                    reader.skipValue();
                                }
                            }
                        }
                        reader.endObject();
                        jsonWriter.endObject();
                    }
                    reader.endObject();
                    jsonWriter.endObject();
                } else {
                    if(reader.peek()==JsonToken.STRING) {
                        String s=reader.nextString();
                        jsonWriter.value(s);
                    } else if (reader.peek()==JsonToken.NUMBER){
                        long l=reader.nextLong();
                        jsonWriter.value(l);
                    } else {
                        Log.e("PM_MSxChannel", "SkipValue "+name);
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
            jsonWriter.endObject();
            jsonWriter.flush();
            reader.close();
            jsonWriter.close();
        } catch (Exception e){
            Log.e("PM_MSxChannel", "Eccezione: " + e.getMessage());
            Log.e("PM_MSxChannel", "Eccezione: "+Log.getStackTraceString(e));
            throw new RuntimeException(e);
        }
        Date stop=new Date();
        Log.e("PM_MSxChannel", "Esecuzione lettura JSON con eventuale estrazione contenuto binario: "+(stop.getTime()-start.getTime())+" ms");

        Date startLoadJSON=new Date();
        MxRuntime.getRuntime().setJsonDatiOutputSRVCALL(destFilePath, true);
        Date stopLoadJSON=new Date();
        double timeLoadJSON=stopLoadJSON.getTime() - startLoadJSON.getTime();
        Log.e("PM_MSxChannel", "Esecuzione lettura in memoria del JSON parte nativa: " + timeLoadJSON + " ms");
    }

    public void sprixExecCollageServer(final String nomeCollage, final String nomeEtichetta, final String codiceAppEstensione, final String jsonInput, final List<MSxChannel.EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                callEventListeners(listeners, "START_EXEC_SPRIX_SERVER", null, null);
                try {
                    String r=_sprixExecCollageServer(nomeCollage, nomeEtichetta, codiceAppEstensione, jsonInput, true);
                    String dest=r+".decoded.json";

                    Date startLoadJSON=new Date();
                    MxRuntime.getRuntime().processJsonWithFiles(r, dest, "Contenuto", "Contenuto.PercorsoFile");
                    String error=MxRuntime.getRuntime().setJsonDatiOutputSRVCALL(dest, false);
                    if(error.compareTo("")!=0) {
                        callEventListeners(listeners, "ERROR_EXEC_SPRIX_SERVER", null, new Exception(error));
                    } else {
                        Date stopLoadJSON=new Date();
                        double timeLoadJSON=stopLoadJSON.getTime() - startLoadJSON.getTime();
                        Log.e("PM_MSxChannel", "Esecuzione estrazione file dal JSON parte nativa: " + timeLoadJSON + " ms");
                        callEventListeners(listeners, "END_EXEC_SPRIX_SERVER", null, dest);
                    }
                } catch (MSxNetworkException e) {
                    callEventListeners(listeners, "ERROR_EXEC_SPRIX_SERVER", null, e);
                }
            }
        };
        t.start();
    }

    public void sprixSincArchivi(final long lpm, final String chiaveDoc, final String codiceConto, final boolean withPrintDoc, final String printType, final List<MSxChannel.EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                try {
                    callEventListeners(listeners, "START_SPRIX_SYNC_DOC", null, null);
                    List<MxDBObject> archivi=AppManager.getInstance().getArchiviInOrdine();
                    final int count=archivi.size();
                    boolean[] flags=new boolean[] {false, true};
                    int livelloMax=Integer.MAX_VALUE;
                    boolean isBreakCycle=false;
                    // Ciclo sui livelli da 0 al livello massimo.
                    for(int livello=0; livello<=livelloMax && !isBreakCycle; livello++) {
                        boolean isLivelloDocumento=false;
                        // Cicliamo per recuperare prima i dati non modificati localmente e poi quelli creati/modificati localmente.
                        for (int f = 0; f < flags.length && !isBreakCycle; f++) {
                            final boolean localCreatedOrModified=flags[f];
                            String tipo;
                            if (localCreatedOrModified) {
                                tipo = "loc";
                            } else {
                                tipo = "rem";
                            }
                            String pathFileRec = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + "srvsyncdoc_" + tipo + "_" + livello + ".json";
                            // Costruisco il JSON dei record del livello corrente.
                            MxRuntime.getRuntime().createJsonSuRecordMMPerSRVSYNCDOC(lpm, chiaveDoc, codiceConto, livello, localCreatedOrModified, pathFileRec);
                            BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(pathFileRec)));
                            String jsonChiaviConDati = MSxChannel.getInstance().readInputStreamAsString(is, "utf-8", -1);
                            is.close();
                            JSONObject jsonObject = new JSONObject(jsonChiaviConDati);
                            int livelloRestituito = jsonObject.getInt("Livello");
                            boolean isLivelloDoc = jsonObject.getBoolean("IsLivelloDoc");
                            isLivelloDocumento = isLivelloDoc;
                            JSONArray elencoRecord = jsonObject.getJSONArray("ElencoRecord");
                            int numeroRecord = elencoRecord.length();
                            // Sincronizzo i record in caso di livello documento e creati remotamente oppure creati localmente.
                            if ((!localCreatedOrModified && isLivelloDoc) || localCreatedOrModified) {
                                for (int j = 0; j < numeroRecord; j++) {
                                    JSONObject archivio = elencoRecord.getJSONObject(j);
                                    String codiceArchivio = archivio.getString("NomeArchivio");
                                    String creatoDa = archivio.getString("CreatoDa");
                                    MSxChannel.PutOrNewOrAutoKey cmd = new MSxChannel.PutOrNewOrAutoKey(creatoDa);
                                    JSONObject record = archivio.getJSONObject("Record");
                                    boolean sincRec = false;
                                    if (cmd.isAutoKey() && !(codiceArchivio.equals("ARTI") && AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU)) {
                                        sincRec = false;
                                    } else {
                                        sincRec = true;
                                    }
                                    if (sincRec) {
                                        if (record.length() > 0) {
                                            String chiave = record.getString("Chiave");
                                            String chkArchivio = "";
                                            // Serve per ottenere il checksum dell'archivio.
                                            for (int i = 0; i < count; i++) {
                                                MxDBObject currentArchivio = archivi.get(i);
                                                String currentNomeFile = (String) currentArchivio.getPropertyValue("NomeFile");
                                                String currentCodiceArchivio = currentNomeFile.substring(0, currentNomeFile.length() - ".marc".length()).toUpperCase();
                                                if (codiceArchivio.equals(currentCodiceArchivio)) {
                                                    chkArchivio = (String) currentArchivio.getPropertyValue("ChkFile");
                                                    break;
                                                }
                                            }
                                            final int jFinal = j;
                                            // Segnala l'interruzione del ciclo in caso di errore.
                                            final Boolean[] breakCycle = new Boolean[]{false};
                                            EventListener listener = new EventListener() {

                                                @Override
                                                public void onEvent(String eventName, Event event) {
                                                    if (eventName.equals("START_SPRIX_SYNC_ARCH")) {

                                                    } else if (eventName.equals("END_SPRIX_SYNC_ARCH")) {
                                                        // All'ultimo record del livello documento viene notificata la fine della sincronizzazione.
                                                        if (jFinal == numeroRecord - 1 && isLivelloDoc) {
                                                            callEventListeners(listeners, "END_SPRIX_SYNC_DOC", null, event.result);
                                                        } else {
                                                            List<MxDBObject> result = (List<MxDBObject>) event.result;
                                                            if (result.size() == 1) {
                                                                String erroreChiave = (String) result.get(0).getPropertyValue("ErroreChiave");
                                                                if (!erroreChiave.isEmpty()) {
                                                                    callEventListeners(listeners, "END_SPRIX_SYNC_DOC", null, event.result);
                                                                    breakCycle[0] = true;
                                                                }
                                                            }
                                                        }
                                                    } else if (eventName.equals("ERROR_SPRIX_SYNC_ARCH")) {
                                                        callEventListeners(listeners, "ERROR_SPRIX_SYNC_DOC", null, event.result);
                                                        breakCycle[0] = true;
                                                    }
                                                }
                                            };
                                            ArrayList<MSxChannel.EventListener> archListeners = new ArrayList<MSxChannel.EventListener>();
                                            archListeners.add(listener);
                                            boolean withPrintFinal = false;
                                            if (withPrintDoc && isLivelloDoc) {
                                                // La stampa riguarda solo il livello documento.
                                                withPrintFinal = withPrintDoc;
                                            }
                                            if (isLivelloDoc) {
                                                Log.e("PM_MSxChannel", "Sincronizzazione/stampa documento " + codiceArchivio + " " + chiave + ". Creato/Modificato localmente: " + localCreatedOrModified + " (livello: " + livelloRestituito + ", livelloDoc: " + isLivelloDoc + ")");
                                            } else {
                                                Log.e("PM_MSxChannel", "Sincronizzazione record " + codiceArchivio + " " + chiave + ". Creato/Modificato localmente: " + localCreatedOrModified + " (livello: " + livelloRestituito + ", livelloDoc: " + isLivelloDoc + ")");
                                            }

                                            String jsonChiaveConDati = "[" + record.toString() + "]";
                                            sprixSincArchivioNoThread(codiceArchivio, chkArchivio, cmd, withPrintFinal, printType, isLivelloDoc, jsonChiaveConDati, archListeners);
                                            if (breakCycle[0]) {
                                                isBreakCycle = true;
                                                break;
                                            }
                                        } else {
                                            if (isLivelloDoc) {
                                                throw new RuntimeException("Documento con record vuoto");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Raggiunto il livello documento, questo diventa il livello massimo.
                        if(isLivelloDocumento) {
                            livelloMax = livello;
                        }
                    }
                } catch (Exception e) {
                    callEventListeners(listeners, "ERROR_SPRIX_SYNC_DOC", null, e);
                }
            }
        };
        t.start();
    }

    public void sprixSincArchivio(final String codiceArchivio,final String chkArchivio, final PutOrNewOrAutoKey cmd, final boolean withPrint, final String printType, final boolean isDoc, final String jsonChiaveConDati, final List<EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                sprixSincArchivioNoThread(codiceArchivio, chkArchivio, cmd, withPrint, printType, isDoc, jsonChiaveConDati, listeners);
            }
        };
        t.start();
    }

    public void sprixSincArchivioNoThread(final String codiceArchivio, final String chkArchivio, final PutOrNewOrAutoKey cmd, final boolean withPrint, final String printType, final boolean isDoc, final String jsonChiaveConDati, final List<EventListener> listeners) {
        callEventListeners(listeners, "START_SPRIX_SYNC_ARCH", null, null);
        try {
            Sync sync = new Sync();
            sync.codiceArchivio = codiceArchivio;
            sync.chkArchivio = chkArchivio;
            List<MxDBObject> result = _sprixSincArchivio(sync, cmd, withPrint, printType, isDoc, jsonChiaveConDati);
            callEventListeners(listeners, "END_SPRIX_SYNC_ARCH", null, result);
        } catch (MSxNetworkException e) {
            callEventListeners(listeners, "ERROR_SPRIX_SYNC_ARCH", null, e);
        }
    }

}
