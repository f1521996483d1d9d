/*
 * Holds one point of a chart series, with up to three numeric coordinates, a label and an optional
 * colour, and writes it as a JSON object for Serie.getJson.
 */
package net.brileria.passmobile.grafici;

import android.util.JsonWriter;

import java.io.IOException;

public class ValoreSerie {
    private String _DESVAL;
    private String _COLOREVAL;
    private double _VALX;
    private double _VALY;
    private double _VALZ;
    ValoreSerie(String nome){
        this._DESVAL=nome;
        this._COLOREVAL="";
        this._VALX=0;
        this._VALY=0;
        this._VALZ=0;
    }
    public void getJson(JsonWriter writer) throws IOException {
        writer.beginObject();
            writer.name("Nome").value(_DESVAL);
            writer.name("Colore").value(_COLOREVAL);
            // The Y coordinate goes under the plain "Valore" key. X and Z get suffixed keys, so a
            // two-dimensional reader needs only "Valore".
            writer.name("Valore").value(_VALY);
            writer.name("ValoreX").value(_VALX);
            writer.name("ValoreZ").value(_VALZ);
        writer.endObject();
    }
    public void setColore(String val){
        this._COLOREVAL=val;
    }
    public void setValori(double x,double y,double z){
        this._VALX=x;
        this._VALY=y;
        this._VALZ=z;
    }
}
