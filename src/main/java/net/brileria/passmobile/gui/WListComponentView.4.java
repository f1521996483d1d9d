package net.brileria.passmobile.gui;

import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;

public class WListComponentView implements MxRuntime.Prop {

	private static Context context;
	private int _handleId;
	private int _numField;
	private int showtype;
	private String _parentZn;
	private String userListIdSprix;
	private ArcExtAdapter arcExtAdapter;
	private CustomAdapter arrayAdapter;
	private SQLiteCursor cursor;
	/**
	 * Column name that the rowid is looked up by. A lookup returns -1 when the cursor lacks it.
	 */
	private String _rowIdColumnNameAlias = "rowid";
	private boolean _isCartOutputEnabled = false;
	private DialogFragment _dialogStruttura = null;
	private boolean _isCartInputEnabled = false;
	private Runnable _orderRunnable;
	private DialogView _orderDialogView;
	private WInputView mInputInRiga;
	Cart _cart;
	private WInputView linkedInputView;
	private String _arQtaTab;
	private boolean _rigaSelectionListenerUseRowid;
	private RigaSelectionListener _rigaSelectionListener;
	private LinearLayout listComponentViewLayout;
	private boolean mSwipe = false;
	private float downX = 0.0F;


	/**
	 * Holds one row's field values. The list is kept as given, not copied.
	 */
	public class Riga {

		private String campoIcona;
		private ArrayList<String> campiRiga;
		private boolean isSelected;
		private long rowid;
		private boolean showIMEOrDialogTaglie;

		public Riga (ArrayList<String> campiRiga) {
			this.campiRiga = campiRiga;
		}

		public ArrayList<String> getCampiRiga() {
			return campiRiga;
		}
	}
	
	/**
	 * Per-row views and values are attached as the view tag, and the click handlers read them from
	 * there.
	 */
	static class ViewHolder {

		ArrayList<OutputView> campiTextView;
		ArrayList<Boolean> campiTextViewVisibility;
		OutputView campoImageView;
		Riga valori;
		CartOutputLayout cartOutputView;
		CartInputLayout cartInputView;
		AddButtonLayout addButtonLayout;

	}

	/**
	 * Handles a tap on a row. The checks run in a fixed order: the add button, then cart input,
	 * then cart output, and otherwise the collage event. Each of the first three can end the tap,
	 * so putting a later check first would change which action a tap triggers.
	 */
	private void runsetOnItemClickListener(int position, View view, long id) {
		/* AddButton */
		if (isAddButtonPresente()) {
			boolean returnfunction = false;
			// The float touch X is cut to an int before it is compared with the button area.
			switch (controlloSuAddButton((int) downX, (ViewHolder) view.getTag(), mSwipe)) {
				case PulsanteAperto:
					controlloSuAddButtonCloseAll();
					returnfunction = true;
					break;
				case EseguiClick:
					controlloSuAddButtonEseguiClick((ViewHolder) view.getTag(), cursor, _rowIdColumnNameAlias, arcExtAdapter, _handleId, _numField, arrayAdapter, position);
					returnfunction = true;
					break;
				case ChiudiPulsante:
					controlloSuAddButtonClose((ViewHolder) view.getTag());
					returnfunction = true;
					break;
				case NonEseguire:
					if (mSwipe) {
						controlloSuAddButtonCloseAll();
						returnfunction = true;
					}
					else {
						controlloSuAddButtonClose((ViewHolder) view.getTag());
					}
					break;
			}
			// The swipe flag is cleared after every add-button decision, so one swipe affects only
			// the tap that follows it.
			mSwipe = false;
			if (returnfunction)
				return;
		}
		else if (mInputInRiga != null && showtype == 3) {
			switch (controlloSuAddButton((int) downX, (ViewHolder) view.getTag(), mSwipe)) {
				case EseguiClick:
					controlloSuAddButtonEseguiClick((ViewHolder) view.getTag(), cursor, _rowIdColumnNameAlias, arcExtAdapter, _handleId, _numField, arrayAdapter, position);
					return;
			}
		}
		/* CartInput */
		if (_isCartInputEnabled) {
			// In cart input mode, the tap only sets the editing row, and the method always returns
			// here.
			setEditingPosition(position, true, view);
			boolean b = true;
			if (b)
				return;
		}
		/* CartOutput */
		if (_isCartOutputEnabled) {
			// While a structure dialog is held in _dialogStruttura, a tap in cart output mode does
			// nothing.
			if (_dialogStruttura == null) {
				// Any non-null report blocks the cart and is shown to the user instead.
				String report = _cart.checkCampiObbligatoriPerCarrello();
				if (report != null) {
					Log.e("PM_WLISTCOMPONENTVIEW", report);
					String title = "Errore";
					String message = "Errore apertura carrello\n" + "\n" + report;
					GuiHandler.getInstance().vimsgMobileJava(1, title, message, null);
				}
				else {
					if (cursor != null && arcExtAdapter != null) {
						int rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
						int arcodColumnIndex = cursor.getColumnIndex("CKY_ART");
						// Both the rowid-alias column and CKY_ART must be in the cursor. If either
						// is missing, the user gets a message about the article-code field.
						if (rowidColumnIndex != -1 && arcodColumnIndex != -1) {
							// The adapter position is used as the cursor row, so both must list
							// rows in the same order.
							cursor.moveToPosition(position);
							long rowid = cursor.getLong(rowidColumnIndex);
							String arcod = cursor.getString(arcodColumnIndex);
							boolean isRadiceStruttura = false;
							WInputView.StrutturaArticolo struttura = null;
							WInputView.StrutturaArticolo.Articolo articolo = creaArticoloFromCursor(rowid);
							// The structure is only looked up when numeroStruttura > 0. The
							// article counts as a root only when the structure is found and
							// getRadice returns non-null.
							if (articolo.numeroStruttura > 0) {
								struttura = WInputView.StrutturaArticolo.getStrutturaFromRadice(articolo.codice);
								if (struttura != null) {
									if (WInputView.StrutturaArticolo.getRadice(struttura, articolo.codice) != null) {
										isRadiceStruttura = true;
									}
								}
							}
							if (isRadiceStruttura) {
								String s1 = "L'articolo '" + articolo.codice + "' è una radice della struttura '" + struttura.getDescrizione() + "'" + " (" + articolo.numeroStruttura + ")";
								WInputView hiddenInputView = new WInputView() {
									@Override
									protected void eseguiEventoArcodStru(final ArrayList<SprixArcodStruValue> values, final boolean isInputQta) {
										Log.e("PM_WLISTCOMPONENTVIEW", "Inserimento " + values.size() + " codici articoli strutturati nel carrello");
										ArrayList<SprixArcodStruValue> arcodStruNoAutocod = new ArrayList<SprixArcodStruValue>();
										final ArrayList<SprixArcodStruValue> arcodStruAutocod = new ArrayList<SprixArcodStruValue>();
										// Values with a null or failed autocodResult are dropped.
										// Codes that already exist are added at once. Codes that
										// do not exist yet are kept for the runnable below.
										for (int i = 0; i < values.size(); i++) {
											SprixArcodStruValue arcodStru = values.get(i);
											AutocodResult autocodResult = arcodStru.autocodResult;
											if (autocodResult != null && !autocodResult.isError()) {
												String codiceArticoloDaMovimentare = autocodResult.codiceArticoloCercatoOrCodificato;
												arcodStru.setCodiceArticoloDaMovimentare(codiceArticoloDaMovimentare);
												boolean isCodiceArticoloAutocod = false;
												if (!autocodResult.isEsistente) {
													isCodiceArticoloAutocod = true;
												}
												if (isCodiceArticoloAutocod) {
													arcodStruAutocod.add(arcodStru);
												}
												else {
													arcodStruNoAutocod.add(arcodStru);
												}
											}
										}
										// The list is refreshed once, after all the immediate
										// inserts, not once per item.
										boolean refresh = false;
										for (int i = 0; i < arcodStruNoAutocod.size(); i++) {
											SprixArcodStruValue arcodStru = arcodStruNoAutocod.get(i);
											SprixCartValue cv = WListComponentView.this.appendArticoloStrutturatoInCart(arcodStru, isInputQta, true);
											StrutturaArticolo.Articolo articolo = WListComponentView.this._cart.getArticoloFromMap(cv.rowid).articolo;
											// The size or net-weight form opens only when
											// quantities were not entered in the dialog.
											if (!isInputQta && articolo.isATaglie()) {
												WListComponentView.this.createAndShowCartForm(cv, true);
											}
											else if (!isInputQta && articolo.isAPesoNetto()) {
												WListComponentView.this.createAndShowCartForm(cv, true);
											}
											refresh = true;
										}
										if (refresh) {
											WListComponentView.this.refreshList();
										}
										if (arcodStruAutocod.size() > 0) {
											// The runnable is stored in _orderRunnable with its
											// waiting dialog, and the background threads are
											// started after the list refresh.
											Runnable autocodRunnable = new Runnable() {
												@Override
												public void run() {
													for (int i = 0; i < arcodStruAutocod.size(); i++) {
														SprixArcodStruValue arcodStru = arcodStruAutocod.get(i);
														SprixCartValue cv = WListComponentView.this.appendArticoloStrutturatoInCart(arcodStru, isInputQta, true);
														StrutturaArticolo.Articolo articolo = WListComponentView.this._cart.getArticoloFromMap(cv.rowid).articolo;
														if (!isInputQta && articolo.isATaglie()) {
															WListComponentView.this.createAndShowCartForm(cv, true);
														}
														else if (!isInputQta && articolo.isAPesoNetto()) {
															WListComponentView.this.createAndShowCartForm(cv, true);
														}
													}
												}
											};
											final DialogView cartDialogView = new DialogView(
																GuiHandler.getInstance().getInnerAppActivity(), (String) null,
																"Caricamento articoli autocodificati", false, false);
											WListComponentView.this._orderDialogView = cartDialogView;
											WListComponentView.this._orderRunnable = autocodRunnable;
											cartDialogView.show();
											WListComponentView.this.refreshList();
											WListComponentView.this.startBackgroundThreads();
										}
									}
								};
								hiddenInputView.init(listComponentViewLayout);
								hiddenInputView.setProp("_WIVALUE$", 0, 0, 0, articolo.codice);
								hiddenInputView.setPropArQtaTab(_arQtaTab);
								WListComponentView listForDialogOnLente = createCloneInZoneInput();
								hiddenInputView.setWListComponentView(listForDialogOnLente);
								int indexARCOD = listForDialogOnLente.getARCODIndex();
								// An ARCOD index of 0 means the list has no code column. Selection
								// then goes by rowid and passes the CKY_ART value. Otherwise the
								// input reads that 1-based column.
								if (indexARCOD == 0) {
									listForDialogOnLente.setRigaSelectionListenerUseRowid(true);
								}
								else {
									hiddenInputView.setPropListNFld(indexARCOD);
								}
								// Background threads are paused while the structure dialog is
								// open. Dismissing the dialog without confirming restarts them
								// through the runnable below.
								stopBackgroundThreads();
								Runnable dismissNotConfirmRunnable = new Runnable() {
									@Override
									public void run() {
										startBackgroundThreads();
									}
								};
								WInputView.showDialogStruttura(struttura, 0, 0, listForDialogOnLente, hiddenInputView, dismissNotConfirmRunnable, this);
							}
							else if (!_cart.isArticoloInside(rowid, arcod)) {
								ViewHolder holder = (ViewHolder) view.getTag();
								Riga valoriCampi = holder.valori;
								// The starting quantity comes from the article defaults. Colli is
								// only set when the default is above 0.
								WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = articolo.getColliQtaDefault(true);
								double quantitaIniziale = colliQtaDef.quantita;
								double colliIniziali = colliQtaDef.colli;
								SprixCartValue newElemCart = _cart.appendArticolo(rowid, valoriCampi, arcod, articolo, quantitaIniziale);
								if (newElemCart != null) {
									if (colliIniziali > 0) {
										newElemCart.setColli(colliIniziali);
									}
									boolean isArticoloATaglie = false;
									boolean isArticoloAPesoNetto = false;
									if (articolo.isATaglie()) {
										isArticoloATaglie = true;
									}
									else if (articolo.isAPesoNetto()) {
										isArticoloAPesoNetto = true;
									}
									// The modified flag is set both on the returned value and on
									// the entry read back from the map by rowid.
									if (isArticoloATaglie || isArticoloAPesoNetto) {
										newElemCart.quantitaIsModified = true;
										SprixCartValue artmap = _cart.getArticoloFromMap(newElemCart.rowid);
										artmap.quantitaIsModified = true;
									}
									holder.cartOutputView.setText(newElemCart.getQuantitaPerColliString(), true, true, newElemCart.getColli());
									if (isArticoloATaglie) {
										createAndShowCartForm(newElemCart, true);
									}
									else if (isArticoloAPesoNetto) {
										createAndShowCartForm(newElemCart, true);
									}
								}
							}
							else {
								SprixCartValue cvm = _cart.getArticoloFromMap(rowid);
								WInputView.StrutturaArticolo.Articolo articolo1 = cvm.articolo;
								createAndShowCartForm(cvm, true);
							}
						}
						else {
							String title = "Carrello";
							String message = "Campo 'Codice articolo' (_ARCOD$ archivio ARTI) non trovato";
							GuiHandler.getInstance().vimsgMobileJava(1, title, message, null);
						}
					}
				}
			}
		}
		/* Collage */
		else {
			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			boolean isCursorLoadRecordByRowIDCalled = false;
			int rowidColumnIndex = -1;
			ViewHolder holder = (ViewHolder) view.getTag();
			Riga valoriCampi = holder.valori;
			if (_parentZn.equals("INPUT")) {
				if (_rigaSelectionListener != null) {
					int selectedColumn = linkedInputView.getListFld();
					// getListFld is 1-based and must be between 1 and _numField. For example, 2
					// reads campiRiga index 1.
					if (selectedColumn <= _numField && selectedColumn > 0) {
						_rigaSelectionListener.onSelection(valoriCampi, valoriCampi.getCampiRiga().get(selectedColumn - 1));
					}
					else if (_rigaSelectionListenerUseRowid && cursor != null && arcExtAdapter != null) {
						int columnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
						int arcodColumnIndex = cursor.getColumnIndex("CKY_ART");
						if (columnIndex != -1 && arcodColumnIndex != -1) {
							cursor.moveToPosition(position);
							long rowid = cursor.getLong(columnIndex);
							String arcod = cursor.getString(arcodColumnIndex);
							_rigaSelectionListener.onSelection(valoriCampi, arcod);
						}
					}
					if (linkedInputView != null && linkedInputView.getDialogListView() != null) {
						linkedInputView.getDialogListView().dismiss();
					}
					// With a selection listener, the tap returns here and the PRESS event is never
					// raised.
					return;
				}
				else {
					if (cursor != null) {
						rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);

						if (rowidColumnIndex != -1) {
							GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Load - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
							cursor.moveToPosition(position);

							// With arcExtAdapter, the record is loaded by rowid and 1889 gets the
							// 1-based position, so position 0 gives 1. With arrayAdapter, 1889
							// gets the number stored in the rowid-alias column instead.
							if (arcExtAdapter != null) {
								MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cursor.getLong(rowidColumnIndex));
								isCursorLoadRecordByRowIDCalled = true;
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
								for (int i = 0; i < _numField; i++) {
									// Index 1888 runs from 1 to _numField and reads campiRiga from
									// 0 to _numField-1. The row therefore needs at least _numField
									// values.
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
								}
							}
							else if (arrayAdapter != null) {
								long numeroDiRigaOriginale = cursor.getLong(rowidColumnIndex);
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRigaOriginale);
								for (int i = 0; i < _numField; i++) {
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
								}
							}
						}
					}
					else {
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
						for (int i = 0; i < _numField; i++) {
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
						}
					}

					if (GuiHandler.getInstance().getInnerAppActivity() != null &&
							linkedInputView.getInputObject() == null) {
						GuiHandler.getInstance().getInnerAppActivity().clearFocus();
					}

					// The PRESS event must run after the record is loaded and the variables are
					// set, and before the record is freed.
					MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userListIdSprix, _handleId);

					// A record is only freed here if it was loaded above.
					if (isCursorLoadRecordByRowIDCalled) {
						GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Free - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
						MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);
					}

					View inputViewTesto = linkedInputView.getInputObject();
					int selectedColumn = linkedInputView.getListFld();
					// After the event, the chosen column is copied into the linked text field.
					if (inputViewTesto != null && inputViewTesto instanceof EditText && selectedColumn <= _numField && selectedColumn > 0) {
						((EditText) inputViewTesto).setText(valoriCampi.getCampiRiga().get(selectedColumn - 1));
					}
					if (linkedInputView != null && linkedInputView.getDialogListView() != null) {
						linkedInputView.getDialogListView().dismiss();
					}
				}
			}
			else {
				if (cursor != null) {
					rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);

					if (rowidColumnIndex != -1) {
						GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Load - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
						cursor.moveToPosition(position);

						if (arcExtAdapter != null) {
							MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cursor.getLong(rowidColumnIndex));
							isCursorLoadRecordByRowIDCalled = true;
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
							for (int i = 0; i < _numField; i++) {
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
							}
						}
						else if (arrayAdapter != null) {
							long numeroDiRigaOriginale = cursor.getLong(rowidColumnIndex);
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRigaOriginale);
							for (int i = 0; i < _numField; i++) {
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
							}
						}
					}
				}
				else {
					MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
					for (int i = 0; i < _numField; i++) {
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
					}
				}

				if (GuiHandler.getInstance().getInnerAppActivity() != null) {
					GuiHandler.getInstance().getInnerAppActivity().clearFocus();
				}

				MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userListIdSprix, _handleId);

				if (isCursorLoadRecordByRowIDCalled) {
					GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", "Free - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
					MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);
				}
			}
		}

		

	}

	/**
	 * Long press only does something in developer mode. It shows the 1-based row out of the
	 * adapter count. It returns true only when the dialog was shown; any exception leaves it
	 * false.
	 */
	private boolean runsetOnLongItemClickListener(int position, View view) {
		boolean z = false;
		if (Preferences.getInstance().getDeveloperModeEnabled()) {
			try {
				int selectedPosition = position + 1;
				int countPositions;
				if (isListView()) {
					countPositions = getListView().getAdapter().getCount();
				}
				else {
					countPositions = getGridView().getAdapter().getCount();
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				Riga valoriCampi = holder.valori;
				Object item = valoriCampi;
				String developerInfo = getDeveloperInfo("", "\t\t", true, selectedPosition, countPositions, item);
				DialogView devDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", developerInfo, true, true);
				devDialog.setCustomTextViewEnabled(true);
				devDialog.setCustomTextViewFontDefault();
				devDialog.show();
				z = true;
			}
			catch (Exception unused) {

			}
		}
		else if (_isCartInputEnabled) {

		}
		return z;
	}
}
