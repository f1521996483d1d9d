/*
 * Holds the description of a synchronization run and its list of steps, and converts it to and
 * from JSON with Android's streaming reader and writer. The ETICHETTA fields give the JSON key for
 * each property and are shared by both directions. toJSON writes the properties and delegates each
 * step to SyncStep.toJSON, while fromJSON accepts keys in any order and builds a new SyncStep for
 * each array element. getSyncReportList turns the steps with recognised key sets into SyncReport
 * entries.
 */
package net.brileria.passmobile;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class SyncStepContainer
{

    // ------------------- ETICHETTE -------------------

    private String ETICHETTA_NAME = "name";
    private String ETICHETTA_DESCRIPTION = "description";
    private String ETICHETTA_TYPE = "type";
    private String ETICHETTA_DATA_INIZIO = "dataInizio";
    private String ETICHETTA_DATA_FINE = "dataFine";
    private String ETICHETTA_DATA_ULTIMA_SYNC_SERVER = "dataUltimaSyncServer";
    private String ETICHETTA_DATA_INIZIO_SYNC_SERVER = "dataInizioSyncServer";
    private String ETICHETTA_SIZE = "size";
    private String ETICHETTA_STEPS = "steps";


    // ------------------- VARIABILI -------------------

    private String type;
    private String name;
    private String description;
    private String dataInizio;
    private String dataFine;
    private String dataUltimaSyncServer;
    private String dataInizioSyncServer;
    /**
     * size is stored exactly as given and read back from the size key; nothing here computes it
     * from steps, so it can differ from steps.size().
     */
    private int size;
    private ArrayList<SyncStep> steps;

    /**
     * Every string starts empty rather than null, so toJSON writes empty strings and leaves out
     * the two sync server dates.
     */
    public SyncStepContainer()
    {
        this.type = "";
        this.name = "";
        this.description = "";
        this.dataInizio = "";
        this.dataFine = "";
        this.dataUltimaSyncServer = "";
        this.dataInizioSyncServer = "";
        size = 0;
        this.steps = new ArrayList<SyncStep>();
    }

    public SyncStepContainer(String name, String description, String type, String dataInizio, String dataFine, String dataInizioSyncServer, String dataUltimaSyncServer, int size, ArrayList<SyncStep> steps)
    {
        this.name = name;
        this.description = description;
        this.type = type;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.dataUltimaSyncServer = dataUltimaSyncServer;
        this.dataInizioSyncServer = dataInizioSyncServer;
        this.size = size;
        this.steps = steps;

        // A null list is replaced with an empty one so that toJSON and getSyncReportList can
        // iterate it.
        if(this.steps == null)
        {
            this.steps = new ArrayList<SyncStep>();
        }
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

    public String getDataInizio() {
        return dataInizio;
    }

    public void setDataInizio(String dataInizio) {
        this.dataInizio = dataInizio;
    }

    public String getDataFine() {
        return dataFine;
    }

    public void setDataFine(String dataFine) {
        this.dataFine = dataFine;
    }

    public String getDataUltimaSyncServer() {
        return dataUltimaSyncServer;
    }

    public void setDataUltimaSyncServer(String dataUltimaSyncServer) {
        this.dataUltimaSyncServer = dataUltimaSyncServer;
    }

    public String getDataInizioSyncServer() {
        return dataInizioSyncServer;
    }

    public void setDataInizioSyncServer(String dataInizioSyncServer) {
        this.dataInizioSyncServer = dataInizioSyncServer;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public ArrayList<SyncStep> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<SyncStep> steps) {
        this.steps = steps;
    }

    public void toJSON(JsonWriter writer) throws IOException
    {
        writer.beginObject();
        writer.name(ETICHETTA_NAME).value(this.getName());
        writer.name(ETICHETTA_DESCRIPTION).value(this.getDescription());
        writer.name(ETICHETTA_TYPE).value(this.getType());
        writer.name(ETICHETTA_DATA_INIZIO).value(this.getDataInizio());
        writer.name(ETICHETTA_DATA_FINE).value(this.getDataFine());
        // The two sync server dates are written only when they are non-null and non-empty; every
        // other property is always written.
        if(this.getDataUltimaSyncServer() != null && !this.getDataUltimaSyncServer().equals(""))
            writer.name(ETICHETTA_DATA_ULTIMA_SYNC_SERVER).value(this.getDataUltimaSyncServer());
        if(this.getDataInizioSyncServer() != null && !this.getDataInizioSyncServer().equals(""))
            writer.name(ETICHETTA_DATA_INIZIO_SYNC_SERVER).value(this.getDataInizioSyncServer());
        writer.name(ETICHETTA_SIZE).value(this.getSize());

        // Steps are written as a JSON array under the steps key, one object per step, in list
        // order.
        writer.name(ETICHETTA_STEPS);
        writer.beginArray();
        for(SyncStep step : steps)
            step.toJSON(writer);
        writer.endArray();

        writer.endObject();
    }

    public void fromJSON(JsonReader reader) throws IOException
    {
        // Properties missing from the input keep the values this object already has, so reading
        // into a freshly constructed container leaves them empty.
        reader.beginObject();
        while(reader.hasNext())
        {
            // Keys may arrive in any order; unknown keys are consumed with skipValue, so extra
            // properties do not break parsing.
            String tagName = reader.nextName();
            if (tagName.equals(this.ETICHETTA_TYPE))
                this.setType(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_NAME))
                this.setName(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_DESCRIPTION))
                this.setDescription(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_DATA_INIZIO))
                this.setDataInizio(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_DATA_FINE))
                this.setDataFine(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_DATA_ULTIMA_SYNC_SERVER))
                this.setDataUltimaSyncServer(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_DATA_INIZIO_SYNC_SERVER))
                this.setDataInizioSyncServer(reader.nextString());
            else if (tagName.equals(this.ETICHETTA_SIZE))
                this.setSize(reader.nextInt());
            else if (tagName.equals(this.ETICHETTA_STEPS)) {
                // Steps are collected in a new list that replaces the current one, so steps from
                // an earlier read are not kept.
                ArrayList<SyncStep> tempSteps = new ArrayList<SyncStep>();
                reader.beginArray();
                while (reader.hasNext()) {
                    SyncStep tempStep = new SyncStep();
                    tempStep.fromJSON(reader);
                    tempSteps.add(tempStep);
                }
                this.setSteps(tempSteps);
                reader.endArray();
            }
            else
                reader.skipValue();
        }
        reader.endObject();
    }

    public ArrayList<SyncReport> getSyncReportList() {

        ArrayList<SyncReport> reportList = new ArrayList<SyncReport>();

        // Only steps whose key set matches one of these ten names produce a report; all other
        // steps are ignored.
        String [] keySets = new String[] {"PxpIns", "PxpVar", "PxpDel", "PxpInsNoAbil", "PxpVarNoAbil", "PxpDelNoAbil", "AppIns", "AppVar", "AppDel", "PxpNew"};

        // Reports follow step order, one per matching step; for example, steps PxpIns, Foo and
        // AppDel yield two reports, for PxpIns and AppDel.
        for(SyncStep step : this.steps) {
            for(int i=0; i < keySets.length; ++i)
                if(step.getKeySet() != null && step.getKeySet().equals(keySets[i])) {
                    SyncReport report = new SyncReport();
                    report.setKeySet(step.getKeySet());
                    report.setKeySetLen(step.getKeySetLen());
                    // A step without a result still gives a report, with only its key set and key
                    // set length filled in here.
                    if (step.getRes() != null) {
                        report.setPath(step.getRes().getPath());
                        report.setKeyOkLen(step.getRes().getNumChiaviOk());
                        report.setKeyErrorLen(step.getRes().getNumChiaviConErrore());
                    }
                    reportList.add(report);
                    // The names are distinct, so at most one can match; the break only ends the
                    // scan early.
                    break;
                }

        }

        return reportList;
    }
}
