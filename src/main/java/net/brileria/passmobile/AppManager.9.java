package net.brileria.passmobile;

import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxNetworkException;

public class AppManager {
	
	public static String LOG_TAG = "PM_AppManager";

	
	/**
	 * Set only when START_EXEC_SPRIX_SERVER arrives and cleared on END or ERROR.
	 * sprixExecCollageServer throws while it is true, so only one server collage can be in flight.
	 */
	boolean _isSprixRequestToServer = false; 
	String _etichettaSprixRequestToServer = "";
	
	public SpxHandler getSpxHandler(){
		return SpxHandler.getInstance();
	}


	
	/*
	 * Sincronizzazione documento con o senza stampa
	 * @param chiaveDoc. Chiave del documento da sincronizzare.
	 * @param codiceConto. Codice conto del documento.
	 */
	private void sprixSincDoc(final long lpm, String chiaveDoc, String codiceConto, final String nomeEtichetta, final boolean withPrintDoc, String printType) {
		
		final String nomeEtichettaLocaleFinal = nomeEtichetta;
		
		final boolean esisteEtichettaLocale = MxRuntime.getRuntime().esisteLabelSprix(nomeEtichettaLocaleFinal);
		
		
		controlloApp.getInstance().reset();

		MSxChannel.EventListener sincArchivioListener = new MSxChannel.EventListener() {

			private ProgressView progress = null;

			@Override
			public void onEvent(String eventName, MSxChannel.Event event) {

				// restart stays true for every event except the start one, so the local label runs
				// once after END, after ERROR, and after any unrecognised event name.
				boolean restart = true;

				if (eventName.equals("START_SPRIX_SYNC_DOC")) {
					
					String title;
					String message;
					
					if (withPrintDoc)
						title = "Sincronizzazione con stampa";
					else
						title = "Sincronizzazione";
					
					if (withPrintDoc)
						message = "Sincronizzazione con stampa in corso...";
					else	
						message = "Sincronizzazione in corso...";
					
					progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), 
							GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
					
					progress.show();

					// The start event only opens the progress view; the label must wait for the
					// result or the error.
					restart = false;

				} 
				else if (eventName.equals("END_SPRIX_SYNC_DOC")) {
					
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}

					@SuppressWarnings("unchecked")
					List<MxDBObject> result = (List<MxDBObject>) event.result;
					// When the result holds zero or several records, nothing is written here and
					// the slots keep the values set before the call: 0, "", 0 and "".
					if (result.size() == 1) {
						MxDBObject record = result.get(0);

						String erroreChiave = (String) record.getPropertyValue("ErroreChiave");
						
						boolean isErroreChiave = false;
						// A null value and an empty string both count as "no error".
						if (erroreChiave != null && !erroreChiave.equals(""))
							isErroreChiave = true;
						
						String erroreStampa = "";
						String pathFileStampa = "";
						boolean isErroreStampa = false;
						// The print fields are read only for a sync with printing. Otherwise
						// pathFileStampa stays "" and slot 2132 is cleared.
						if (withPrintDoc) {
							erroreStampa = (String) record.getPropertyValue("ErroreStampa");
							pathFileStampa = (String) record.getPropertyValue("PathFileStampa");
							
							if (erroreStampa != null && !erroreStampa.equals(""))
								isErroreStampa = true;
						}
						
						// A key error takes precedence: when both ErroreChiave and ErroreStampa
						// are set, only the key error text reaches slot 2131.
						if (!isErroreChiave && !isErroreStampa) {
							//Altrimenti se non ci sono errori
							
							if ((pathFileStampa != null) && pathFileStampa.equals("")) {
							}
								
							//Ripulisco le altre vars
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 0);
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0,  "");
							
							// A failure in the copy or in the NumDoc cast skips the rest of this
							// block. It is reported through 2130=1 and the exception message,
							// while 2132 and 2088 keep their earlier values.
							try {
								//Se ho fatto la stampa, mi copio da etichetta il PrintFileName
								if (pathFileStampa != null && pathFileStampa.length() > 0) {
									
									//Copiamo il file nella directory temporanea di Sprix
									
									String nomeFileStampaInSprixTempDir = new File(pathFileStampa).getName();							
									// Only the base name is kept: "/x/out/doc.pdf" is copied to
									// "<sprix temp dir>/doc.pdf", and 2132 receives just
									// "doc.pdf".
									String pathFileStampaInSprixTempDir = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nomeFileStampaInSprixTempDir;
									
									MFileHandler.copy(pathFileStampa, pathFileStampaInSprixTempDir);
									
									//Assegno nome file stampa
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0, nomeFileStampaInSprixTempDir);
								}
								else {
									//Ripulisco la variabile
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0,  "");
								}
								//Assegno NumDoc
								Integer numDoc = (Integer) record.getPropertyValue("NumDoc");
								// When NumDoc is absent, 2088 keeps the 0 written before the
								// request.
								if (numDoc != null)
									MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2088, 0, 0, 0, numDoc.intValue());
							}
							catch (Exception e) {
								//Imposto l'errore
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, e.getMessage());
							}
							
						}
						else {
							//Se c'è l'errore di chiave
							if (isErroreChiave) {
								//Imposto l'errore
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, erroreChiave);
							}
							else  //Se c'è solo l'errore di stampa
								if (isErroreStampa) {
									//Imposto l'errore
									MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, erroreStampa);
								}
						}				
					}
				} 
				else if (eventName.equals("ERROR_SPRIX_SYNC_DOC")) {
					
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					
					String errorMessage;
					try {
						// A result that is not an MSxNetworkException is wrapped so
						// getErrorMessage builds the text. A failing cast falls into the catch and
						// is reported the same way.
						Exception result = (Exception) event.result;
						if (result instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) result;
							errorMessage = msxc.getErrorMessage();
						} else {
							MSxNetworkException msxc = new MSxNetworkException(result);
							errorMessage = msxc.getErrorMessage();
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, errorMessage);
					} catch (Exception e) {
						if (e instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) e;
							errorMessage = msxc.getErrorMessage();
						} else {
							MSxNetworkException msxc = new MSxNetworkException(e);
							errorMessage = msxc.getErrorMessage();
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, errorMessage);
					}
				}
				else {
					//Imposto l'errore
					MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, "Evento non gestito: " + eventName);
				}


				if (restart) {
					if (progress != null) {
						progress.dismiss();
					}
					
					MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichettaLocaleFinal, "", 0, false, true, false);
				}

			}

		};

		ArrayList<MSxChannel.EventListener> listeners = new ArrayList<MSxChannel.EventListener>();
		listeners.add(sincArchivioListener);
		
		//Inizializzo le vars di output
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0,  "");
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2088, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0,  "");

		// A missing label throws before any request is sent, even though the listener is already
		// built.
		if (esisteEtichettaLocale == false)
			throw new RuntimeException("Etichetta '" +  nomeEtichettaLocaleFinal + "' non trovata");
		else
			MSxChannel.getInstance().sprixSincArchivi(lpm, chiaveDoc, codiceConto, withPrintDoc, printType, listeners);
	}

	
	
	/**
	 * Esecuzione di un collage sul server. <br/>
	 * 
	 * @param nomeCollage
	 *          {@link String}: codice che identifica il collage sul server.
	 * @param nomeEtichettaCollage
	 *          {@link String}: nome etichetta Sprix del collage selezionato  
	 * @param nomeEtichettaAlternativa
	 *          {@link String}: nome etichetta Sprix alternativa da utilizzare se non vuota  
	 */
	private void sprixExecCollageServer(final long lpm, String nomeCollage, String nomeEtichettaCollage, String nomeEtichettaAlternativa, String jsonInput) {
		
		// Both names must be non-null. A non-empty alternative replaces the collage label, and the
		// result is uppercased: "vendite" with "" gives "VENDITE", and with "alt" it gives "ALT".
		String nomeEtichettaLocale = nomeEtichettaCollage.toUpperCase();
		if (!nomeEtichettaAlternativa.isEmpty())
			nomeEtichettaLocale = nomeEtichettaAlternativa.toUpperCase();
		
		final String nomeEtichettaLocaleFinal = nomeEtichettaLocale;

		
		final boolean esisteEtichettaLocale = MxRuntime.getRuntime().esisteLabelSprix(nomeEtichettaLocaleFinal);
		
		
		MSxChannel.EventListener execCollageServer = new MSxChannel.EventListener() {
		
			private ProgressView progress = null;
			
			@Override
			public void onEvent(String eventName, MSxChannel.Event event) {
				
				boolean restart = true;
				if (eventName.equals("START_EXEC_SPRIX_SERVER")) {
					
					_isSprixRequestToServer = true;
					// The collage label is stored as passed, not uppercased and not the
					// alternative, so the busy message names the server-side label.
					_etichettaSprixRequestToServer = nomeEtichettaCollage;

					String title = "";
					String message = "";

					progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), 
							GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
					progress.setNoUseDimBehind();
					progress.setNoUseBackgroundDrawable();
					progress.show();
					progress.setWidthMatchHeight();
					
					restart = false;
				} 
				else if (eventName.equals("END_EXEC_SPRIX_SERVER")) {
					_isSprixRequestToServer = false;
					_etichettaSprixRequestToServer = "";
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					String result = (String) event.result;

				} 
				else if (eventName.equals("ERROR_EXEC_SPRIX_SERVER")) {

					_isSprixRequestToServer = false;
					_etichettaSprixRequestToServer = "";

					String errorMessage;
					int errorCategory;
					try {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}
						
						Exception result = (Exception) event.result;
						
						if (result instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) result;
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						} else {
							MSxNetworkException msxc = new MSxNetworkException(result);
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						}
						
						// On success 2090/2091 keep the 0 and "" written before the request.
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, errorCategory);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0, errorMessage);

					} 
					catch (Throwable ex) {
						if (ex instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) ex;
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						} else {
							MSxNetworkException msxc = new MSxNetworkException(ex);
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, errorCategory);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0, errorMessage);

					}
				}

				if (restart) {
					if (progress != null) {
						progress.dismiss();
					}
					

					// Wall-clock time around the label run, in milliseconds. A start at 1000 and a
					// stop at 1250 logs "250.0 ms".
					Date startEventoSprixCollage = new Date();
					
					if (esisteEtichettaLocale) {
						MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichettaLocaleFinal, "", 0, false, true, false);
					
						Date stopEventoSprixCollage = new Date();
						double timeEventoSprixCollage = stopEventoSprixCollage.getTime() - startEventoSprixCollage.getTime();
					
						String message = "Esecuzione etichetta lettura JSON da Sprix: " + timeEventoSprixCollage + " ms";
						Log.e(LOG_TAG, message);
					
						//Svuoto il JSON
						MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
					}
					else {
						//Svuoto il JSON
						MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
					}
				}
			}
		};
		
		ArrayList<MSxChannel.EventListener> listeners = new ArrayList<MSxChannel.EventListener>();
		listeners.add(execCollageServer);

		
		final String pathObserved = MSxChannel.getInstance()._currentDatabaseTempDirPath;
		// observer sulla directory temporanea del database (creato ma non avviato)
		new FileObserver(pathObserved) {
		  @Override
		  public void onEvent(int event, String file) {
		    Log.e(LOG_TAG, "***** FileObserver ***** " + event + " " + file + " " + pathObserved);
		  }
		};

		
		//Svuoto il JSON
		MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
		
		//Inizializzo le vars di output
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0,  "");
		
		// The busy check comes after the JSON and slots 2090/2091 are cleared, so a rejected call
		// still resets them.
		if (_isSprixRequestToServer)
			throw new RuntimeException("Chiamata remota già in esecuzione (" + _etichettaSprixRequestToServer + ")");
		else {
			if (esisteEtichettaLocale == false)
				throw new RuntimeException("Etichetta '" +  nomeEtichettaLocale + "' non trovata");
			else {
				
				//Gestione estensione in uso..
				String codiceAppEstensione = "";
				// An extension code is sent only when running as a Sprix mobile extension;
				// otherwise an empty string goes to the server.
				boolean isEstensioneSprixMobile = MxRuntime.getRuntime().isEstensioneSprixMobile();
				if (isEstensioneSprixMobile)
					codiceAppEstensione = MxRuntime.getRuntime().getCodiceAppEstensione();
				
				
				MSxChannel.getInstance().sprixExecCollageServer(nomeCollage, nomeEtichettaCollage, codiceAppEstensione, jsonInput, listeners);
				
			}
		}
	}

	
	
	/*
	 * Esecuzione dell'etichetta Sprix di iterazione per ogni record dell'archivio
	 */
	private void sprixIterarc(int handleId, final String nomeArchivio) {
		
		final Handle handle = MxRuntime.getRuntime().getHandleById(handleId);
		final long lpm = handle._hModule;
		final String userIdIterarc = handle._userId;

		// etichette di gestione iteratore
		final String sEtichettaSprixIterFetch = MxRuntime.getLabelFromEvent("ITER", userIdIterarc);
		final String sEtichettaSprixIterFiltroDati = MxRuntime.getLabelFromEvent("ITERFILTER", userIdIterarc);
		final String sEtichettaSprixIterEnd = MxRuntime.getLabelFromEvent("ITEREND", userIdIterarc);

		final boolean esisteEtichettaSprixIterFetch = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterFetch);
		final boolean esisteEtichettaSprixIterFiltroDati = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterFiltroDati);
		final boolean esisteEtichettaSprixIterEnd = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterEnd);

		// The archive is checked before the labels, so an unknown archive throws even when the
		// labels are missing.
		final MxDBObject marc = getApp().getMarcFromArcName(nomeArchivio);
		if (marc == null){
			throw new RuntimeException("Archivio mobile '" + nomeArchivio + "' non trovato");
		}
		
		// l'iteratore richiede ITER o ITERFILTER, e ITEREND
		boolean eseguiIteratore = false;
		// The iterator needs ITEREND plus at least one of ITER or ITERFILTER.
		if ((esisteEtichettaSprixIterFetch || esisteEtichettaSprixIterFiltroDati) && esisteEtichettaSprixIterEnd) {
			eseguiIteratore = true;
		}

		if (eseguiIteratore) {
			
			// preparo oggetti vari per trattamento "asincrono" dell'iteratore
			final long iterHandle = handleId;
			MxRuntime.getRuntime().iterarcPrepare(iterHandle);
			final MxRuntime.ListExtension iterarcExtension = MxRuntime.getRuntime().getIterarcExtension(iterHandle);			
			// One-element arrays let the anonymous threads and runnables share mutable state with
			// this method.
			final boolean[] isRichiestaStopUtente = new boolean[1];
			final Exception[] exception = new Exception[1];
			final boolean[] isFinished = new boolean[1];
			final boolean[] isProgressShowed = new boolean[1];

			String title = "Elaborazione archivio";
			String message = "Elaborazione archivio in corso... ";
			final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(),
									GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
			
			// gestore sul click del bottone di stop
			Runnable stopRunnable = new Runnable() {
					@Override
					public void run() {
						isRichiestaStopUtente[0] = true;
						iterarcExtension.stopAndSleepUntilStopped(false);
					} // run
					};
					
			progress.setNoUseDimBehind();
			progress.setStopButton("Interrompi", stopRunnable);
			progress.setHideStopButtonOnShow(false);
			progress.setProgressDeterminate();
			
			// creo thread che interroga l'iteratore
			final Thread threadExtension = new Thread() {
				@Override
				public void run() {
					// numero di record elaborati per blocco
					final int numeroRecordPerBlocco = 100;
					try {
						// The exception is stored rather than rethrown, so the completion step on
						// the UI thread always runs.
						MxRuntime.getRuntime().iterarcStart(iterHandle, lpm, nomeArchivio, sEtichettaSprixIterFetch, sEtichettaSprixIterFiltroDati, numeroRecordPerBlocco);
					} catch (Exception e) {
						exception[0] = e;
					}

					// Completion always runs on the UI thread in a fixed order. It fills slots
					// 2014/2015 before ITEREND so the label can read them, then removes the
					// handle, dismisses the progress, clears the run flag and frees the iterator.
					// A user stop that the extension confirms wins over a stored exception and
					// reports 100 with "Interruzione utente".
					GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isFinished[0] = true;

							if (isRichiestaStopUtente[0] && iterarcExtension.isScritturaStoppata()) {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 100);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, "Interruzione utente");
							} else if (exception[0] == null) {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 0);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, "");
							} else {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, exception[0].getMessage());
							}

							MxRuntime.getRuntime().eseguiEventoSprixCollage("ITEREND", userIdIterarc, handleId);
							// The handle is looked up again and removed only if it is still
							// registered.
							Handle handle = MxRuntime.getRuntime().getHandleById(handleId);
							if (handle != null) {
								MxRuntime.getRuntime().removeHandle(handle);
							}
							if (isProgressShowed[0]) {
								progress.dismiss();
							}
							iterarcExtension.resetIsRun();
							MxRuntime.getRuntime().iterarcFree(iterHandle);
						} // run()
					});
				}
			};
			
			final Thread threadProgress = new Thread() {
				@Override
				public void run() {
					int progressUpdateTime = 1000; // ms
					// Polls every 1000 ms. Any exception, including an interrupt, is swallowed.
					// The loop ends only on finish, on terminated writing or on stopped writing.
					while (true) {
						try {
							Thread.sleep(progressUpdateTime);
							if (isFinished[0] || iterarcExtension.isScritturaTerminata() || iterarcExtension.isScritturaStoppata()) {
								return;
							} else {
								iterarcExtension.getNumRecordTotali();
								iterarcExtension.getNumRecordProcessati();
								final int percent = iterarcExtension.getPercentNumRecordProcessati(110);

								GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isProgressShowed[0]) {
											progress.show();
											isProgressShowed[0] = true;
										}
										progress.setProgressValue(percent);
									}
								});
							}
						} catch (Exception e) {
						}
					}
				}
			};

			// all'apertura della progress avvio i thread di lettura e di avanzamento
			Runnable showRunnable = new Runnable() {
				@Override
				public void run() {
					// stop del form thread durante il caricamento
					WFormView form = GuiHandler.getInstance().getCurrentFormView();
					if (form != null) {
						form.stopBackgroundThreads();
					}
					threadExtension.start();
					threadProgress.start();
				} // run()
			};
			// Both threads start only from the show callback, so no reading happens before the
			// progress view is up. The run flag is set before show for the same reason.
			progress.setRunnableOnShow(showRunnable);
			iterarcExtension.setIsRun();
			progress.show();
			isProgressShowed[0] = true;
		} else { // if (eseguiIteratore) -else
			String msg = "Etichette non trovate: ";
			boolean unaEtichettaInserita = false;
			// ITER and ITERFILTER are listed only when both are missing. If all three are missing
			// the message reads "Etichette non trovate: 'a', 'b', 'c'"; if only ITEREND is missing
			// it reads "Etichette non trovate: 'c'".
			if (!esisteEtichettaSprixIterFetch && !esisteEtichettaSprixIterFiltroDati) {
				msg += "'" + sEtichettaSprixIterFetch + "', '" + sEtichettaSprixIterFiltroDati + "'";
				unaEtichettaInserita = true;
			}
			if (!esisteEtichettaSprixIterEnd){
				if (unaEtichettaInserita)
					msg += ", ";
				msg += "'" + sEtichettaSprixIterEnd + "'";
			}
			throw new RuntimeException(msg);
		} // if/else eseguiIteratore
	}
	
}
