/*
 * Holds one row of a sync result: operation type, key type, key, new key and error text, all
 * starting as empty strings. The elaboraJson methods fill these fields according to the operation
 * chosen by setTypeop, so setTypeop has to run first. isDocumento matches the key against a
 * document number, series and prefix, and remembers the series and prefix that
 * getNuovoNumeroDocumento then strips from the new key.
 */
package net.brileria.passmobile.controlloApp;

import org.json.JSONException;
import org.json.JSONObject;

public class controlloAppSync {
	private String wctypeop = "";
	private String wctypekey = "";
	private String wckey = "";
	private String wckeynew = "";
	private String wcerr = "";
	private controlloAppTipoOperazione mtipoOperazione;

	private String mSerie = "";
	private String mSigla = "";

	controlloAppSync(){
		
	}

	/**
	 * Removes every occurrence of the prefix and then of the number's digits from the key; what
	 * remains must parse to the series. For example, key "AB12345" with prefix "AB", number 345
	 * and series 12 becomes "12345", then "12", which matches. An empty or non-numeric remainder
	 * returns false.
	 */
	public boolean isDocumento(int numero, int serie, String sigla){
		
		String chiave = wckey.replace(sigla, "");
		chiave = chiave.replace(""+numero, "");
		
		try{
			int serieChiave = Integer.parseInt(chiave);
			
			if (serieChiave == serie){
				mSerie = chiave;
				mSigla = sigla;
				return true;
			}
		}catch(Exception e){
			return false;
		}

		return false;
	}
	
	/**
	 * Depends on a prior successful isDocumento; before that, both parts are empty and the new key
	 * comes back unchanged. Continuing the example, "AB12400" becomes "400".
	 */
	public String getNuovoNumeroDocumento(){
		return wckeynew.replace(mSigla+mSerie, "");
	}
	
	
	/**
	 * A null operation leaves the previous text unchanged.
	 */
	public void setTypeop(controlloAppTipoOperazione tipoOperazione){
		mtipoOperazione = tipoOperazione;
		
		if (mtipoOperazione == controlloAppTipoOperazione.ATC){
			wctypeop = "ATC";
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.DEL){
			wctypeop = "DEL";
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.INS){
			wctypeop = "INS";
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.NEW){
			wctypeop = "NEW";
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.VAR){
			wctypeop = "VAR";
		}
	}
	
	/**
	 * Only a DEL operation takes a plain key; any other type ignores the call.
	 */
	public void elaboraJson(String key) throws JSONException {
		if (mtipoOperazione == controlloAppTipoOperazione.DEL){
			wckeynew = "";
			wckey = key;
		}
	}
	
	/**
	 * For NEW and INS, "Chiave" must be present. On success "ChiaveNuova" is optional and defaults
	 * to an empty string; on error "Errore" is required. A missing required field throws
	 * JSONException, and a non-string value fails the cast. ATC reads nothing.
	 */
	public void elaboraJson(JSONObject jsonObject, boolean isErrore) throws JSONException {
		if (mtipoOperazione == controlloAppTipoOperazione.NEW || mtipoOperazione == controlloAppTipoOperazione.INS){
			String key = (String) jsonObject.get("Chiave");
			wckey = key;
			if (!isErrore){
				String keynew = "";
				if (jsonObject.has("ChiaveNuova"))
					keynew = (String) jsonObject.get("ChiaveNuova");
				wckeynew = keynew;
			}
			else{
				String err = (String) jsonObject.get("Errore");
				wcerr = err;
			}
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.VAR){
			wckeynew = "";
			String key = (String) jsonObject.get("Chiave");
			wckey = key;
			if (isErrore){
				String err = (String) jsonObject.get("Errore");
				wcerr = err;
			}
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.DEL){
			wckeynew = "";
			String key = (String) jsonObject.get("Chiave");
			wckey = key;
			if (isErrore){
				String err = (String) jsonObject.get("Errore");
				wcerr = err;
			}
		}
		else if (mtipoOperazione == controlloAppTipoOperazione.ATC){
		}
		
	}
	
	public void setTypekey(String typekey){
		wctypekey = typekey;
	}
	
	public void setKey(String key){
		wckey = key;
	}
	
	public void setKeynew(String keynew){
		wckeynew = keynew;
	}
	
	public void setErr(String err){
		wcerr = err;
	}

	public String getTypeop(){
		return wctypeop;
	}

	public String getTypekey(){
		return wctypekey;
	}
	
	public String getKey(){
		return wckey;
	}
	
	public String getKeynew(){
		return wckeynew;
	}
	
	public String getErr(){
		return wcerr;
	}
	
	public controlloAppTipoOperazione getTipoOperazione(){
		return mtipoOperazione;
	}
	
	/**
	 * Any non-empty error text counts as an error.
	 */
	public boolean isErrore(){
		return (wcerr.compareTo("") != 0);
	}

}
