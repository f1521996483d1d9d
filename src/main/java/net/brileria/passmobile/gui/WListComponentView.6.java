package net.brileria.passmobile.gui;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalUtils;

public class WListComponentView implements MxRuntime.Prop
{
	private LinearLayout listComponentViewLayout; // contenitore dentro cui verrà aggiunta la listView
	private FrameLayout containerListView; // contenitore questo per poter swappare tra layout scroll (listView) e potrebbe andare anche griglia
	
	/**
	 * Static, so it is shared by all instances; createAndShowCartForm builds its buttons with it.
	 */
	private static Context context;
	
	private ArrayList<String> _campiRigaDescList;
	private ArrayList<Integer> _campiRigaLenCar;
	private ArrayList<String> _campiRigaLine;
	private ArrayList<String> _campiRigaFmtVal;	
	private ArrayList<String> _campiRigaTpFld;
	private ArrayList<String> _campiRigaImmagine;
	private ArrayList<String> _campiRigaHideList;
	private ArrayList<String> _campiRigaArcXList;
	private ArrayList<String> _campiRigaArcList;
	private int _handleIdRigaImmagineCarrello = -1;
	private ArrayList<Integer> _arPrzIndiciCampi = new ArrayList<>();
	private String _arPrzFormato;
	private String _arQtaTab;
	private String _arImpDes;
	private String _arcFieldForRowIcon;
	
	private CustomAdapter arrayAdapter;
	private ArcExtAdapter arcExtAdapter;
	
	private DialogFragment _dialogStruttura = null;
	
	WInputView.NumericKeypad _numPad;
	View _numPadView;
	private int _numPadViewMeasuredHeight;		// altezza misurata della tastiera numerica
	private int _cartInputListViewDefaultHeight;	// altezza di default della lista
	private int _cartInputListViewMaxHeight;
	private ViewGroup _customIMELayout;
	private View _overlayCustomIMELayout;
	private Runnable _overlayRunnableOnHide;
	
	//carrello
	Cart _cart;
	private Cart _oldCart;
	private EditText _focusableEditText;
	
	private int _handleId;
	
	private boolean _limitListViewHeight;
	private int _listViewMaxHeight;
	
	private String _type;
	
	private Form parentForm;
	private View parentView;
	private String userListIdSprix;
	
	private int showtype;
	private int _numMaxRow;
	private int _numField;
	
	/**
	 * Kept as each row view's tag and cast back from it when the rows are scanned.
	 */
	static class ViewHolder  
	{
		AddButtonLayout addButtonLayout;
	    Riga valori;
	    
	    ArrayList<OutputView> campiTextView;
		ArrayList<Boolean> campiTextViewVisibility;
		CartInputLayout cartInputView;
		CartOutputLayout cartOutputView;
		
	    OutputView campoImageView;
	}
	
	/**
	 * Opens a separate CART form with its own WListComponentView, built from this component's cart
	 * and row settings. Does nothing while _dialogStruttura is set.
	 */
	public void createAndShowCartForm(SprixCartValue sprixCartValueEditing, boolean showIMEOrDialogTaglie)
    {
        if (_dialogStruttura == null)
        {
        	
        	WFormView currentWForm = GuiHandler.getInstance().getCurrentFormView();
        	if (currentWForm != null)
        	{
        		// Stoppo eventuali piazzatori in essere
        		currentWForm.stopBackgroundThreads();
        	}
        	
			MxRuntime.ValVarStructList structValuesForm = new MxRuntime.ValVarStructList();
	        final WFormView cartForm = new WFormView(GuiHandler.getInstance().getInnerAppActivity());
	        
	           int handleIdForm = 0;
	           boolean onlyCurrentRowForm = false;
	           
	           cartForm.init(handleIdForm, null, structValuesForm, onlyCurrentRowForm);
	           cartForm.setPropType("CART");
	           
	           boolean showCartState = true;
	           String titoloFormCarrello = "Carrello";
	           if (showCartState) {
	        	   // The title says "(nuovo)" when _oldCart is empty and "(modifica)" otherwise,
	        	   // so _oldCart must be set.
	        	   titoloFormCarrello += " " + (_oldCart.isEmpty() ? "(nuovo)" : "(modifica)");
	           }
	           
	           cartForm.setProp("_WFTITLE$", 0, 0, 0, titoloFormCarrello);
	           
	           ImageButton annullaCarrello = new ImageButton(context);
	           Drawable annulaDrawable = WInputView.getDrawableFromIcoName("2");
	           annullaCarrello.setImageDrawable(annulaDrawable);
	           // con la riga sotto si rende trasparente il bottone
	           annullaCarrello.getBackground().setAlpha(0);
	           if (!annullaCarrello.isFocusableInTouchMode()) {
	           }
	           
	           ImageButton confermaCarrello = new ImageButton(context);
	           Drawable confermaDrawable = WInputView.getDrawableFromIcoName("1");
	           confermaCarrello.setImageDrawable(confermaDrawable);
	           // con la riga sotto si rende trasparente il bottone
	           confermaCarrello.getBackground().setAlpha(0);
	           if (!confermaCarrello.isFocusableInTouchMode()) {
	           }
	        

	           
	           final WListComponentView newListComponent = new WListComponentView();
			   // Both buttons first take focus off the new list's EditText before opening their
			   // dialog.
			   annullaCarrello.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View v)
				   {
					   newListComponent.setFocusableEditTextNoFocusable();

						showAnnullaCarrelloDialog();
				   };
			   });
			   
			   confermaCarrello.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View v)
				   {
					   newListComponent.setFocusableEditTextNoFocusable();

						showConfermaCarrelloDialog();
				   };
			   });
	           cartForm.addAlternativeActionButton(annullaCarrello);
	           cartForm.addAlternativeActionButton(confermaCarrello);
	           
	           MxRuntime.ValVarStructList structValuesList = new MxRuntime.ValVarStructList();

			// On close, the info popup is dismissed and the edited field loses focus.
			Runnable closeRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					newListComponent.dismissInfoPopupWindow();
					newListComponent.setFocusableEditTextNoFocusable();
				}
			};
			cartForm.setCloseRunnable(closeRunnable);
			
			newListComponent.parentForm = cartForm;
			newListComponent.parentView = cartForm.getFormLayout();
			// These assignments share the same cart and ArrayList objects, so changes made through
			// either component show in both.
			newListComponent._cart = _cart;
			newListComponent.userListIdSprix = userListIdSprix;
			newListComponent._handleId = _handleId;
			newListComponent._handleIdRigaImmagineCarrello = _handleId;
			
			newListComponent.init(-1, new MxRuntime.ValParList(), structValuesList, false, false);
			
        	newListComponent._type = "CART";
        	// The row limit is the cart size at the moment the form opens.
        	newListComponent._numMaxRow = _cart._cartList.size();
        	newListComponent._numField = _numField;
        	newListComponent._campiRigaDescList = _campiRigaDescList;
        	newListComponent._campiRigaLenCar =  _campiRigaLenCar;
        	newListComponent._campiRigaLine = _campiRigaLine;
        	newListComponent._campiRigaFmtVal = _campiRigaFmtVal;
        	newListComponent._campiRigaTpFld = _campiRigaTpFld;
        	newListComponent._campiRigaImmagine = _campiRigaImmagine;
        	newListComponent._campiRigaHideList = _campiRigaHideList;
        	newListComponent._campiRigaArcXList = _campiRigaArcXList;
        	newListComponent._campiRigaArcList = _campiRigaArcList;
        	newListComponent._arcFieldForRowIcon = _arcFieldForRowIcon;
        	newListComponent._arPrzIndiciCampi = _arPrzIndiciCampi;
        	newListComponent._arPrzFormato = _arPrzFormato;
        	newListComponent._arQtaTab = _arQtaTab;
        	newListComponent._arImpDes = _arImpDes;
        	
			// All row settings are copied above before the list is created and configured.
			newListComponent.createList(true);
			newListComponent.setProprietaLista(true, true, _arcFieldForRowIcon);
			
			newListComponent.setListWithInputOnItems();

			/*
			 * Wrapper per CustomIME
			 */
			LinearLayout linearLayout = new LinearLayout(newListComponent.listComponentViewLayout.getContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			newListComponent._customIMELayout = linearLayout;
			
			/*
			 * Wrapper per lista
			 */
			int linearLayoutId = View.generateViewId();
			newListComponent.listComponentViewLayout.setId(linearLayoutId);
			
			WInputView.EditTextCustomIME foo = new WInputView.EditTextCustomIME(newListComponent._customIMELayout.getContext());
			final WInputView.NumericKeypad numPad = new WInputView.NumericKeypad(newListComponent._customIMELayout.getContext(), foo, GlobalUtils.isScreenSizeSmall());
			
			/*
			 * NumPadView (Tastiera)
			 */
			final View numPadView = numPad.getView();
			RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			newParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
			// This is the value in the layout params, so it may be a MATCH_PARENT or WRAP_CONTENT
			// constant rather than pixels.
			newListComponent._cartInputListViewDefaultHeight = newListComponent.listComponentViewLayout.getLayoutParams().height;
			// measure(0, 0) passes UNSPECIFIED for both sides, so the keypad reports its natural
			// height even though it is not attached yet.
			numPadView.measure(0, 0); 
			int numPadViewMeasuredHeight = numPadView.getMeasuredHeight();
			newListComponent._numPadViewMeasuredHeight = numPadViewMeasuredHeight;
			// The maximum height comes from this instance's own list layout, as last measured, not
			// from the new component's layout.
			int listViewHeight = listComponentViewLayout.getMeasuredHeight();
			newListComponent._cartInputListViewMaxHeight = listViewHeight;
			
			int idnumPadView = View.generateViewId();
			numPadView.setId(idnumPadView);
		
			newListComponent._numPad = numPad;
			newListComponent._numPadView = numPadView;
			newListComponent._numPad.setKeyPressListener(new WInputView.NumericKeypad.KeyPressListener()
			{
				@Override
				public void keyPressed(int keyCode) 
				{
					// 13: tasto invio della tastiera numerica
					if (keyCode == 13)
					{
						// The tag of the edited field decides the step. A CartInputLayout opens
						// the quantity input; anything else moves editing to the next row.
						EditText editText = numPad.getEditTextToChange();
						Object firstInputLayout = editText.getTag();
						if (firstInputLayout != null && firstInputLayout instanceof CartInputLayout)
						{
							((CartInputLayout)firstInputLayout).openCustomIMEQuantita();
						}
						else
						{
							newListComponent.setNextEditingPosition();
						}
					}
					
					// 18: chiusura della tastiera numerica
					if (keyCode == 18)
					{
						newListComponent.setFocusableEditTextNoFocusable();
					}
				}
			});
			
			// The keypad is added to the footer but starts hidden.
			final boolean hideNumPadView =  true;
	
			View overlay = new View(newListComponent._customIMELayout.getContext());
			overlay.setBackgroundColor(Color.LTGRAY); 
			overlay.getBackground().setAlpha(127);
			RelativeLayout.LayoutParams overlavRlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			overlay.setLayoutParams(overlavRlp);
			newListComponent._overlayCustomIMELayout = overlay;
			// This must come after the overlay field is set, because hideOverlay(true) uses it to
			// install the tap-to-hide listener.
			newListComponent.hideOverlay(true); // default
			
			newListComponent._customIMELayout.addView(newListComponent.listComponentViewLayout);
			// Added after the list, so the overlay follows it in the wrapper.
			newListComponent._customIMELayout.addView(overlay); // overlay per far sembrare la lista disattivata quando mostro la customime
			if (hideNumPadView)
			{
				numPadView.setVisibility(View.GONE);
			}
			
			cartForm.getFormLayout().addView(newListComponent._customIMELayout); // mostra lista + overlay 
			cartForm.getFooterFormLayout().addView(numPadView);	// tastiera numerica nel footer
	
			newListComponent.refreshList();
			
			int newPosition = -1;
			try
			{
				if (sprixCartValueEditing != null)
				{
					ArrayList<Integer> cartIndex = _cart.getArticoloIndexes(sprixCartValueEditing.codiceArticolo);
					if (cartIndex.size() > 0)
					{
						// If the article is in the cart more than once, its last occurrence is
						// scrolled to and edited.
						newPosition = cartIndex.get(cartIndex.size() - 1);
					}
				}
				
				if (newPosition > -1)
				{
					if (isListView())
					{
						// delay 100 ms per scroll veloce su indice
						timerDelayRunForScroll(100, newPosition, newListComponent);
					}
					else
					{
						// scrolla all'elemento in modifica
						newListComponent.getGridView().setSelection(newPosition);
					}
					
					newListComponent.setEditingPosition(newPosition, true);
				}
				else
				{
					// With no article to edit, the list scrolls to its last row.
					if (isListView())
					{
						// scrolla all'ultimo elemento
						int  maxposition = newListComponent.getListView().getAdapter().getCount() - 1;
						newListComponent.getListView().setSelection(maxposition);
					}
					else
					{
						// scrolla all'ultimo elemento
						int  maxposition = newListComponent.getGridView().getAdapter().getCount() - 1;
						newListComponent.getGridView().setSelection(maxposition);
					}
				}
				
			}
			catch(Exception ex) {}
			
			GuiHandler.getInstance().showForm(cartForm, null, null); // apri custom form
			
			// This runs after showForm, so it takes effect the next time the cart adapter builds
			// its rows.
			if (showIMEOrDialogTaglie) {
				newListComponent.setShowAutoOnGetView();
			}
         }
    }
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, such as the UI thread. The delay lets the rows be laid out before selection.
	 * Exceptions at that point are ignored.
	 */
	public void timerDelayRunForScroll(long time, final int newPosition, final WListComponentView newListComponent)
	{
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable()
	    {
	        public void run()
	        {
				try
				{
					if (newListComponent.isListView())
					{
						newListComponent.getListView().setSelection(newPosition);
					}
					else
					{
						newListComponent.getGridView().setSelection(newPosition);
					}
				}
				catch(Exception ex) {}
	        }
	    }, time);
	}
	
	/**
	 * Only rows currently attached to the list or grid are visited; each row view's tag must be a
	 * ViewHolder.
	 */
	public void controlloSuAddButtonCloseAll()
	{
		if (WListComponentView.this.isListView())
		{
			int cntElems = WListComponentView.this.getListView().getChildCount();
			for (int i=0 ;i< cntElems; i++)
			{
				
				View listView = WListComponentView.this.getListView().getChildAt(i);
				ViewHolder holder = (ViewHolder) listView.getTag();
				controlloSuAddButtonClose(holder);
			}
		} else
		{
			int cntElems = WListComponentView.this.getGridView().getChildCount();
			for (int i=0 ;i< cntElems; i++)
			{
				
				View listView = WListComponentView.this.getGridView().getChildAt(i);
				ViewHolder holder = (ViewHolder) listView.getTag();
				controlloSuAddButtonClose(holder);
			}
		}
	}


	public void controlloSuAddButtonClose(ViewHolder holder)
	{
		if (holder.addButtonLayout.isButtonOpen())
		{
			holder.addButtonLayout.closeButton();
		}
	}
	
	public void controlloSuAddButtonEseguiClick(ViewHolder holder
			, SQLiteCursor cursor, String _rowIdColumnNameAlias
			, ArcExtAdapter arcExtAdapter, int _handleId, int _numField
			, CustomAdapter arrayAdapter, int position)
	{
		holder.addButtonLayout.eseguiClick(holder.valori, cursor, _rowIdColumnNameAlias
				, arcExtAdapter
				, _handleId
				, _numField
				, arrayAdapter
				, position);
	}
	
	/**
	 * Decision table. With showtype 3, a tap at x <= 100 px executes and any other tap does
	 * nothing. Otherwise a null holder means the button must be created. A closed button returns
	 * NonEseguire, unless onlyEsegui is true; then it is opened and PulsanteAperto is returned. An
	 * open button executes.
	 */
	public controlloAddButton controlloSuAddButton(int touchX, ViewHolder holder, boolean onlyEsegui)
	{
		controlloAddButton retControlloAddButton;
		
		if (showtype == 3)
		{
			// This limit is in raw pixels and is not scaled by density.
			int preferredMinWidthPx = 100;
			
			if (touchX <= preferredMinWidthPx)
			{
				// eseguo l'azione
				retControlloAddButton =  controlloAddButton.EseguiClick;
			}
			else
			{
				retControlloAddButton =  controlloAddButton.NonEseguire;
			}
		}
		else
		{
			if (holder == null)
			{
				// "il pulsante va creato quindi..."
				retControlloAddButton =  controlloAddButton.ApriPulsante;
			}
			else
			{
				if (!holder.addButtonLayout.isButtonOpen()) // controllo se il pulsante è aperto quindi flippato
				{
					if (!onlyEsegui)
					{
						// il pulsante è chiuso
						retControlloAddButton =  controlloAddButton.NonEseguire;
					}
					else
					{
						holder.addButtonLayout.openButton();
						retControlloAddButton =  controlloAddButton.PulsanteAperto;
					}
				}
				else
				{
					// eseguo l'azione su addbutton
					retControlloAddButton =  controlloAddButton.EseguiClick;
				}
			}
		}
		
		return retControlloAddButton;
	}
	
	/**
	 * With FOCUS_AFTER_DESCENDANTS, the list takes focus only if no row child wants it, so
	 * EditTexts inside rows can receive focus. setItemsCanFocus exists only on ListView, so the
	 * grid gets just the focusability setting.
	 */
	public void setListWithInputOnItems()
	{
		boolean LOG = Preferences.getInstance().getLogEnabled();			
		
		if (LOG) 
		{
			Log.e("PM_WLISTCOMPONENTVIEW", "--- Lista con input ---");
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_BEFORE_DESCENDANTS: " + ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_AFTER_DESCENDANTS: " + ViewGroup.FOCUS_AFTER_DESCENDANTS); // = 0x00040000
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_BLOCK_DESCENDANTS: " + ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (isListView())
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "default getDescendantFocusability: " + getListView().getDescendantFocusability());
				Log.e("PM_WLISTCOMPONENTVIEW", "default getItemsCanFocus: " + getListView().getItemsCanFocus());
			}
			else
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "default getDescendantFocusability: " + getGridView().getDescendantFocusability());
			}
		}
		
		if (isListView())
		{
			getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			getListView().setItemsCanFocus(true);
		}
		else
		{
			getGridView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		if (LOG) 
		{
			if (isListView())
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "getDescendantFocusability: " + getListView().getDescendantFocusability());
				Log.e("PM_WLISTCOMPONENTVIEW", "getItemsCanFocus: " + getListView().getItemsCanFocus());
			}
			else
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "getDescendantFocusability: " + getGridView().getDescendantFocusability());
			}
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
		}
	}
	
	/**
	 * Drops focus from the tracked EditText and clears the tracking field. For a cart adapter it
	 * also resets the editing position to -1. Does nothing when no EditText is tracked; the
	 * current focus is only logged.
	 */
	public void setFocusableEditTextNoFocusable()
	{
		View viewFocused = GuiHandler.getInstance().getInnerAppActivity().getCurrentFocus();

		EditText focusableEditText = getFocusableEditText();
		if (Preferences.getInstance().getLogEnabled())
		{
			String desc = "setFocusableEditTextNoFocusable(): " + focusableEditText + ", currentFocus: " + viewFocused;
			Log.e("PM_WLISTCOMPONENTVIEW", desc);
		}
		if (focusableEditText != null)
		{
			focusableEditText.setFocusable(false);
			if (focusableEditText == _focusableEditText)
			{
				_focusableEditText = null;
			}
			
			// getAdapter() must return a CommonAdapter here, or the cast throws.
			CommonAdapter adapter = (CommonAdapter) getAdapter();
			if (adapter instanceof CartAdapter)
			{
				setEditingPosition(-1, false);
			}
		}
	}
	
	public EditText getFocusableEditText() {
		return _focusableEditText;
	}

	public void setShowAutoOnGetView()
	{
		CommonAdapter adapter = (CommonAdapter) getAdapter();
		if (adapter instanceof CartAdapter)
		{
			CartAdapter cartAdapter = ((CartAdapter)adapter);
			cartAdapter.setShowAutoOnGetView();
		}
	}

	/**
	 * The runnable replaces any earlier one and runs once, the next time hideOverlay(false) is
	 * called.
	 */
	public void showOverlay(Runnable runnableOnHide)
	{
		if (_overlayCustomIMELayout != null)
		{
			ViewGroup.LayoutParams params = _overlayCustomIMELayout.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT; 
			_overlayCustomIMELayout.setLayoutParams(_overlayCustomIMELayout.getLayoutParams());
			_overlayCustomIMELayout.setVisibility(View.VISIBLE);
			_overlayRunnableOnHide = runnableOnHide;
		}
	}
	
	/**
	 * Width 0 plus GONE hides the overlay. Passing true installs a listener so a tap on the
	 * overlay hides it, and the pending runnable is not run. Passing false runs that runnable once
	 * and then clears it. Callers passing true need the overlay already set.
	 */
	public void hideOverlay(boolean setOnClickListener)
	{
		if (_overlayCustomIMELayout != null)
		{
			_overlayCustomIMELayout.getLayoutParams().width = 0;
			_overlayCustomIMELayout.setLayoutParams(_overlayCustomIMELayout.getLayoutParams());
			_overlayCustomIMELayout.setVisibility(View.GONE);

		}
		
		if (setOnClickListener)
		{
			_overlayCustomIMELayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					hideOverlay(false);
				}
			});
		}
		else
		{
			if (_overlayRunnableOnHide != null)
			{
				_overlayRunnableOnHide.run();
				_overlayRunnableOnHide = null;
			}
		}
	}
	
	
	// gestisco il touch event impedendo al parent di intercettarlo, cosi' la lista resta scrollabile
	public void setMaxHeight(int maxHeight)
	{
		_limitListViewHeight = true;
		_listViewMaxHeight = maxHeight;
		InnerAppActivity innerAppActivity = GuiHandler.getInstance().getInnerAppActivity();
		
		int windowBackColor = ((ColorDrawable)(innerAppActivity.getToolbarActionBar().getBackground())).getColor();
		
		listComponentViewLayout.setBackgroundColor(windowBackColor);
		
		int paddingSx = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingTop = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingRight = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingDown = GlobalUtils.dp2px(innerAppActivity, 4);
		
		listComponentViewLayout.setPadding(paddingSx, paddingTop, paddingRight, paddingDown);
		
		if (isListView())
		{
			getListView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}
		else
		{
			getGridView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}
	}
	
	/**
	 * Only refreshList() sets this flag, and only setIsRefreshListCalledFromSprixToFalse() clears
	 * it; refreshList(boolean) leaves it unchanged.
	 */
	boolean _refreshListCalledFromSprix = false; // indica se refreshList() e' stato chiamato da Sprix
	public void refreshList()
	{
		_refreshListCalledFromSprix = true;
		refreshList(true);
	}
	
	public boolean isRefreshListCalledFromSprix()
	{
		return _refreshListCalledFromSprix;
	}
	
	public void setIsRefreshListCalledFromSprixToFalse()
	{
		_refreshListCalledFromSprix = false;
	}
	
	/**
	 * Type 1 refreshes arrayAdapter, type 2 does nothing, and type 4 refreshes arcExtAdapter. Any
	 * other type, 3 included, throws.
	 */
	public void refreshList(boolean eseguiCursorSprixFillArchTableExtIfTrue)
	{
		if (getTypeList() == 1)
		{
			arrayAdapter.update(eseguiCursorSprixFillArchTableExtIfTrue);
		}
		else if (getTypeList() == 2)
		{
			// nessun aggiornamento per questo tipo di lista
		}
		else if (getTypeList() == 4) // linkata a ARCHTABEXT
		{
			arcExtAdapter.update(eseguiCursorSprixFillArchTableExtIfTrue);
		}
		else
		{
			throw new RuntimeException("Tipo lista non gestito: " + getTypeList());
		}
	}
	
	/**
	 * Moves the same adapter between the ListView and GridView inside containerListView. Above 1
	 * it becomes a grid with that many columns; exactly 1 gives the list; 0 or less changes
	 * nothing.
	 */
	public void scegliListViewGridView(int numeroblocchi)
	{
		if (!isListView() || !((getListView().getParent()) instanceof LinearLayout) || ((LinearLayout) getListView().getParent()).getTag() != "layoutscroll")
		{
			if(numeroblocchi > 1 && getGridView().getParent() != containerListView)
			{
				ListAdapter ada = getListView().getAdapter();
				// The adapter is detached from the old view before being set on the new one, so
				// two views never share it at once.
				getListView().setAdapter(null);
				containerListView.removeView(getListView());
				getGridView().setNumColumns(numeroblocchi);
				getGridView().setAdapter(ada);
				containerListView.addView(getGridView());
			}
			else if (numeroblocchi == 1 && getListView().getParent() != containerListView)
			{
				ListAdapter ada = getGridView().getAdapter();
				getGridView().setAdapter(null);
				containerListView.removeView(getGridView());
				getListView().setAdapter(ada);
				containerListView.addView(getListView());
			}
		}
	}

	boolean _resetPositionOnRefreshList= true;
	public void resetPositionOnRefreshList(boolean value)
	{
		_resetPositionOnRefreshList = value;
	}
	
	/**
	 * Each visible row is rebound by passing its current view as convertView. The returned view is
	 * discarded, so only adapters that fill the passed view in place update the screen.
	 */
	public void refreshVisiblePositions()
	{
		if (isListView())
		{
			int firstVisiblePos = getListView().getFirstVisiblePosition();
			int lastVisiblePos  = getListView().getLastVisiblePosition();
			for (int position = firstVisiblePos; position <= lastVisiblePos; ++position)
			{
					View view = getListView().getChildAt(position - firstVisiblePos);
					if(view != null) getListView().getAdapter().getView(position, view, getListView());
			}
		}
		else
		{
			int firstVisiblePos = getGridView().getFirstVisiblePosition();
			int lastVisiblePos  = getGridView().getLastVisiblePosition();
			for (int position = firstVisiblePos; position <= lastVisiblePos; ++position)
			{
					View view = getGridView().getChildAt(position - firstVisiblePos);
					if(view != null) getGridView().getAdapter().getView(position, view, getGridView());
			}
		}
	}
	


	/**
	 * The name is resolved to a numeric id, and an unknown name throws. Ids other than 1887 are
	 * ignored.
	 */
	@Override
	public void setProp(String propName, int subPropId1, int subPropId2, int subPropId3, Object value)
	{
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
		{
			throw new RuntimeException("Variabile di struttura non valida: " + propName);                                      
		}
		set(propId, subPropId1, subPropId2, subPropId3, value);
	}
	private void set(int propId, Object value)
	{
		set(propId, 0, 0, 0, value);
	}
	private void set(int propId, int subPropId1, int subPropId2, int subPropId3, Object value)
	{
		switch (propId)
		{
			case 1887: // numero massimo di righe
				if (value != null)
				{
					// The value must be a Double; intValue truncates, so 12.9 becomes 12. A null
					// value leaves the limit unchanged.
					int intValue = ((Double)value).intValue();
					_numMaxRow = intValue;
					if (arrayAdapter != null)
					{
						arrayAdapter.setNumRighe(intValue);
					}
				}
				break;
		}
	}
	
	
	@Override
	public Object getProp(String propName, int subPropId1, int subPropId2, int subPropId3)
	{
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
		{
			throw new RuntimeException("Variabile di struttura non valida: " + propName);
		}
		return getProp(propId, subPropId1, subPropId2, subPropId3);
	}
	private Object get(int propId)
	{
		return getProp(propId, 0, 0, 0);
	}
	/**
	 * Returns a Double for id 1887 and null for every other id.
	 */
	private Object getProp(int propId, int subPropId1, int subPropId2, int subPropId3)
	{
		Object obj = null;
		switch (propId)
		{
			case 1887: // numero massimo di righe
				obj = Double.valueOf(_numMaxRow);
				break;
			default:
				obj = null;
		}
		return obj;
	}
}
