/*
 * Holds one chart's settings and its series in order. Grafici.inizializza fills it, and getJson
 * writes it as one element of the Grafici array.
 */
package net.brileria.passmobile.grafici;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Grafico 
{
	/**
	 * Settings that are never set are written as empty strings or 0.
	 */
	private String _TIPO = "";
	private String _DESGRAF = "";
	private double _MINVALSERIE = 0.0;
	private double _MAXVALSERIE = 0.0;
	private String _SIMBOLVAL = "";
	private String _TIPORAGGR = "";
	private String _ANIMAZION = "";
	private double _NUMDEC = 0.0;
	private ArrayList<Serie> mlistaSerie = new ArrayList<Serie>();
	
	Grafico()
	{
	}
	
	/**
	 * Writes the chart as an object whose NumeroSerie equals the length of the Serie array that
	 * follows, with the series in the order addSerie received them. The number of decimals is
	 * written as a double.
	 */
	public void getJson(JsonWriter writer) throws IOException
	{
		writer.beginObject();
    	writer.name("Nome").value(this._DESGRAF);
    	writer.name("Tipo").value(this._TIPO);
    	writer.name("MaxValSerie").value(this._MAXVALSERIE);
    	writer.name("MinValSerie").value(this._MINVALSERIE);
    	writer.name("SimboloValori").value(this._SIMBOLVAL);
    	writer.name("TipoRaggrupp").value(this._TIPORAGGR);
    	writer.name("Animazione").value(this._ANIMAZION);
    	writer.name("Decimali").value(this._NUMDEC);
    	writer.name("NumeroSerie").value(mlistaSerie.size());
    	writer.name("Serie");
    	writer.beginArray();
		    
			for(Serie ser : mlistaSerie)
			{
				ser.getJson(writer);
			} 
		writer.endArray();
    	writer.endObject();
	}
	
	/**
	 * Each series releases its own contents before the list is emptied.
	 */
	public void clear()
	{
		for(Serie ser : mlistaSerie)
		{
			ser.clear();
		}
		mlistaSerie.clear();
	}
	
	public void setTipo(String val)
	{
		_TIPO = val;
	}
	
	public String getTipo()
	{
		return _TIPO;
	}
	
	public void setNome(String val)
	{
		_DESGRAF = val;
	}
	
	public void setValoreMinimoSerie(double val)
	{
		_MINVALSERIE = val;
	}
	
	public void setValoreMassimoSerie(double val)
	{
		_MAXVALSERIE = val;
	}
	
	public void setSimboloValoriGrafici(String val)
	{
		_SIMBOLVAL = val;
	}
	
	public void setRaggruppamento(String val)
	{
		_TIPORAGGR = val;
	}
	
	public void setAnimazione(String val)
	{
		_ANIMAZION = val;
	}
	
	public void setDecimali(double val)
	{
		_NUMDEC = val;
	}
	
	public void addSerie(Serie val)
	{
		mlistaSerie.add(val);
	}
}
