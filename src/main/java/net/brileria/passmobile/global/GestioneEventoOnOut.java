package net.brileria.passmobile.global;

/***
 * Si occupa della gestione della disabilitazione degli input tranne quello indicato
 *
 *
 */
class GestioneEventoOnOut {
	/***
	 * {TRUE} se e' attiva la gestione del controllo
	 */
	private boolean mControlloAttivo = false;
	/***
	 * {TRUE} se deve essere disabilitato
	 */
	private boolean mDisabilita = false;
	/***
	 * L'id con cui disabilitare o no
	 */
	private int midInput = 0;
	
	/**
	 * After reset the exempt id is 0 and isDisabilitato returns false for every id.
	 */
	public void reset(){
		this.mControlloAttivo = false;
		this.mDisabilita = false;
		this.midInput = 0;
	}
	
	/***
	 * Setta l'attivazione o la disattivazione del controllo
	 * @param valore
	 */
	public void setControlloAttivo (boolean valore){
		this.mControlloAttivo = valore;
	}
	
	/***
	 * Disabilita il controllo tranne per l'id fornito
	 * @param idInput
	 */
	public void disabilita(int idInput){
		// Only one id is exempt at a time; a new call replaces it. This has no effect until
		// setControlloAttivo(true).
		this.mDisabilita = true;
		this.midInput = idInput;
	}
	
	/***
	 * Chieda se l'id va disabilitato o no
	 * @param idinput
	 * @return	TRUE se l'id va disabilitato
	 * 			FALSE in ogni altro caso
	 */
	public boolean isDisabilitato(int idinput){
		// True only when control is active, disabilita was called, and the id differs from the
		// exempt one.
		boolean disabilita = false;
		if (this.mControlloAttivo){//solo se il controllo è attivio allora può eseguire i controlli semanticamente
			if (this.midInput != idinput){
				disabilita = this.mDisabilita;
			}
		}
		return disabilita;
	}
}
