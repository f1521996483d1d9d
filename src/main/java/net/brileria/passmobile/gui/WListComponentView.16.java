package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxRuntime;

public class WListComponentView implements MxRuntime.Prop {
	private static Context context;
	private int _handleId;
	private String userListIdSprix;
	
	public class Riga {

		private boolean showIMEOrDialogTaglie;
		private ArrayList<String> campiRiga;

		public Riga(ArrayList<String> campiRiga) {
			this.campiRiga = campiRiga;
		}

		public ArrayList<String> getCampiRiga() {
			return campiRiga;
		}

		private boolean isSelected;
		private long rowid;
		private String campoIcona;
	}
	
	public class Cart {
		private boolean _haEseguitoCartFirstEvent = false;
		private int _cartFirstEventCounter = 0;
		private String _warningCheckCampiObbligatori = "";
		private Runnable _firstFormRefreshHeaderRunnable;
		private Runnable _secondFormRefreshHeaderRunnable;
		private Runnable _firstFormRefreshListRunnable;
		private Runnable _secondFormRefreshListRunnable;

		/**
		 * Updates the map entry and the first list entry with the same rowid, which may be two
		 * separate objects. An unknown rowid changes nothing.
		 */
		public void updateQuantitaArticoloInMapList(long rowid, double quantita) {
			SprixCartValue lcv = _cartMap.get(rowid);
			if(lcv != null) {
				lcv.setQuantita(quantita);
			}
			for(int i = 0; i < _cartList.size(); i++) {
				SprixCartValue lcv1 = _cartList.get(i);
				if(lcv1.rowid == rowid) {
					lcv1.setQuantita(quantita);
					break;
				}
			}
		}

		/**
		 * Runs only once until callCartOkSprixEventNoArticoli clears the flag. On a warning the
		 * flag is still set, so the error dialog is not shown again on the next call.
		 */
		private void callCartFirstEvent() {
			if(!haEseguitoCartFirstEvent()) {
				String warning = checkCampiObbligatoriPerCarrello();
				if(warning != null) {
					Log.e("PM_WLISTCOMPONENTVIEW", warning);
					String msg = "Errore apertura carrello\n\n" + warning;
					GuiHandler.getInstance().vimsgMobileJava(1L, "Errore", msg, null);
					// Later code calls methods on _oldCart, so it must exist even when loading is
					// skipped.
					if(_oldCart == null)
						_oldCart = new Cart();
					_haEseguitoCartFirstEvent = true;
				} else {
					// Only second and later openings refresh the list first; the first opening has
					// nothing earlier to refresh.
					if(_cartFirstEventCounter > 0)
						WListComponentView.this.refreshList();
					_callCartFirstEvent();
					_cartFirstEventCounter++;
					_haEseguitoCartFirstEvent = true;
				}
			}
		}
		
		/**
		 * A non-empty warning is cached and returned on every later call without checking again. A
		 * null or empty value is computed again each time.
		 */
		private String checkCampiObbligatoriPerCarrello() {
			if(_warningCheckCampiObbligatori == null || _warningCheckCampiObbligatori.length() == 0) {
				_warningCheckCampiObbligatori = WInputView.checkCampiObbligatoriPerStrutture();
			}
			return _warningCheckCampiObbligatori;
		}

		private HashMap<Long, SprixCartValue> _cartMap = new HashMap<Long, WListComponentView.SprixCartValue>();
		ArrayList<SprixCartValue> _cartList = new ArrayList<SprixCartValue>();
		
		private void _callCartFirstEvent() {
			boolean log = false;
			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			// The count is set to zero before the CART event, so an event that adds no articles
			// leaves no earlier count to be read below.
			resetVariabiliStrutturaCarrello(lpm);
			MxRuntime.getRuntime().eseguiEventoSprixCollage("CART", userListIdSprix, _handleId); // Lanciare l'evento CART
			MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList(); 
			_arPrzIndiciCampi = new ArrayList<Integer>(); // Indici dei campi letti finche' il valore e' positivo
			// Indices start at 1 and reading stops at the first value that is zero or negative.
			// For example, 3, 5, 0 stores [3, 5].
			for(int i=1; ; i++) {
				MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2285, i, 0, 0, vsl);
				int arPrzNFld = (int) vsl.getDouble(2285, i, 0, 0);
				if(arPrzNFld <= 0)
					break;
				_arPrzIndiciCampi.add(arPrzNFld);
			}
			MxRuntime.getRuntime().getVarStruSprixString(lpm, 2280, 0, 0, 0, vsl);
			_arPrzFormato = vsl.getString(2280, 0, 0, 0); // Formato del prezzo
			_arQtaTab = "S";
			MxRuntime.getRuntime().getVarStruSprixString(lpm, 2284, 0, 0, 0, vsl);
			_arImpDes = vsl.getString(2284, 0, 0, 0); // Descrizione dell'importo

			// Both carts are emptied and their quantity events are turned off during loading, so
			// filling quantities does not fire CART quantity events. Only _cart turns them back on
			// at the end.
			_cart.removeArticoli();
			if(_oldCart == null)
				_oldCart = new Cart();
			else
				_oldCart.removeArticoli();

			_oldCart.setCallCartQtaSprixEventEnabled(false);
			_cart.setCallCartQtaSprixEventEnabled(false);

			MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2272, 0, 0, 0, vsl);
			double _WLARARTNUM = vsl.getDouble(2272, 0, 0, 0); // Numero di articoli inseriti nell'ordine
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
			final ArrayList<SprixCartValue> cartValuesToReload = new ArrayList<SprixCartValue>();
			final ArrayList<CursorArticolo> cursorForReload = new ArrayList<CursorArticolo>();
			final Runnable cartReloadRunnable = new Runnable() {
				@Override
				public void run() {
					for(int i = 0; i < cartValuesToReload.size(); i++) {
						CursorArticolo cursorArticolo = cursorForReload.get(i);
						cartValuesToReload.get(i).riga = cursorArticolo.getItem();
					}
				}
			};
			
			boolean eseguiRefreshPerCodiciAutocodificati = false;
			for(int i=0; i<_WLARARTNUM; i++){
				// Eseguo dei controlli per ogni riga. Se alcune di queste hanno problemi, non le carico nel carrello.
				MxRuntime.getRuntime().getVarStruSprixString(lpm, 2273, i + 1, 0, 0, vsl);
				String _WLARART_S_A = vsl.getString(2273, i + 1, 0, 0);
				if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i+1) + "): '" + _WLARART_S_A + "'");
				String codiceArticolo = _WLARART_S_A;
				StringBuilder codiceArticoloCercato = new StringBuilder();
				StringBuilder erroreRicercaCodiceArticolo = new StringBuilder();
				boolean valido = false;
				String codiceArticoloEsistente = codiceArticolo;
				boolean isCodiceNonCompleto = false;
				boolean[] isValidoAndEsistente = MxRuntime.getRuntime().isCodiceArticoloValido(codiceArticolo, codiceArticoloCercato, erroreRicercaCodiceArticolo);
				// The article counts as valid only when there is no search error and both flags
				// are true.
				if(erroreRicercaCodiceArticolo.length() == 0 && isValidoAndEsistente != null && isValidoAndEsistente.length == 2 && isValidoAndEsistente[0] && isValidoAndEsistente[1]) {
					valido = true;
					// The search found a different code: the article is loaded by the code that
					// exists, and the code from the structure is kept as codiceCompleto.
					if(!codiceArticoloCercato.toString().equals(codiceArticolo)) {
						codiceArticoloEsistente = codiceArticoloCercato.toString();
						isCodiceNonCompleto = true;
					}
				}
				if(valido) {
					CursorArticolo cursorArticolo = new CursorArticolo(codiceArticoloEsistente);
					WInputView.StrutturaArticolo.Articolo articolo = cursorArticolo.getArticolo();
					if(articolo != null) {
						if(isCodiceNonCompleto) {
							articolo.codiceCompleto = codiceArticolo;
						}
						SprixCartValue cv = null;
						SprixCartValue cv2 = null;
						// An article not yet in the snapshot gets a display row in _cart only.
						// _oldCart always gets a null row.
						if(!_oldCart.isArticoloInside(articolo.rowid, articolo.codice)) {
							cursorArticolo.setArcExtAdapter(WListComponentView.this, WListComponentView.this.getArcExtAdapter(), _rowIdColumnNameAlias);
							boolean isRigaNotNull = false;
							Riga riga = null;
							// A missing row, whether null or from an exception, does not drop the
							// article. It is appended anyway and queued for cartReloadRunnable.
							try {
								riga = cursorArticolo.getItem();
								if(riga == null) {
									isRigaNotNull = false;
								} else {
									isRigaNotNull = true;
								}
							} catch(Exception e) {
								isRigaNotNull = false;
							}
							double quantitaIniziale = 0;
							cv = _oldCart.appendArticolo(articolo.rowid, null, articolo.codice, articolo, quantitaIniziale);
							cv2 = _cart.appendArticolo(articolo.rowid, riga, articolo.codice, articolo, quantitaIniziale);
							if(!isRigaNotNull) {
								Log.e("PM_WLISTCOMPONENTVIEW", "Articolo '" + articolo.codice + "' esistente ma non trovato");
								// The list is refreshed only when no background threads are
								// running.
								if(!WListComponentView.this.areBackgroundThreadsAlive())
									eseguiRefreshPerCodiciAutocodificati = true;
								// Only one loading dialog is created, however many rows are
								// missing.
								if(_orderDialogView == null) {
									Activity activity = GuiHandler.getInstance().getInnerAppActivity();
									DialogView dialog = new DialogView(activity, null, "Caricamento articoli", false, false);
									_orderDialogView = dialog;
									_orderRunnable = cartReloadRunnable;
									dialog.show();
								}
								cartValuesToReload.add(_cartMap.get(cv2.rowid));
								cursorForReload.add(cursorArticolo);
							}
						} else {
							cv = _oldCart.appendArticoloInList(articolo);
							cv2 = _cart.appendArticoloInList(articolo);
						}
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, vsl);
						double _WLARARTIND_A = vsl.getDouble(2271, i + 1, 0, 0); // Indice dell'articolo
						// The index is truncated to an int.
						cv.indice = (int) _WLARARTIND_A;
						cv.isIndiceFromSprix = true;
						cv2.indice = (int) _WLARARTIND_A;
						cv2.isIndiceFromSprix = true;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i+1) + "): " + _WLARARTIND_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, vsl);
						double _WLARQTA_A = vsl.getDouble(2274, i + 1, 0, 0); // Quantità totale
						cv.quantita = _WLARQTA_A;
						cv2.setQuantita(_WLARQTA_A);
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i+1) + "): " + _WLARQTA_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, vsl);
						double _WLARTAGTAB_A = vsl.getDouble(2275, i + 1, 0, 0); // Numero tabella taglie
						cv.numeroSerieTaglia = (int) _WLARTAGTAB_A;
						cv2.numeroSerieTaglia = (int) _WLARTAGTAB_A;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i+1) + "): " + _WLARTAGTAB_A);
						// There are 16 standard sizes from 2276 in slots 0–15, then 16 extended
						// sizes from 2277 in slots 16–31. For example, extended size 3 (t = 2)
						// goes to slot 18.
						int numTaglie = 16;
						for(int t=0; t<numTaglie; t++) {
							MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2276, i + 1, t+1, 0, vsl);
							double _WLARTAG_A = vsl.getDouble(2276, i + 1, t+1, 0); // Quantità per taglia
							cv.setQuantitaTaglia(t, _WLARTAG_A);
							cv2.setQuantitaTaglia(t, _WLARTAG_A);
							if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i+1) + "," + (t+1) + "): " + _WLARTAG_A);
						}
						for(int t=0; t<numTaglie; t++) {
							MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2277, i + 1, t+1, 0, vsl);
							double _WLARTAGXL_A = vsl.getDouble(2277, i + 1, t+1, 0); // Quantità per taglia (estesa), dopo le prime taglie
							cv.setQuantitaTaglia(t+numTaglie, _WLARTAGXL_A);
							cv2.setQuantitaTaglia(t+numTaglie, _WLARTAGXL_A);
							if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i+1) + "," + (t+1) + "): " + _WLARTAGXL_A);
						}
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, vsl);
						double _WLARCOL_A = vsl.getDouble(2278, i + 1, 0, 0); // Colli
						cv.colli = _WLARCOL_A;
						cv2.setColli(_WLARCOL_A);
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i+1) + "): " + _WLARCOL_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, vsl);
						double _WLARPRZ = vsl.getDouble(2279, i + 1, 0, 0); // Prezzo unitario
						cv.prezzo = _WLARPRZ;
						cv2.prezzo = _WLARPRZ;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ(" + (i+1) + "): " + _WLARPRZ);
						MxRuntime.getRuntime().getVarStruSprixString(lpm, 2281, i + 1, 0, 0, vsl);
						String _WLARSCO = vsl.getString(2281, i + 1, 0, 0); // Sconto
						cv.sconto = _WLARSCO;
						cv2.sconto = _WLARSCO;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO(" + (i+1) + "): " + _WLARSCO);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, vsl);
						double _WLARPRO = vsl.getDouble(2293, i + 1, 0, 0); // Provvigione
						cv.provvigione = _WLARPRO;
						cv2.provvigione = _WLARPRO;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO(" + (i+1) + "): " + _WLARPRO);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, vsl);
						double _WLARIMPVAL = vsl.getDouble(2283, i + 1, 0, 0); // Valore dell'importo
						cv.importo = _WLARIMPVAL;
						cv2.importo = _WLARIMPVAL;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL(" + (i+1) + "): " + _WLARIMPVAL);
					}
				}
			}
			// The refresh and the thread restart happen once, after all articles are loaded, not
			// once per missing row.
			if(eseguiRefreshPerCodiciAutocodificati) {
				WListComponentView.this.refreshList();
				WListComponentView.this.startBackgroundThreads();
			}
			// Change runnables run only when at least one article was loaded.
			if(!_oldCart.isEmpty()) {
				_cart.callChangeRunnables(true, true);
			}
			_cart.setCallCartQtaSprixEventEnabled(true);
		}
		
		/**
		 * Sets the article count to zero before the CART event fills the structure again.
		 */
		private void resetVariabiliStrutturaCarrello(long lpm) {
			double _WLARARTNUM;
			
			_WLARARTNUM = 0;
			MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM); // Numero di articoli inseriti nell'ordine
			boolean log = false;
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
		}

		private void logVariazioniCarrello() {
		}

		/**
		 * Reports zero articles and fires CARTOK. It then clears the flag, so the next opening
		 * runs the CART event again.
		 */
		private void callCartOkSprixEventNoArticoli() {
			logVariazioniCarrello();

			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			
			double _WLARARTNUM;
			
			_WLARARTNUM = 0;
			MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM); // Numero di articoli inseriti nell'ordine
			boolean log = false;
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);

			MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTOK", userListIdSprix, _handleId); // Lanciare l'evento CARTOK
			_haEseguitoCartFirstEvent = false;
		}

		/**
		 * Each add method replaces the one runnable kept in its slot; it does not build a list.
		 */
		public void addFirstFormRefreshHeaderRunnable(Runnable changeRunnable) {
			this._firstFormRefreshHeaderRunnable = changeRunnable;
		}
		
		public void addFirstFormRefreshListRunnable(Runnable refreshListRunnable) {
			this._firstFormRefreshListRunnable = refreshListRunnable;
		}

		public void addSecondFormRefreshHeaderRunnable(Runnable changeRunnable) {
			this._secondFormRefreshHeaderRunnable = changeRunnable;
		}
		
		public void addSecondFormRefreshListRunnable(Runnable refreshListRunnable) {
			this._secondFormRefreshListRunnable = refreshListRunnable;
		}
		
	}
	
	private ArrayList<Integer> _arPrzIndiciCampi = new ArrayList<Integer>();
	private String _rowIdColumnNameAlias = "rowid";
	private String _arPrzFormato;
	private String _arQtaTab;
	private String _arImpDes;
	private DialogView _orderDialogView;
	private Runnable _orderRunnable;
	private Cart _oldCart;
	Cart _cart;

}
