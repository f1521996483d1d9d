package net.brileria.passmobile.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.icone.ManagerIcone;

public class WListComponentView implements MxRuntime.Prop {
	public class Riga {
		private ArrayList<String> campiRiga;
		private boolean isSelected;
		private long rowid;
		private boolean showIMEOrDialogTaglie;
		private String campoIcona;

		public Riga(ArrayList<String> campiRiga) {
			this.campiRiga = campiRiga;
		}

		public ArrayList<String> getCampiRiga() {
			return this.campiRiga;
		}
		
	}
	
	//
	// interfacce
	//
	public interface RigaSelectionListener {
		void onSelection(Riga riga, Object selectedObject);
	}

	
	//	
	// membri
	//

	private static Context context;


	class FilterAdvancedView {
		public static final String OP_APPLY_TEXT = "Applica";
		public static final int OP_DELETE = 2;
		public static final int OP_DELETEALL = 3;
		public static final  int OP_MODIFY = 1;
		public static final String OP_DELETEALL_TEXT = "Elimina tutti";
		public static final String OP_DELETE_TEXT = "Elimina";
		public static final String OP_MODIFY_TEXT = "Modifica";
		public final ArrayList<View> _filters = new ArrayList<View>();
		public final HashMap<String, View> _filterDescriptions = new HashMap<String, View>();
		private ViewGroup _layout;
		private ViewGroup _filterBar;
		private ViewGroup _layoutScroll;
		private Context _context;
		private OpRunnable _opRunnable;
	
		
		public ViewGroup getLayout() {
			return this._layout;
		}
	
		public FilterAdvancedView(Context context) {
			_context = context;
	
			HorizontalScrollView hsc = new HorizontalScrollView(_context);
			// A width of 1 with weight 1 makes the scroll view take the leftover width of its
			// LinearLayout parent instead of its content width.
			LinearLayout.LayoutParams hscLayoutParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
			hscLayoutParams.weight = 1;
			hsc.setLayoutParams(hscLayoutParams);
			hsc.setFillViewport(true);		
			
			LinearLayout filterBar = new LinearLayout(_context);
			filterBar.setOrientation(LinearLayout.HORIZONTAL);
			{
				// This weighted spacer is the first child, so it takes the free space when
				// fillViewport stretches the bar, and the filter buttons added after it end up at
				// the right.
				LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(1,1);
				spaceLayoutParams.weight = 1;
				View space = new View(_context);
				space.setLayoutParams(spaceLayoutParams);
				filterBar.addView(space);
			}
	
			hsc.addView(filterBar);
			
			_filterBar = filterBar;
			_layoutScroll = hsc;
			_layout = _layoutScroll;
			// The bar starts hidden because there are no filters yet, and false avoids filtering
			// the list during construction.
			updateVisibility(false);
		}
		
		public void setOpRunnable(OpRunnable opRunnable) {
			this._opRunnable = opRunnable;
		}
		
		
		private void setOnLongClickListener(final Button b, final String description) {
			b.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showMenuOnLongClickListener(b, description);
					return true;
				}
			});
		}
		
		
		/**
		 * mostra un menu con le voci modifica, elimina ed elimina tutti
		 * @param b pulsante del filtro
		 * @param description descrizione del filtro
		 */
		private void showMenuOnLongClickListener(final Button b, final String description) {
			// Long-click menu. Each item forwards the description with its operation code and
			// consumes the click, even when no OpRunnable is set.
			PopupMenu popup = new PopupMenu(context, b);
			MenuItem menuItemModifica = popup.getMenu().add(OP_MODIFY_TEXT);
			MenuItem menuItemElimina = popup.getMenu().add(OP_DELETE_TEXT);
			MenuItem menuItemEliminaTutti = popup.getMenu().add(OP_DELETEALL_TEXT);
			
			menuItemModifica.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_MODIFY);
					}
					return consumeEvent;
				}
			});
			
			
			{
				boolean useHighlightColor = true;
				if (useHighlightColor) {
					SpannableString s = new SpannableString(menuItemElimina.getTitle());
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
					menuItemElimina.setTitle(s);
				}
			}
			
			menuItemElimina.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_DELETE);
					}
					return consumeEvent;
				}
			});

			{
				boolean useHighlightColor = true;
				if (useHighlightColor) {
					SpannableString s = new SpannableString(menuItemEliminaTutti.getTitle());
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
					menuItemEliminaTutti.setTitle(s);
				}			
			}
			
			menuItemEliminaTutti.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_DELETEALL);
					}
					return consumeEvent;
				}
			});
			
			popup.show();
		}
		
		
		/**
		 * aggiunge un pulsante nella lista
		 * @param description descrizione del filtro
		 * @param textForUser testo mostrato all'utente
		 */
		public void addFilter(final String description, final String textForUser) {
			// Descriptions are unique keys. Every button must be in both _filters (kept in
			// insertion order) and _filterDescriptions (lookup by description).
			if (_filterDescriptions.containsKey(description)) {
				throw new RuntimeException("Impossibile aggiungere filtro '" + description + "' già esistente");
			}
			
			//creazione di un tema per il pulsante
			ContextThemeWrapper buttonContext = new ContextThemeWrapper(_context, R.style.buttonAppearance);
			Button b = new Button(buttonContext);
			b.setAllCaps(false);
			
			final Spannable textToDisplay = stringToSpannable(description, textForUser);
			
			// If the icon manager returns a file name for the text, the button shows the bare
			// description with the icon below it instead of the two-line text.
			String nomeFile = ManagerIcone.getInstance().getNomeFile(textForUser);
			if (nomeFile.compareTo("") != 0) {
				b.setText(description);
				
				//prende la risorsa drawable associata al file
				final Drawable image = _context.getResources().getDrawable(ManagerIcone.getInstance().getDrawableId(nomeFile, _context));
        		//TODO ridurre la dimensione dell'icona e/o aumentare la dimensione del pulsante
				image.setBounds(new Rect(0,0,20,20));
        		b.setCompoundDrawables(null, null, null, image);
			} else {
				//imposta il testo
				b.setText(textToDisplay);				
			}
			_filters.add(b);
			_filterDescriptions.put(description, b);
			
			// A plain click runs the same modify operation as the menu item.
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_MODIFY);
					}
				}
			});
	
			setOnLongClickListener(b, description);
			_filterBar.addView(b);
			
			updateVisibility(true);
		}
	
		/**
		 * compone descrizione e testo su due righe, con la descrizione
		 * nel colore del testo predefinito
		 * @param description descrizione del filtro
		 * @param text testo del filtro
		 * @return il testo da mostrare
		 */
		private Spannable stringToSpannable(String description, String text) {
			Spannable spannable;
			boolean cambiaColoreDescrizioneFiltro = true;
			if (cambiaColoreDescrizioneFiltro) { 
				TextView templateTextView = new TextView(_context);
				spannable = new SpannableString(description + "\n" + text);
				// Only the description part, from 0 to description.length(), gets the default text
				// color of a plain TextView. For example, "Cod" + "\n" + "123" colors indices 0 to
				// 2.
				spannable.setSpan(new ForegroundColorSpan(templateTextView.getCurrentTextColor()), 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spannable = new SpannableString(text); 
			}
			return spannable;
		}
	
		/**
		 * modifica un pulsante
		 * @param description descrizione del filtro
		 * @param textForUser testo mostrato all'utente
		 */
		public void updateFilter(String description, String textForUser) {
			// Throws for an unknown description. Unlike addFilter, this always sets the two-line
			// text.
			if (_filterDescriptions.containsKey(description) == false) {
				throw new RuntimeException("Impossibile aggiornare filtro '" + description + "' non esistente");
			}
			
			Button b = (Button) _filterDescriptions.get(description);
			Spannable textToDisplay = stringToSpannable(description, textForUser);
			b.setText(textToDisplay);
	
			updateVisibility(true);
		}
		
		
		/**
		 * The bar is GONE when there are no filters, so it takes no space. The checks skip
		 * setVisibility calls that would change nothing. When doFilterAndOrder is true, the list
		 * is also filtered and ordered again.
		 */
		public void updateVisibility(boolean doFilterAndOrder) {
			//filtri nella lista
			if (_filters.size() == 0) {
				if (_layout.getVisibility() != View.GONE) {
					_layout.setVisibility(View.GONE);
				}
			} else {
				if (_layout.getVisibility() != View.VISIBLE) {
					_layout.setVisibility(View.VISIBLE);
				}
			}
			if (doFilterAndOrder) {
				doFilterAndOrderList();
			}
		}

		/**
		 * rimuove tutti i filtri
		 */
		public void removeAllFilters() {
			boolean updateVisibilityAtEnd = true;
			// Copy the keys first, because removeFilter changes the map, and iterating the live
			// key set would throw ConcurrentModificationException.
			String[] descriptions = _filterDescriptions.keySet().toArray(new String[0]);
			for (int i = 0; i < descriptions.length; i++) {
				String description = descriptions[i];
				// Each removal skips the list refresh, so the list is filtered and ordered once at
				// the end rather than once per filter.
				removeFilter(description, !updateVisibilityAtEnd);
			}
			if (updateVisibilityAtEnd) {
				updateVisibility(true);
			}
		}

		public void removeFilter(String description) {
			removeFilter(description, true);
		}
		
		/**
		 * Throws for an unknown description. Pass false to defer the list refresh to the caller.
		 */
		public void removeFilter(String description, boolean updateVisibility) {
			if (_filterDescriptions.containsKey(description) == false) {
				throw new RuntimeException("Impossibile rimuovere filtro '" + description + "' non esistente");
			}

			// The button is taken out of the map, the list and the bar together, so the three stay
			// in step.
			View v = _filterDescriptions.remove(description);
			removeViewFromList(v);
			_filterBar.removeView(v);

			updateVisibility(updateVisibility);
		}

		private void removeViewFromList(View viewToRemove) {
			// Compares by reference, so only the exact button taken from the map is removed.
			int indexOfFilterToRemove = -1;
			for (int i = 0; i < _filters.size(); i++) {
				View v = _filters.get(i);
				if (v == viewToRemove) {
					indexOfFilterToRemove = i;
					break;
				}
			}
			if (indexOfFilterToRemove != -1) {
				_filters.remove(indexOfFilterToRemove);
			}
		}
	}

	
	/**
	 * operazione da eseguire su un filtro
	 */
	public abstract class OpRunnable implements Runnable {
		//esegue un'operazione sul filtro
		public abstract void run(String description, int operationCode);
		
		/**
		 * The no-argument run does nothing. Operations always go through run(description,
		 * operationCode).
		 */
		@Override
		public void run() {
			//no-op
		}
	}

}
