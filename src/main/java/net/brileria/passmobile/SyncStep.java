/*
 * Describes one synchronization process (type, name, description and an optional key set) together
 * with its SyncRes outcome, and serializes it as a JSON object. The outcome is nested under
 * "result" for native steps and under "response" for every other type, and fromJSON accepts either
 * key into the same field.
 */
package net.brileria.passmobile;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class SyncStep {

    /**
     * Allowed values for type and keyType; this class tests only VALUE_TYPE_NATIVE, to choose the
     * key of the nested outcome.
     */
    public static String VALUE_TYPE_NATIVE = "native";
    public static String VALUE_TYPE_REQUEST = "request";
    public static String VALUE_TYPE_GENERIC = "generic";
    public static String VALUE_KEYTYPE_AUTO = "auto";
    public static String VALUE_KEYTYPE_AUTOCOD = "autocod";
    public static String VALUE_KEYTYPE_MANUAL = "manual";

    private String ETICHETTA_NAME = "name";
    private String ETICHETTA_DESCRIPTION = "description";
    private String ETICHETTA_TYPE = "type";
    private String ETICHETTA_KEY = "keyType";
    private String ETICHETTA_KEYSET = "keySet";
    private String ETICHETTA_KEYSETLEN = "keySetLen";
    private String ETICHETTA_RESPONSE = "response";
    private String ETICHETTA_RESULT = "result";

    private String type; // type: [native; request; generic]
    private String name; // nome processo
    private String description; // descrizione processo
    private String keyType; // keyType: [auto; autocod; manual]
    private String keySet; // elenco chiavi
    private int keySetLen; // lunghezza elenco chiavi
    private SyncRes res; // esito sincronizzazione

    /**
     * Starts with empty strings, a -1 length and a default SyncRes, so even an untouched step
     * writes a nested outcome with ok true.
     */
    public SyncStep() {
        this.type = "";
        this.name = "";
        this.description = "";
        this.keyType = "";
        this.keySet = "";
        this.keySetLen = -1;
        this.res = new SyncRes();
    }

    /**
     * keySet stays null and keySetLen stays 0 here, so toJSON leaves both out until setKeySet
     * supplies a non-empty value.
     */
    public SyncStep(String type, String name, String description, SyncRes res) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.res = res;
        this.keyType = "";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeySet() {
        return keySet;
    }

    public void setKeySet(String keySet) {
        this.keySet = keySet;
    }

    public int getKeySetLen() {
        return keySetLen;
    }

    public void setKeySetLen(int keySetLen) {
        this.keySetLen = keySetLen;
    }

    public SyncRes getRes() {
        return res;
    }

    public void setRes(SyncRes res) {
        this.res = res;
    }

    /**
     * Name, description and type are always written. keyType is written only when non-empty, and
     * keySetLen only together with a non-empty keySet, so a length is never written without its
     * set.
     */
    public void toJSON(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(ETICHETTA_NAME).value(getName());
        writer.name(ETICHETTA_DESCRIPTION).value(getDescription());
        writer.name(ETICHETTA_TYPE).value(getType());
        if (keyType != null && !keyType.equals(""))
            writer.name(ETICHETTA_KEY).value(getKeyType());
        if (keySet != null && !keySet.equals("")) {
            writer.name(ETICHETTA_KEYSET).value(getKeySet());
            writer.name(ETICHETTA_KEYSETLEN).value(getKeySetLen());
        }
        // type must be non-null whenever res is set, because equals is called on it. Example: type
        // "native" gives "result": {...}, and type "request" gives "response": {...}.
        if (res != null) {
            if (getType().equals(VALUE_TYPE_NATIVE))
                writer.name(ETICHETTA_RESULT);
            else {
                writer.name(ETICHETTA_RESPONSE);
            }
            res.toJSON(writer);
        }
        //endObject
        writer.endObject();
    }

    /**
     * Keys may come in any order, and missing ones keep their current values. Each of the two
     * outcome keys builds a new SyncRes, so if both appear the later one wins.
     */
    public void fromJSON(JsonReader reader) throws IOException {
        String name = null;
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals(ETICHETTA_TYPE)) {
                setType(reader.nextString());
            } else if (name.equals(ETICHETTA_NAME)) {
                setName(reader.nextString());
            } else if (name.equals(ETICHETTA_DESCRIPTION)) {
                setDescription(reader.nextString());
            } else if (name.equals(ETICHETTA_RESPONSE)) {
                SyncRes r = new SyncRes();
                r.fromJSON(reader);
                setRes(r);
            } else if (name.equals(ETICHETTA_RESULT)) {
                SyncRes r = new SyncRes();
                r.fromJSON(reader);
                setRes(r);
            } else if (name.equals(ETICHETTA_KEY)) {
                setKeyType(reader.nextString());
            } else if (name.equals(ETICHETTA_KEYSET)) {
                setKeySet(reader.nextString());
            } else if (name.equals(ETICHETTA_KEYSETLEN)) {
                // Read as an int, matching the int that toJSON writes next to the key set.
                setKeySetLen(reader.nextInt());
            } else {
                // Unknown keys are skipped so that the step's whole object is consumed, which the
                // array loop in the containing phase relies on.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

}
