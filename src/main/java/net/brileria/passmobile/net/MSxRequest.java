/*
 * Builds a command request for the server as JSON text. A caller picks a command with setCommand,
 * which resets all request state and adds a CarIndent argument, then adds named arguments with
 * addArgument, and finally reads getJsonString. Arguments keep their insertion order and are
 * written according to their runtime type. An argument named CodiceApp marks the request as one
 * for an app. The indentation used for nested JSON follows the logging preference read when
 * setCommand runs.
 */
package net.brileria.passmobile.net;

import java.util.ArrayList;

import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxRequest {
    /**
     * Argument entries in insertion order. The list is null until setCommand runs, so calling
     * addArgument before setCommand throws NullPointerException.
     */
    private ArrayList _args;
    private String _cmd;
    private int _versione;
    /**
     * Set by setCommand to 3 when logging is on and to 0 otherwise. It is sent as CarIndent and
     * used to indent nested JSON values.
     */
    private int _jsonIndentSpaces = 0;
    /**
     * Passed to GlobalUtils to build the client info that opens every JSON text. Nothing in this
     * class changes it.
     */
    private boolean _addIdInstallazionePassMobile = true;
    private boolean _isComandoForApp = false;

    public static final String CMD_ARG = "cmd";
    public static final String VERSIONE_ARG = "versione";
    public static final String IDRICHIESTA_ARG = "idrichiesta";

    private static final String ARG_CODICE_APP = "CodiceApp";

    public static final String CMD_TEST_AGGIORNAMENTO_APP = "TestAggiornamentoApp";
    public static final String CMD_GET_VAR_GENERALI = "GetVarGenerali";
    public static final String CMD_GET_LISTA_AZIENDE = "GetListaAziende";
    public static final String CMD_APRI_AZIENDA = "ApriAzienda";
    public static final String CMD_CHIUDI_AZIENDA = "ChiudiAzienda";
    public static final String CMD_GET_ARCHIVIO = "GetArchivio";
    public static final String CMD_GET_FILE = "GetFile";
    public static final String CMD_GET_KEY_ARCHIVIO = "GetKeyArchivio";
    public static final String CMD_PUT_KEY_ARCHIVIO = "PutKeyArchivio";
    public static final String CMD_DEL_KEY_ARCHIVIO = "DelKeyArchivio";
    public static final String CMD_NEW_KEY_ARCHIVIO = "NewKeyArchivio";
    public static final String CMD_AUTO_KEY_ARCHIVIO = "AutoKeyArchivio";

    public static final String CMD_GET_CAMPI_ARCHIVIO = "GetCampiArchivio";
    public static final String CMD_TEST_SINC_REC_ARCHIVIO = "TestSincRecArchivio";
    public static final String CMD_INIZIO_SINC_ARCHIVIO = "InizioSincArchivio";
    public static final String CMD_FINE_SINC_ARCHIVIO = "FineSincArchivio";
    public static final String CMD_GET_APP_SPRIX_MOBILE = "GetAppSprixMobile";
    public static final String CMD_GET_LISTA_APP_SPRIX_MOBILE = "GetListaAppSprixMobile";
    public static final String CMD_SEND_FILE_SIGN = "SendFileSign";
    public static final String CMD_SEND_GPS_DATA = "SendGPSData";
    public static final String CMD_ESEGUI_ETIC_COLLAGE_REMOTO = "EseguiEticCollageRemoto";
    public static final String CMD_STOP = "stop";

    public static final String CMD_INIZIO_SINC_ARCHIVIO_USER = "Inizio sincronizzazione";
    public static final String CMD_GET_ARCHIVIO_USER = "Download record tabella";
    public static final String CMD_GET_FILE_USER = "Download file";
    public static final String CMD_NEW_KEY_ARCHIVIO_USER = "Upload record chiavi auto";
    public static final String CMD_AUTO_KEY_ARCHIVIO_USER = "Upload record chiavi autocod";
    public static final String CMD_DEL_KEY_ARCHIVIO_USER = "Cancellazione remota";
    public static final String CMD_PUT_KEY_ARCHIVIO_USER = "Inserimento/modifica remota";
    public static final String CMD_FINE_SINC_ARCHIVIO_USER = "Fine sincronizzazione";
    public static final String CMD_GET_VAR_GENERALI_USER = "Download variabili generali";
    public static final String CMD_APRI_AZIENDA_USER = "Apertura azienda";
    public static final String CMD_CHIUDI_AZIENDA_USER = "Chiusura azienda";
    public static final String CMD_GET_KEY_ARCHIVIO_USER = "Download record per inserimento/modifica locale";

    /**
     * Read on every setCommand call, so a change to the preference applies from the next command
     * onward.
     */
    private static boolean isLogEnabled() {
        return Preferences.getInstance().getLogEnabled();
    }

    /**
     * Name and value of one request argument. The value's runtime type decides how getJsonString
     * writes it.
     */
    public class Argument {
        public String _name;
        public Object _value;

        public Argument(String name, Object value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public Object getValue() {
            return _value;
        }
    }

    /**
     * Holds credentials in one of two modes. setLocal stores all four values and clears the live
     * flag. setLive stores only user and password and sets the flag, leaving userOS and passwordOS
     * as they were.
     */
    public class MSxLogin {
        public String userOS;
        public String passwordOS;
        public String user;
        public String password;
        private boolean _isLive;

        public void setLocal(String userOS, String passwordOS, String user, String password) {
            _isLive = false;
            this.userOS = userOS;
            this.passwordOS = passwordOS;
            this.user = user;
            this.password = password;
        }

        public void setLive(String user, String password) {
            _isLive = true;
            this.user = user;
            this.password = password;
        }

        public boolean isLive() {
            return _isLive;
        }

        public boolean isLocal() {
            return !isLive();
        }
    }

    public String getCommand() {
        return _cmd;
    }

    /**
     * Starts a new request. The argument list, the app flag and the version (back to 1) are reset,
     * so arguments from an earlier command are dropped. CarIndent is always the first argument.
     */
    public void setCommand(String cmd) {
        _cmd = cmd;
        _args = new ArrayList();
        _isComandoForApp = false;
        _versione = 1;
        _jsonIndentSpaces = isLogEnabled() ? 3 : 0;
        addArgument("CarIndent", _jsonIndentSpaces);
    }

    /**
     * Call this after setCommand, because setCommand resets the version to 1.
     */
    public void setVersione(int versione) {
        _versione = versione;
    }

    public int getJsonIndentSpaces() {
        return _jsonIndentSpaces;
    }

    public boolean isCommandForApp() {
        return _isComandoForApp;
    }

    /**
     * Duplicate names are kept and written in turn. A name equal to CodiceApp marks the request
     * for an app, and only setCommand clears that mark.
     */
    public void addArgument(String name, Object value) {
        Argument arg = new Argument(name, value);
        _args.add(arg);
        if (name.equals(ARG_CODICE_APP)) {
            _isComandoForApp = true;
        }
    }

    public String getHeaderString() {
        return "";
    }

    /**
     * The indent parameter is ignored; the indentation comes from the value fixed by setCommand.
     */
    public String getJsonString(int indent) {
        return (getJsonString());
    }

    /**
     * Assembles the JSON by hand: client info first, then cmd and versione, then one line per
     * argument. For example, with logging off, setCommand("GetFile") followed by
     * addArgument("CodiceApp", "X") gives the client info, then , "cmd": "GetFile", "versione": 1,
     * then "CarIndent": 0 and "CodiceApp": "X", each on its own line after a comma, then a closing
     * brace.
     */
    public String getJsonString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(GlobalUtils.getClientInfoForGestServer(_addIdInstallazionePassMobile));
        sb.append(", \"cmd\": \"" + _cmd + "\"");
        sb.append(", \"versione\": " + _versione);
        for (int i = 0; i < _args.size(); i++) {
            // The condition holds for every index, so each argument gets a leading comma. This
            // works because cmd and versione always come before the arguments.
            if (i >= 0) {
                sb.append(",");
            }
            sb.append("\n");
            Argument arg = (Argument) _args.get(i);
            if (arg._value instanceof String) {
                String val = (String) arg._value;
                // A string starting with [ is treated as ready-made JSON array text and written
                // unquoted. Any other string is escaped and quoted by JSONObject.quote.
                if (val.startsWith("[")) {
                    sb.append("\"" + arg._name + "\": " + arg._value);
                } else {
                    sb.append("\"" + arg._name + "\": " + JSONObject.quote(val));
                }
            } else if ((arg._value instanceof Integer)) {
                sb.append("\"" + arg._name + "\": " + arg._value);
            } else if ((arg._value instanceof Boolean)) {
                sb.append("\"" + arg._name + "\": " + arg._value);
            } else if ((arg._value instanceof JSONObject)) {
                try {
                    // toString(int) declares JSONException. It is rethrown unchecked so that
                    // getJsonString keeps its plain signature.
                    String val = ((JSONObject) arg._value).toString(_jsonIndentSpaces);
                    sb.append("\"" + arg._name + "\": " + val);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else if ((arg._value instanceof JSONArray)) {
                try {
                    String val = ((JSONArray) arg._value).toString(_jsonIndentSpaces);
                    sb.append("\"" + arg._name + "\": " + val);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Other types, such as Long or Double, are written as their toString() inside
                // quotes without escaping, so a Long 5 becomes the string "5".
                sb.append("\"" + arg._name + "\": \"" + arg._value + "\"");
            }
        }
        sb.append("\n");
        sb.append("}");

        return sb.toString();
    }

}
