/*
 * Builds one chart series, made of a name, a colour, a list of point values and a list of colour
 * intervals, and writes it as a JSON object through Android's JsonWriter. Callers fill it with the
 * setters and the add methods, then call getJson. getJson delegates each element to its own
 * getJson, so the writer must be positioned where a value is allowed.
 */
package net.brileria.passmobile.grafici;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Serie {
    private String _DESSER;
    private String _COLORESER;
    private ArrayList<ValoreSerie> mlistaValori;
    private ArrayList<IntervalloColore> mlistaIntervalliColore;
    /**
     * Strings start empty rather than null, so getJson always writes a string for "Nome" and
     * "Colore".
     */
    Serie(){
        _DESSER="";
        _COLORESER="";
        this.mlistaValori = new ArrayList<ValoreSerie>();
        this.mlistaIntervalliColore = new ArrayList<IntervalloColore>();
    }
    public void getJson(JsonWriter writer) throws IOException {
        writer.beginObject();
            writer.name("Nome").value(_DESSER);
            writer.name("Colore").value(_COLORESER);
            // An empty list writes neither its count key nor its array, so readers must treat a
            // missing "Valori" or "NumeroValori" as zero points.
            if (mlistaValori.size()>0){
                writer.name("NumeroValori").value(mlistaValori.size());
                writer.name("Valori");
                writer.beginArray();
                for(ValoreSerie val : mlistaValori){
                    val.getJson(writer);
                }
                writer.endArray();
            }
            if (mlistaIntervalliColore.size()>0){
                writer.name("NumeroIntervalli").value(mlistaIntervalliColore.size());
                writer.name("ValoriIntervCol");
                writer.beginArray();
                for(IntervalloColore val : mlistaIntervalliColore){
                    val.getJson(writer);
                }
                writer.endArray();
            }
        writer.endObject();
    }
    /**
     * Empties both lists but keeps the name and colour, so the same series can be refilled and
     * written again.
     */
    public void clear(){
        this.mlistaIntervalliColore.clear();
        this.mlistaValori.clear();
    }
    public void setNome(String val){
        this._DESSER=val;
    }
    public void setColore(String val){
        this._COLORESER=val;
    }
    public void addValore(ValoreSerie val){
        this.mlistaValori.add(val);
    }
    public void addIntervalloColore(IntervalloColore val){
        this.mlistaIntervalliColore.add(val);
    }
}
