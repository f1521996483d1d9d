/*
 * Builds and shows a dialog titled "Messaggi" that lists the log lines held by the ManagerSprixLog
 * singleton. The constructor creates the DialogView on the current activity and immediately builds
 * the content. That content is a TableLayout with one row per line that passes the manager's level
 * filter, error lines in red and the rest in black, placed in a ScrollView inside a padded
 * FrameLayout. The rows are a snapshot taken when the content is built. show() attaches that
 * container and adds a "Cancella" button that clears the manager's lines.
 */
package net.brileria.passmobile.sprixLog;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.GuiHandler;

/**
 * Classe per la gestione dell'interfaccia grafica del popup dei messaggi
 */
public class SprixLogView
{
	// Margin group element

	private static int HORIZONTAL_MARGIN_SECTION_DP = 25;

	private static int VERTICAL_MARGIN_SECTION_DP = 16;

	// Margin element

	private static int HORIZONTAL_MARGIN_ITEM_DP = 25;

	private static int VERTICAL_MARGIN_ITEM_DP = 8;

	// Padding scroll view

	private static int SETTINGS_PADDING_LEFT = 16;

	private static int SETTINGS_PADDING_TOP = 0;

	private static int SETTINGS_PADDING_RIGHT = 16;

	private static int SETTINGS_PADDING_BOTTOM = 0;

	// Stile della label

	private static int LABEL_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;

	// Stile del valore

	private static int VALUE_TEXT_APPEARANCE = android.R.style.TextAppearance_Small;

	// Visualizzatore alert
	private DialogView dialogView;

	// Scrollview dei parametri

	private TableLayout tableLayout;

	private ScrollView scrollView;

	private FrameLayout tableLayoutContainer;

	public SprixLogView()
	{
		dialogView = new DialogView(GuiHandler.getInstance().getCurrentActivity(), "Messaggi", null, true, true);

		// Costruisco la vista

		createSprixLogView();
	}

	// Crea la vista della pagina dei messaggi

	public void createSprixLogView()
	{
		int marginSection;

		int marginItem;

		Context context;

		// Views are created with the application context of the inner app activity rather than the
		// dialog's activity.
		context = GuiHandler.getInstance().getInnerAppActivity().getApplicationContext();

		// Creo la table

		tableLayout = new TableLayout(context);

		// Parametri

		GlobalUtils.dp2px(context, HORIZONTAL_MARGIN_SECTION_DP);

		// Vertical dp values are converted to pixels for the section and item margins.
		marginSection = GlobalUtils.dp2px(context, VERTICAL_MARGIN_SECTION_DP);

		GlobalUtils.dp2px(context, HORIZONTAL_MARGIN_ITEM_DP);

		marginItem = GlobalUtils.dp2px(context, VERTICAL_MARGIN_ITEM_DP);

		// Layout della sezione

		TableRow.LayoutParams layoutParamsSection = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		layoutParamsSection.column = 0;

		layoutParamsSection.span = 3;

		layoutParamsSection.setMargins(0, marginSection, 0, marginSection);

		// Layout dell'elemento

		TableRow.LayoutParams layoutParamsInfo = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		// Each message cell sits in column 1 and spans a single column.
		layoutParamsInfo.column = 1;

		layoutParamsInfo.span = 1;

		layoutParamsInfo.setMargins(0, marginItem, 0, marginItem);

		// Aggiungo una riga per ogni messaggio visibile
		
		for (int i=0;i<ManagerSprixLog.getInstance().getNumeroRigheTotali();i++){
			// getRiga counts only lines passing the level filter, so i lines up with the loop
			// bound. With lines Normale, Errore, Warning and a Warning maximum, the count is 2 and
			// getRiga(1) is the Warning line.
			RigaSprixLog riga=ManagerSprixLog.getInstance().getRiga(i);

		TableRow appLastUpdateRow = new TableRow(context);

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		// Testo

		TextView appLastUpdateLabelTextView = new TextView(context);
		
		appLastUpdateLabelTextView.setText(riga.getTesto());
		appLastUpdateLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
		
		// Only Errore is red; Normale and Warning both show black.
		if (riga.getLivello()==LivelloMessaggio.Errore)
			appLastUpdateLabelTextView.setTextColor(Color.RED);
		else
			appLastUpdateLabelTextView.setTextColor(Color.BLACK);
		
		layout.addView(appLastUpdateLabelTextView);

		// The same LayoutParams object is set on every row's layout.
		layout.setLayoutParams(layoutParamsInfo);

		appLastUpdateRow.addView(layout);

		// Aggiungo all'interno della tabella

		tableLayout.addView(appLastUpdateRow);
		
		}

		// Creo la scrollView

		scrollView = new ScrollView(context);

		scrollView.addView(tableLayout);
		 
		// Creo il container
		 tableLayoutContainer = new FrameLayout(context);
	     int paddingLeftPx = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
	     int paddingTopPx = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
	     int paddingRightPx = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
	     int paddingBottomPx = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);
	     // Padding is horizontal only, since the top and bottom values are zero dp.
	     tableLayoutContainer.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
	     tableLayoutContainer.addView(scrollView);		 
		 
	}

	// Visualizza l'alert
	
	public void show()
	{
		if (dialogView != null)
		{
			dialogView.setView(tableLayoutContainer);

			// Clears the manager's stored lines. The rows already built stay as they are until
			// createSprixLogView runs again.
			dialogView.setNegativeButton("Cancella", new Runnable() {

				@Override
				public void run() {
					ManagerSprixLog.getInstance().reset();
					
				}
			});

			dialogView.show();
		}
	}
}
