/*
 * Keeps, in one lazily created shared instance, the state of the event being run: whether an event
 * is started, which instruction code is blocking, and flags set by specific calls. eventoIniziato
 * resets this state when an event starts. checkErroreIstruzione is then called for each
 * instruction to record it and report a conflict, and eventoFinito clears the state. Both start
 * and finish are ignored while mWCallPrintForm is set. Disabling inputs for the out event is
 * delegated to GestioneEventoOnOut.
 */
package net.brileria.passmobile.global;

import net.brileria.passmobile.gui.WInputView;

public class GlobalGestioneEvento {

	//oggetto statico istanza della classe
	public static GlobalGestioneEvento instance;

	//WCall create form
	private Boolean mCreateForm = false;

	//variabile di stato per tener traccia dell'evento in corso
	private GestioneThread mgestioneEvento = GestioneThread.Finito;
	private Integer mIstruzione = 0;
	
	//variabili in cui leggo se sono stati eseguiti tutti i passaggi corretti prima della stampa
	private Boolean mInHomeCloseForm = false;
	private Boolean mCallShowFormTab = false;
	private Boolean mWCallPrintForm = false;

	private GestioneEventoOnOut mGestioneEventoOut = new GestioneEventoOnOut();

	//input dove pianto il focus alla fine del thread
	private WInputView minputFocus	;

	
	//restituisce l'istanza unica della gestione eventi
	public static GlobalGestioneEvento getInstance() {
		if (instance == null) {
			instance = new GlobalGestioneEvento();
		}
	
		return instance;
	}

	//Metodi GestioneEventoOut
	public void setControlloEventoOutIniziato() {
		mGestioneEventoOut.setControlloAttivo(true);
	}
	
	public void setEventoOutDisabilitato(int idInput) {
		mGestioneEventoOut.disabilita(idInput);
	}
	
	public void resetControlloEventoOut() {
		mGestioneEventoOut.reset();
	}

	public boolean isEventoOutDisabilitato(int idInput) {
		return mGestioneEventoOut.isDisabilitato(idInput);
	}

	public void resetWCallPrintForm() {
		mWCallPrintForm = false;
	}
	
	public void resetCallShowFormTab() {
		mCallShowFormTab = false;
	}
	
	public Boolean getCallShowFormTab() {
		return mCallShowFormTab;
	}
	
	public Boolean InHomeCloseForm() {
		return mInHomeCloseForm;
	}
	
	public void resetInHomeCloseForm() {
		mInHomeCloseForm = false;
	}
	
	public WInputView getInputFocus() {
		return minputFocus;
	}

	//estraggo il messaggio di errore
	public String getStringaErrore(Integer istruzione) {
		switch (istruzione) {
			case 0:

			default:
				String istr = "" ;
				return "Impossibile eseguire istruzione " + istr + " per istruzione " + getInstance().getIstruzione() + " già in esecuzione";

		}
	}

	//nome dell'istruzione attualmente in esecuzione
	public String getIstruzione(){
		// The names match the codes that checkErroreIstruzione stores in mIstruzione; 0, meaning
		// nothing is blocking, gives the empty string.
		switch (mIstruzione){
			case 237:
				return "WSHOWFORM";
			case 256:
				return "ITERARC";
			case 273:
				return "SRVSYNCDOC";
			case 281:
				return "SRVCALL";
			case 288:
				return "ACQUISISCIFILE";
			default:
				return "";

		}
	}

	 /**
	  * Returns true when the instruction conflicts with one already running. Outside a started
	  * event it records nothing and returns false. With mIstruzione at 0, codes 237, 256, 273, 281
	  * and 288 are stored as the running instruction. After that, any of 256, 273, 281 or 288 is
	  * an error, and 237 is an error unless 237 is the one running. Example: after 273 is stored,
	  * a call with 237 returns true.
	  */
	 public Boolean checkErroreIstruzione (Integer istruzione, String nomeWCall, WInputView inputFocus)  {
			
		Boolean errore = false;
		if (isEventoIniziato()) {
			
			if (mIstruzione == 0) {
				switch (istruzione) {
				case 236:
					mCreateForm = true;
					break;
				case 237:
					mIstruzione = 237;
					mInHomeCloseForm = false;
					mCallShowFormTab = true;
					break;
				case 247:
					if ("CLOSEFORM".equals(nomeWCall)) {
						mInHomeCloseForm = true;
					}
					else if ("PRINTFORM".equals(nomeWCall)) {
						mWCallPrintForm = true;
					}
					else if ("FOCUSINPUT".equals(nomeWCall)) {
						// The focus input is saved only after code 236 has set mCreateForm in the
						// same event; a null inputFocus keeps the earlier one.
						if (mCreateForm) {
							if (inputFocus!=null) {
								minputFocus = inputFocus;
							}
						}
					}
					break;
				case 256:
					mIstruzione = 256;
					break;
				case 273:
					mIstruzione = 273;
					break;
				case 281:
					mIstruzione = 281;
					break;
				case 288:
					mIstruzione = 288;
					break;

				default:
					break;
				}
			} else {
				
				switch (istruzione) {
				case 236:
					mCreateForm = true;
					break;
				case 237:
					if (mIstruzione == 237) {
						errore = false;
					} else {
						errore = true;
					}
					mInHomeCloseForm = false;
					mCallShowFormTab = true;
					break;
				case 247:
					if ("CLOSEFORM".equals(nomeWCall)) {
						mInHomeCloseForm = true;
					}

					else if ("FOCUSINPUT".equals(nomeWCall)) {
						// In the busy branch the same FOCUSINPUT-after-236 condition reports an
						// error instead of saving the focus.
						if (mCreateForm) {
							errore = true;
						}
					}

					break;
				case 256:
				case 273:
				case 281:
				case 288:
					errore = true;
					break;

				default:
					break;
				}
			}
		}
		return errore;
	}
	
	//è stata chiamata la createform
	public boolean isCreateForm() {
		return mCreateForm;
	}

    public void eventoIniziato(boolean isOnOut) {
		// While a print form is pending, the start is ignored, so the running instruction and
		// flags survive until resetWCallPrintForm.
		if (!mWCallPrintForm) {
            this.mgestioneEvento = GestioneThread.Iniziato;
            mIstruzione = 0;
            mCreateForm = false;
            // An out event keeps the focus input chosen earlier; any other start drops it.
            if(!isOnOut) {
				minputFocus = null;
			}
        }
	}

	public void eventoFinito() {
		if (!mWCallPrintForm) {
			this.mgestioneEvento = GestioneThread.Finito;
			mIstruzione = 0;
		}
	}
	
	public Boolean isEventoIniziato() {
		return mgestioneEvento == GestioneThread.Iniziato ? true : false;
	}
	
}
