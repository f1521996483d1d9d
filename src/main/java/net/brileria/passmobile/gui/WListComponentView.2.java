package net.brileria.passmobile.gui;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.proprietaLista.FiltroCategoria;
import net.brileria.passmobile.proprietaLista.Posizione;
import net.brileria.passmobile.proprietaLista.ProprietaLista;
import net.brileria.passmobile.proprietaLista.ProprietaOrdinamento;

public class WListComponentView implements MxRuntime.Prop {

	private Spinner ordFieldSpinner = null;
	private DirOrderButton ordButton = null;
	private Form parentForm;
	private String _arcname;
	private String userListIdSprix;
	private DialogFragment _dialogStruttura = null;
	private int showtype;
	private ArcExtAdapter arcExtAdapter;
	private CustomAdapter arrayAdapter;
	private SQLiteCursor cursor;
	private ArrayList<Integer> _arPrzIndiciCampi = new ArrayList<>();

	private ProprietaLista mProprietaLista;

	/**
	 * Static, so it is shared by every instance of this view.
	 */
	private static Context context;

	/**
	 * Each row view carries a ViewHolder as its tag, and the touch listeners cast child tags to
	 * it.
	 */
	static class ViewHolder {
		Riga valori;
		OutputView campoImageView;
		ArrayList<OutputView> campiTextView;
		ArrayList<Boolean> campiTextViewVisibility;
		CartOutputLayout cartOutputView;
		CartInputLayout cartInputView;
		AddButtonLayout addButtonLayout;
	}

	FilterCategoryCollection _categoryFilters;
	FilterAdvancedView _filterAdvancedView;

	ProgressBar filterProgress;
	LinearLayout filterProgressLayout;

	private Thread _threadExtension;
	private Thread _threadProgress;

	public void addListOnTouchListener() {
		getListView().setOnTouchListener(new View.OnTouchListener() {
			private View _viewTouchDown = null;

			private View getViewFromEvent(MotionEvent event) {
				View viewTouched = null;
				Rect r = new Rect();
				int childCount = getListView().getChildCount();
				int[] listViewCoordinates = new int[2];
				getListView().getLocationOnScreen(listViewCoordinates);
				// getRawX/getRawY are screen coordinates and getHitRect is in the list's own
				// coordinates, so the list's screen position is subtracted: list at x=40 and raw
				// x=200 gives x=160.
				int x = (int) event.getRawX() - listViewCoordinates[0];
				int y = (int) event.getRawY() - listViewCoordinates[1];
				View child;
				// Every row the finger is not over has its add button closed; if more than one row
				// contains the point, the last one wins.
				for (int i = 0; i < childCount; i++) {
					child = getListView().getChildAt(i);
					child.getHitRect(r);
					if (r.contains(x, y)) {
						viewTouched = child;
					} else {
						controlloSuAddButtonClose((ViewHolder) child.getTag());
					}
				}
				return viewTouched;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// le coordinate sono relative al padre
						downX = event.getX();
						downY = event.getY();
						// downX and downY are fields shared by the list and grid listeners; a new
						// touch also closes any open info popup.
						dismissInfoPopupWindow();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						upX = event.getX();
						upY = event.getY();
						float deltaX = downX - upX;
						float deltaY = downY - upY;
						// TODO: per sicurezza sistemare i margini
						if (Math.abs(deltaX) > 100) {
							_viewTouchDown = getViewFromEvent(event);
							if (_viewTouchDown != null) {
								if (deltaX < 0) {// swipe verso destra
									controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
									// The event is consumed only when a swipe was handled; on
									// every other path false is returned, so normal taps and
									// scrolling still reach the list.
									return true;
								} else if (deltaX > 0) {
									mSwipe = true;
									controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
									return true;
								}
							}
						}

						break;
				}
				return false;
			}
		});

		// Same swipe handling as the list view, applied to the grid view.
		getGridView().setOnTouchListener(new View.OnTouchListener() {
			private View _viewTouchDown = null;

			private View getViewFromEvent(MotionEvent event) {
				View viewTouched = null;
				Rect r = new Rect();
				int childCount = getGridView().getChildCount();
				int[] listViewCoordinates = new int[2];
				getGridView().getLocationOnScreen(listViewCoordinates);
				int x = (int) event.getRawX() - listViewCoordinates[0];
				int y = (int) event.getRawY() - listViewCoordinates[1];
				View child;
				for (int i = 0; i < childCount; i++) {
					child = getGridView().getChildAt(i);
					child.getHitRect(r);
					if (r.contains(x, y)) {
						viewTouched = child;
					} else {
						controlloSuAddButtonClose((ViewHolder) child.getTag());
					}
				}
				return viewTouched;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// le coordinate sono relative al padre
						downX = event.getX();
						downY = event.getY();
						dismissInfoPopupWindow();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						upX = event.getX();
						upY = event.getY();
						float deltaX = downX - upX;
						float deltaY = downY - upY;
						// TODO: per sicurezza sistemare i margini
						if (Math.abs(deltaX) > 100) {
							_viewTouchDown = getViewFromEvent(event);
							if (_viewTouchDown != null) {
								if (deltaX < 0) {// swipe verso destra
									controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
									return true;
								} else if (deltaX > 0) {
									mSwipe = true;
									controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
									return true;
								}
							}
						}

						break;
				}
				return false;
			}
		});
	}

	private float downX = 0;
	private float downY = 0;
	private float upY = 0;
	private float upX = 0;
	/**
	 * "S" enables user ordering or filtering; any other value leaves it off.
	 */
	private String _showUserOrder = "N";
	private String _showUserFilter = "N";
	private boolean _isCartOutputEnabled = false;
	private boolean _isCreatedInCollageWithParentCreatedInSprix;
	private boolean mSwipe = false;


	public void setProprietaLista(boolean creaproprieta, boolean islistaCarrello, String arcNomeGruppoField) {
		// creaproprieta replaces any existing ProprietaLista with a new one.
		if (creaproprieta)
			setProprietaGraficheLista(islistaCarrello, arcNomeGruppoField);
		if (mProprietaLista != null) {
			// The flag is set when cart output is enabled or an add button is present, and reset
			// only when neither is.
			if (!_isCartOutputEnabled && !isAddButtonPresente())
				mProprietaLista.resetIsCartOutputORIsTastoPresente();
			else
				mProprietaLista.setIsCartOutputORIsTastoPresente();
			mProprietaLista.setShowType(showtype);
		}
		// Autoloading is off only when _arcname is empty and the matching user flag is not "S";
		// _arcname must not be null here.
		boolean autoloadFilters = _arcname.compareTo("") == 0 && !_showUserFilter.equals("S") ? false : true;
		boolean autoloadOrdinamenti = _arcname.compareTo("") == 0 && !_showUserOrder.equals("S") ? false : true;
		boolean queryOrdinamentoCategorieChanged = false;

		// persistent filter
		if (Preferences.getInstance().getSalvaFiltriCategorie() && mProprietaLista != null) {
			String campoOrdinamento = "";
			boolean isOrdinamentoAsc = false;

			if (autoloadOrdinamenti && ordFieldSpinner != null && spinnerOrderArray != null) {
				campoOrdinamento = (String) ordFieldSpinner.getSelectedItem();
				isOrdinamentoAsc = ordButton.isAsc();
				// The saved ordering overrides the current spinner and button; only "Discendente"
				// turns ascending off, and any other type keeps the button's current direction.
				if (!mProprietaLista.OrdinamentoIsEmpty()) {
					ProprietaOrdinamento prop = mProprietaLista.getCampoOrdinamento();
					campoOrdinamento = prop.getDescrizione();
					if (prop.getTipoOrdinamento().compareTo("Discendente") == 0) {
						isOrdinamentoAsc = false;
					}

					int indexOrdSelection = -1;
					for (int i = 0; i < spinnerOrderArray.size(); i++) {
						if (campoOrdinamento.equals(spinnerOrderArray.get(i))) {
							indexOrdSelection = i;
							break;
						}
					}

					// If the saved field is not among the spinner entries, the spinner is left
					// unchanged but the query is still rebuilt with the saved field.
					if (indexOrdSelection != -1) {
						ordFieldSpinner.setSelection(indexOrdSelection);
						if (isOrdinamentoAsc)
							ordButton.setAsc();
						else
							ordButton.setDesc();
						ordButton.setVisibility(View.VISIBLE);
					}
					queryOrdinamentoCategorieChanged = true;

				}
			}
			if (autoloadFilters && _categoryFilters != null && !mProprietaLista.isArrayFiltroCategoriaEmpty()) {
				// Current filters are cleared before the saved ones are restored, so restoring
				// does not add duplicates.
				_categoryFilters.resetCategory();
				if (_filterAdvancedView != null)
					_filterAdvancedView.removeAllFilters();

				for (int i = 0; i < mProprietaLista.getArrayFiltroCategoria().size(); i++) {
					FiltroCategoria filtroCat = mProprietaLista.getFiltroCategoriaFromIndice(i);
					if (filtroCat != null && _categoryFilters.getAdapter()!=null) {

						MxDBObject propCampo = _categoryFilters.getAdapter().getPropCampoFromDescrizioneCampo(filtroCat.getDescrizione());
						if (propCampo != null) {

							String formatCampo = _categoryFilters.getAdapter().getFormatCampoFromDescrizioneCampo(filtroCat.getDescrizione());
							FilterCategory fill = new FilterCategory(filtroCat.getDescrizione(), propCampo, formatCampo, mProprietaLista);
							fill.setFiltroFromFiltroCategoria(filtroCat);

							_categoryFilters.addCategory(fill);
							_filterAdvancedView.addFilter(filtroCat.getDescrizione(), fill.getFilterValue(true));

							queryOrdinamentoCategorieChanged = true;
						}
					}
				}
			}
			// The query is rebuilt once, after both ordering and filters are restored;
			// arcExtAdapter takes precedence over arrayAdapter.
			if (queryOrdinamentoCategorieChanged) {
				if (arcExtAdapter != null) {
					arcExtAdapter.updateQuery("", campoOrdinamento, isOrdinamentoAsc);
				} else if (arrayAdapter != null) {
					arrayAdapter.updateQuery("", campoOrdinamento, isOrdinamentoAsc);
				}
			}
		}
		boolean storeProp = Preferences.getInstance().getSalvaProprieta();
		if (storeProp && mProprietaLista != null && GlobalSettings.isOrdinaCampiLista) {
			if (mProprietaLista.isOrdinamentoModificato())
				modificaProprietaLineaDaOrdinamenti(false);
		}

	}

	ProprietaLista getProprietaLista() {
		return mProprietaLista;
	}

	private void setProprietaGraficheLista(boolean islistaCarrello, String arcNomeGruppoField) {
		mProprietaLista = new ProprietaLista(userListIdSprix, 1, Posizione.Sinistra, 1, this, islistaCarrello, arcNomeGruppoField);
	}

	/**
	 * Any list type is allowed unless the list was created in a collage with a parent created in
	 * Sprix; then only input lists are.
	 */
	private boolean checkTypePermittedInShowForm() {
		boolean ok = false;
		if (!_isCreatedInCollageWithParentCreatedInSprix) {
			ok = true;
		} else {
			if (isInputList()) {
				ok = true;
			} else {
				ok = false;
			}
		}
		return ok;
	}

	public ArrayList<Integer> getIndiciCampiNascosti() {
		return this._arPrzIndiciCampi;
	}

	private boolean _rigaSelectionListenerUseRowid;

	public void setRigaSelectionListenerUseRowid(boolean b) {
		_rigaSelectionListenerUseRowid = b;
	}

	private RigaSelectionListener _rigaSelectionListener;

	public void setRigaSelectionListener(RigaSelectionListener rigaSelectionlistener) {
		_rigaSelectionListener = rigaSelectionlistener;
		// Clearing the listener while the adapter is an ArcExtAdapter resets its query.
		if (getAdapter() != null && rigaSelectionlistener == null && getAdapter() instanceof ArcExtAdapter) {
			((ArcExtAdapter) getAdapter()).setQuery();
		}
	}

	public void setDialogStruttura(DialogFragment dialogFragment) {
		_dialogStruttura = dialogFragment;
	}

	public interface RigaSelectionListener {
		void onSelection(Riga riga, Object obj);
	}

	private int _handleId;
	private Runnable _orderRunnable;
	private DialogView _orderDialogView;

	private void logBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "Thread extension: " + _threadExtension
				+ (_threadExtension != null ? " isAlive: " + _threadExtension.isAlive() : ""));
		Log.e("PM_WLISTCOMPONENTVIEW", "Thread progress: " + _threadProgress
				+ (_threadProgress != null ? " isAlive: " + _threadProgress.isAlive() : ""));
	}

	private boolean isBackgroundThreadExtensionAlive() {
		boolean isThreadExtensionAlive = false;
		if (_threadExtension != null) {
			try {
				if (_threadExtension.isAlive()) {
					isThreadExtensionAlive = true;
				} else {
					isThreadExtensionAlive = false;
				}
			} catch (NullPointerException e) {
			}
		} else {
			isThreadExtensionAlive = false;
		}
		return isThreadExtensionAlive;
	}

	private boolean isBackgroundThreadProgressAlive() {
		boolean isThreadProgressAlive = false;
		if (_threadProgress != null) {
			try {
				if (_threadProgress.isAlive()) {
					isThreadProgressAlive = true;
				} else {
					isThreadProgressAlive = false;
				}
			} catch (NullPointerException e) {
			}
		} else {
			isThreadProgressAlive = false;
		}
		return isThreadProgressAlive;
	}

	private boolean areBackgroundThreadsAlive() {
		boolean areBackgroundThreadsAlive = (isBackgroundThreadExtensionAlive() || isBackgroundThreadProgressAlive());
		return areBackgroundThreadsAlive;
	}

	public void waitBackgroundThreadsFinish(final MxRuntime.ListExtension listExtension) {
		boolean log = false;
		boolean hasWaiting = false;
		boolean forceStop = true;
		boolean isAlive;
		// This blocks the caller and polls every 10 ms until both threads are gone; stop() is
		// requested only while the stop flag is not yet set.
		do {
			isAlive = areBackgroundThreadsAlive();
			if (isAlive) {
				hasWaiting = true;
				if (log) {
					Log.e("PM_WLISTCOMPONENTVIEW", "----------");
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa fine thread di background: ");
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa thread ext fill: " + _threadExtension);
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa thread ext progress: " + _threadProgress);
					Log.e("PM_WLISTCOMPONENTVIEW", "----------");
				}
				try {
					Thread.sleep(10);
					boolean isScritturaDaStoppare = listExtension.isScritturaDaStoppare();
					if (!isScritturaDaStoppare && forceStop) {
						listExtension.stop();
						if (log) {
							Log.e("PM_WLISTCOMPONENTVIEW", "----------");
							Log.e("PM_WLISTCOMPONENTVIEW", "Scrittura flag thread ext fill da stoppare");
							Log.e("PM_WLISTCOMPONENTVIEW", "----------");
						}
					}
					log = false;
				} catch (Exception e) {}
			}
		} while (isAlive);
		if (hasWaiting && log) {
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine attesa thread di background: ");
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine thread ext fill: " + _threadExtension);
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine thread ext progress: " + _threadProgress);
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
		}
	}

	public Runnable _getRunnableExtension(final MxRuntime.ListExtension listExtension) {
		Runnable runnableCursorSprixFillArchTableExt = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill ingresso: " + Thread.currentThread());
					// The thread registers itself only once it runs; the finally block clears the
					// field even on exception, so the thread reads as not alive afterwards.
					_threadExtension = Thread.currentThread();
					MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, 50);
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita: " + Thread.currentThread());
				}
				catch (Exception e)
				{
					Log.e("PM_WLISTCOMPONENTVIEW",
							"Thread ext fill uscita eccezione: " + Thread.currentThread() + " " + e.getMessage());
				}
				finally
				{
					if (listExtension.isScritturaStoppata())
					{
					}
					_threadExtension = null;
				}
			}

		};
		return runnableCursorSprixFillArchTableExt;
	}

	public Runnable _getRunnableProgress(final MxRuntime.ListExtension listExtension) {
		Runnable runnableProgress = new Runnable() {
			private int _numRecordScritti;

			private void sleep() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			@Override
			public void run() {
				Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress ingresso: " + Thread.currentThread());
				_threadProgress = Thread.currentThread();
				do {
					sleep();

					// The percentage is scaled to getProgressMaxValue(), so it runs from 0 to 110
					// rather than to 100.
					final int percent = listExtension.getPercentNumRecordProcessati(getProgressMaxValue());
					// The progress thread is a background thread, so every view change is posted
					// to the UI thread.
					GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgress(percent);
						}
					});

					int numRecordScritti = listExtension.getNumRecordScritti();
					boolean update = false;
					// The cursor is re-queried only when the count of written records changed
					// since the last tick, not every second.
					if (numRecordScritti != _numRecordScritti)
						update = true;
					_numRecordScritti = numRecordScritti;
					// If another progress thread has replaced this one in _threadProgress, this
					// one exits and leaves all further refreshes to the newer thread.
					if (_threadProgress != Thread.currentThread())
						break;

					if (!listExtension.isScritturaStoppata() && update) {
						final boolean isScritturaTerminata = listExtension.isScritturaTerminata();
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								boolean invokeRunnable = false;
								if (parentForm instanceof WFormView) {
									int tentativi = 0;
									// This runs on the UI thread and retries up to 100 times with
									// a 5 ms pause, so a failing query can hold the UI for about
									// 500 ms plus the query time.
									while (++tentativi <= 100) {
										try {
											SQLiteCursor newCursor = execQueryOnDb(context, GlobalSettings.DB_PATH, getAdapter().getQuery());
											int numRighe = newCursor.getCount();
											// The old cursor is closed only after the new query
											// succeeds, so a failed attempt leaves the adapter on
											// its previous cursor.
											if (cursor != null)
												cursor.close();
											getAdapter().updateCursor(newCursor, numRighe);

											invokeRunnable = true;
											break;
										} catch (Exception e) {
											Log.e("PM_WLISTCOMPONENTVIEW",
													"execQueryOnDb eccezione tentativo " + tentativi + ": " + e.getMessage());
											try {
												Thread.sleep(5);
											} catch (Exception e2) {
											}
										}
									}
								}

								Runnable r = new Runnable() {

									@Override
									public void run() {
									}
								};
								if (r != null && invokeRunnable) {
									getAdapter().notifyDataSetChanged();
									if (isScritturaTerminata) {
										if (_orderDialogView != null) {
											_orderDialogView.dismiss();
											_orderDialogView = null;
											if (_orderRunnable != null) {
												_orderRunnable.run();
												_orderRunnable = null;
											}
										}
									}
								}
							}
						});
					}

				}
				while (!listExtension.isScritturaTerminata() && !listExtension.isScritturaStoppata() && isBackgroundThreadExtensionAlive());

				// Only the thread still registered as the progress thread clears the field, so a
				// newer progress thread that has already taken over keeps its reference.
				if (_threadProgress == Thread.currentThread()) {
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress uscita: " + Thread.currentThread());
					if (listExtension.isScritturaStoppata())
					{
					}
					_threadProgress = null;
				}
			}
		};
		return runnableProgress;
	}

	public void _startBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads: " + userListIdSprix);
		boolean isAlive = areBackgroundThreadsAlive();
		if (isAlive) {
			Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads non eseguito in quanto background threads presenti");
		} else {
			MxRuntime.ListExtension listExtension = getAdapter().getListExtension();
			boolean ADAPTER_NATIVE_NEWTHREAD = true;

			if (listExtension != null && ADAPTER_NATIVE_NEWTHREAD)
			{
				// A refresh requested from Sprix clears the extension state first, so the
				// isScritturaTerminata check below can start the threads again after an earlier
				// fill finished.
				if (isRefreshListCalledFromSprix()) {
					listExtension.clearState();
					setIsRefreshListCalledFromSprixToFalse();
				}
			}
			if (listExtension != null && ADAPTER_NATIVE_NEWTHREAD && !listExtension.isScritturaTerminata())
			{
				// New threads start only while no progress thread is registered.
				if (_threadProgress == null) {
					final Thread threadCursorSprixFillArchTableExt = new Thread(_getRunnableExtension(listExtension));
					threadCursorSprixFillArchTableExt.start();

					final Thread threadProgress = new Thread(_getRunnableProgress(listExtension));
					threadProgress.start();
				}
			}
		}
	}

	/**
	 * Signals the extension to stop, then blocks until both background threads have ended.
	 */
	public void _stopBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "stopBackgroundThreads: " + userListIdSprix);

		MxRuntime.ListExtension listExtension = getAdapter().getListExtension();
		if (listExtension != null) {
			boolean isAlive = areBackgroundThreadsAlive();
			if (isAlive) {
				listExtension.stopAndSleepUntilStopped();
				waitBackgroundThreadsFinish(listExtension);
			}
		}
	}

	public int getProgressMaxValue() {
		return 110;
	}

	public void showProgress() {
		filterProgressLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		// INVISIBLE keeps the progress layout's space, so the surrounding layout does not shift.
		filterProgressLayout.setVisibility(View.INVISIBLE);
	}

	public void setBackgroundColorDefault() {
		filterProgress.getProgressDrawable().setColorFilter(null);
	}

	ArrayList<String> spinnerOrderArray;

}
