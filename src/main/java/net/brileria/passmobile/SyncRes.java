/*
 * Holds the outcome of one synchronization step and converts it to and from a nested JSON object.
 * toJSON always writes the success flag and adds each other field only when it carries a value,
 * while fromJSON fills whichever keys are present and skips the rest. The two error files stay in
 * memory only and are never serialized.
 */
package net.brileria.passmobile;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;

public class SyncRes {

    /**
     * These are instance fields rather than constants but are only read; they name the JSON keys
     * shared by toJSON and fromJSON.
     */
    private String ETICHETTA_SUCCESS = "ok";
    private String ETICHETTA_MESSAGE = "message";
    private String ETICHETTA_ERROR = "error";
    private String ETICHETTA_PATH = "path";
    private String ETICHETTA_NUM_CHIAVI_OK = "keyOkLen";
    private String ETICHETTA_NUM_CHIAVI_ERRORE = "keyErrorLen";

    private Boolean success;
    private String errorMessage;
    private String message;
    private File errorJson;
    private File errorXml;
    private String path; // solo percorso del file di output
    /**
     * A value of -1 means the count was not set, and toJSON omits that key.
     */
    private int numChiaviOk;
    private int numChiaviConErrore;

    /**
     * Defaults to success with empty strings and -1 counts, so a fresh instance serializes as the
     * success flag alone.
     */
    public SyncRes() {
        this.success = true;
        this.errorMessage = "";
        this.message = "";
        this.errorJson = null;
        this.errorXml = null;
        this.path = "";
        this.numChiaviOk = -1;
        this.numChiaviConErrore = -1;
    }

    public SyncRes(Boolean success, String errorMessage, File errorJson, File errorXml) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.message = "";
        this.errorJson = errorJson;
        this.errorXml = errorXml;
        this.path = "";
        this.numChiaviOk = -1;
        this.numChiaviConErrore = -1;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public File getErrorJson() {
        return errorJson;
    }

    public void setErrorJson(File errorJson) {
        this.errorJson = errorJson;
    }

    public File getErrorXml() {
        return errorXml;
    }

    public void setErrorXml(File errorXml) {
        this.errorXml = errorXml;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getNumChiaviOk() {
        return numChiaviOk;
    }

    public void setNumChiaviOk(int numChiaviOk) {
        this.numChiaviOk = numChiaviOk;
    }

    public int getNumChiaviConErrore() {
        return numChiaviConErrore;
    }

    public void setNumChiaviConErrore(int numChiaviConErrore) {
        this.numChiaviConErrore = numChiaviConErrore;
    }

    /**
     * success must be non-null because it is unboxed here. Empty or null strings and negative
     * counts are left out, so a default instance writes only {"ok": true}, while a count of 0 is
     * still written.
     */
    public void toJSON(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(ETICHETTA_SUCCESS).value(getSuccess().booleanValue());
        if (errorMessage != null && !errorMessage.equals(""))
            writer.name(ETICHETTA_ERROR).value(getErrorMessage());
        if (message != null && !message.equals(""))
            writer.name(ETICHETTA_MESSAGE).value(getMessage());
        if (path != null && !path.equals(""))
            writer.name(ETICHETTA_PATH).value(getPath());
        if (numChiaviOk >= 0)
            writer.name(ETICHETTA_NUM_CHIAVI_OK).value(getNumChiaviOk());
        if (numChiaviConErrore >= 0)
            writer.name(ETICHETTA_NUM_CHIAVI_ERRORE).value(getNumChiaviConErrore());
        //endObject
        writer.endObject();
    }

    /**
     * An absent key keeps the value already set, so reading into a fresh instance leaves the
     * constructor defaults in place for it. String fields are read with nextString, which accepts
     * string or number tokens, matching what toJSON writes.
     */
    public void fromJSON(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(ETICHETTA_SUCCESS)) {
                setSuccess(reader.nextBoolean());
            }
            else if (name.equals(ETICHETTA_ERROR)) {
                setErrorMessage(reader.nextString());
            }
            else if (name.equals(ETICHETTA_MESSAGE)) {
                setMessage(reader.nextString());
            }
            else if (name.equals(ETICHETTA_PATH)) {
                setPath(reader.nextString());
            }
            else if (name.equals(ETICHETTA_NUM_CHIAVI_OK)) {
                setNumChiaviOk(reader.nextInt());
            }
            else if (name.equals(ETICHETTA_NUM_CHIAVI_ERRORE)) {
                setNumChiaviConErrore(reader.nextInt());
            }
            else {
                // Skips unknown keys, so extra fields in the object do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

}
