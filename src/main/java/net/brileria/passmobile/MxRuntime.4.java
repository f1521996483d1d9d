package net.brileria.passmobile;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WFormView;

// singleton
public class MxRuntime {
	// =======================================================================
	public static class ValParList {
		public int size() {
			return _values.size();
		}
		
		public void clear() {
			_values.clear();
		}
		
		private void put(Object o) {
			_values.add(o);
		}
		
		public void putString(String s) {
			put(s);
		}
		
		public void putDouble(double d) {
			put(d);
		}
		
		private Object get(int index) {
			Object value = _values.get(index);
			return value;
		}
		
		/**
		 * The value is cast to the type stored at that index. Reading a Double here, or a String
		 * through getDouble, throws ClassCastException.
		 */
		public String getString(int index) {
			Object value = get(index);
			String valueString = (String)value;
			return valueString;
		}
		
		public double getDouble(int index) {
			Object value = get(index);
			double valueDouble = ((Double)value).doubleValue();
			return valueDouble;
		}
		
		private class ValPar {
			String type;
			Object value;
		};
		ArrayList _values = new ArrayList();
	}
	
	
	// =======================================================================
	public void eseguiEventoSprixCollageControlloApp(String sNomeEvento, String sNomeOggetto, int lIdOggetto) {
		// Only user events, meaning names in isEventoUtente's list, stop and restart the current
		// form's background threads.
		boolean backgroundThreads = isEventoUtente(sNomeEvento);
		this.eseguiEventoSprixCollage(sNomeEvento, sNomeOggetto, lIdOggetto, true, backgroundThreads, true);
	}
	
	// =======================================================================
	public void eseguiEventoSprixCollage(String sNomeEvento, String sNomeOggetto, int lIdOggetto, boolean usePrefixON, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		this.eseguiEventoSprixCollage(sNomeEvento, 0, sNomeOggetto, lIdOggetto, 0, usePrefixON, stopBackgroundThreads, eventoControloApp);
	}
	
	private void eseguiEventoSprixCollage(String sNomeEvento, long lModCheHaDatoErrore,
			String sNomeOggetto, int lIdOggetto, int iIVSOggetto, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		this.eseguiEventoSprixCollage(sNomeEvento, lModCheHaDatoErrore, sNomeOggetto, lIdOggetto, iIVSOggetto, true, stopBackgroundThreads, eventoControloApp);
	}
	
	/**
	 * Analizza il nome dell'evento e calcola se l'evento è utente o interno.
	 * 
	 * @param nomeEvento Il nome dell'evento in UPPERCASE
	 * @return true se è un evento utente; false se è un evento non utente
	 */
	public boolean isEventoUtente(String nomeEvento) {
		// The match is exact and case-sensitive, so the caller must pass the name in uppercase.
		// Any other name counts as an internal event.
		String[] eventiUtente = new String[] {
				"PRESS",
				"PRESS",
				"IN",
				"OUT",
				"PRESS",
				"START_SPRIX",
				"ARCODSTRU",
				"PRECLOSE",
				"CLOSE",
				"CARTOK",
				"ARQTAOK",
				"ITEREND",
				"ON_CHECK"};
		
		boolean eventoUtente = Arrays.asList(eventiUtente).contains(nomeEvento);
		return eventoUtente;
	}

	/**
	 * Events run through here in a fixed order: checks, thread stop, event-start flag, context
	 * set, native call, context reset, error handling, event-end flag, thread restart. Callers
	 * below pass uppercase names to the native layer but keep the original casing for logs and for
	 * the retry.
	 */
	private void eseguiEventoSprixCollage(String sNomeEvento, long lModCheHaDatoErrore,
			String sNomeOggetto, int lIdOggetto, int iIVSOggetto, boolean usePrefixON, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		
		if (_isLogEnabled)
			Log.e("MxRuntime", "Inizio Evento '" + sNomeEvento + "'");
				
		// controllo runtime
		if (!eventoControloApp) {
			if (!_isSprixLoaded) {
				Log.e("MxRuntime", "Evento '" + sNomeEvento + "' non eseguibile in quanto Sprix non caricato");
				return;
			}
			
			if (_isSprixInterrupted) {
				Log.e("MxRuntime", "Evento '" + sNomeEvento + "' non eseguibile in quanto elaborazione Sprix interrotta");
				return;
			}
		}
		
		String sNomeEventoUpperCase = sNomeEvento.toUpperCase();
		String sNomeOggettoUpperCase = sNomeOggetto.toUpperCase();
		
		// Calcola il modulo dell'oggetto
		long lModuloOggetto = getHModuleById(lIdOggetto);
		
		// A non-null _formPreEvent means cursorLoadRecordByRowID has already stopped the form's
		// threads, and cursorFreeRecordByRowID will restart them. Events fired in between leave
		// the threads alone so they are not stopped or started twice.
		if (_formPreEvent == null) {
			stopBackgroundThreadsOnCurrentForm(stopBackgroundThreads);
		}
		
		// Rilevazione evento OUT
		if (sNomeEvento.compareTo("OUT")==0)
			GlobalGestioneEvento.getInstance().eventoIniziato(true);
		else
			GlobalGestioneEvento.getInstance().eventoIniziato(false);
		
		// amplia contesto esecuzione
		_currentEventName = sNomeEvento;
		_currentLabel = getLabelFromEvent(sNomeEvento, sNomeOggetto, usePrefixON);
		_currentModule = lModuloOggetto;
		// Each event starts with an empty map, and the map is replaced again after the native
		// call, so nothing from one event is seen by the next.
		_instructionsInCurrentEvent = new HashMap();
		
		int iRet = _native.eseguiEventoSprixCollage(_nativeHandle, lModCheHaDatoErrore, sNomeEventoUpperCase, sNomeOggettoUpperCase, lIdOggetto, lModuloOggetto, iIVSOggetto);
		
		// riduci contesto esecuzione
		_currentEventName = "";
		_currentLabel = "";
		_currentModule = 0;
		_instructionsInCurrentEvent = new HashMap();
		
		if (iRet != 0 ) {
			String msg = getErroreStringa() + " (" + iRet + ")";

			// calcola il modulo d'errore
			final long lModCheHaDatoErroreDopoEsecuzione = getModuloErrore();

			Log.e("SPRIX", "ERRORE: " + msg);

			// verifica se è un modulo Sprix (è utente) oppure Collage (non utente)
			final boolean isCollage = isHModuleCollage(lModCheHaDatoErroreDopoEsecuzione);

			// esegue evento error associato all'IK
			final String msg2 = msg;
			final String nomeEtichettaUpperCase = getLabelFromEvent(sNomeEventoUpperCase, sNomeOggettoUpperCase, usePrefixON);

			// When a Collage module fails, the OK button re-runs the same event and passes along
			// the module that failed. That re-run goes through the overload that forces
			// usePrefixON to true and disables both the thread stop and control-app mode. When a
			// Sprix module fails, the runnable is null and the default OK action unloads Sprix.
			Runnable r = isCollage ?
				new Runnable() {
					@Override
					public void run() {
						eseguiEventoSprixCollage(sNomeEvento, lModCheHaDatoErroreDopoEsecuzione, sNomeOggetto, lIdOggetto, iIVSOggetto, false, false);
					}
				} :
				null;
		
			// After a Sprix error, every later event that is not a control-app event is refused
			// until destroy() clears this flag.
			if (!isCollage) {
				_isSprixInterrupted = true;
			}
			showErrorAfterExecLabelSprix(nomeEtichettaUpperCase, msg2, r);
		}
		// Reached on both the success path and the error path, so every eventoIniziato call gets a
		// matching eventoFinito.
		GlobalGestioneEvento.getInstance().eventoFinito();
		
		if (_formPreEvent == null) {
			startBackgroundThreadsOnCurrentForm(stopBackgroundThreads);
		}
		
		if (_isLogEnabled)
			Log.e("MxRuntime", "Fine Evento '" + sNomeEvento + "'");
	}
	
	private void stopBackgroundThreadsOnCurrentForm(boolean stopBackgroundThreads) {
		// stop threads
		if (stopBackgroundThreads) {
			// current form
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			if (form != null) {
				Log.e("MxRuntime", "stopBackgroundThreadsOnCurrentForm");
				
				// closing back thread
				form.stopBackgroundThreads();
			}
		}
	}
	
	private void startBackgroundThreadsOnCurrentForm(boolean stopBackgroundThreads) {
		// start threads
		if (stopBackgroundThreads) {
			// current form
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			if (form != null) {
				Log.e("MxRuntime", "startBackgroundThreadsOnCurrentForm");
				
				// start back thread
				form.startBackgroundThreads();
			}
		}
	}
	
	/**
	 * A null runnable selects the default OK action. If Sprix is loaded, it opens the left drawer,
	 * unchecks the menu and unloads Sprix. In every case it then destroys all forms, removes the
	 * handles and shows the logo again.
	 */
	public void showErrorAfterExecLabelSprix(String sNomeEtichetta, String msg, Runnable okRunnableCustom ) {
		Runnable okRunnable = null;
		
		if (okRunnableCustom == null) {
			okRunnable = new Runnable() {
				@Override
				public void run() {
					if (MxRuntime.getRuntime().isSprixLoaded()) {
						GuiHandler.getInstance().getInnerAppActivity().getDrawerLayout().openDrawer(Gravity.LEFT);
						
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().getNavigationView().getMenu();
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().uncheckAllItems();
						
						MxRuntime.getRuntime().unloadSprix();
					}
					
					GuiHandler.getInstance().destroyAllForms();
					MxRuntime.getRuntime().removeAllHandles();
					GuiHandler.getInstance().getInnerAppActivity().getLogoImage().setVisibility(View.VISIBLE);
				}    
			};
		} else {
			okRunnable = okRunnableCustom;
		}
		
        getSpxHandler().vimsgMobileJava(
				1, "Errore esecuzione " + sNomeEtichetta,
				msg, okRunnable);			
	}
	
	// =======================================================================
	public String getSprixDeveloperInfo() {
		String info = _sprix.getTypeForUser() + " \"" + _sprix.name + "\" (" + _sprix.getFileName() + ")";
		return info;
	}
	
	public String getCollageDeveloperInfo(long lpm) {
		// _nativeCollageHandles and _collages are parallel lists, so the handle's index picks its
		// Module. An unknown handle returns "".
		int index = _nativeCollageHandles.indexOf(Long.valueOf(lpm));
		
		if (index != -1) {
			Module collage = _collages.get(index);

			if (collage != null) {
				return collage.getTypeForUser() + " \"" + collage.name + "\" (" + collage.getFileName() + ")";
			}
		}
		
		return "";
	}
	
	public String getCollageDeveloperInfo(String[] eventi, String codiceOggetto) {
		String info = "";
		
		if(_collages.size() > 0) {
			String tab = "\t\t";
			info = "Estensioni Collage Mobile:";
			
			// This relies on both lists having the same length and order. The label is checked
			// against each Collage's own native handle.
			for (int j = 0; j < _collages.size(); j++) {
				Module collage = _collages.get(j);
				long lpm = (Long) _nativeCollageHandles.get(j);

				info += "\n\n" + tab + "\"" + collage.name + "\" (" + collage.getFileName() + ")";
				info += "\n" + tab + "Eventi:";

				for(int i = 0; i < eventi.length; i++) {
					String labelEvento = getLabelFromEvent(eventi[i], codiceOggetto);
					boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelCollage(lpm, labelEvento);
					info += "\n" + tab + tab + labelEvento + ": " + ((esisteLabelEvento) ? "implementato" : "non implementato");
				}
			}
		}
		
		return info;
	}
	
	public boolean esisteLabelSprix(String sNomeEtichetta) {
		String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
		return _native.esisteLabelSprix(_nativeHandle, sNomeEtichettaUpperCase);
	}
	
	/**
	 * Returns true as soon as any loaded Collage has the label. With no Collages loaded it returns
	 * false.
	 */
	public boolean esisteLabelCollages(String labelEvento) {
		if(_collages.size() > 0) {
			for (int j = 0; j < _collages.size(); j++) {
				long lpm = (Long) _nativeCollageHandles.get(j);
				boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelCollage(lpm, labelEvento);
				if (esisteLabelEvento)
					return true;
			}
		}
		
		return false;
	}
	
	public boolean esisteLabelCollage(long lpm, String sNomeEtichetta) {
		String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
		return _native.esisteLabelCollage(_nativeHandle, lpm, sNomeEtichettaUpperCase);
	}
	
	public boolean isCollageEnabled() {
		return _native.isCollageEnabled(_nativeHandle);
	}
	
	/**
	 * The native layer appends the value to vpl. A nonzero return code becomes a RuntimeException
	 * carrying the code and the native error text.
	 */
	public void getValParString(int idPar, long llpSValPar, ValParList vpl) {
		int iRet = _native.getValParString(_nativeHandle, idPar, llpSValPar, vpl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void getValParDouble(int idPar, long llpSValPar, ValParList vpl) {
		int iRet = _native.getValParDouble(_nativeHandle, idPar, llpSValPar, vpl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	// =======================================================================
	public int getMaxDim1VarSys(long lpm, int idVar) {
		return _native.maxDim1VarSys(_nativeHandle, lpm, idVar);
	}
	
	public void getVarStruSprixString(long lpm, int idVarStru, int dim1, int dim2, int dim3, ValVarStructList vvsl) {
		int iRet = _native.getVarStruSprixString(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, vvsl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void getVarStruSprixDouble(long lpm, int idVarStru, int dim1, int dim2, int dim3, ValVarStructList vvsl) {
		int iRet = _native.getVarStruSprixDouble(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, vvsl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void setVarStruSprixString(long lpm, int idVarStru, int dim1, int dim2, int dim3, String sValStringa) {
		int maxStrLength = 255; 
		if (sValStringa.length() > maxStrLength) {
		}
		int iRet = _native.setVarStruSprixString(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, sValStringa);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void setVarStruSprixDouble(long lpm, int idVarStru, int dim1, int dim2, int dim3, double dValDouble) {
		int iRet = _native.setVarStruSprixDouble(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, dValDouble);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	// =======================================================================   
	public String getErroreStringa() {
		return _native.getErroreStringa(_nativeHandle);
	}
	
	public long getModuloErrore() {
		return _native.getModuloErrore(_nativeHandle);
	}
	
	/**
	 * The native handle is released only if one exists, and then every field is reset, so calling
	 * this twice is harmless.
	 */
	public void destroy() {
		if (_nativeHandle != 0) {
			_native.destroy(_nativeHandle);
		}
		_nativeHandle = 0;
		_nativeSprixHandle = 0;
		_sprix = null; 	// java GC
		_nativeCollageHandles = new ArrayList();
		_collages = new ArrayList();
		_isArcInitialized = false;
		_isSprixInitialized = false;
		_isSprixLoaded = false;
		_currentModule = 0;
		_currentLabel = "";
		_isSprixInterrupted = false;
	}
	
	// =======================================================================
	// restituisce trovato
	public boolean  esisteArchivio(String sNomeArchivio) {
		ValVarStructList vvsl = new ValVarStructList();
		int iRet = _native.getPropArchField(_nativeHandle, sNomeArchivio, "", vvsl);
		
		// 1: archivio non trovato; 2: archivio trovato, variabile "" non trovata
		return iRet == 1 ? false : iRet == 2;
	}
	
	// restituisce trovato
	public boolean getPropArchField(String sNomeArchivio, String sNomeVarStruSprix, MxRuntime.ValVarStructList vvsl) {
		// vvsl is emptied first so that a failed lookup never leaves values from an earlier call
		// behind.
		vvsl.clear();
		int iRet = _native.getPropArchField(_nativeHandle, sNomeArchivio, sNomeVarStruSprix, vvsl);
		
		if (iRet == 1) {
			// Archivio NON TROVATO
			return false;
		} else if (iRet == 2) {
			// variabile NON TROVATO
			return false;	
		}
		
		// True only for 0. Codes 1 and 2 return false above, and any other code also gives false.
		return (iRet == 0);
	}
	
	// =======================================================================
	public void cursorFreeArchTableExt(long listHandler) {
		Log.e("MxRuntime", "cursorFreeArchTableExt: " + listHandler);
		
		// The entry leaves _listExtensions only after the native free succeeds. If the free fails,
		// the exception leaves the entry in place.
		int iRet = _native.cursorFreeArchTableExt(_nativeHandle, listHandler);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		
		// rimuovi dalla lista delle extension
		_listExtensions.remove(Long.valueOf(listHandler));
		
		logListExtensions();
	}
	
	public boolean checkListExtension(ListExtension listExtensionToCheck) {
		int i = 0;
		for (Iterator it = _listExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long listHandler = (Long) pair.getKey();
			ListExtension listExtension = (ListExtension) pair.getValue();
			
			if (listExtension != null) {
				// The comparison is by reference, so an equal but different ListExtension does not
				// match.
				if (listExtension == listExtensionToCheck) {
					return true;
				}
			}
			
			i++;
		}
		
		return false;
	}
	
	private void logListExtensions() {
		Log.e("MxRuntime", "--- start logListExtensions ---");

		int i = 0;
		for (Iterator it = _listExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long listHandler = (Long) pair.getKey();
			ListExtension listExtension = (ListExtension) pair.getValue();
		
			if (listExtension != null) {
				Log.e("MxRuntime", "ListExtension " + (i + 1) + ": " + listExtension.toString());
			} else {
				Log.e("MxRuntime", "ListExtension " + (i + 1) + ": " + listExtension);
			}
			
			i++;
		}
		
		Log.e("MxRuntime", "--- end logListExtensions ---");
	}
	
	private void logIterarcExtensions() {
		Log.e("MxRuntime", "--- start logIterarcExtensions ---");

		int i = 0;
		for (Iterator it = _iterarcExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long iterarcHandler = (Long) pair.getKey();
			ListExtension iterarcExtension = (ListExtension) pair.getValue();
		
			if (iterarcExtension != null) {
				Log.e("MxRuntime", "IterarcExtension " + (i + 1) + ": " + iterarcExtension.toString());
			} else {
				Log.e("MxRuntime", "IterarcExtension " + (i + 1) + ": " + iterarcExtension);
			}
			
			i++;
		}
		
		Log.e("MxRuntime", "--- end logIterarcExtensions ---");
	}
	
	public void cursorSprixPrepareArchTableExt(long listHandler, String sNomeArchivio, boolean bDoAccentConv, String sNomeTabellaEstesa, String sNomeColonnaRowID, String sEtichettaSprixFetch, String sEtichettaSprixFiltroDati) {
		Log.e("MxRuntime", "cursorSprixPrepareArchTableExt: " + listHandler);
		
		int iRet = _native.cursorSprixPrepareArchTableExt(_nativeHandle, listHandler, bDoAccentConv, sNomeArchivio, sNomeTabellaEstesa, sNomeColonnaRowID, sEtichettaSprixFetch, sEtichettaSprixFiltroDati);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		
		// aggiungi alla lista delle extension
		_listExtensions.put(Long.valueOf(listHandler), new ListExtension(this, listHandler));
		
		logListExtensions();
	}
	
	public ListExtension getListExtension(long listHandler) {
		return (ListExtension) _listExtensions.get(Long.valueOf(listHandler));
	}
	
	/**
	 * This returns the live map, so callers change the runtime's own state.
	 */
	public HashMap getIterarcExtensions() {
		return this._iterarcExtensions;
	}
	
	public boolean cursorSprixFetchArchRowByRowID(long listHandler, long lRowID) {
		throw new RuntimeException("(" + -1 + ") Non implementata");
	}
	
	public void cursorSprixFillArchTableExt(long listHandler, int iBloccoTransaction, long lTotRowListaDinamica) {
		if (!_isLogEnabled) {
			
		}
		
		Log.e("MxRuntime", "Inizio cursorSprixFillArchTableExt: " + listHandler + " (Thread " + Thread.currentThread() + ")");
		ListExtension listExtension = (ListExtension) _listExtensions.get(Long.valueOf(listHandler));
		
		if (listExtension != null) {
			listExtension.setCursorSprixFillArchTableExtStarted();
		}
		
		// The handle is held here only while the native fill runs, so an error raised during the
		// fill can be traced to this list. It goes back to -1 afterwards.
		_cursorSprixFillArchTableExtListHandle = listHandler;
		int iRet = _native.cursorSprixFillArchTableExt(_nativeHandle, listHandler, iBloccoTransaction, lTotRowListaDinamica);
		_cursorSprixFillArchTableExtListHandle = -1;
		
		if (!_isLogEnabled) {
			
		}
		
		Log.e("MxRuntime", "Fine cursorSprixFillArchTableExt: " + listHandler + " (Thread " + Thread.currentThread() + ")");
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
		
		// Sprix può interrompere il riempimento della tabella estesa senza restituire errore: in tal caso l'errore viene registrato nel log
		String erroreStringa = getErroreStringa();
		if (erroreStringa.length() > 0) {
			Log.e("MxRuntime", Log.getStackTraceString(new RuntimeException(erroreStringa)));
		}
	}
	
	public void cursorSprixFillArchTableExt(long listHandler, int iBloccoTransaction) {
		// 0 is passed as the total row count of the dynamic list.
		cursorSprixFillArchTableExt(listHandler, iBloccoTransaction, 0);
	}
	
	public void cursorLoadRecordByRowID(long listHandler, long lRowID) {
		// The form is remembered and its threads are stopped before the native load. If the load
		// fails, the form stays recorded until cursorFreeRecordByRowID runs.
		_formPreEvent = GuiHandler.getInstance().getCurrentFormView();
		if (_formPreEvent != null) {
			_formPreEvent.stopBackgroundThreads();
		}		

		Log.e("MxRuntime", "cursorLoadRecordByRowID: " + listHandler + " " + lRowID);
		
		int iRet = _native.cursorLoadRecordByRowID(_nativeHandle, listHandler, lRowID);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
	}
	
	public void cursorFreeRecordByRowID(long listHandler) {
		_native.cursorFreeRecordByRowID(_nativeHandle, listHandler);
		
		// Threads restart on whichever form is current now, which need not be the one stopped
		// earlier. Clearing _formPreEvent lets events manage threads on their own again.
		if (_formPreEvent != null) {
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			
			if (form != null) {
				form.startBackgroundThreads();
			}
			
			_formPreEvent = null;
		}
	}
	
	public void aggiornaValoreStatoStopTabExt(long listHandler, int iQualeCampo, int iValore) {
		int iRet = _native.aggiornaValoreStatoStopTabExt(_nativeHandle, listHandler, iQualeCampo, iValore);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
	}
	
	// =======================================================================
	private MxRuntimeNative _native = new MxRuntimeNative();	
	
	private long _nativeHandle;
	
	private long _nativeSprixHandle;
	private Module _sprix;		// java GC
	
	/**
	 * Each entry is a boxed Long native handle, kept at the same index as its Module in _collages.
	 */
	private ArrayList _nativeCollageHandles = new ArrayList();
	
	private ArrayList<Module> _collages = new ArrayList<Module>();
	
	// utilizzata x sapere in quale extension Fill è andata in errore
	private long _cursorSprixFillArchTableExtListHandle = -1;
	
	// GUI - inizio
	private boolean _isLogEnabled = false;
	
	private String _currentEventName = "";
	
	private long _currentModule = 0;
	
	private String _currentLabel = "";
	
	private boolean _isSprixInterrupted = false;
	
	/**
	 * Replaced with a fresh map at the start and at the end of every event.
	 */
	private HashMap _instructionsInCurrentEvent = new HashMap();
	
	private WFormView _formPreEvent = null;
	// GUI - fine
	
	// gestione di compilazioni e caricamenti (statement)
	private boolean _isArcInitialized = false;
	
	private boolean _isSprixInitialized = false;
	
	private boolean _isSprixLoaded = false;
	
	// extensions
	private HashMap _listExtensions = new HashMap();
	
	private HashMap _iterarcExtensions = new HashMap();
}
