package net.brileria.passmobile.gui;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;

/**
 * List component bound to an archive table. Rows come from an SQLite cursor, and an optional
 * extension table can be filled in the background while the list is shown.
 */
public class WListComponentView implements MxRuntime.Prop {

	private static Context context;
	private String _arcname;
	private int _handleId;
	private Form parentForm;
	private String userListIdSprix;
	private SQLiteCursor cursor;

	private String _rowIdColumnName = "rowid";
	private String _rowIdColumnNameAlias = "rowid";

	private DialogView _orderDialogView;
	private boolean _isArchivioLetturaScrittura = false;

	private Thread _threadProgress;
	private Thread _threadExtension;
	private boolean _isThreadExtensionCreated = false;
	private boolean _isThreadExtensionStarted = false;
	private ProgressView _progressViewExtension;
	private Runnable _orderRunnable;

	// INTERNA EXT
	public class ArcExtAdapter extends CommonAdapter {

		private SQLiteCursor cursor;
		private String _query = ""; // Query iniziale con where e order by
		private String _queryStart = ""; // Query senza order by
		private String _queryStartFrom = ""; // Clausola FROM
		private boolean _queryStartHasWhere = false;
		private String _queryStartWhere = ""; // Clausola WHERE
		private String _queryFirst = ""; // Query iniziale con where e order by
		private String _queryFirstOrderBy = ""; // Order by della query iniziale

		// Flag estensione
		private Boolean TYPE_ARC_EXT_ADAPTER = false;
		private boolean TYPE_ARC_EXT_ADAPTER_NATIVE = true;
		private int EXT_NATIVE_NUM_REC_PER_BLOCCO = 0;
		private boolean TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD = true;
		private int EXT_NATIVE_NEWTHREAD_NUM_REC_PER_BLOCCO = EXT_NATIVE_NEWTHREAD_MIN_NUM_REC_PER_BLOCCO;
		private String _sNomeTabellaEstesa = "";
		private String _sNomeCampoRowId = "";
		private boolean _eseguiCursorSprixFillArchTableExt = false;

		private int _numRighe;
		private String _arcname;
		private String userIdList;
		private MxRuntime.ListExtension _listEstension;

		// Scopo: Setta le query
		public void setQuery() {
			
			// The extended query runs only when the extension is on and native. Every other
			// combination uses the plain archive query in the else branch.
			if (TYPE_ARC_EXT_ADAPTER && TYPE_ARC_EXT_ADAPTER_NATIVE) {
				if (TYPE_ARC_EXT_ADAPTER_NATIVE) {
					_rowIdColumnName = "Arc.rowid";
					_rowIdColumnNameAlias = "Arc_rowid";
					
					String queryFrom = " FROM " + _arcname + " AS Arc" + 
							" INNER JOIN " + _sNomeTabellaEstesa + " AS ArcExt" + 
							" ON (Arc.rowid = ArcExt." + _sNomeCampoRowId + ")";
					
					// Both joined tables have a rowid, so the archive rowid is selected under the
					// alias Arc_rowid. Without the alias the extra column would clash with the
					// columns from "*".
					_query = "SELECT " + _rowIdColumnName + " AS " + _rowIdColumnNameAlias + ", *" + queryFrom;
					_queryStartFrom = queryFrom;

					if (_isArchivioLetturaScrittura) {
						String queryWhere = " WHERE Arc.IST_OPLOCALE <> 'C'";
						_query += queryWhere;
						_queryStartHasWhere = true;
						_queryStartWhere = queryWhere;
					}

					// Snapshot taken after WHERE but before ORDER BY, so _queryStart never carries
					// an ordering.
					_queryStart = new String(_query);
					String orderBy = getOrderBy();

					if (orderBy.length() > 0) {
						_query = _query + " ORDER BY " + orderBy;
						_queryFirstOrderBy = orderBy;
					} else {
						// Ordine di default
						_query = _query + " ORDER BY " + "ArcExt.rowid"; 
						_queryFirstOrderBy = "ArcExt.rowid";
					}
				}
			} else {
				_rowIdColumnName = "rowid";
				_rowIdColumnNameAlias = _rowIdColumnName;
				
				String queryFrom = " FROM " + _arcname;
				
				_query = "SELECT " + _rowIdColumnName + ", *" + queryFrom;
				_queryStartFrom = queryFrom;

				if (_isArchivioLetturaScrittura) {
					String queryWhere = " WHERE IST_OPLOCALE <> 'C'";
					_query += queryWhere;
					_queryStartHasWhere = true;
					_queryStartWhere = queryWhere;
				}

				_queryStart = new String(_query);
				String orderBy = getOrderBy();

				if (orderBy.length() > 0) {
					_query = _query + " ORDER BY " + orderBy;
					_queryFirstOrderBy = orderBy;
				} else {
					// Non ordinati
					_queryFirstOrderBy = "";
				}
			}
			
			_queryFirst = _query;
		}

		// Scopo: Esegue la query e carica i dati nella lista
		public void fillDataOnListOld() {
					
			// Eseguo il fill della tabella estesa
			if (TYPE_ARC_EXT_ADAPTER && _eseguiCursorSprixFillArchTableExt) {
				MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, 0);
			}
			
			if (parentForm instanceof WFormView) {
				cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
			}
			
			// _numRighe is read from whatever cursor is current. If parentForm is not a WFormView,
			// no query is run here.
			_numRighe = cursor.getCount();			
		}
		
		public void fillDataOnList(boolean eseguiCursorSprixFillArchTableExt, Runnable r) {
			
			final ProgressView progressView = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity(), "Caricamento", "Attendere caricamento dati...");
			
			progressView.setCancelable(false);
			progressView.setProgressVisible(false);
			final Runnable finalR = r;

			Runnable newRunnable = new Runnable() {
			
				@Override
				public void run() {
					boolean execQueryOnUIThread = true;
					
					// Eseguo cursorSprixFillArchTableExt sul thread corrente
					if (TYPE_ARC_EXT_ADAPTER && eseguiCursorSprixFillArchTableExt) {
						if (TYPE_ARC_EXT_ADAPTER_NATIVE && !TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD) {
							MxRuntime.ListExtension listExtension = MxRuntime.getRuntime().getListExtension(_handleId);
    						String stato = listExtension.getStateString();
    						Log.e("PM_WLISTCOMPONENTVIEW", "Stato estensione lista prima di fill. " + stato);

    						Runnable runnable = getCursorSprixFillArchTableExt(listExtension);
							runnable.run();
							stato = listExtension.getStateString();
							Log.e("PM_WLISTCOMPONENTVIEW", "Stato estensione lista dopo fill. " + stato);
						}
					}
					// The query runs here only when no extension exists or its fill has already
					// started, and no progress thread is alive. Otherwise the progress thread
					// takes over refreshing the cursor.
					boolean isFinitoEstensione = false;
					MxRuntime.ListExtension listExtension = MxRuntime.getRuntime().getListExtension(_handleId);
					if (listExtension == null) {
						isFinitoEstensione = true;
					} else if (listExtension != null && listExtension.isCursorSprixFillArchTableExtStarted()) {
						isFinitoEstensione = true;
					}
					if (execQueryOnUIThread && !isBackgroundThreadProgressAlive() && isFinitoEstensione) {
						if (parentForm instanceof WFormView) {
							try {
								cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
								_numRighe = cursor.getCount();					
							} catch (Exception e) {
								String strStack = android.util.Log.getStackTraceString(e);
								Log.e("PM_WLISTCOMPONENTVIEW", "fillDataOnList: " + strStack);
							}
						}
						progressView.dismiss();
						if (finalR != null)
							finalR.run();
					}				
				}
			};
			// With a fill requested, the runnable runs when the dialog is shown. Without one, it
			// runs synchronously on the caller's thread.
			if (eseguiCursorSprixFillArchTableExt) {
				progressView.setRunnableOnShow(newRunnable);
				progressView.show();
				// Con il nuovo thread il progress viene chiuso subito
				if (TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD)
					progressView.dismiss();
			} else {
				newRunnable.run();
			}
		}

		public Runnable getCursorSprixFillArchTableExt(final MxRuntime.ListExtension listExtension) {
			// The block size depends on the threading mode. The non-threaded size starts at 0, the
			// same value fillDataOnListOld passes.
			final int numRecordPerBlocco = TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD ? EXT_NATIVE_NEWTHREAD_NUM_REC_PER_BLOCCO : EXT_NATIVE_NUM_REC_PER_BLOCCO;
			Log.e("PM_WLISTCOMPONENTVIEW", "Numero di record per blocco: " + numRecordPerBlocco);

			Runnable runnableCursorSprixFillArchTableExt = new Runnable() {
				@Override
				public void run() {
					try {
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill ingresso: " + Thread.currentThread());

						// Marked as started before the blocking fill, so the started flag is
						// already true for the whole fill.
						_isThreadExtensionStarted = true;
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showProgress();
							}
						});
						
						// Blocking call. In new-thread mode it runs on the extension thread;
						// otherwise it runs on the thread that runs this runnable.
						MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, numRecordPerBlocco);

						Runnable impostaProgressAMax = new Runnable() {
							@Override
							public void run() {
								setProgress(getProgressMaxValue());
							}
						};

						Runnable nascondiProgress = new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						};

						// hideProgress is posted to the main looper because views may only be
						// touched on the UI thread.
						Handler handlerGenerico = new Handler(context.getMainLooper());
						handlerGenerico.post(nascondiProgress);

						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita: " + Thread.currentThread());
						
					} catch (Exception e) {
						String titoloErrore = "Errore estensione lista"; 
						String descrMex = e.getMessage();
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita eccezione: " + Thread.currentThread() + " " + descrMex);
						Log.e("PM_WLISTCOMPONENTVIEW", "Lista: " + userListIdSprix + " " + _handleId + ": " + android.util.Log.getStackTraceString(e));
						GuiHandler.getInstance().vimsgMobileJava(1L, titoloErrore, descrMex, null);
						_logCursors();
					} finally {
						if (listExtension.isScritturaStoppata()) {
						}
						// Reset on both success and failure, so a later startBackgroundThreads can
						// create a new extension thread.
						_threadExtension = null;
						_isThreadExtensionCreated = false;
						_isThreadExtensionStarted = false;
					}
				}
			};
			return runnableCursorSprixFillArchTableExt;
		}
		
		// Scopo: Stoppa i background threads (estensione e progress)
		public void stopBackgroundThreads() {
			Log.e("PM_WLISTCOMPONENTVIEW", "stopBackgroundThreads: " + userIdList + " " + _handleId);

			// Stopping is done only for a live extension: the extension is stopped first, then
			// this waits for both threads to finish.
			if (_listEstension != null) {
				boolean alive = areBackgroundThreadsAlive();
				if (alive) {
					_listEstension.stopAndSleepUntilStopped();
					waitBackgroundThreadsFinish(_listEstension);
				}
			}
		}

		// Scopo: Fa partire i background threads (estensione e progress)
		public void startBackgroundThreads() {
			Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads: " + userIdList + " " + _handleId);
			
			// Guards against two fills or two progress loops running at once on the same list.
			boolean bAlive = areBackgroundThreadsAlive();
		
			if (bAlive) {
				Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads non eseguito in quanto background threads presenti");
				return;
			}
			
			// A refresh requested from Sprix clears the extension state so writing restarts. The
			// flag is reset so the next start does not clear again.
			if (_listEstension != null && TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD && isRefreshListCalledFromSprix()) {
				_listEstension.clearState();
				setIsRefreshListCalledFromSprixToFalse();
			}
			
			// Threads start only in new-thread mode, while writing is unfinished, and when no
			// progress thread is registered.
			if ((_listEstension != null && TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD && !_listEstension.isScritturaTerminata()) && (_threadProgress == null)) {
				final MxRuntime.ListExtension listExtension = _listEstension;
				Runnable runnableProgress = new Runnable() {
	
					private int _numRecordScritti;
					private boolean isUpdateExecuted = true;
					private String _lastQuery = null;
					private boolean _log = Preferences.getInstance().getLogEnabled();

					// Scopo: sleep di un secondo
					private void sleep() {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {} 
					}
					
					public void run() {
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress ingresso: " + Thread.currentThread());
						
						// The progress thread registers itself. If the field is cleared or points
						// to another thread, the check below ends this loop.
						_threadProgress = Thread.currentThread();
						
						while (true) {

							// Polls once per second; each pass pushes the percentage and, if
							// needed, a list refresh.
							sleep();
							
							final int percent = listExtension.getPercentNumRecordProcessati(getProgressMaxValue());
							GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setProgress(percent);
								}
							});

							// A refresh is due when the written count changed or writing has
							// finished. This way the last block is shown even if the count did not
							// move.
							boolean update = false;
							int numRecordScritti = listExtension.getNumRecordScritti();
							if (numRecordScritti != _numRecordScritti) {
								update = true;
								_numRecordScritti = numRecordScritti;
							}
							final boolean isScritturaTerminata = listExtension.isScritturaTerminata();
							if (isScritturaTerminata) {
								update = true; // Ultimo blocco scritto
							}

							if (_threadProgress != Thread.currentThread()) {
								break;
							}
							
							if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "numRecordScritti: " + numRecordScritti + " _numRecordScritti: " + _numRecordScritti + " update: " + update + " isUpdateExecuted: " + isUpdateExecuted);
							
							// isUpdateExecuted allows at most one UI refresh in flight. It is set
							// back to true after the next layout, or at once when no refresh
							// happens.
							if (!listExtension.isScritturaStoppata() && update && isUpdateExecuted) {								
								isUpdateExecuted = false;
								if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "numRecordScritti: " + numRecordScritti + " _numRecordScritti: " + _numRecordScritti + " isScritturaTerminata: " + isScritturaTerminata);
								GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										boolean isDestroyed = isDestroyed();
										
										boolean isDaEseguire = true;
										
										if (isDestroyed && isDaEseguire) {
											Log.e("PM_WLISTCOMPONENTVIEW", "execQueryOnDb da non eseguire per lista distrutta: " + userIdList + " " + _handleId);
										} else {
									
											if (listExtension.isScritturaDaStoppare()) {
											}

											boolean invocaRunnable = false;

											if (parentForm instanceof WFormView) {
												// Retries up to 100 times with a 5 ms pause, that is
												// at most about 500 ms of sleeping on the UI thread.
												// The query can fail while the extension thread is
												// writing.
												for (int tentativo = 0; ;) {
													tentativo++;
													if (tentativo > 100) {
														break;
													}
													
													try {													
														String query = _query;
														
														// While writing, the query is limited to the visible
														// rows plus 50. For example, a last visible position
														// of 19 gives LIMIT 69.
														if (!isScritturaTerminata) {
															int page = 0;
															int pageEnd = page + 50;
															// Durante il caricamento la query si limita alle righe visibili piu' 50
															int lastVisiblePosition = 0;
															if (isListView()) {
																lastVisiblePosition = getListView().getLastVisiblePosition();
															} else {
																lastVisiblePosition = getGridView().getLastVisiblePosition();
															}
															lastVisiblePosition += 50;
															query = query + " LIMIT " + lastVisiblePosition;
															
															// An unchanged LIMIT skips the query. invocaRunnable
															// stays false, so the else branch below re-arms
															// isUpdateExecuted.
															if (query.equals(_lastQuery)) {
																// Query uguale a quella eseguita in precedenza
																if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh con paginazione non modificata");
																break;
															} else {
																if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh con paginazione modificata: " + query);
															}
														} else {
															if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh senza paginazione modificata: " + query);
														}
														SQLiteCursor cursorTmp = execQueryOnDb(context, GlobalSettings.DB_PATH, query);
														if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh eseguita: " + query);
														int numRighe = cursorTmp.getCount();															
														
														// The old cursor is closed only after the new query
														// succeeded, so a failed attempt keeps the previous
														// data.
														if (cursor != null)
															cursor.close();
														cursor = cursorTmp;

														_numRighe = numRighe;
														invocaRunnable = true;

														_lastQuery = query;
														break;
													} catch (Exception e) {
														Log.e("PM_WLISTCOMPONENTVIEW", "execQueryOnDb eccezione tentativo " + tentativo + ": " + e.getMessage());
														try {
															Thread.sleep(5);
														} catch (Exception e2) {}
													}
												}
											}

											Runnable r = new Runnable() {
												@Override
												public void run() {
												}
											};
											
											// Always non-null, so only invocaRunnable decides
											// whether the refresh is applied.
											if (r != null && invocaRunnable) 	{

												if (_progressViewExtension != null) {
													_progressViewExtension.dismiss();
													_progressViewExtension = null;
												}
												
												int numItems = 0;
												if (isListView()) {
													numItems = getListView().getAdapter().getCount();
												} else {
													numItems = getGridView().getAdapter().getCount();
												}
												if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Adapter getCount(): " + numItems);

												// Each listener removes itself on the first layout
												// change, so it re-arms isUpdateExecuted exactly
												// once.
												if (numItems != 0) {
													if (isListView()) {
														getListView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
														       @Override
														       public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

														       	getListView().removeOnLayoutChangeListener(this);													       	
														    	   if (_log) {
														    		   String posizioneVideo = "" +  getListView().getFirstVisiblePosition() + ".." + getListView().getLastVisiblePosition(); 
														    		   Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video eseguito: " + numRecordScritti + " posizione video: " + posizioneVideo);
														    	   }
														       	isUpdateExecuted = true;
																}
														     });
													} else {
														getGridView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
														       @Override
														       public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

														       	getGridView().removeOnLayoutChangeListener(this);													       	
														    	   if (_log) {
														    		   String posizioneVideo = "" +  getGridView().getFirstVisiblePosition() + ".." + getGridView().getLastVisiblePosition(); 
														    		   Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video eseguito: " + numRecordScritti + " posizione video: " + posizioneVideo);
														    	   }
														       	isUpdateExecuted = true;
																}
														     });
													}
													
												} else {
													// Quando non ci sono i dati non viene eseguito il layout
													if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video da eseguire senza dati");
													isUpdateExecuted = true;
												}

												// Called after the listener is registered, so the
												// layout this triggers is the one that re-arms
												// isUpdateExecuted.
												ArcExtAdapter.this.notifyDataSetChanged();

												// A scrittura terminata chiude il dialog di ordinamento ed esegue il runnable associato
												if (isScritturaTerminata && _orderDialogView != null) {
													_orderDialogView.dismiss();
													_orderDialogView = null;
													if (_orderRunnable != null) {
														_orderRunnable.run();
														_orderRunnable = null;
													}
												}

											} else {
												if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video non eseguito: " + numRecordScritti);
												isUpdateExecuted = true;
											}
										}

										}
								});
							}
							// Checked after the refresh has been posted, so the final block is
							// still refreshed before the loop exits.
							if (listExtension.isScritturaTerminata()) break;
							if (listExtension.isScritturaStoppata()) break;
						
							// Also ends when the extension thread is gone, even if writing neither
							// finished nor stopped.
							boolean bExtensionAlive = isBackgroundThreadExtensionAlive();
							if (!bExtensionAlive) {
								break;
							} 

							// Stop richiesto da altri thread
							if (listExtension.isScritturaDaStoppare()) {
							}
						}

						// Clears the field only if this thread still owns it, so a newer progress
						// thread stays registered.
						if (_threadProgress == Thread.currentThread()) {

							Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress uscita: " + Thread.currentThread());
							if (listExtension.isScritturaStoppata()) {
							}

							_threadProgress = null;
						}
					}
				};


				// The extension thread is started before the progress thread that watches it.
				Thread thisThreadExtension = new Thread(getCursorSprixFillArchTableExt(listExtension));
				thisThreadExtension.start();
				_threadExtension = thisThreadExtension;
				_isThreadExtensionCreated = true;

				Thread thisThreadProgress = new Thread(runnableProgress);
				thisThreadProgress.start();
			}
		}
		
		@Override
		public int getCount() {
			// Row count from the last successful query. During paging it is at most the LIMIT
			// used.
			return (_numRighe);
		}

		public void update(boolean eseguiCursorSprixFillArchTableExtIfTrue) {
			// The fill runs only when the caller asks for it and this adapter was set up to run
			// it.
			if (eseguiCursorSprixFillArchTableExtIfTrue && _eseguiCursorSprixFillArchTableExt) {
				updateInternal(true);
			} else{
				updateInternal(false);
			}
		}		
	}


}
