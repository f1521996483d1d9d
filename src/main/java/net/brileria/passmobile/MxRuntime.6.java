package net.brileria.passmobile;

import android.util.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.gui.Form;
import net.brileria.passmobile.gui.WDialogView;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;

public class MxRuntime {

	// Informazioni sull'evento correntemente in esecuzione
	private String _currentEventName = "";
	/**
	 * 0 means no module is set. The log helpers then fall back to the lpm passed in.
	 */
	private long _currentModule = (long) 0; // Handle del modulo dell'evento corrente
	private String _currentLabel = "";

	// Gestione delle istruzioni che devono essere eseguite una volta sola in un evento
	private HashMap _instructionsInCurrentEvent = new HashMap();

	/**
	 * Positional parameter list. Values are stored boxed with no type tag, so each get must match
	 * its put. getString on a Double throws ClassCastException, getDouble on a String or a null
	 * entry throws, and an index past size() throws IndexOutOfBoundsException.
	 */
	public static class ValParList {

		ArrayList _values = new ArrayList();

		public int size() {
			return _values.size();
		}

		public void clear() {
			_values.clear();
		}

		private class ValPar {
			String type;
			Object value;
		}
		
		private void put(Object v) {
			_values.add(v);
		}

		public void putString(String v) {
			put(v);
		}

		public void putDouble(double v) {
			put(v);
		}
		
		private Object get(int i) {
			Object ret = null;
			Object o = _values.get(i);
			ret = (Object) o;
			return ret;
		}

		public String getString(int i) {
			String ret = null;
			Object v = get(i);
			ret = (String) v;
			return ret;
		}

		public double getDouble(int i) {
			double ret = 0.0;
			Object v = get(i);
			ret = (Double) v;
			return ret;
		}		
	}
	
	/**
	 * Server-driven variant: the handle is created with the server id, and no instruction check,
	 * result variables or cleanup are applied. handle._object is assigned even when creation
	 * returns null.
	 */
	public void WCREATEFORM_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome della form da creare
		String userFormId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 1 = FORM)
		Handle handle = this.createHandle(lpm, 1, 1, userFormId, true, idOnServer, null);
		
		// Invoca il metodo createForm passando ad esso l'handle e tutti i parametri originali
		Form form = this.getSpxHandler().createForm(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = form;
	}

	public void WCREATEINPUT_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome dell'input da creare
		String userInputId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 2 = INPUT)
		Handle handle = this.createHandle(lpm, 1, 2, userInputId, true, idOnServer, null);
		
		// Invoca il metodo createInput passando ad esso l'handle e tutti i parametri originali
		WInputView input = this.getSpxHandler().createInput(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = input;		
	}

	public void WCREATELIST_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome della lista da creare
		String userListId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 3 = LIST)
		Handle handle = this.createHandle(lpm, 1, 3, userListId, true, idOnServer, null);
		
		// Invoca il metodo createList passando ad esso l'handle e tutti i parametri originali
		WListComponentView list = this.getSpxHandler().createList(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = list;				
	}

	public void WCREATEDIALOG_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome del dialog da creare
		String userDialogId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 4 = DIALOG)
		Handle handle = this.createHandle(lpm, 1, 4, userDialogId, true, idOnServer, null);
		
		// Invoca il metodo createDialog passando ad esso l'handle e tutti i parametri originali
		WDialogView dialog = this.getSpxHandler().createDialog(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = dialog;				
	}
	
	// Indica se stiamo eseguendo l'evento SHOW di una form specificato tramite il nome
	public boolean isInShowFormEventOf(String formUserId) {
		// True only while _currentLabel equals the label that getLabelFromEvent builds for the
		// SHOW event of that form.
		String labelToCheck = getLabelFromEvent("SHOW", formUserId, true);
		return _currentLabel.equals(labelToCheck);
	}

	// Indica se l'istruzione può essere eseguita (false se la chiamata deve essere bloccata)
	public boolean checkIstruzione(long lpm, int idIstruzione, String istruzione, StringBuilder errore) {
		boolean ret = true;

		// Controlla che l'istruzione non sia già in esecuzione nell'evento
		if (ret) {
			// This runs first and records the id in _instructionsInCurrentEvent on success. A call
			// that the Collage check below then rejects still counts as executed in this event.
			ret = checkIstruzioneOnlyOneExecution(idIstruzione, istruzione, errore);
		}
		
		// Controlla che l'istruzione possa essere eseguita nell'evento SHOW se il modulo in cui siamo è un modulo Collage
		if (ret) {
			ret = checkIstruzioneCollageInEventoShowFormSprix(lpm, idIstruzione, istruzione, errore);
		}
		
		return ret;
	}

	// Controlla che se l'istruzione è eseguita nell'evento SHOW di una form Sprix di un modulo generato da Collage, allora deve essere una
	// delle istruzioni consentite
	public boolean checkIstruzioneCollageInEventoShowFormSprix(long lpm, int idIstruzione, String istruzione,
			StringBuilder errore) {
		boolean ok = true;

		// Il controllo si effettua solo se il modulo e' un modulo Collage di cui e' stato eseguito un evento SHOW
		if (isHModuleCollage(lpm) && _currentEventName.equals("SHOW")) {
			switch (idIstruzione) {
			case 48:
			case 238:
			case 239:
			case 244:
			case 245:
			case 271:
				ok = true;
				break;
			default:
				ok = false;
				break;
			}

			// In caso il controllo non sia soddisfatto compila l'errore
			if (!ok && errore != null) {
				errore.append("Impossibile eseguire " + istruzione + " da Collage Mobile in evento SHOW");
			}
		}

		return ok;
	}
	
	// Controlla che le istruzioni che possono essere eseguite una volta sola in un evento non siano eseguite due volte nello stesso evento
	public boolean checkIstruzioneOnlyOneExecution(int idIstruzione, String istruzione, StringBuilder errore) {
		boolean ret = true;
		
		StringBuilder istruzioneEsclusiva;
		
		switch (idIstruzione) {
			
		// L'istruzione esclusiva non può essere eseguita se nell'evento è già in esecuzione un'altra istruzione esclusiva
		case 237:
			istruzioneEsclusiva = new StringBuilder();
			ret = !isIstruzioneEsclusivaExecutedInEvent(idIstruzione, false, istruzioneEsclusiva);
			if (!ret) {
				errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione istruzione esclusiva in evento (" + istruzioneEsclusiva + ")");
			} else {
				_instructionsInCurrentEvent.put(idIstruzione, istruzione);
			}
			break;
			
		// Le singole istruzioni inserite nel controllo possono essere eseguite al più una volta nell'evento (seconda chiamata si blocca se istruzione o istruzione esclusiva già in esecuzione)
		case 256:
		case 273:
		case 281:
		case 288:
			ret = !_instructionsInCurrentEvent.containsKey(idIstruzione);
			if (!ret) {
				errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione in evento");
			} else {
				istruzioneEsclusiva = new StringBuilder();
				ret = !isIstruzioneEsclusivaExecutedInEvent(idIstruzione, true, istruzioneEsclusiva);
				if (!ret) {
					errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione istruzione esclusiva in evento (" + istruzioneEsclusiva + ")");
				} else {
					_instructionsInCurrentEvent.put(idIstruzione, istruzione);
				}
			}
			break;
		}
		
		return ret;
	}
	
	// Controlla che non siano presenti istruzioni esclusive che sono già eseguite nell'evento
	public boolean isIstruzioneEsclusivaExecutedInEvent(int idIstruzione, boolean checkSameId, StringBuilder istruzioneEsclusiva) {
		boolean ret = false;
		
		// Keys are copied to an array before the loop. HashMap order is unspecified, so when
		// several recorded ids match, which name gets appended to istruzioneEsclusiva is not
		// fixed.
		Integer[] instructionsKeys = ((Collection<Integer>) _instructionsInCurrentEvent.keySet()).toArray(new Integer[] {});
		for (int i = 0; i < instructionsKeys.length; i++) {
			int key = instructionsKeys[i];
			
			switch(key) {
			case 237:
				// This condition reduces to "checkSameId or a different id". With checkSameId
				// false, a recorded 237 does not block another 237, so WSHOWFORM may run more than
				// once per event. With true, any recorded id of the guarded set blocks.
				if (checkSameId || (!checkSameId && idIstruzione != key)) {
					if (istruzioneEsclusiva != null) {
						istruzioneEsclusiva.append((String) _instructionsInCurrentEvent.get(key));
					}
					return true;
				}
				break;
			case 256:
			case 273:
			case 281:
			case 288:
				if (checkSameId || (!checkSameId && idIstruzione != key)) {
					if (istruzioneEsclusiva != null) {
						istruzioneEsclusiva.append((String) _instructionsInCurrentEvent.get(key));
					}
					return true;
				}			
				break;
			}
		}
		
		return ret;
	}

	// Istruzioni
	
	public void WCREATEFORM(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 236, "WCREATEFORM", errCheck);
		if (ok) {
			// Ottieni il nome della form da creare
			String userFormId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			// Returns null on failure, with the reason in errHandle. Category 1, type 1 is FORM,
			// matching the type check in WPRTFORMOPT and WSHOWFORM.
			Handle handle = this.createHandle(lpm, 1, 1, userFormId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createForm passando ad esso l'handle e tutti i parametri originali
					Form form = this.getSpxHandler().createForm(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = form;
					
					// A null form or an exception removes the handle, so no handle stays
					// registered without its object. 1869 gets the handle id on success and -1
					// otherwise; 1870 is the code and 1871 the message.
					if (!(form != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(1869, -1.0);
						structValues.putDouble(1870, -1.0);
						structValues.putString(1871, "Impossibile creare oggetto di tipo FORM");
					} else {
						// Successo
						structValues.putDouble(1869, handle._id);
						structValues.putDouble(1870, 0.0);
						structValues.putString(1871, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);				
					structValues.putDouble(1869, -1.0);
					structValues.putDouble(1870, -1.0);
					structValues.putString(1871, ex.getMessage());
				}
			} else {
				structValues.putDouble(1869, -1.0);
				structValues.putDouble(1870, -1.0);
				structValues.putString(1871, "Impossibile creare handle di tipo FORM. " + errHandle.toString());
			}
		} else {
			// Every path writes all three result variables, so the caller never reads a value left
			// over from an earlier call.
			structValues.putDouble(1869, -1.0);
			structValues.putDouble(1870, -1.0);
			structValues.putString(1871, errCheck.toString());			
		}
	}
	
	public void WCREATEDIALOG(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 269, "WCREATEDIALOG", errCheck);
		if (ok) {
			// Ottieni il nome del dialog da creare
			String userDialogId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 4, userDialogId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createDialog passando ad esso l'handle e tutti i parametri originali
					WDialogView dialog = this.getSpxHandler().createDialog(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = dialog;
		
					if (!(dialog != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(2070, -1.0);
						structValues.putDouble(2071, -1.0);
						structValues.putString(2072, "Impossibile creare oggetto di tipo DIALOG");
					} else {
						// Successo
						structValues.putDouble(2070, handle._id);
						structValues.putDouble(2071, 0.0);
						structValues.putString(2072, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(2070, -1.0);
					structValues.putDouble(2071, -1.0);
					structValues.putString(2072, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(2070, -1.0);
				structValues.putDouble(2071, -1.0);
				structValues.putString(2072, "Impossibile creare handle di tipo DIALOG. " + errHandle.toString());
			}
			
			// This runs only after the check has passed. A call rejected by checkIstruzione is not
			// logged.
			logError(lpm, "WCREATEDIALOG", structValues, 2071, 2072, "_ERRWD", "_ERRWD$", null);
		} else {
			structValues.putDouble(2070, -1.0);
			structValues.putDouble(2071, -1.0);
			structValues.putString(2072, errCheck.toString());			
		}
	}
	
	public void WCREATEINPUT(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 238, "WCREATEINPUT", errCheck);
		if (ok) {
			// Ottieni il nome dell'input da creare
			String userInputId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 2, userInputId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createInput passando ad esso l'handle e tutti i parametri originali
					WInputView input = this.getSpxHandler().createInput(handle._id, parValues, structValues);				
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = input;
	
					if (!(input != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(1875, -1.0);
						structValues.putDouble(1876, -1.0);
						structValues.putString(1877, "Impossibile creare oggetto di tipo INPUT");
					} else {
						// Successo
						structValues.putDouble(1875, handle._id);
						structValues.putDouble(1876, 0.0);
						structValues.putString(1877, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(1875, -1.0);
					structValues.putDouble(1876, -1.0);
					structValues.putString(1877, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(1875, -1.0);
				structValues.putDouble(1876, -1.0);
				structValues.putString(1877, "Impossibile creare handle di tipo INPUT. " + errHandle.toString());
			}
			
			logError(lpm, "WCREATEINPUT", structValues, 1876, 1877, "_ERRWI", "_ERRWI$", null);
		} else {
			structValues.putDouble(1875, -1.0);
			structValues.putDouble(1876, -1.0);
			structValues.putString(1877, errCheck.toString());			
		}
	}
	
	public void WCREATEGRAFICI(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Ottieni il nome del grafico da creare
		String userGraficoId = parValues.getString(0);
		
		// Crea l'handle
		StringBuilder errHandle = new StringBuilder();
		// Only one chart handle is kept. A non-zero id from Grafici means an earlier chart exists,
		// and it is destroyed before the new handle is made.
		if (Grafici.getInstance().getHandleId() != 0) {
			Grafici.getInstance().destroyHandleGrafico();
		}
		Handle handle = this.createHandle(lpm, 1, 6, userGraficoId, errHandle);
		
		Exception exc = null;
		if (handle != null) {
			try {
				// Invoca il metodo createGrafici che essendo void riempie solo le variabili struttura
				this.getSpxHandler().createGrafici(handle, parValues, structValues);
			} catch (Exception ex) {
				// Fallimento: distruggi l'handle
				exc = ex;
				this.removeHandle(handle);
				structValues.putString(2171, exceptionToString(ex));
			}
		} else {
			structValues.putString(2171, "Impossibile creare handle di tipo GRAPH");
		}
		
		// Only the message variable 2171 is written here, so the code slot is passed as 0 with an
		// empty code label.
		logError(lpm, "GRAFICI", structValues, 0, 2171, "", "_ERRGRF$", exc);
	}
	
	public void WCREATELIST(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 239, "WCREATELIST", errCheck);
		if (ok) {
			Exception exc = null;
			
			// Ottieni il nome della lista da creare
			String userListId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 3, userListId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createList passando ad esso l'handle e tutti i parametri originali
					WListComponentView list = this.getSpxHandler().createList(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = list;
			
					if (!(list != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						// For lists the handle id goes to 1880, the code to 1892 and the message
						// to 1893.
						structValues.putDouble(1880, -1.0);
						structValues.putDouble(1892, -1.0);
						structValues.putString(1893, "Impossibile creare oggetto di tipo LIST");
					} else {
						// Successo
						structValues.putDouble(1880, handle._id);
						structValues.putDouble(1892, 0.0);
						structValues.putString(1893, "");
					}
				} catch (Exception ex) {
					exc = ex;
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(1880, -1.0);
					structValues.putDouble(1892, -1.0);
					structValues.putString(1893, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(1880, -1.0);
				structValues.putDouble(1892, -1.0);
				structValues.putString(1893, "Impossibile creare handle di tipo LIST. " + errHandle.toString());			
			}
			
			logError(lpm, "WCREATELIST", structValues, 1892, 1893, "_ERRWL", "_ERRWL$", exc);
		} else {
			structValues.putDouble(1880, -1.0);
			structValues.putDouble(1892, -1.0);
			structValues.putString(1893, errCheck.toString());
		}
	}
	
	public void WPRTFORMOPT(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Ottieni l'handle dell'oggetto di tipo form su cui operare l'istruzione
		int UserFormHandle = (int) parValues.getDouble(0);
		Handle currentFormHandle = getHandleById(UserFormHandle);
		
		// Controlla l'handle
		if (currentFormHandle != null) {
			// Category 1, type 1 (FORM) must match before _object is cast to Form below.
			if (isHandleOfTypeSpecified(currentFormHandle, 1, 1)) {
				try {
					// Legge le variabili struttura usate dalla stampa
					this.getVarStruSprixString(lpm, 2840, 0, 0, 0, structValues); 
					this.getVarStruSprixString(lpm, 2841, 0, 0, 0, structValues);
					this.getVarStruSprixString(lpm, 2842, 0, 0, 0, structValues);
					
					this.getSpxHandler().printFormOption((Form) currentFormHandle._object, parValues, structValues);
					
					// Here the code is 2844 and the message 2843, the reverse of the usual
					// numbering.
					structValues.putDouble(2844, 0.0);
					structValues.putString(2843, "");
				} catch (Exception ex) {
					structValues.putDouble(2844, -1.0);
					structValues.putString(2843, exceptionToString(ex));					
				}
			} else {
				structValues.putDouble(2844, -1.0);
				structValues.putString(2843, "Handle non valido: " + UserFormHandle);
			}
		} else {
			structValues.putDouble(2844, -1.0);
			structValues.putString(2843, "Handle non esistente: " + UserFormHandle);
		}
	}
	
	public void BEEP(long lpm, ValParList parValues, ValVarStructList structValues) {
		AppManager.getInstance().beep();
	}
	
	public void GETSIGN(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Legge le variabili struttura e poi invoca la createSign che riempie le variabili struttura in uscita
		this.getVarStruSprixString(lpm, 2945, 0, 0, 0, structValues);
		this.getVarStruSprixDouble(lpm, 2946, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2948, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2947, 0, 0, 0, structValues);
		
		this.getVarStruSprixDouble(lpm, 2938, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2937, 0, 0, 0, structValues);

		try {
			// Crea la firma
			this.getSpxHandler().createSign(parValues, structValues);
		} catch (Exception ex) {
			// On failure only 2936 is set; no code variable is written.
			structValues.putString(2936, exceptionToString(ex));
		}
	}
	
	public void WSHOWFORM(long lpm, ValParList parValues, ValVarStructList structValues) {
		GlobalGestioneEvento.getInstance().checkErroreIstruzione(237, "", null);
		
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 237, "WSHOWFORM", errCheck);
		if (ok) {
			// Ottieni l'handle dell'oggetto di tipo form su cui operare l'istruzione
			int UserFormHandle = (int) parValues.getDouble(0);
			Handle currentFormHandle = getHandleById(UserFormHandle);
			
			Exception ex = null;
			
			// Controlla l'handle
			if (currentFormHandle != null) {
				if (isHandleOfTypeSpecified(currentFormHandle, 1, 1)) {
					try {
						// Prima di invocare il metodo di SPRIX, controlla se l'istruzione possa essere eseguita o no nell'evento corrente
						this.checkIstrOnHandle(currentFormHandle, lpm, 237);
						
						this.getSpxHandler().showForm((Form) currentFormHandle._object, parValues, structValues);
						
						// Only code 1870 and message 1871 are written; 1869 is not touched.
						structValues.putDouble(1870, 0.0);
						structValues.putString(1871, "");
					} catch (Exception e) {
						ex = e;
						structValues.putDouble(1870, -1.0);
						structValues.putString(1871, exceptionToString(e));					
					}
				} else {
					structValues.putDouble(1870, -1.0);
					structValues.putString(1871, "Handle non valido: " + UserFormHandle);
				}
			} else {
				structValues.putDouble(1870, -1.0);
				structValues.putString(1871, "Handle non esistente: " + UserFormHandle);
			}
			
			logError(lpm, "WSHOWFORM", structValues, 1870, 1871, "_ERRWF", "_ERRWF$", ex);
		} else {
			structValues.putDouble(1870, -1.0);
			structValues.putString(1871, errCheck.toString());
		}
	}
	
	public void WSHOWDIALOG(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 270, "WSHOWDIALOG", errCheck);
		if (ok) {
			// Ottieni l'handle dell'oggetto di tipo dialog su cui operare l'istruzione
			int UserFormHandle = (int) parValues.getDouble(0);
			Handle currentDialogHandle = getHandleById(UserFormHandle);
			
			Exception ex = null;
			
			// Controlla l'handle
			if (currentDialogHandle != null) {
				// Category 1, type 4 (DIALOG) must match before _object is cast to WDialogView.
				if (isHandleOfTypeSpecified(currentDialogHandle, 1, 4)) {
					try {
						this.getSpxHandler().showDialog((WDialogView) currentDialogHandle._object, parValues, structValues);
						
						structValues.putDouble(2071, 0.0);
						structValues.putString(2072, "");
					} catch (Exception e) {
						ex = e;
						structValues.putDouble(2071, -1.0);
						structValues.putString(2072, exceptionToString(ex));					
					}
				} else {
					structValues.putDouble(2071, -1.0);
					structValues.putString(2072, "Handle non valido: " + UserFormHandle);
				}
			} else {
				structValues.putDouble(2071, -1.0);
				structValues.putString(2072, "Handle non esistente: " + UserFormHandle);
			}
			
			logError(lpm, "WSHOWDIALOG", structValues, 2071, 2072, "_ERRWD", "_ERRWD$", ex);
		} else {
			structValues.putDouble(2071, -1.0);
			structValues.putString(2072, errCheck.toString());			
		}
	}	
	
	private void logWarning(long lpm, String nomeEtichetta) {
		boolean logWarnings = true;
		if (logWarnings) {
			boolean isCollage = false;
			if (_currentModule != 0) {
				isCollage = isHModuleCollage(_currentModule);
			} else {
				isCollage = isHModuleCollage(lpm);
			}
			
			String info = _currentLabel;
			if (isCollage) {
				info += " Collage";
			} else {
				info += " Sprix";
			}
			info += " (" + info + ")"; 
			
			Log.e("MxRuntime", "Warning " + nomeEtichetta + info + ": Etichetta non trovata");
		}
	}
	
	private void logError(long lpm, String nomeFunzione, ValVarStructList structValues, int varErrCode, int varErMsg,
			String varErrCodeStr, String varErrMsgStr, Exception e) {
		boolean logErrors = true;
		if (logErrors) {
			// Ricava codice e messaggio di errore
			double errCode = structValues.getDouble(varErrCode);
			String errMsg = structValues.getString(varErMsg);
			
			// Determina se il modulo di cui stiamo logando la chiamata è un modulo sprix o collage
			boolean isCollage = false;
			// The module of the running event is preferred. When none is set, the calling module
			// decides between Collage and Sprix.
			if (_currentModule != 0) {
				isCollage = isHModuleCollage(_currentModule);
			} else {
				isCollage = isHModuleCollage(lpm);
			}
			
			// Compila la stringa di info sulla funzione invocata
			String info = _currentLabel;
			if (isCollage) {
				info += " Collage";
			} else {
				info += " Sprix";
			}
			info = " (" + info + ")"; 
						
			// Stampa l'errore
			if (errCode != 0.0 || !errMsg.equals("")) {
				Log.e("MxRuntime", "Errore " + nomeFunzione + info + ": " + varErrCodeStr + " = " + (int) errCode
						+ ", " + varErrMsgStr + " = \"" + errMsg + "\"");
			}
			
			// Stampa l'eccezione se presente
			if (e != null) {
				Log.e("MxRuntime", "Eccezione " + nomeFunzione + info + ": " + Log.getStackTraceString(e));
			}
		}
	}
	
	private String exceptionToString(Exception e) {
		// Example: an IllegalStateException with message "boom" gives "boom (class
		// java.lang.IllegalStateException)". A null message prints as "null".
		return e.getMessage() + " (" + e.getClass() + ")";
	}
	
	/**
	 * Reads seven positional strings, indexes 0 to 6, so parValues must hold at least seven or get
	 * throws. The returned value is whatever getGooglemapsGeolocalUrl builds from them.
	 */
	public String GEOMAPPA(long lpm, ValParList parValues, ValVarStructList structValues, int iNumParametri) {
		// Costruisce un url per Google Maps di tipo location
		String sQueryLink = parValues.getString(0);
		String sIndirizzo = parValues.getString(1);
		String sLocalita = parValues.getString(2);
		String sProvincia = parValues.getString(3);
		String sCAP = parValues.getString(4);
		String sISONazione = parValues.getString(5);
		String sNazione = parValues.getString(6);
		
		return getGooglemapsGeolocalUrl(sQueryLink, sIndirizzo, sLocalita, sProvincia, sCAP, sISONazione, sNazione);
	}
}
