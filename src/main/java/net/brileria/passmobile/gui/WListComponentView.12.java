package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.icone.ManagerIcone;
import net.brileria.passmobile.proprietaLista.Posizione;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

public class WListComponentView implements MxRuntime.Prop {

	/**
	 * One list row: field values in column order, the cart rowid, an icon path and selection
	 * flags.
	 */
	public class Riga {

		private ArrayList<String> campiRiga;
		private long rowid;
		private String campoIcona;

		private boolean showIMEOrDialogTaglie;
		private boolean isSelected;

		public Riga(ArrayList<String> c) {
			this.campiRiga = c;
		}

		public ArrayList<String> getCampiRiga() {
			return this.campiRiga;
		}

	}

	private int showtype;
	private ProprietaLista mProprietaLista;
	private ArrayList<String> _campiRigaDescList;

	private int _handleIdRigaImmagineCarrello = -1;
	private ArrayList<String> _campiRigaImmagine;
	Cart _cart;
	private String _arPrzFormato;
	private String _arImpDes;
	WInputView.NumericKeypad _numPad;
	private static Context context;
	private PopupWindow _infoPopupWindow;

	private WInputView mInputInRiga;

	boolean isTitleRowSet = false;

	/**
	 * Row click callback. The run(View, int, int) variant carries the list position and an
	 * operation id: 0 does nothing, 1 shows info, 2 shows sizes.
	 */
	public abstract class ClickRunnable implements Runnable {

		@Override
		public void run() {

		}

		public abstract void run(View v, int listPosition, int opId);

	}

	/**
	 * Views of one row kept with it so a recycled row is rebound without rebuilding. Cart and
	 * add-button views are null when that mode is off.
	 */
	static class ViewHolder {

		OutputView campoImageView;
		ArrayList<OutputView> campiTextView;
		ArrayList<Boolean> campiTextViewVisibility;
		AddButtonLayout addButtonLayout;
		CartOutputLayout cartOutputView;
		CartInputLayout cartInputView;
		Riga valori;
	}

	public abstract class CommonAdapter extends ArrayAdapter<Riga> {
		private ArrayList<OutputView> columnTitles = new ArrayList<>();

		/**
		 * Builds or rebinds one row. A new row nests Lv1 (the field flow layout) inside Lv2 (the
		 * horizontal strip with side icons) inside Lv3 (vertical, with icons above or below),
		 * optionally wrapped by a cart or add-button container. A recycled row only rebinds
		 * values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean enableRowIcon = false;
			boolean richiamaEvento_ON_ICO = false;
			Posizione posizioneIcona = Posizione.Sinistra;
			OutputView upIcon = new OutputView();
			OutputView downIcon = new OutputView();
			ArrayList<String> valoriImmaginiRiga = new ArrayList<>();

			if (mProprietaLista != null) posizioneIcona = mProprietaLista.getPosizione();

			if (getCampoForRowIcon() != null && getCampoForRowIcon().length() > 0) enableRowIcon = true;
			boolean enableRowIconLeft = enableRowIcon;

			ViewHolder holder;

			if (convertView == null) {
				LinearLayout convertViewLv3 = new LinearLayout(context);
				convertViewLv3.setOrientation(LinearLayout.VERTICAL);

				// Aggiunto campo icona sopra
				if (posizioneIcona == Posizione.Sopra) {

					upIcon.setProprietaLista(mProprietaLista);

					if (isListView())
						upIcon.init(getListView(), "IMAGE");
					else
						upIcon.init(getGridView(), "IMAGE");

					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					upIcon.getOutputLayout().setGravity(Gravity.CENTER);
					upIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv3.addView(upIcon.getOutputLayout());
					upIcon.getOutputLayout().setVisibility(View.VISIBLE);
					// An icon above the fields replaces the left icon; Destra and Sotto do the
					// same further down.
					enableRowIconLeft = false;
				}

				// Riga conterrà i campi icona di sx e dx e la flowlayout con i campi di testo centrali
				LinearLayout convertViewLv2 = new LinearLayout(context);
				convertViewLv2.setOrientation(LinearLayout.HORIZONTAL);
				convertViewLv3.addView(convertViewLv2);

				// CampiTesto sarà la flowlayout con i campi di testo centrali
				LinearLayout convertViewLv1 = new LinearLayout(context) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

						final int widthPadding = this.getPaddingRight() + this.getPaddingLeft();
						int width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
						int widthMode = MeasureSpec.getMode(widthMeasureSpec);

						final int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
						int height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
						int heightMode = MeasureSpec.getMode(heightMeasureSpec);

						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				};
				convertViewLv1.setOrientation(LinearLayout.VERTICAL);

				int listRowLeftPaddingPx = GlobalUtils.dp2px(context, 0);
				int listRowTopPaddingPx = GlobalUtils.dp2px(context, 8);
				int listRowRightPaddingPx = GlobalUtils.dp2px(context, 0);
				int listRowBottomPaddingPx = GlobalUtils.dp2px(context, 8);
				convertViewLv2.setPadding(listRowLeftPaddingPx, listRowTopPaddingPx, listRowRightPaddingPx, listRowBottomPaddingPx);

				if (GlobalSettings.colorDebugGuiMode) {
					convertViewLv1.setBackgroundColor(Color.GREEN);
				}

				CartOutputLayout cartOutputView = null;
				CartInputLayout cartInputView = null;
				AddButtonLayout addButtonView = null;

				// The cart output, cart input, list add button and grid add button wrappers are
				// mutually exclusive, checked in that order. The chosen wrapper becomes the row
				// view returned to the list.
				if (isCartOutputEnabled()) {
					ViewGroup layoutWithCart = expandLayoutWithCartOutput(convertViewLv3, "CART");

					if (isAddButtonPresente()) {
						addButtonView = new AddButtonLayout(context, mInputInRiga, showtype, false, null);
						View buttonView = addButtonView.getView();

						LinearLayout.LayoutParams lpBuff = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						lpBuff.gravity = Gravity.CENTER;
						addButtonView.setLayoutPar(lpBuff);
						// Neither focusable nor clickable, so the add button in a cart output row
						// does not take focus or clicks from the row.
						addButtonView.setButtonFocusable(false);
						addButtonView.setButtonClickable(false);

						layoutWithCart.addView(buttonView);
					}

					convertView = layoutWithCart;
					cartOutputView = (CartOutputLayout) layoutWithCart.findViewWithTag("CART");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					cartOutputView.setPadding(marginStart, 0, 0, 0);
				} else if (isCartInputEnabled()) {

					// The cart input row gets the shared numeric keypad and its events are bound
					// to the cart at this position.
					addButtonView = new AddButtonLayout(context, mInputInRiga, showtype, true, _numPad);

					ViewGroup layoutWithCart = expandLayoutWithCartInput(convertViewLv3, "ROW", "CART", addButtonView);

					addButtonView.AddEventi(_cart, position, WListComponentView.this);

					convertView = layoutWithCart;
					cartInputView = (CartInputLayout) layoutWithCart.findViewWithTag("CART");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					cartInputView.setPadding(marginStart, 0, 0, 0);

					final CartInputLayout fCartInputView = cartInputView;

					cartInputView.setOnClickRunnable(new ClickRunnable() {

						@Override
						public void run(View v, int listPosition, int opId) {

							setEditingPosition(listPosition, false);

							// Focus is dropped from the keypad's current field so it stops
							// receiving input before the info popup or sizes dialog opens.
							if (_numPad.getEditTextToChange() != null) {
								_numPad.getEditTextToChange().clearFocus();
								_numPad.getEditTextToChange().setFocusable(false);
							}

							// The list entry carries rowid and quantities, while the article data
							// is read from the map entry with that rowid.
							SprixCartValue elemCart = _cart.getArticoloFromList(listPosition);
							SprixCartValue elemCartWithArticolo = _cart.getArticoloFromMap(elemCart.rowid);

							WInputView.StrutturaArticolo.Articolo articolo = elemCartWithArticolo.articolo;

							switch (opId) {
								case 0:
									break;
								case 1:
									runInfo(v, elemCart, articolo);
									break;
								case 2:
									runTaglie(fCartInputView, elemCart, articolo);
									break;
							}
						}

						public void runTaglie(CartInputLayout cartInputView, SprixCartValue cv, WInputView.StrutturaArticolo.Articolo articolo) {
							showDialogTaglie(cartInputView, cv, articolo);
						}

						public void runInfo(View v, SprixCartValue cv, WInputView.StrutturaArticolo.Articolo articolo) {
							// Only one info popup is shown at a time; _infoPopupWindow keeps it
							// for the next dismissal.
							dismissInfoPopupWindow();

							final PopupWindow popupWindow = new PopupWindow();

							LinearLayout layoutOuter = new LinearLayout(context);

							LinearLayout layout = new LinearLayout(context);
							layout.setOrientation(LinearLayout.VERTICAL);

							TextView tipoArticolo = new TextView(v.getContext());
							tipoArticolo.setText("Articolo: "
									+ articolo.unitaMisuraPrimaria + " "
									+ articolo.unitaMisuraAlternativa);

							if (articolo.isAPesoNetto()) {
								TextView pesoNetto = new TextView(v.getContext());
								pesoNetto.setText("P. netto: " +
										articolo.getPesoNettoStringWithUM(cv.quantita, cv.colli));

								TextView pesoTara = new TextView(v.getContext());
								pesoTara.setText("P. tara: " +
										articolo.getPesoTaraStringWithUM(cv.quantita, cv.colli));
								TextView separator = new TextView(v.getContext());
								separator.setText(" ");

								layout.addView(pesoNetto);
								layout.addView(pesoTara);
								layout.addView(separator);
							}

							TextView sconto = new TextView(v.getContext());
							sconto.setText("Sconto: "
									+ cv.sconto);
							final TextView provvigione = new TextView(v.getContext());
							provvigione.setText("Provvigione: "
									+ cv.getProvvigioneString());
							String descrizioneImporto = _arImpDes;

							String valoreImporto = cv.getImportoString(_arPrzFormato);

							TextView importo = new TextView(v.getContext());
							importo.setText(descrizioneImporto + ": " + valoreImporto);
							final TextView indiceRigaStorico = new TextView(v.getContext());

							// Indices coming from Sprix are shown as "non nuovo", all others as
							// "nuovo".
							String statoIndice = cv.isIndiceFromSprix ? "non nuovo" : "nuovo";
							indiceRigaStorico.setText("Indice riga: "
									+ cv.indice + " (" + statoIndice + ")");

							layout.addView(sconto);
							layout.addView(importo);

							final TextView separator = new TextView(v.getContext());
							separator.setText(" ");
							separator.setVisibility(View.GONE);

							layout.addView(separator);

							// In developer mode an expand button reveals provvigione, row index
							// and separator. Without it, those views stay GONE.
							if (Preferences.getInstance().getDeveloperModeEnabled()) {
								final ImageButton infoAvanzate = new ImageButton(v.getContext());
								infoAvanzate.setImageResource(net.brileria.passmobile.R.drawable.ic_expand_more_black_24dp);
								infoAvanzate.setBackgroundColor(Color.TRANSPARENT);
								infoAvanzate.setFocusable(false);

								infoAvanzate.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										provvigione.setVisibility(View.VISIBLE);
										indiceRigaStorico.setVisibility(View.VISIBLE);
										infoAvanzate.setVisibility(View.GONE);
										separator.setVisibility(View.VISIBLE);
									}
								});

								layout.addView(infoAvanzate);
							}

							provvigione.setVisibility(View.GONE);
							layout.addView(provvigione);
							indiceRigaStorico.setVisibility(View.GONE);
							layout.addView(indiceRigaStorico);
							layoutOuter.addView(layout);

							View contentView = layoutOuter;

							layoutOuter.setPadding(5, 5, 5, 5);
							layoutOuter.setBackgroundColor(Color.LTGRAY);
							layout.setPadding(5, 5, 5, 5);
							layout.setBackgroundColor(Color.WHITE);
							popupWindow.setContentView(contentView);
							popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
							popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

							Runnable dismisser = new Runnable() {
								@Override
								public void run() {
									dismissInfoPopupWindow();
								}
							};

							_infoPopupWindow = popupWindow;
							popupWindow.showAsDropDown(v);
						}
					});
				} else if (isAddButtonPresente()) {
					ViewGroup layoutWithAddButton = expandLayoutWithAddButton(convertViewLv3, "ADDBUTT", mInputInRiga);

					convertView = layoutWithAddButton;
					addButtonView = (AddButtonLayout) layoutWithAddButton.findViewWithTag("ADDBUTT");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					addButtonView.setPadding(marginStart, 0, 0, 0);
				} else if (mInputInRiga != null && showtype == 3) {
					ViewGroup layoutWithAddButton = expandLayoutWithAddButton(convertViewLv3, "ADDBUTTGRIGLIA", mInputInRiga);

					convertView = layoutWithAddButton;
					addButtonView = (AddButtonLayout) layoutWithAddButton.findViewWithTag("ADDBUTTGRIGLIA");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					addButtonView.setPadding(marginStart, marginStart * 2, marginStart, marginStart * 2);
				} else {
					convertView = convertViewLv3;
				}

				FlowLayout flowLayout = new FlowLayout(context);

				if (showtype == 3) {
					// A grid with inline input adds 100 to the flow layout width, presumably to
					// make room for the add button.
					if(mInputInRiga != null) flowLayout.setAddWidth(100);
				}

				OutputView leftIcon = new OutputView();
				leftIcon.setProprietaLista(mProprietaLista);

				if (isListView())
					leftIcon.init(getListView(), "IMAGE");
				else
					leftIcon.init(getGridView(), "IMAGE");

				OutputView rightIcon = new OutputView();
				rightIcon.setProprietaLista(mProprietaLista);

				if (isListView())
					rightIcon.init(getListView(), "IMAGE");
				else
					rightIcon.init(getGridView(), "IMAGE");

				// Campi a sinistra
				if (posizioneIcona == Posizione.Sinistra) {
					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					leftIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv2.addView(leftIcon.getOutputLayout());
				}

				if (enableRowIconLeft==true) {
					leftIcon.getOutputLayout().setVisibility(View.VISIBLE);
					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					flowLayout.setPadding(marginStart, 0, 0, 0);
					// INVISIBLE keeps the title's space so titles stay aligned with a row that has
					// a left icon; GONE removes it when there is no icon.
					getColumnTitleForIcon().getOutputLayout().setVisibility(View.INVISIBLE);
				} else {
					leftIcon.getOutputLayout().setVisibility(View.GONE);
					flowLayout.setPadding(0, 0, 0, 0);
					getColumnTitleForIcon().getOutputLayout().setVisibility(View.GONE);
				}

				convertViewLv1.addView(flowLayout);
				LinearLayout.LayoutParams flowLayoutParams;

				// Campi a destra
				if (posizioneIcona == Posizione.Destra) {
					flowLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					DisplayMetrics displaymetrics = new DisplayMetrics();

					((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					// The text area takes an equal share of the screen per block, minus the icon.
					// For example, 1080 px / 3 blocks − 120 px icon = 240 px. The division is
					// integer division, so getNumeroBlocchi() must not be 0, and the context must
					// be an Activity.
					flowLayoutParams.width = displaymetrics.widthPixels / mProprietaLista.getNumeroBlocchi() - rightIcon.getImageWidth();
				} else {
					flowLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
				}

				convertViewLv1.setLayoutParams(flowLayoutParams);
				convertViewLv2.addView(convertViewLv1);

				if (posizioneIcona == Posizione.Destra) {
					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					rightIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv2.addView(rightIcon.getOutputLayout());
					rightIcon.getOutputLayout().setVisibility(View.VISIBLE);
					enableRowIconLeft = false;
				} else if (posizioneIcona == Posizione.Sotto) {

					downIcon.setProprietaLista(mProprietaLista);

					if (isListView())
						downIcon.init(getListView(), "IMAGE");
					else
						downIcon.init(getGridView(), "IMAGE");

					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					downIcon.getOutputLayout().setGravity(Gravity.CENTER);
					downIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv3.addView(downIcon.getOutputLayout());
					downIcon.getOutputLayout().setVisibility(View.VISIBLE);
					enableRowIconLeft = false;
				}

				// Campi
				ArrayList<OutputView> campi = new ArrayList<>();
				holder = new ViewHolder();

				if (enableRowIcon == true) {
					if (enableRowIconLeft == true) {
						leftIcon.getOutputLayout().setVisibility(View.VISIBLE);
					} else {
						leftIcon.getOutputLayout().setVisibility(View.GONE);
					}
				}

				for (int i = 0; i < getNumCampi(); i++) {
					OutputView campo = new OutputView();
					boolean mCampoRigaImmagine = false;
					// A field is an image column only when the flag list has at least
					// getNumCampi() entries and entry i is exactly "S". Any such column makes the
					// row load its icon paths.
					if (GlobalSettings.isCampoImmagineInLista
							&& _campiRigaImmagine.size() >= getNumCampi()
							&& _campiRigaImmagine.get(i).compareTo("S") == 0) {
						mCampoRigaImmagine = true;
						richiamaEvento_ON_ICO = true;
					}

					if (isListView())
						campo.init(getListView(), mCampoRigaImmagine);
					else
						campo.init(getGridView(), mCampoRigaImmagine);

					boolean addFlowNewLine = false;

					if (showtype == 0) {
						// In showtype 0, a field with LenCar ≤ 0 gets no fixed width and falls to
						// the MATCH_PARENT branch below.
						if (getCampoPropLenCar(i) <= 0) {
							addFlowNewLine = true;
						} else {

							boolean debugFlowLayout = false;

							String line = getCampoPropLine(i);

							// Each field after the first starts on a new line unless its line
							// property is "INLINE", compared case-insensitively.
							if (i > 0 && !line.toUpperCase().equals("INLINE")) {
								FlowLayout.NewLine newLineSpace;

								if (isListView()) {
									newLineSpace = new FlowLayout.NewLine(getListView().getContext());
								} else {
									newLineSpace = new FlowLayout.NewLine(getGridView().getContext());
								}
								if (debugFlowLayout) {
									newLineSpace.setBackgroundColor(Color.RED);
								}

								flowLayout.addView(newLineSpace);
							}

							if (debugFlowLayout) {
								campo.getOutputLayout().setBackgroundColor(Color.GREEN);
							}

						}

					}

					if (showtype == 2 || showtype == 3 || (showtype == 0 && !addFlowNewLine)) {
						int ncf = getCampoPropMaxCar(i);
						int ncv = getCampoPropLenCar(i);
						// Whenever LenCar is positive it wins in every branch. For example, max 10
						// and len 6 give 6, and max 0 and len 6 give 6. With len 0 and max 12 the
						// result is 12. If both are ≤ 0, the field falls back to 20 characters.
						if (ncv > 0) {
							if (ncf <= 0) ncf = ncv;
							else if (ncv < ncf) ncf = ncv;
							else ncf = ncv;
						}

						if (ncf > 0) {
							campo.setNumCar(ncf, true);

							// Column titles are sized only until isTitleRowSet is set at the end
							// of the first bind in showtype 3. After that, titles keep the widths
							// of that first row. columnTitles must hold one entry per field.
							if (!isTitleRowSet && showtype == 3) {
								columnTitles.get(i).setNumCar(ncf, true);
							}
						} else {
							campo.resetNumCar();
							campo.setNumCar(20, true);

							if (!isTitleRowSet && showtype == 3) {
								columnTitles.get(i).setNumCar(20, true);
							}
						}

						campo.getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

						if (!isTitleRowSet && showtype == 3) {
							columnTitles.get(i).getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
						}
					} else {
						campo.resetNumCar();
						campo.getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
					}

					flowLayout.addView(campo.getOutputLayout());
					campi.add(campo);

					if (!campo.isCampoRigaImmagine()) {
						GlobalUtils.cambiaDimensioneTestoTextView((TextView) campo.getOutputObject(), android.R.style.TextAppearance_Medium);
						GlobalUtils.cambiaDimensioneTestoTextView((TextView) campo.getLabelView(), android.R.style.TextAppearance_Small);
					}
				}

				// The holder keeps the fields in the same order as getNumCampi(), which all
				// index-based loops below rely on.
				holder.campiTextView = campi;

				if (enableRowIcon == true) {

					if (enableRowIconLeft == true) {
						holder.campoImageView = leftIcon;
					} else if (posizioneIcona == Posizione.Destra) {
						holder.campoImageView = rightIcon;
					} else if (posizioneIcona == Posizione.Sopra) {
						holder.campoImageView = upIcon;
					} else if (posizioneIcona == Posizione.Sotto) {
						holder.campoImageView = downIcon;
					}
				}

				if (isCartOutputEnabled())
					holder.cartOutputView = cartOutputView;
				else if (isCartInputEnabled())
					holder.cartInputView = cartInputView;

				if (isAddButtonPresente() || isCartInputEnabled()) {

					holder.addButtonLayout = addButtonView;
					if (convertViewLv2 != null)
						holder.addButtonLayout.setCampoImageView(convertViewLv2);
					if (holder.campiTextView != null)
						holder.addButtonLayout.setCampiTextView(holder.campiTextView);

				} else if (mInputInRiga != null && showtype == 3) {
					holder.addButtonLayout = addButtonView;
				}

				// The holder is tagged on the outermost view, the one the recycled branch reads it
				// back from.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

				// In a recycled view, character widths are reapplied only when binding position 0.
				if (position == 0)
					for (int i = 0; i < getNumCampi(); i++) {
						int ncf = getCampoPropMaxCar(i);
						int ncv = getCampoPropLenCar(i);

						if (ncv > 0) {
							if (ncf <= 0) ncf = ncv;
							else if (ncv < ncf) ncf = ncv;
							else ncf = ncv;
						}

						if (ncf > 0 && holder.campiTextView.get(i).getOutputObject() instanceof TextView)
							holder.campiTextView.get(i).setNumCar(ncf, true);
					}

				if (isAddButtonPresente() || isCartInputEnabled())
					controlloSuAddButtonClose(holder);
				if (GlobalSettings.isCampoImmagineInLista)
					for (int i = 0; i < getNumCampi(); i++)
						if (_campiRigaImmagine.size() >= getNumCampi()
								&& _campiRigaImmagine.get(i).compareTo("S") == 0) {
							richiamaEvento_ON_ICO = true;
							break;
						}

				// A recycled cart input row must point its add button at the new position.
				if (isCartInputEnabled())
					holder.addButtonLayout.updatePosition(position);
			}

			Riga riga = getItem(position);

			if (isCartOutputEnabled())
				holder.cartOutputView.setRowId(getItem(position).rowid);

			if (richiamaEvento_ON_ICO) {
				// With no handle id, icon paths are built only if a cart image handle has been
				// set.
				if (getHandleId() == -1) {
					if (_handleIdRigaImmagineCarrello != -1)
						valoriImmaginiRiga = ManagerIcone.getInstance().creaListaPathIcone(riga.campiRiga);
				} else
					valoriImmaginiRiga = ManagerIcone.getInstance().creaListaPathIcone(riga.campiRiga);
			}

			if (riga != null) {

				if (riga.campoIcona != null && holder.campoImageView != null) {
					String iconPath = riga.campoIcona;

					final String clientAbsolutePath = AppManager.getInstance().getClientAbsolutePathFromFilePath(iconPath);

					holder.campoImageView.setImage(clientAbsolutePath);

					((android.widget.ImageView) holder.campoImageView.getOutputObject()).setOnClickListener(new View.OnClickListener() {

						// Holding the open preview blocks a second preview on repeated taps; the
						// cancel runnable clears it so the next tap opens a new one.
						private DialogView _anteprimaImmagine = null;

						@Override
						public void onClick(View v) {
							if (_anteprimaImmagine == null) {
								Runnable cancelRunnable = new Runnable() {
									@Override
									public void run() {
										_anteprimaImmagine = null;
									}
								};

								_anteprimaImmagine = AppManager.getInstance().listaAnteprimaImmagineImagePreview(clientAbsolutePath, GlobalUtils.getDefaultDrawable(), cancelRunnable);
							}
						}
					});
				}

				for (int i = 0; i < getNumCampi(); i++) {

					if (mProprietaLista != null && mProprietaLista.isNascosto(_campiRigaDescList.get(i))) {
						holder.campiTextView.get(i).getLabelView().setVisibility(View.GONE);

						if (holder.campiTextView.get(i).getOutputObject() instanceof TextView) {
							((TextView) holder.campiTextView.get(i).getOutputObject()).setVisibility(View.GONE);
						} else if (holder.campiTextView.get(i).getOutputObject() instanceof ImageView) {
							((ImageView) holder.campiTextView.get(i).getOutputObject()).setVisibility(View.GONE);
						}
					} else {
						// Images are applied only if the path list has exactly one entry per
						// field; otherwise image columns keep what they showed before.
						if (richiamaEvento_ON_ICO && holder.campiTextView.get(i).isCampoRigaImmagine() && valoriImmaginiRiga.size() == getNumCampi()) {
							holder.campiTextView.get(i).setImage(valoriImmaginiRiga.get(i));
						}

						// An empty description hides the label. A null description goes to the
						// else branch and is set as the label text.
						if (_campiRigaDescList.get(i) != null && _campiRigaDescList.get(i).isEmpty()) {
							holder.campiTextView.get(i).getLabelView().setVisibility(View.GONE);
						} else{
							if (showtype != 3) {
								((TextView) holder.campiTextView.get(i).getLabelView()).setText(_campiRigaDescList.get(i));
							} else {
								((TextView) holder.campiTextView.get(i).getLabelView()).setVisibility(View.GONE);
							}
						}

						if (!holder.campiTextView.get(i).isCampoRigaImmagine())
							((TextView) holder.campiTextView.get(i).getOutputObject()).setText((String) riga.campiRiga.get(i));
						else {
							//Gestisco Set Alignement Field On Image Row
							holder.campiTextView.get(i).setAllineamentoImmagineRiga();
						}

						if (showtype == 3) {
							TextView columnTitle = ((TextView) columnTitles.get(i).getLabelView());

							TextPaint paint = columnTitle.getPaint();

							int width = (int) paint.measureText(columnTitle.getText().toString());

							int colonna = holder.campiTextView.get(i).getOutputObject().getLayoutParams().width;

							// In the grid, a fixed-width column is widened to fit its title. For
							// example, a 180 px title over a 120 px column makes the column 180
							// px. WRAP_CONTENT and MATCH_PARENT widths are negative, so they are
							// skipped.
							if (colonna > 0 && width > colonna) {
								holder.campiTextView.get(i).getOutputObject().getLayoutParams().width = width;
							}
						}

						// The mutated params are set back so the new width is applied to the view.
						holder.campiTextView.get(i).getOutputObject().setLayoutParams(holder.campiTextView.get(i).getOutputObject().getLayoutParams());

						if (!isTitleRowSet && showtype == 3) {
							columnTitles.get(i).getOutputObject().setLayoutParams(columnTitles.get(i).getOutputObject().getLayoutParams());
						}
					}
				}

				// A rowid of 0 means the row has no cart entry, so the quantity view is left
				// untouched.
				if (isCartOutputEnabled() && riga.rowid != 0 && holder.cartOutputView != null) {
					SprixCartValue elemCart = _cart.getArticoloFromMap(riga.rowid);

					if (elemCart != null) {
						double colliDisponibili = 0.0;

						ArrayList<Integer> indices = new ArrayList<Integer>();

						SprixCartValue art = _cart.getArticoloFromListRowId(riga.rowid);

						if (art != null) {
							colliDisponibili = art.getColli();

							indices = _cart.getArticoloIndexes(art.codiceArticolo);
						}

						holder.cartOutputView.setText(elemCart.getQuantitaPerColliString(), true, true, colliDisponibili);

						SprixCartValue cartEl = _cart.getArticoloFromListRowId(riga.rowid);

						if (cartEl != null) {
							boolean isacorpo = false;

							if (elemCart.articolo != null)
								isacorpo = elemCart.articolo.isACorpo();

							// Stepper visibility depends on the colli in the list entry, on how
							// many list entries share the article code, and on whether the article
							// is a corpo.
							holder.cartOutputView.checkStepperVisibility(cartEl.getColli(),
									indices.size(),
									isacorpo);
						} else {
							// If the article is in the map but has no list entry, the stepper is
							// hidden and 0 is shown.
							holder.cartOutputView._stepperquantita.setVisibility(View.INVISIBLE);
							holder.cartOutputView.setText("0", false, false, 0.0);
						}

					} else {
						holder.cartOutputView.setText("0", false, false, 0.0);
					}

				}

				if (isCartInputEnabled() && holder.cartInputView != null) {

					ArrayList<Integer> indiciCampiNascosti = getIndiciCampiNascosti();

					if (indiciCampiNascosti != null && indiciCampiNascosti.size() > 0) {

						for (int i = 0; i < holder.campiTextView.size(); i++) {
							// Hidden-field indices are 1-based, so field i is checked as i + 1.
							if (indiciCampiNascosti.contains(i + 1)) {
								holder.campiTextView.get(i).getOutputLayout().setVisibility(View.GONE);
							}
						}

					}

					holder.cartInputView.setListPosition(position);

					SprixCartValue elemCart = _cart.getArticoloFromList(position);

					SprixCartValue elemCartWithArticolo;

					// For an article with an incomplete code, the list entry's own article is used
					// instead of the map lookup by rowid.
					if ((elemCart.articolo != null) && (elemCart.articolo.isCodiceNonCompleto())) {
						elemCartWithArticolo = elemCart;
					} else {
						elemCartWithArticolo = _cart.getArticoloFromMap(elemCart.rowid);
					}

					WInputView.StrutturaArticolo.Articolo articolo = elemCartWithArticolo.articolo;

					View rowWithBorderLayout = convertView.findViewWithTag("ROW");
					if (rowWithBorderLayout != null) {
						if (rowWithBorderLayout instanceof RowLayoutWithBorder) {

							if (riga.isSelected) {
								((RowLayoutWithBorder) rowWithBorderLayout).showBorder(true);

								// The dialog or keypad is opened from the draw callback of the
								// selected row, once it has been laid out. It then clears the
								// adapter's auto-show flag when the adapter is a CartAdapter.
								if (riga.showIMEOrDialogTaglie) {
									final ViewHolder holder1 = holder;

									Runnable drawRunnable = new Runnable() {

										@Override
										public void run() {
											if (articolo.isATaglie()) {
												//Richiama dialog
												showDialogTaglie(holder1.cartInputView, elemCart, articolo);
											} else {
												if (articolo.isAPesoNetto())
													holder1.cartInputView.openCustomIMEColli();
												else
													holder1.cartInputView.openCustomIMEQuantita();

											}

											if (CommonAdapter.this instanceof CartAdapter) {
												((CartAdapter) CommonAdapter.this).resetShowAutoOnGetView();
											}
										}

									};

									((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(drawRunnable);
								} else
									((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(null);
							} else {
								((RowLayoutWithBorder) rowWithBorderLayout).showBorder(false);
								((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(null);
							}
						}
					}

					if (articolo.isATaglie()) {

						holder.cartInputView.setPropertiesByArticolo(articolo);

					} else {

						holder.cartInputView.setPropertiesByArticolo(articolo);
					}

					if (elemCart != null) {

						final int positionFinal = position;
						final ViewHolder holder1 = holder;

						Runnable changeRunnable = new Runnable() {

							@Override
							public void run() {
								String quanStr = null, colStr = null;

								Double quantitaPrecedente = 0.0;
								Double colliPrecedenti = 0.0;
								try {
									quantitaPrecedente = elemCart.getQuantita();
									// Commas become dots so Double.parseDouble accepts a decimal
									// comma, e.g. "1,5" parses as 1.5.
									quanStr = holder1.cartInputView._quantita.getText().toString().replace(',', '.');
									elemCart.setQuantita(Double.parseDouble(quanStr));
								} catch (Exception e) {
									int quantitaVuota = 0;

									// A null or unparseable non-empty text is rewritten to "0" in
									// the field, while an empty field is left empty; in both cases
									// the stored quantity becomes 0.
									if (quanStr == null || quanStr.length() != 0)
										holder1.cartInputView.setQuantitaText("" + quantitaVuota);

									elemCart.setQuantita(quantitaVuota);
								}

								try {
									colliPrecedenti = elemCart.getColli();
									colStr = holder1.cartInputView._colli.getText().toString();
									elemCart.setColli(Double.parseDouble(colStr));
								} catch (Exception e) {
									int colliVuoti = 0;

									if (colStr == null || colStr.length() != 0)
										holder1.cartInputView.setColliText("" + colliVuoti);

									elemCart.setColli(colliVuoti);
								}

								// If the cart event returns false, the previous quantity and colli
								// are restored, so a rejected edit leaves the cart entry
								// unchanged.
								boolean callEventvalue = _cart.callCartQtaSprixEvent(positionFinal);

								if (!callEventvalue) {
									elemCart.setQuantita(quantitaPrecedente);
									elemCart.setColli(colliPrecedenti);
								}

								holder1.cartInputView.setPrezzoText(elemCart.getPrezzoString(_arPrzFormato));


								// Negative colli are clamped to 0 after the event has run, so the
								// event itself can still see the negative value.
								if (elemCart.getColli() < 0)
									elemCart.setColli(0);

								SprixCartValue cartvalue = _cart.getArticoloFromMap(elemCart.rowid);

								// A corpo articles never keep a quantity above 1; for example, 3
								// becomes 1.
								if (cartvalue != null && cartvalue.articolo.isACorpo() && elemCart.quantita > 1)
									elemCart.setQuantita(1);

								_cart.callChangeRunnables(true, false);
							}

						};

						holder.cartInputView.setChangeRunnable(changeRunnable);

						holder.cartInputView.setQuantitaText(elemCart.getQuantitaString());
						holder.cartInputView.setColliText(elemCart.getColliString());
						holder.cartInputView.setPrezzoText(elemCart.getPrezzoString(_arPrzFormato));
					} else {
						holder.cartInputView.setQuantitaText("0");
					}

				}

				// Storing the bound row lets holder users read the values currently displayed.
				holder.valori = (Riga) riga;
				if (!isTitleRowSet && showtype == 3) {
					isTitleRowSet = true;
				}
			}
			return convertView;
		}
	}

}
