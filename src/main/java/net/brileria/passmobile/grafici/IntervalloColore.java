/*
 * Pairs a colour with a start value and an end value, and writes them as one JSON object. The
 * constructor takes the start first, then the end, then the colour.
 */
package net.brileria.passmobile.grafici;

import android.util.JsonWriter;

import java.io.IOException;

public class IntervalloColore 
{
	private String _INTERCOLO;
	private double _INTERFINE;
	private double _INTERINIZIO;
	
	IntervalloColore(double inizio, double fine, String colore)
	{
		this._INTERCOLO = colore;
		this._INTERFINE = fine;
		this._INTERINIZIO = inizio;
	}
	
	public void getJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();
    	writer.name("Colore").value(this._INTERCOLO);
    	writer.name("InizioValore").value(this._INTERINIZIO);
    	writer.name("FineValore").value(this._INTERFINE);
    	writer.endObject();
	}
}
