/*
 * Holds an archive's name, description and sync setting, and converts the setting to and from the
 * one-letter codes "S", "N" and "U"; a new archive starts as Sincronizzare.
 */
package net.brileria.passmobile.controlloApp;

public class controlloAppArch {
	private static final String Sincronizzare = "S";
	private static final String NonSincronizzare = "N";
	private static final String SceltaUtente = "U";
	
	private controlloAppImpostazioneArchivio warchimp;
	private String warch;
	private String mdescrizione;

	controlloAppArch(String arch, String descrizione){
		warch = arch;
		mdescrizione = descrizione;
		warchimp = controlloAppImpostazioneArchivio.Sincronizzare;
	}
	
	public String getNome(){
		return warch;
	}
	
	public String getDescrizione(){
		return mdescrizione;
	}
	
	/**
	 * Only the user-choice setting is changed, back to synchronize; the other settings stay as
	 * they are.
	 */
	public void rimuoviSceltaUtenteArchivi(){
		if (warchimp == controlloAppImpostazioneArchivio.SceltaUtente)
			warchimp = controlloAppImpostazioneArchivio.Sincronizzare;
	}

	public boolean nonSincronizzare(){
		return (warchimp == controlloAppImpostazioneArchivio.NonSincronizzare) ? true : false;
	}

	public boolean isSceltaUtente(){
		return (warchimp == controlloAppImpostazioneArchivio.SceltaUtente) ? true : false;
	}
	
	public void setSincronizza(){
		setImpostazione(Sincronizzare);
	}

	public void setNonSincronizza(){
		setImpostazione(NonSincronizzare);
	}
	
	/**
	 * An unknown code leaves the setting unchanged; for example, "X" keeps the current value.
	 */
	public void setImpostazione(String impostazione){
		switch (impostazione) {
		case "S":
			warchimp = controlloAppImpostazioneArchivio.Sincronizzare;
			break;
		case "N":
			warchimp = controlloAppImpostazioneArchivio.NonSincronizzare;
			break;
		case "U":
			warchimp = controlloAppImpostazioneArchivio.SceltaUtente;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps the enum back to its letter, so passing this result to setImpostazione restores the
	 * same setting.
	 */
	public String getImpostazione(){	
		return (warchimp == controlloAppImpostazioneArchivio.Sincronizzare) ? Sincronizzare : (warchimp == controlloAppImpostazioneArchivio.NonSincronizzare) ? NonSincronizzare : (warchimp == controlloAppImpostazioneArchivio.SceltaUtente) ? SceltaUtente : Sincronizzare;
		
	}
	
}
