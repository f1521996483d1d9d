/*
 * Builds one form screen inside an InnerAppActivity and keeps it in step with MxRuntime, which
 * owns the form's child objects. init reads the title, header, footer and form type from the
 * struct values. It also builds the header, center and footer layouts and a listener that aligns
 * label widths. show attaches these layouts to the activity's form layout, runs the SHOW event for
 * Sprix forms and reorders the children. setVisible then refreshes the title, header and footer
 * text, the action menu and the footer button bar. destroy detaches the views and removes the
 * handles. Children are held only as handle ids in _childrenIdList and are resolved through
 * MxRuntime on each use, so the call order is constructor, init, show, then setVisible or destroy.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GestioneInputAdattati;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;
import net.brileria.passmobile.sprixLog.SprixLogView;

/**
 * Serves both as the Form driven by the GUI layer and as the MxRuntime.Prop through which the
 * runtime reads and writes the title, header text and footer text by property id or name.
 */
public class WFormView implements Form, MxRuntime.Prop
{
    public static final String TYPE = "FORM";

    private static final String LOG_TAG = "FormView";

    /**
     * Padding values are in dp and are turned into pixels with GlobalUtils.dp2px in init. The form
     * area has a bottom padding of 0, while the header and footer text views get 4 dp on every
     * side.
     */
    private static final int HEADER_PADDING_LEFT_DP = 4;
    private static final int HEADER_PADDING_TOP_DP = 4;
    private static final int HEADER_PADDING_RIGHT_DP = 4;
    private static final int HEADER_PADDING_BOTTOM_DP = 4;

    private static final int FORM_PADDING_LEFT_DP = 4;
    private static final int FORM_PADDING_TOP_DP = 4;
    private static final int FORM_PADDING_RIGHT_DP = 4;
    private static final int FORM_PADDING_BOTTOM_DP = 0;

    private static final int FOOTER_PADDING_LEFT_DP = 4;
    private static final int FOOTER_PADDING_TOP_DP = 4;
    private static final int FOOTER_PADDING_RIGHT_DP = 4;
    private static final int FOOTER_PADDING_BOTTOM_DP = 4;

    /**
     * These flags are unboxed in each if that tests them. When true, show adds the header or
     * footer layout to the activity, setVisible shows it with its text, and destroy removes it
     * again.
     */
    private static final Boolean HEADER_LAYOUT_MODE = true;
    private static final Boolean FOOTER_LAYOUT_MODE = true;

    /**
     * While these flags are false, the header and footer text views are shown only for non-empty
     * text. The _isHeaderTextUsed and _isFooterTextUsed markers then have no effect on visibility.
     */
    private static final boolean IS_HEADER_TEXT_USED_ENABLED = false;
    private static final boolean IS_FOOTER_TEXT_USED_ENABLED = false;
    private static final int HEADERTEXT_MAXLINES = 1;
    private static final int FOOTERTEXT_MAXLINES = 1;

    /**
     * Static, so it is shared by every form: the first form that runs show installs the toolbar
     * long-click listener, and resetToolbarDeveloperDialog clears it so the next show installs it
     * again.
     */
    private static boolean _isDeveloperDialogSet = false;

    /** Activity in cui è presente la vista.*/
    private InnerAppActivity innerAppActivity;
    /**
     * Built in init with ten menu items; setVisible hides footerFormToolbar only when
     * FOOTER_LAYOUT_MODE is false.
     */
    private Toolbar headerFormToolbar;
    private Toolbar footerFormToolbar;
    /** ViewGroup contenente la visualizzazione di tutti gli oggetti appartenenti al FORM.*/
    private ViewGroup headerButtonsFormLayout, centerFormLayout, footerButtonsFormLayout;
    /**
     * Vertical container for the form's child views. show places it either directly in
     * centerFormLayout or inside formScrollView. destroy sets it to null, so getFormLayout returns
     * null afterwards.
     */
    private ViewGroup formLayout;
    /**
     * Wraps formLayout unless the body holds a single list component and no form input.
     */
    private ScrollView formScrollView;
    private LinearLayout headerFormLayout, footerFormLayout;
    /** ActionBar dell'activity.*/
    private ActionBar actionBar;
    /** Elenco di pulsanti aggiunti in alternativa ai pulsanti di azione presenti nell'action bar.*/
    private ArrayList<View> _alternativeActionButtons;
    /** Pulsanti del footer del FORM.*/
    private ArrayList<WInputView> _footerButtons;
    /** Campo INPUT che ha il focus all'interno del FORM.*/
    private WInputView mInputFocusOnCreateForm;
    /**
     * Floating button inflated and added to the footer by addButtonSprixLog; destroy removes it
     * from the footer when the reference is still set.
     */
    private View mfloating;
    private TextView headerTextView, footerTextView;

    /**
     * Chosen by initType from the struct string; show and destroy test it for TipoForm.Grafici, so
     * a type change must happen before show to affect layout.
     */
    private TipoForm _type = TipoForm.Normale;
    /** Variabile che indica se è stato utilizzato il testa header all'interno del form.*/
    private boolean _isHeaderTextUsed = false;
    /** Variabile che indica se è stato utilizzato il testa footer all'interno del form.*/
    private boolean _isFooterTextUsed = false;

    /** Variabile che imposta FORM come modulo Sprix. */
    private boolean _isSprix = false;
    /** Codice utente del FORM.*/
    private String userInputId;
    /**
     * Handle id of this form in MxRuntime. It stays 0 until init, and while it is 0
     * isFormCreatedBySprix returns false. It is also the parent id that checkFocusInputOnShow
     * compares against.
     */
    private int _handleId;
    /** Indica se il FORM non è ancora stato mostrato.*/
    private boolean _isFirstShow = true;
    /** Handle id degli oggetti figli del FORM.*/
    private ArrayList<Integer> _childrenIdList;

    /** Variabile contenente il titolo del FORM.*/
    private String _title;
    /** Variabile contenente il testo header del FORM.*/
    private String _headerText;
    /** Variabile contenente il testo footer del FORM.*/
    private String _footerText;

    /**
     * Mirrors the last call to enableGuiChangeListener or disableGuiChangeListener; it starts as
     * false.
     */
    private boolean _isGuiChangeListenerEnabled;
    /**
     * Menu items created by _showActionButtons in the same order as actionButtons;
     * refreshActionButton relies on equal sizes to pair them by index.
     */
    private ArrayList<MenuItem> menuItems;
    /**
     * Action inputs in display order. addActionButton adds to the list, and show replaces it with
     * the position-ordered list after a SHOW event.
     */
    private ArrayList<WInputView> actionButtons;
    /**
     * When set, _showRunnable replaces the SHOW event handling in show and runs again on later
     * visible calls; _closeRunnable is what close runs.
     */
    private Runnable _showRunnable, _closeRunnable;

    /**
     * Costruttore di base della classe.
     *
     * @param activity Activity in cui viene disegnata l'interfaccia; deve essere una InnerAppActivity.
     */
    public WFormView(Activity activity)
    {
        // A null activity also fails the instanceof test, so any activity that is not an
        // InnerAppActivity ends in a NullPointerException before a field is set.
        if ((activity == null) || !(activity instanceof InnerAppActivity))
        {
            Log.d(LOG_TAG, "L'activity passata alla FormView è nulla");
            throw new NullPointerException("Errore inizializzazione FormView");
        }

        this.innerAppActivity = (InnerAppActivity) activity;
        actionBar = innerAppActivity.getSupportActionBar();

        // Created here rather than in init, so child handle ids and action buttons can be
        // registered as soon as the object exists.
        _childrenIdList = new ArrayList<>();
        actionButtons = new ArrayList<>();
    }

    /* Indica al modulo Sprix di inizializzare le strutture dati e la configurazione. */
    @Override
    public void init(final int handleid, final MxRuntime.ValParList parValues, final MxRuntime.ValVarStructList structValues)
    {
        // The Form entry point always marks the form as Sprix; non-Sprix callers use the
        // four-argument overload with false.
        init(handleid, parValues, structValues, true);
    }

    /**
     * Fills the form from runtime data and builds every view that show later attaches. It throws
     * NullPointerException for null structValues or for a missing activity form layout. In that
     * case _isSprix, and userInputId when parValues is present, are already set.
     */
    public void init(final int handleid, final MxRuntime.ValParList parValues, final MxRuntime.ValVarStructList structValues, boolean isSprix)
    {
        this._isSprix = isSprix;

        // Creo lo userInputId
        if (parValues != null)
        {
            // The first parameter is the user code; with null parValues it stays null, and that
            // null then appears in SHOW and PRECLOSE labels and in logs.
            userInputId = parValues.getString(0);
        }

        if (structValues == null)
        {
            Log.d(LOG_TAG, "La structValues passata alla FormView è nulla");
            throw new NullPointerException("Parametri FormView non validi");
        }

        _handleId = handleid;
        // The same three ids are handled by getProp and setProp, so a value read here can later be
        // read back or replaced through the Prop interface.
        this._title = structValues.getString(1868);
        this._headerText = structValues.getString(2076);
        this._footerText = structValues.getString(2077);

        // initType upper-cases its argument, so a null string from getString would throw
        // NullPointerException here.
        initType(structValues.getString(1867));


        /* INIZIALIZZAZIONE DEL FORM, IN FORMA GRAFICA. */
        if (innerAppActivity.getLayoutForForm() == null)
        {
            // Checked before any view is created, so a failed init leaves no partial views behind.
            Log.d(LOG_TAG, "Il layout contenente il Form non è inizializzato");
            throw new NullPointerException("Layout principale non inizializzato");
        }

        // Layout header form. Creo un linear layout
        headerFormLayout = new LinearLayout(innerAppActivity);

        // Full width and content height, stacked vertically, so the header text sits on its own
        // row.
        LinearLayout.LayoutParams textHeaderFormLayoutLParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        headerFormLayout.setLayoutParams(textHeaderFormLayoutLParams);
        headerFormLayout.setOrientation(LinearLayout.VERTICAL);

        headerTextView = new TextView(innerAppActivity);
        LinearLayout.LayoutParams headerTextViewLParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextView.setLayoutParams(headerTextViewLParams);
        int headerLeftPaddingPx = GlobalUtils.dp2px(innerAppActivity, HEADER_PADDING_LEFT_DP);
        int headerTopPaddingPx = GlobalUtils.dp2px(innerAppActivity, HEADER_PADDING_TOP_DP);
        int headerRightPaddingPx = GlobalUtils.dp2px(innerAppActivity, HEADER_PADDING_RIGHT_DP);
        int headerBottomPaddingPx = GlobalUtils.dp2px(innerAppActivity, HEADER_PADDING_BOTTOM_DP);
        headerTextView.setPadding(headerLeftPaddingPx, headerTopPaddingPx, headerRightPaddingPx, headerBottomPaddingPx);
        // Must follow the creation of headerFormLayout, because setHeaderText also sets that
        // layout's background and elevation. The text stays hidden until setVisible supplies it on
        // the first show.
        setHeaderText();


        // FormToolbar
        headerFormToolbar = new Toolbar(innerAppActivity);
        // Yellow background applied while HEADER_LAYOUT_MODE is true.
        if (HEADER_LAYOUT_MODE) { headerFormToolbar.setBackgroundColor(Color.YELLOW); }

        // Adds ten menu entries with ids 1 to 10, titled "Pulsante 1" to "Pulsante 10". Each is
        // shown in the toolbar when room allows and otherwise goes to its overflow.
        for (int i = 0; i < 10; i++)
        {
            Button button = new Button(innerAppActivity);
            button.setText("Pulsante " + (i+1));
            headerFormToolbar.getMenu().add(Menu.NONE, i + 1, Menu.NONE, "Pulsante " + (i+1)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Read before setTitle, so the subtitle, when the count is at least 1, names the class of
        // the first child the toolbar holds at this point.
        int childCount = headerFormToolbar.getChildCount();

        headerFormToolbar.setTitle("HEADER BUTTON");
        if (childCount >= 1)
        {
            headerFormToolbar.setSubtitle("Child: " + headerFormToolbar.getChildAt(0).getClass());
        }

        // HorizontalScrollView per i pulsanti
        headerButtonsFormLayout = new FrameLayout(innerAppActivity);
        // headerButtonsFormLayout holds a HorizontalScrollView around a horizontal row of ten
        // buttons, so the row can be scrolled sideways when it is wider than the screen.
        FrameLayout.LayoutParams headerButtonsFormLayoutLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerButtonsFormLayout.setLayoutParams(headerButtonsFormLayoutLParams);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(innerAppActivity);
        LinearLayout.LayoutParams horizontalScrollViewLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontalScrollView.setLayoutParams(horizontalScrollViewLParams);
        headerButtonsFormLayout.addView(horizontalScrollView);

        LinearLayout tempLayout = new LinearLayout(innerAppActivity);
        LinearLayout.LayoutParams tempLayoutLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tempLayout.setLayoutParams(tempLayoutLParams);
        tempLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (HEADER_LAYOUT_MODE) { tempLayout.setBackgroundColor(Color.RED); }

        for (int i = 0; i < 10; i++)
        {
            Button button = new Button(innerAppActivity);
            button.setText("Pulsante " + (i+1));
            tempLayout.addView(button);
        }

        horizontalScrollView.addView(tempLayout);


        // Layout contenente l'intero contenuto del FORM.
        formLayout = new LinearLayout(innerAppActivity)
        {
            // The override only delegates to super, so focus requests behave as in a plain
            // LinearLayout.
            @Override
            public void requestChildFocus(View child, View focused)
            {
                super.requestChildFocus(child, focused);
            }
        };

        // Fills its parent in both directions; the padding in pixels below gives 4 dp on left, top
        // and right and none at the bottom.
        LinearLayout.LayoutParams formLayoutLP = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        formLayout.setLayoutParams(formLayoutLP);
        ((LinearLayout) formLayout).setOrientation(LinearLayout.VERTICAL);
        int formLeftPaddingPx = GlobalUtils.dp2px(innerAppActivity, FORM_PADDING_LEFT_DP);
        int formTopPaddingPx = GlobalUtils.dp2px(innerAppActivity, FORM_PADDING_TOP_DP);
        int formRightPaddingPx = GlobalUtils.dp2px(innerAppActivity, FORM_PADDING_RIGHT_DP);
        int formBottomPaddingPx = GlobalUtils.dp2px(innerAppActivity, FORM_PADDING_BOTTOM_DP);
        formLayout.setPadding(formLeftPaddingPx, formTopPaddingPx, formRightPaddingPx, formBottomPaddingPx);
        // Magenta background only in colour debug mode, which makes the form area's bounds
        // visible.
        if (GlobalSettings.colorDebugGuiMode) { formLayout.setBackgroundColor(Color.MAGENTA); }

        // Left empty here; show decides whether formLayout goes inside it.
        formScrollView = new ScrollView(innerAppActivity);

        // Maps the View visibility constants to names for the log line below. A value that is not
        // in the map, such as the initial -1, prints as null.
        final HashMap<Integer,String> visibilityState = new HashMap<>();
        visibilityState.put(View.VISIBLE, "Visible");
        visibilityState.put(View.INVISIBLE, "Invisible");
        visibilityState.put(View.GONE, "Gone");
        centerFormLayout = new FrameLayout(innerAppActivity)
        {
            // Starts at -1, so the first change logs as "null -> Visible" when the view first
            // becomes VISIBLE.
            int oldVisibility = -1;

            @Override
            protected void onVisibilityChanged(View changedView, int visibility)
            {
                super.onVisibilityChanged(changedView, visibility);

                int newVisibility = visibility;

                // Logged at error level on each visibility change, together with the form's user
                // code.
                Log.e(LOG_TAG, "Form '" + userInputId + "' visibility: " + visibilityState.get(oldVisibility) + " -> " + visibilityState.get(newVisibility));

                oldVisibility = newVisibility;
            }
        };

        // Temporary parameters; show replaces them with height 0 and weight 1 after the view is
        // attached.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        centerFormLayout.setLayoutParams(flp);


        // Same structure as the header button row: a FrameLayout holding a HorizontalScrollView
        // around ten buttons in a row.
        footerButtonsFormLayout = new FrameLayout(innerAppActivity);
        FrameLayout.LayoutParams footerButtonsFormLayoutLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerButtonsFormLayout.setLayoutParams(footerButtonsFormLayoutLParams);

        HorizontalScrollView horizontalScrollViewF = new HorizontalScrollView(innerAppActivity);
        LinearLayout.LayoutParams horizontalScrollViewFLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontalScrollViewF.setLayoutParams(horizontalScrollViewFLParams);
        footerButtonsFormLayout.addView(horizontalScrollViewF);

        LinearLayout tempFLayout = new LinearLayout(innerAppActivity);
        LinearLayout.LayoutParams tempFLayoutLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tempFLayout.setLayoutParams(tempFLayoutLParams);
        tempFLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (HEADER_LAYOUT_MODE) { tempFLayout.setBackgroundColor(Color.RED); }

        for (int i = 0; i < 10; i++)
        {
            Button button = new Button(innerAppActivity);
            button.setText("Pulsante " + (i+1));
            tempFLayout.addView(button);
        }

        horizontalScrollViewF.addView(tempFLayout);

        // Footer toolbar with the same ten menu entries as the header toolbar.
        footerFormToolbar = new Toolbar(innerAppActivity);
        if (FOOTER_LAYOUT_MODE) { footerFormToolbar.setBackgroundColor(Color.YELLOW); }

        for (int i = 0; i < 10; i++)
        {
            Button button = new Button(innerAppActivity);
            button.setText("Pulsante " + (i+1));
            footerFormToolbar.getMenu().add(Menu.NONE, i + 1, Menu.NONE, "Pulsante " + (i+1)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        footerFormToolbar.getChildCount();


        // Layout footer form. Creo un linear layout
        footerFormLayout = new LinearLayout(innerAppActivity);

        // Vertical footer container. show adds a divider, the footer text view and the floating
        // log button to it.
        LinearLayout.LayoutParams textFooterFormLayoutLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerFormLayout.setLayoutParams(textFooterFormLayoutLParams);
        footerFormLayout.setOrientation(LinearLayout.VERTICAL);

        footerTextView = new TextView(innerAppActivity);
        // Unlike the header text view, the footer text view spans the full width.
        LinearLayout.LayoutParams footerTextViewLParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        footerTextView.setLayoutParams(footerTextViewLParams);
        int footerLeftPaddingPx = GlobalUtils.dp2px(innerAppActivity, FOOTER_PADDING_LEFT_DP);
        int footerTopPaddingPx = GlobalUtils.dp2px(innerAppActivity, FOOTER_PADDING_TOP_DP);
        int footerRightPaddingPx = GlobalUtils.dp2px(innerAppActivity, FOOTER_PADDING_RIGHT_DP);
        int footerBottomPaddingPx = GlobalUtils.dp2px(innerAppActivity, FOOTER_PADDING_BOTTOM_DP);
        footerTextView.setPadding(footerLeftPaddingPx, footerTopPaddingPx, footerRightPaddingPx, footerBottomPaddingPx);
        // Must follow the creation of footerFormLayout, because setFooterText sets that layout's
        // background colour.
        setFooterText();


        // RICALCOLO LARGHEZZA CAMPO LABEL CORRENTI
        /* Layout listener per la formLayout, del FORM, che permette di intercettare i cambiamenti che ci sono all'interno del
        contenitore diretto dei componenti. In questo caso, permette di ricalcolare la dimensione iniziale della View principale,
        all'interno dei campi input, consentendo un giusto allineamento nella visualizzazione. */
        /* NOTA: Il calcolo viene effettuato solo quando la posizione delle label è a sinistra o a destra. */
        formLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            // Width in pixels last applied to the aligned labels, or -1 when none is applied.
            // Comparing against it keeps layout passes from reapplying the same width each time,
            // since setLayoutParams requests a new layout.
            int oldMaxLabelWidth = -1;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Local switch that is false, so the red label background below is not applied.
                boolean debugVisibility = false;

                // Alignment runs only when the label position preference is left or right. Any
                // other value takes the reset branch further down.
                if ((Preferences.getInstance().getInnerPreferences().get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N)
                        .equals(GlobalInfo.PREF_LABELFORM_POSITION_LEFT)) || (Preferences.getInstance().getInnerPreferences().get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N)
                        .equals(GlobalInfo.PREF_LABELFORM_POSITION_RIGHT)))
                {
                    // Stays -1 when no label qualifies. If a width was applied earlier, the
                    // differing value then resets oldMaxLabelWidth to -1 without touching any
                    // label.
                    int maxLabelWidth = -1;

                    ArrayList<Integer> ids = getChildrenIdList();
                    ArrayList<TextView> labelsToChange = new ArrayList<>();

                    // Scans every child in registration order. Each one is looked up in the
                    // runtime, and only non-button inputs are considered.
                    for (int i = 0; i < ids.size(); i++)
                    {
                        int id = ids.get(i);
                        Object obj = MxRuntime.getRuntime().getObjectById(id);
                        if (obj instanceof WInputView)
                        {
                            if (!((WInputView) obj).getType().equals("BUTTON")) {
                                TextView currentLabelView = (TextView) ((WInputView) obj).getLabelView();
                                int currentLabelWidth = currentLabelView.getWidth();

                                /* Considera solo gli INPUT disposti a sinistra all'interno di un FlowLayout. */
                                ViewGroup parent = (ViewGroup) ((WInputView) obj).getInputLayout().getParent();
                                // Only labels whose input layout is one of the left children of a
                                // FlowLayout take part; inputs in other containers keep their own
                                // width.
                                if ((parent instanceof FlowLayout) && (((FlowLayout) parent).getLeftChildren().contains(((WInputView) obj).getInputLayout())))
                                {
                                    maxLabelWidth = Math.max(maxLabelWidth, currentLabelWidth);
                                    labelsToChange.add(currentLabelView);
                                }
                            }
                        }
                    }

                    // Example: qualifying labels 80, 120 and 95 px wide give a maximum of 120, and
                    // all three are set to 120 px. On the next pass each measures 120, so nothing
                    // changes until a wider label appears.
                    if (maxLabelWidth != oldMaxLabelWidth)
                    {
                        for (int i = 0; i < labelsToChange.size(); i++)
                        {
                            TextView labelToChange = labelsToChange.get(i);
                            labelToChange.setLayoutParams(new LinearLayout.LayoutParams(maxLabelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                            if (debugVisibility)
                            {
                                labelToChange.setBackgroundColor(Color.RED);
                            }
                        }

                        oldMaxLabelWidth = maxLabelWidth;
                    }
                }
                else
                {
                    // When the preference is no longer left or right, this restores WRAP_CONTENT
                    // on every non-button label once. It includes labels outside FlowLayouts, and
                    // then marks that no width is applied.
                    if (oldMaxLabelWidth != -1)
                    {
                        ArrayList<Integer> ids = getChildrenIdList();
                        for (int i = 0; i < ids.size(); i++) {
                            int id = ids.get(i);
                            Object obj = MxRuntime.getRuntime().getObjectById(id);
                            if (obj instanceof WInputView)
                            {
                                if (!((WInputView) obj).getType().equals("BUTTON")) {
                                    TextView labelView = (TextView) ((WInputView) obj).getLabelView();
                                    labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                }
                            }
                        }

                        oldMaxLabelWidth = -1;
                    }
                }
            }
        });
    }

    /**
     * The comparison is case-insensitive: "tab" gives Tab and "graph" gives Grafici. An empty
     * string or any unrecognised value gives Normale.
     */
    private void initType(String str)
    {
        switch (str.toUpperCase())
        {
            case "":
                _type = TipoForm.Normale;
                break;

            case "TAB":
                _type = TipoForm.Tab;
                break;

            case "GRAPH":
                _type = TipoForm.Grafici;
                break;
            default:
                _type = TipoForm.Normale;
                break;
        }
    }

    /**
     * With a show runnable set, show skips the SHOW event and child reordering. setVisible also
     * runs it on each later re-show that GuiHandler does not flag as a back navigation without a
     * user action.
     */
    public void setShowRunnable(Runnable showRunnable)
    {
        this._showRunnable = showRunnable;
    }

    /**
     * Stored for close, which runs it only when it is set.
     */
    public void setCloseRunnable(Runnable closeRunnable)
    {
        this._closeRunnable = closeRunnable;
    }

    /**
     * Closing does nothing more than run the close runnable, so a form without one is not affected
     * by close.
     */
    public void close()
    {
        close(false);
    }

    private void close(boolean isBack)
    {
        if (_closeRunnable != null)
        {
            _closeRunnable.run();
        }
    }

    public boolean isCartForm()
    {
        return ((_type != null) && (_type.equals("CART")));
    }



    // GESTIONE LOGICA EVENTI DI UN FORM

    /**
     * Metodo restituente l'esistenza di un evento {@code SHOW} per il form.
     *
     * @return true - quando esiste un evento SHOW per il FORM, utilizzato, in modo collages; false - altrimenti
     */
    public boolean esisteEventoShow()
    {
        // True only before the first show completes, for Sprix forms that are not cart forms, and
        // only when the runtime has a collage label for the SHOW event built from this form's user
        // code.
        if (_isFirstShow)
        {
            if ((_isSprix) && !isCartForm())
            {
                // L'evento SHOW viene lanciato solo i FORM di Sprix, con alcune esclusioni
                String labelEventoShow = MxRuntime.getLabelFromEvent("SHOW", getUserInputId());
                // The label comes from MxRuntime.getLabelFromEvent with the event name and user
                // code; the runtime decides whether that label exists.
                boolean esisteLabelEventoShow = MxRuntime.getRuntime().esisteLabelCollages(labelEventoShow);
                if (esisteLabelEventoShow)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs the SHOW event through the runtime when esisteEventoShow allows it. It returns true in
     * that case, and show then re-shows the children in position order and rebuilds the action and
     * footer lists.
     */
    private boolean eseguiEventoShow()
    {
        boolean forzaGeneraTable = false;

        if (esisteEventoShow())
        {
            MxRuntime.getRuntime().eseguiEventoSprixCollage("SHOW", getUserInputId(), getHandleId());

            forzaGeneraTable = true;
        }

        return forzaGeneraTable;
    }

    /**
     * One slot of the ordered child list: an anchor element with the views to place before and
     * after it. A slot whose element is null collects views appended at the end.
     */
    class FormElement
    {
        Object element;
        ArrayList<Object> beforeElements;
        ArrayList<Object> afterElements;

        FormElement()
        {
            beforeElements = new ArrayList<>();
            afterElements = new ArrayList<>();
        }

        /**
         * Matches only WInputView elements, so list components and empty slots never match a user
         * code.
         */
        public boolean hasUserIdEquals(String userId)
        {
            return ((element != null) && (element instanceof WInputView) && (((WInputView) element).getUserInputId().equals(userId)));
        }

        /**
         * Like hasUserIdEquals but by handle id; findFormElement relies on it to locate BEFORE and
         * AFTER anchors.
         */
        public boolean hasHandleIdEquals(int handleId)
        {
            return ((element != null) && (element instanceof WInputView) && (((WInputView) element).getHandleId() == handleId));
        }
    }

    /**
     * Walks from the start and stops at the first slot with a null element. With isEmpty false it
     * returns the last anchored slot before that point. With isEmpty true it returns that empty
     * slot, or null when none exists. Example: for [A, B, empty], false gives B and true gives the
     * empty slot; for [A, B], true gives null.
     */
    public FormElement findLastFormElement(ArrayList<FormElement> formElements, boolean isEmpty)
    {
        FormElement last = null;

        int i = 0;
        while (i < formElements.size())
        {
            FormElement fe = formElements.get(i);
            if (fe.element != null)
            {
                last = fe;
            }
            else
            {
                if (isEmpty)
                {
                    last = fe;
                }
                break;
            }

            i++;
        }
        // Clears a found anchor in empty mode, so callers that ask for the empty slot never
        // receive an anchored one.
        if ((isEmpty) && (last != null) && (last.element != null))
        {
            last = null;
        }

        return last;
    }

    /**
     * Linear scan by handle id that returns the first matching slot, or null when nothing matches.
     */
    public FormElement findFormElement(ArrayList<FormElement> formElements, int handleId)
    {
        FormElement element = null;

        for (int i = 0; i < formElements.size(); i++)
        {
            element = formElements.get(i);
            if (element.hasHandleIdEquals(handleId))
            {
                break;
            }

            // Reset on every non-match, so a scan that runs off the end returns null rather than
            // the last slot checked.
            element = null;
        }

        return element;
    }

    /**
     * Only inputs are placed; a list component given to this method is not added to formElements
     * and so is missing from the ordered result.
     */
    private void addCollageObject(ArrayList<FormElement> formElements, Object objectView)
    {
        if (objectView instanceof WInputView)
        {
            addCollageInputView(formElements, (WInputView) objectView);
        }
        else if (objectView instanceof WListComponentView)
        {
        }
    }

    /**
     * Places a non-Sprix input relative to the anchored Sprix slots, using the position from
     * createButtonPos. When the reference cannot be resolved, the input is appended to the tail's
     * empty slot instead.
     */
    private void addCollageInputView(ArrayList<FormElement> formElements, WInputView inputView)
    {
        WInputView.ButtonPos pos = inputView.createButtonPos();

        boolean append = false;

        // Goes before the first slot only when that slot has an anchor; an empty list, or an empty
        // first slot, falls back to appending.
        if (pos.insPos.equals("BEFOREFIRST"))
        {
            if ((formElements.size() > 0) && (formElements.get(0).element != null))
            {
                formElements.get(0).beforeElements.add(inputView);
            }
            else
            {
                append = true;
            }
        }
        else if (pos.insPos.equals("BEFORE"))
        {
            // insRifId names the anchor by handle id; with no matching anchor the input is
            // appended at the end.
            FormElement fe = findFormElement(formElements, pos.insRifId);
            if (fe != null)
            {
                fe.beforeElements.add(inputView);
            }
            else
            {
                append = true;
            }
        }
        else if (pos.insPos.equals("AFTER"))
        {
            FormElement fe = findFormElement(formElements, pos.insRifId);
            if (fe != null)
            {
                // Inserted at index 0, so several inputs placed after the same anchor come out in
                // reverse order of arrival. Example: X then Y after A gives A, Y, X.
                fe.afterElements.add(0, inputView);
            }
            else
            {
                append = true;
            }
        }
        else if (pos.insPos.equals("AFTERLAST"))
        {
            // Attaches to the last anchored slot found before any empty slot; with no anchors at
            // all the input is appended.
            FormElement fe = findLastFormElement(formElements, false);
            if (fe != null)
            {
                fe.afterElements.add(0, inputView);
            }
            else
            {
                append = true;
            }
        }
        else // qualsiasi altra posizione: accoda
        {
            append = true;
        }

        // Appends reuse a single empty slot that is created on the first append. Its
        // beforeElements keep arrival order, so appended inputs appear in the order they were
        // added.
        if (append)
        {
            FormElement fe = findLastFormElement(formElements, true);
            if (fe == null)
            {
                fe = new FormElement();
                fe.element = null;
                formElements.add(fe);
            }

            fe.beforeElements.add(inputView);
        }
    }

    /**
     * Returns the children for one area: isAction selects action inputs, isFooter selects footer
     * inputs, and neither selects body inputs. List components are included unless isAction is
     * set. Children of Sprix modules become anchor slots in id order, the others are placed by
     * addCollageObject, and the slots are flattened as before, element, after. Example: Sprix A,
     * Sprix B and a collage C set AFTER A give A, C, B.
     */
    private ArrayList<Object> getChildrenOrderedByPosition(boolean isAction, boolean isFooter)
    {
        ArrayList<FormElement> formElements = new ArrayList<>();

        ArrayList<Integer> ids = getChildrenIdList();
        for (int i = 0; i < ids.size(); i++)
        {
            int id = ids.get(i);

            Handle handle = MxRuntime.getRuntime().getHandleById(id);
            // The handle's module decides whether a child is an anchor placed in registration
            // order or is positioned relative to the anchors.
            boolean isSprix = MxRuntime.getRuntime().isHModuleSprix(handle._hModule);

            Object obj = MxRuntime.getRuntime().getObjectById(id);

            if (obj instanceof WInputView)
            {
                WInputView inputView = (WInputView) obj;

                if (isAction)
                {
                    if (inputView.isActionInput())
                    {
                        if (isSprix)
                        {
                            FormElement fe = new FormElement();
                            fe.element = inputView;
                            formElements.add(fe);
                        }
                        else
                        {
                            addCollageObject(formElements, inputView);
                        }
                    }
                }
                else if (isFooter)
                {
                    if (inputView.isFooterInput())
                    {
                        if (isSprix)
                        {
                            FormElement fe = new FormElement();
                            fe.element = inputView;
                            formElements.add(fe);
                        }
                        else
                        {
                            addCollageObject(formElements, inputView);
                        }
                    }
                }
                else
                {
                    if (inputView.isFormInput())
                    {
                        if (isSprix)
                        {
                            FormElement fe = new FormElement();
                            fe.element = inputView;
                            formElements.add(fe);
                        }
                        else
                        {
                            addCollageObject(formElements, inputView);
                        }
                    }
                }
            }
            else if (obj instanceof WListComponentView)
            {
                WListComponentView listComponentView = (WListComponentView) obj;

                // List components are skipped only for the action area; the footer pass includes
                // them as well.
                if (!isAction)
                {
                    if (isSprix)
                    {
                        FormElement fe = new FormElement();
                        fe.element = listComponentView;
                        formElements.add(fe);
                    }
                    else
                    {
                        addCollageObject(formElements, listComponentView);
                    }
                }
            }
        }

        // Flattening order per slot: the before list, then the anchor, then the after list, so an
        // empty tail slot contributes only its appended inputs.
        ArrayList<Object> orderedChildrenList = new ArrayList<>();

        for (int i = 0; i < formElements.size(); i++)
        {
            FormElement fe = formElements.get(i);

            if (fe.beforeElements.size() > 0)
            {
                orderedChildrenList.addAll(fe.beforeElements);
            }

            if (fe.element != null)
            {
                orderedChildrenList.add(fe.element);
            }

            if (fe.afterElements.size() > 0)
            {
                orderedChildrenList.addAll(fe.afterElements);
            }
        }

        return orderedChildrenList;
    }

    /**
     * Runs only when logging is enabled in Preferences. The printed number is the index in the id
     * list plus 1, so non-input children leave gaps in the numbering.
     */
    public void logChildren(String title)
    {
        if (Preferences.getInstance().getLogEnabled())
        {
            Log.e(LOG_TAG, "-----" + title + "-----");

            ArrayList<Integer> ids = getChildrenIdList();
            for (int i = 0; i < ids.size(); i++)
            {
                int id = ids.get(i);

                Handle handle = MxRuntime.getRuntime().getHandleById(id);
                boolean isSprix = MxRuntime.getRuntime().isHModuleSprix(handle._hModule);

                String s = isSprix ? "Sprix" : "Collage";

                Object obj = MxRuntime.getRuntime().getObjectById(id);

                if (obj instanceof WInputView)
                {
                    WInputView inputView = (WInputView) obj;

                    Log.e(LOG_TAG, (i + 1) + ": " + inputView.getUserInputId() + " modulo: " + handle._hModule + " " + s);
                }
            }

            Log.e(LOG_TAG, "----------");
        }
    }

    /**
     * Must run once per form after init: it adds formLayout to a parent, and Android rejects
     * adding a view that already has a parent. After the optional SHOW handling, it assembles
     * header, center and footer in the activity and then shows them through setVisible.
     */
    @Override
    public void show()
    {
        // Resets the activity's blocking of outside events first; setVisible does so again at its
        // end.
        GuiHandler.getInstance().getInnerAppActivity().resetblockOutEvent();

        if (_isSprix)
        {
            // ALLUNGO L'ULTIMO INPUT AGGIUNTO
            GestioneInputAdattati.getInstance().allungaUltimoInput();

            // A set show runnable replaces the SHOW event path entirely, including the rebuilding
            // of the action and footer button lists.
            if (_showRunnable != null)
            {
                _showRunnable.run();
            }
            else
            {
                logChildren("Prima di evento show");

                // The children are logged before and after the event, so the log shows any
                // children the SHOW event added.
                boolean b = eseguiEventoShow();

                logChildren("Dopo evento show");

                if (b)
                {
                    // Only after a SHOW event are children re-shown here in position order;
                    // without the event they keep whatever state they already have.
                    ArrayList<Object> children = getChildrenOrderedByPosition(false, false);
                    for (int i = 0; i < children.size(); i++)
                    {
                        Object child = children.get(i);
                        if (child instanceof WInputView)
                        {
                            ((WInputView) child).show();
                        }
                        else if (child instanceof WListComponentView)
                        {
                            ((WListComponentView) child).show();
                        }
                    }

                    ArrayList<Object> actions = getChildrenOrderedByPosition(true, false);
                    ArrayList<WInputView> oldActions = new ArrayList<>();
                    if (actionButtons != null)
                    {
                        oldActions.addAll(actionButtons);
                    }
                    // The action list is replaced by the position-ordered one. _showActionButtons
                    // rebuilds its cached menu items only when the count differs.
                    actionButtons = new ArrayList<>();
                    for (int i = 0; i < actions.size(); i++)
                    {
                        Object action = actions.get(i);
                        if (action instanceof WInputView)
                        {
                            actionButtons.add((WInputView) action);
                        }
                    }

                    // Footer buttons are rebuilt the same way. Only WInputView entries are kept,
                    // so list components returned for the footer area are dropped.
                    ArrayList<Object> footerButtonsInOrder = getChildrenOrderedByPosition(false, true);
                    ArrayList<WInputView> oldFooterButtons = new ArrayList<>();
                    if (_footerButtons != null)
                    {
                        oldFooterButtons.addAll(_footerButtons);
                    }
                    _footerButtons = new ArrayList<>();
                    for (int i = 0; i < footerButtonsInOrder.size(); i++)
                    {
                        Object footerButton = footerButtonsInOrder.get(i);
                        if (footerButton instanceof WInputView)
                        {
                            _footerButtons.add((WInputView) footerButton);
                        }
                    }
                }
            }
        }

        // Listener di layout senza effetti sul contenitore centrale
        centerFormLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
            }
        });

        // With exactly one list component and no form input in the body, formLayout goes into the
        // center directly without a ScrollView.
        boolean hasOnlyOneListComponentViewInBody = hasOnlyOneListComponentViewInBody();
        if (hasOnlyOneListComponentViewInBody)
        {
            centerFormLayout.addView(formLayout);
        }
        else
        {
            // Any other body is wrapped in the ScrollView; a list component body is then capped to
            // a third of the screen height.
            formScrollView.addView(formLayout);
            centerFormLayout.addView(formScrollView);
            if (!hasOnlyInputViewsInBody())
            {
                setMaxHeightToListComponentViewChildren(false);
            }
            else
            {
                // For a body of inputs only, fillViewport stretches formLayout to at least the
                // scroll view's height.
                formScrollView.setFillViewport(true);
            }
        }

        // The header text view is added to its layout here, not in init, and the header layout is
        // added to the activity before the center.
        if (HEADER_LAYOUT_MODE)
        {
            headerFormLayout.addView(headerTextView);

            FrameLayout headerDivider = new FrameLayout(innerAppActivity);
            int heightDivider = GlobalUtils.dp2px(innerAppActivity, 1);
            LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDivider);
            headerDivider.setLayoutParams(dividerLP);
            headerDivider.setBackgroundColor(innerAppActivity.getResources().getColor(R.color.colorGrayAndroid));

            innerAppActivity.getLayoutForForm().addView(headerFormLayout);
        }

        // A graph form has its charts opened into centerFormLayout; an IOException is only
        // printed, and show goes on without them.
        if (_type == TipoForm.Grafici)
        {
            try
            {
                Grafici.getInstance().apriGrafici(false, getTitle(), GuiHandler.getInstance().isFirstForm(this), _handleId, centerFormLayout);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Added after the header and before the footer, giving the vertical order header, center,
        // footer.
        innerAppActivity.getLayoutForForm().addView(centerFormLayout);

        if (FOOTER_LAYOUT_MODE)
        {
            // One-dp white divider with elevation 1, placed above the footer text in the footer
            // layout.
            FrameLayout footerDivider = new FrameLayout(innerAppActivity);
            int heightDivider = GlobalUtils.dp2px(innerAppActivity, 1);
            LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDivider);
            footerDivider.setLayoutParams(dividerLP);
            footerDivider.setBackgroundColor(Color.WHITE);
            ViewCompat.setElevation(footerDivider, 1);

            footerFormLayout.addView(footerDivider);
            footerFormLayout.addView(footerTextView);
            innerAppActivity.getLayoutForForm().addView(footerFormLayout);
        }

        // Height 0 with weight 1 lets the center take the space left between header and footer
        // when the activity's form layout is a vertical LinearLayout.
        LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lpw.weight = 1;
        centerFormLayout.setLayoutParams(lpw);

        // Toglie e riaggiunge la visibilita
        setVisible(false);
        // The visible call after the hide runs while _isFirstShow is still true. Header and footer
        // text are therefore pushed into their views, and the show runnable and focus steps in
        // setVisible are skipped; the focus step runs at the end of show instead.
        setVisible(true);

        // From here on esisteEventoShow returns false, and setVisible only re-evaluates header and
        // footer text visibility.
        _isFirstShow = false;

        // The toolbar long-click listener is installed once for every form until
        // resetToolbarDeveloperDialog clears the static flag.
        if (!_isDeveloperDialogSet)
        {
            setToolbarDeveloperDialog();
            _isDeveloperDialogSet = true;
        }
        // Adds a new floating log button to the footer on every call.
        addButtonSprixLog();
        checkFocusInputOnShow();
    }

    /**
     * Gives focus back to the input that had focus when the form was first shown, as long as that
     * input belongs to this form.
     */
    public void checkFocusInputOnShow()
    {
        GlobalGestioneEvento instance = GlobalGestioneEvento.getInstance();

        // Taken from GlobalGestioneEvento only while nothing is cached; later focus changes there
        // do not replace the cached input.
        if (mInputFocusOnCreateForm == null)
        {
            mInputFocusOnCreateForm = instance.getInputFocus();
        }

        // The parent id must equal this form's handle id, so an input of another form that held
        // focus is never focused here.
        if ((mInputFocusOnCreateForm != null) && (mInputFocusOnCreateForm.getParentId() == _handleId))
        {
            mInputFocusOnCreateForm.focusInput();
        }
    }

    /**
     * True once init has set a non-zero handle id.
     */
    public boolean isFormCreatedBySprix()
    {
        return (_handleId != 0);
    }

    /**
     * Prepares the runtime's struct variables, runs the PRECLOSE event, and returns the message
     * variable the event leaves. If the event does not write it, the result is the empty string
     * set here.
     */
    public String eseguiEventoPreclose(String labelEventoPreclose, boolean isBack)
    {
        long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
        // A back close writes 100.0 into struct variable 2309; any other close writes 1.0.
        if (isBack)
        {
            MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2309, 0, 0, 0, 100.0);
        }
        else
        {
            MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2309, 0, 0, 0, 1.0);
        }
        // Struct variable 2156 is cleared before the event so that a message from an earlier close
        // is not returned again.
        MxRuntime.getRuntime().setVarStruSprixString(lpm, 2156, 0, 0, 0, "");

        MxRuntime.getRuntime().eseguiEventoSprixCollage("PRECLOSE", getUserInputId(), getHandleId());

        MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();
        // Reads back variable 2156 at indices 0, 0, 0 after the event; that string is the return
        // value.
        MxRuntime.getRuntime().getVarStruSprixString(lpm, 2156, 0, 0, 0, vsl);
        String precloseMessage = vsl.getString(2156, 0, 0, 0);

        return precloseMessage;
    }

    /**
     * Removes the long-click listener from the activity toolbar and clears the static flag, so the
     * next show installs it again.
     */
    public static void resetToolbarDeveloperDialog()
    {
        GuiHandler.getInstance().getInnerAppActivity().getToolbarActionBar().setOnLongClickListener(null);

        _isDeveloperDialogSet = false;
    }

    /**
     * A single listener serves every form: at click time it asks GuiHandler for the current form,
     * not the one that installed it.
     */
    private static void setToolbarDeveloperDialog()
    {
        GuiHandler.getInstance().getInnerAppActivity().getToolbarActionBar().setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // With developer mode off, the long click does nothing and is not consumed.
                if (Preferences.getInstance().getDeveloperModeEnabled())
                {
                    // A found form has its details shown in a dialog and the click is consumed;
                    // without a current form, a notice dialog opens but false is still returned.
                    WFormView formView = GuiHandler.getInstance().getCurrentFormView();
                    if (formView != null)
                    {
                        String developerInfo = formView.getDeveloperInfo("", "\t\t");

                        DialogView developerDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", developerInfo, true, true);
                        developerDialog.setCustomTextViewEnabled(true);
                        developerDialog.setCustomTextViewFontDefault();
                        developerDialog.show();

                        return true;
                    }
                    else
                    {
                        DialogView developerDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", "FORM corrente non impostato", true, true);
                        developerDialog.show();
                    }
                }

                return false;
            }
        });
    }

    /**
     * Builds the dialog text: runtime developer info, a blank line, the form fields indented by
     * tab, and each action button's details indented by tab2. Example: with tab "" the form part
     * starts "FORM", then "Codice: <user code>".
     */
    private String getDeveloperInfo(String tab, String tab2)
    {
        String info = "";

        boolean withSprixDeveloperInfo = true;

        if (withSprixDeveloperInfo)
        {
            info += MxRuntime.getRuntime().getSprixDeveloperInfo() + "\n";
            info += "\n";
        }

        info += tab + "FORM";
        info += "\n" + tab + "Codice: " + getUserInputId();
        info += "\n" + tab + "Titolo: \"" + _title + "\"";
        info += "\n" + tab + "Testo header: \"" + _headerText + "\"";
        info += "\n" + tab + "Testo footer: \"" + _footerText + "\"";
        info += "\n" + tab + "ID: " + _handleId;

        ArrayList<String> actionInfo = new ArrayList<>();
        // Titles and texts are quoted in the output so that empty values stay visible.
        for (WInputView actionButton : actionButtons)
        {
            info += "\n\nAction: \n" + actionButton.getDeveloperInfo(tab2, tab2, false);
            actionInfo.add(info);
        }

        return info;
    }

    /**
     * Writes to the activity's action bar, so the title shown belongs to whichever form last
     * called this.
     */
    public void setTitleToGui(String title)
    {
        actionBar.setTitle(title);
    }

    public void addButtonSprixLog()
    {
        // Inflated with a null parent and then added to the footer layout, so each call adds
        // another floating button view.
        mfloating = LayoutInflater.from(formLayout.getContext()).inflate(R.layout.floatingbutton, null);
        footerFormLayout.addView(mfloating);
        FloatingActionButton mClose_fb = (FloatingActionButton) mfloating.findViewById(R.id.fab);
        mClose_fb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SprixLogView sprixlog = new SprixLogView();
                sprixlog.show();
            }
        });
        // Visibility follows whether the Sprix log is enabled at the time of this call; it is not
        // updated afterwards.
        if (ManagerSprixLog.getInstance().isAbilitato()) { mfloating.setVisibility(View.VISIBLE); } else { mfloating.setVisibility(View.GONE); }
    }

    /**
     * Hides the button and drops the reference; the view remains a child of footerFormLayout.
     */
    public void removeButtonSprixLog()
    {
        if (mfloating != null)
        {
            mfloating.setVisibility(View.GONE);
            mfloating = null;
        }
    }

    /**
     * Example: null or "" gives GONE, while "Ciao" gives VISIBLE and marks the header text as
     * used.
     */
    public void setHeaderTextVisibility()
    {
        if (((getHeaderText() != null) && (getHeaderText().length() > 0)) || (IS_HEADER_TEXT_USED_ENABLED && _isHeaderTextUsed))
        {
            headerTextView.setVisibility(View.VISIBLE);

            _isHeaderTextUsed = true;
        }
        else
        {
            headerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies style only and hides the text view. Text is supplied by setHeaderTextToGui, and the
     * other setHeaderText overload only stores the value.
     */
    public void setHeaderText()
    {
        headerTextView.setVisibility(View.GONE);
        headerTextView.setTextAppearance(innerAppActivity, android.R.style.TextAppearance_Medium);
        headerTextView.setSingleLine();
        // Single line with a scrolling movement method, so long header text scrolls sideways
        // instead of wrapping.
        headerTextView.setMovementMethod(new ScrollingMovementMethod());

        // The background and elevation go on the header layout, not on the text view.
        headerFormLayout.setBackgroundColor(GuiHandler.COLOR_FORM_HEADER_TXT);
        ViewCompat.setElevation(headerFormLayout, 1);

        GlobalUtils.cambiaDimensioneTestoTextView(headerTextView, android.R.style.TextAppearance_Medium);
    }

    /**
     * Sets the text and recomputes its visibility in one step; setProp and the first visible call
     * use this path.
     */
    public void setHeaderTextToGui(String headerText)
    {
        headerTextView.setText(headerText);

        setHeaderTextVisibility();

        // Returns to the start of the line, so new text is not shown at the scroll offset of the
        // previous text.
        if (headerTextView.getScrollX() > 0)
        {
            headerTextView.setScrollX(0);
        }
    }

    /**
     * Same rule as the header: visible only for non-empty footer text.
     */
    public void setFooterTextVisibility()
    {
        if (((getFooterText() != null) && (getFooterText().length() > 0)) || (IS_FOOTER_TEXT_USED_ENABLED && _isFooterTextUsed))
        {
            footerTextView.setVisibility(View.VISIBLE);

            _isFooterTextUsed = true;
        }
        else
        {
            footerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Footer counterpart of setHeaderText: it sets the style and background but no elevation, and
     * leaves the view hidden.
     */
    public void setFooterText()
    {
        footerTextView.setVisibility(View.GONE);
        footerTextView.setTextAppearance(innerAppActivity, android.R.style.TextAppearance_Medium);
        footerTextView.setSingleLine();
        footerTextView.setMovementMethod(new ScrollingMovementMethod());
        footerFormLayout.setBackgroundColor(GuiHandler.COLOR_FORM_FOOTER_TXT);

        GlobalUtils.cambiaDimensioneTestoTextView(footerTextView, android.R.style.TextAppearance_Medium);
    }

    /**
     * Despite the parameter name, this sets the footer text, recomputes its visibility and resets
     * its scroll offset.
     */
    public void setFooterTextToGui(String headerText)
    {
        footerTextView.setText(headerText);

        setFooterTextVisibility();

        if (footerTextView.getScrollX() > 0)
        {
            footerTextView.setScrollX(0);
        }
    }

    /**
     * Shows or hides the header, center and footer layouts together. When showing, it also sets
     * the title, the left-menu button and the header and footer text, rebuilds the action menu and
     * footer bar, and updates GuiHandler's list mode.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Only the first form in GuiHandler gets the left-menu open/close button enabled; the
            // title is set either way.
            boolean isFirstForm = GuiHandler.getInstance().isFirstForm(this);
            if (!isFirstForm)
            {
                innerAppActivity.getLeftMenuInnerApp().enableOpenCloseLeftMenuButton(false);
                setTitleToGui(_title);
            }
            else
            {
                innerAppActivity.getLeftMenuInnerApp().enableOpenCloseLeftMenuButton(true);
                setTitleToGui(_title);
            }

            if (HEADER_LAYOUT_MODE)
            {
                headerFormLayout.setVisibility(View.VISIBLE);
                // On the first show the stored text is pushed into the view; later calls only
                // re-evaluate visibility, because setProp already updates the view.
                if (_isFirstShow)
                {
                    setHeaderTextToGui(getHeaderText());
                }
                else
                {
                    setHeaderTextVisibility();
                }
            }
            else
            {
                headerFormLayout.setVisibility(View.GONE);
            }

            centerFormLayout.setVisibility(View.VISIBLE);

            if (FOOTER_LAYOUT_MODE)
            {
                footerFormLayout.setVisibility(View.VISIBLE);
                if (_isFirstShow)
                {
                    setFooterTextToGui(getFooterText());
                }
                else
                {
                    setFooterTextVisibility();
                }
            }
            else
            {
                // With the footer mode off, only the footer toolbar is hidden here.
                footerFormToolbar.setVisibility(View.GONE);
            }

            // Action buttons go before the footer bar, which is cleared and refilled from
            // _footerButtons.
            showActionButtons();

            showFooterButtons();

            GuiHandler.getInstance().changeListShowMode();
        }
        else
        {
            // Hiding only sets the three layouts to GONE; the action menu and footer bar keep
            // their contents.
            headerFormLayout.setVisibility(View.GONE);
            centerFormLayout.setVisibility(View.GONE);
            footerFormLayout.setVisibility(View.GONE);
        }

        // Runs the show runnable on re-shows after the first show, unless GuiHandler reports a
        // back navigation without a user action.
        if (visible && !_isFirstShow && !GuiHandler.getInstance().isBackNotUser() && _showRunnable != null)
        {
            _showRunnable.run();
        }

        // Restores focus on each later visible call; for the first show, show calls it itself.
        if (visible && !_isFirstShow)
        {
            checkFocusInputOnShow();
        }

        GuiHandler.getInstance().getInnerAppActivity().resetblockOutEvent();
    }

    /**
     * Once any alternative view has been added, the action menu is built from those views instead
     * of the action buttons.
     */
    public void showActionButtons()
    {
        if (_alternativeActionButtons == null)
        {
            _showActionButtons();
        }
        else
        {
            _showAlternativeActionButtons();
        }
    }

    /**
     * Clears the activity menu and adds one always-shown item per view, titled with its index.
     * Example: two views give items "0" and "1", each showing its view.
     */
    private void _showAlternativeActionButtons()
    {
        final Menu actionMenu = innerAppActivity.getActionMenu();
        if (actionMenu != null)
        {
            actionMenu.clear();
            for (int i = 0; i < _alternativeActionButtons.size(); i++)
            {
                final View v = _alternativeActionButtons.get(i);
                // The index title appears only if the item's action view is not displayed.
                MenuItem mi = actionMenu.add("" + i);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setActionView(v);
            }
        }
    }

    /**
     * Rebuilds the activity's footer button bar from _footerButtons. Inputs without a ButtonView
     * are skipped.
     */
    private void showFooterButtons()
    {
        ButtonBarView footerButtonBarView = innerAppActivity.getFooterButtonBarView();
        footerButtonBarView.removeAllButtonViews();

        boolean hasFooterButtons = false;

        if (_footerButtons != null)
        {
            for (int i = 0; i < _footerButtons.size(); i++)
            {
                final WInputView button = _footerButtons.get(i);

                // A footer input only appears once it has a ButtonView.
                ButtonView buttonView = button.getButtonView();
                if (buttonView != null)
                {
                    footerButtonBarView.addButtonView(buttonView);

                    hasFooterButtons = true;
                }
            }
        }

        boolean showFooterButtonBarAlways = false;
        if (showFooterButtonBarAlways)
        {
            boolean isFirstForm = GuiHandler.getInstance().isFirstForm(this);
            if (isFirstForm)
            {
                innerAppActivity.setFooterButtonBarVisible(true);
            }
        }
        else
        {
            // The bar is shown only if at least one button was added, and hidden otherwise; the
            // local flag above is false, so that branch is not taken.
            if (hasFooterButtons)
            {
                innerAppActivity.setFooterButtonBarVisible(true);
            }
            else
            {
                innerAppActivity.setFooterButtonBarVisible(false);
            }
        }

        // The bar's scroll offset is reset to the start, so a new form's buttons begin at the
        // left.
        if (footerButtonBarView.getLayout().getScrollX() > 0)
        {
            footerButtonBarView.getLayout().setScrollX(0);
        }
    }

    /**
     * Updates only the first footer button with the given handle id: its text from the Sprix
     * value, its enabled state and its icon.
     */
    public void refreshFooterButton(final int handleid)
    {
        if (_footerButtons != null)
        {
            for (int i = 0; i < _footerButtons.size(); i++)
            {
                final WInputView button = _footerButtons.get(i);

                if (handleid == button.getHandleId())
                {
                    ButtonView buttonView = button.getButtonView();
                    if (buttonView != null)
                    {
                        buttonView.setText(button.getSprixValue());
                        // Out-only inputs are shown as disabled buttons.
                        buttonView.setEnabled(!button.isOutOnly());

                        buttonView.setDrawable(button.getIcoDrawable());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Finds the menu item whose id is this handle id, as assigned in _showActionButtons. It then
     * updates the title, enabled state and icon of the action at the same index.
     */
    public void refreshActionButton(final int handleId)
    {
        if (menuItems != null)
        {
            for (int i = 0; i < menuItems.size(); i++)
            {
                MenuItem mi = menuItems.get(i);
                if (mi.getItemId() == handleId)
                {
                    // Pairing by index holds only while the two lists have the same size;
                    // otherwise the item is left unchanged.
                    if (actionButtons.size() == menuItems.size())
                    {
                        ActionObject actionObject = actionButtons.get(i).getActionObject();
                        if (actionObject != null)
                        {
                            mi.setTitle(actionObject.getValue(true));
                            Handle inputHandle = MxRuntime.getRuntime().getHandleById(actionObject.getHandleId());

                            // The handle's object is cast to WInputView. An out-only input
                            // disables the item, which then shows the disabled icon.
                            if ((inputHandle != null) && ((WInputView) inputHandle._object).isOutOnly())
                            {
                                mi.setEnabled(false);
                            }
                            else
                            {
                                mi.setEnabled(true);
                            }

                            if (inputHandle != null)
                            {
                                if (mi.isEnabled())
                                {
                                    mi.setIcon(((WInputView) inputHandle._object).getIcoDrawable());
                                }
                                else
                                {
                                    mi.setIcon(((WInputView) inputHandle._object).getIcoDrawableDisabled());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and refills the activity's action menu. It does nothing while the activity has no
     * action menu.
     */
    public void _showActionButtons()
    {
        final Menu actionMenu = innerAppActivity.getActionMenu();
        if (actionMenu != null)
        {
            actionMenu.clear();

            // The cache is rebuilt only when it is missing or its size differs from actionButtons.
            // With an equal size, the saved items' titles and icons are reused.
            if (menuItems == null || menuItems.size() != actionButtons.size())
            {
                menuItems = new ArrayList<>();
                for (WInputView iv : actionButtons)
                {
                    ActionObject a = iv.getActionObject();

                    // The item id is the action's handle id; refreshActionButton and menu handling
                    // rely on this to find the action.
                    MenuItem mi = actionMenu.add(Menu.NONE, a.getHandleId(), Menu.NONE, a.getValue(true));
                    mi.setIcon(a.getIcon());
                    if (a.getIconDrawable() != null)
                    {
                        mi.setIcon(a.getIconDrawable());
                    }

                    // The mode comes from the action object; addActionButton sets it when
                    // icon-only actions exist.
                    mi.setShowAsAction(a.getMode());

                    Handle inputHandle = MxRuntime.getRuntime().getHandleById(a.getHandleId());
                    // Any icon set above is replaced when the input handle exists: the enabled
                    // state decides between the normal and the disabled drawable.
                    if ((inputHandle != null) && ((WInputView) inputHandle._object).isOutOnly())
                    {
                        mi.setEnabled(false);
                    }
                    else
                    {
                        mi.setEnabled(true);
                    }

                    if (inputHandle != null)
                    {
                        if (mi.isEnabled())
                        {
                            mi.setIcon(((WInputView) inputHandle._object).getIcoDrawable());
                        }
                        else
                        {
                            mi.setIcon(((WInputView) inputHandle._object).getIcoDrawableDisabled());
                        }
                    }

                    if (menuItems == null)
                    {
                        menuItems = new ArrayList<>();
                    }

                    menuItems.add(mi);
                }
            }
            else
            {
                // The saved items belong to the menu just cleared. Only their group, id, order,
                // title and icon are copied into new items.
                int i = 0;
                for (MenuItem miSaved : menuItems)
                {
                    MenuItem mi = actionMenu.add(miSaved.getGroupId(), miSaved.getItemId(), miSaved.getOrder(), miSaved.getTitle());
                    mi.setIcon(miSaved.getIcon());

                    // The show mode and enabled state are read again from actionButtons at the
                    // same index, so mode changes after caching still apply.
                    mi.setShowAsAction(actionButtons.get(i).getActionObject().getMode());

                    int handleId = actionButtons.get(i).getHandleId();
                    Handle inputHandle = MxRuntime.getRuntime().getHandleById(handleId);

                    if ((inputHandle != null) && ((WInputView) inputHandle._object).isOutOnly())
                    {
                        mi.setEnabled(false);
                    }
                    else
                    {
                        mi.setEnabled(true);
                    }

                    if (inputHandle != null)
                    {
                        if (mi.isEnabled())
                        {
                            mi.setIcon(((WInputView) inputHandle._object).getIcoDrawable());
                        }
                        else
                        {
                            mi.setIcon(((WInputView) inputHandle._object).getIcoDrawableDisabled());
                        }
                    }

                    i++;
                }
            }
        }
    }

    /**
     * Tears the form down in order: detach views, clear the menu and the footer bar, destroy list
     * components, then remove the handles. After this formLayout is null, so show, addViewList and
     * addButtonSprixLog can no longer be used.
     */
    @Override
    public void destroy()
    {
        // Resets the global cart input flag whenever any form is destroyed.
        GlobalSettings.isCartInput = false;

        if (_type == TipoForm.Grafici)
        {
            innerAppActivity.getLayoutForForm().removeView(Grafici.getInstance().getWebview());
        }

        // Both branches detach header, center and footer; only the branch where the first child is
        // not a ListView also removes the floating log button.
        if ((formLayout.getChildAt(0)) instanceof ListView)
        {
            if (HEADER_LAYOUT_MODE)
            {
                innerAppActivity.getLayoutForForm().removeView(headerFormLayout);
            }

            innerAppActivity.getLayoutForForm().removeView(centerFormLayout);

            if (FOOTER_LAYOUT_MODE)
            {
                innerAppActivity.getLayoutForForm().removeView(footerFormLayout);
            }
        }
        else
        {
            if (HEADER_LAYOUT_MODE)
            {
                innerAppActivity.getLayoutForForm().removeView(headerFormLayout);
            }

            innerAppActivity.getLayoutForForm().removeView(centerFormLayout);

            if (FOOTER_LAYOUT_MODE)
            {
                if (mfloating != null)
                {
                    footerFormLayout.removeView(mfloating);
                }
                innerAppActivity.getLayoutForForm().removeView(footerFormLayout);
            }
        }

        // Children are removed before the reference is dropped, so they are detached from this
        // form.
        formLayout.removeAllViews();
        formLayout = null;

        final Menu actionMenu = innerAppActivity.getActionMenu();
        if (actionMenu != null)
        {
            actionMenu.clear();
        }

        ButtonBarView buttonBarView = innerAppActivity.getFooterButtonBarView();
        if (buttonBarView != null)
        {
            buttonBarView.removeAllButtonViews();

            // The footer bar is hidden only when this is the first form in GuiHandler; for other
            // forms it is just emptied.
            boolean isFirstForm = GuiHandler.getInstance().isFirstForm(this);
            if (isFirstForm)
            {
                innerAppActivity.setFooterButtonBarVisible(false);
            }
        }

        // List components are destroyed while their handles still exist, since destroyHandle runs
        // only at the end.
        for (int childHandleId : _childrenIdList)
        {
            Handle handle = MxRuntime.getRuntime().getHandleById(childHandleId);
            if ((handle != null) && (handle._object instanceof WListComponentView))
            {
                WListComponentView listComponentView = (WListComponentView) handle._object;
                listComponentView.destroy();
            }
        }

        // Runs last, because the loops above still resolve children through their handles.
        destroyHandle();
    }

    /**
     * Stops the background threads of every list component child, input lists included.
     */
    public void stopBackgroundThreads()
    {
        for (int childHandleId : _childrenIdList)
        {
            Handle handle = MxRuntime.getRuntime().getHandleById(childHandleId);
            if ((handle != null) && (handle._object instanceof WListComponentView))
            {
                WListComponentView listComponentView = (WListComponentView) handle._object;
                listComponentView.stopBackgroundThreads();
            }
        }
    }

    /**
     * Restarts background threads only for list components that are not input lists.
     */
    public void startBackgroundThreads()
    {
        for (int childHandleId : _childrenIdList)
        {
            Handle handle = MxRuntime.getRuntime().getHandleById(childHandleId);
            if ((handle != null) && (handle._object instanceof WListComponentView))
            {
                WListComponentView listComponentView = (WListComponentView) handle._object;
                if (!listComponentView.isInputList())
                {
                    listComponentView.startBackgroundThreads();
                }
            }
        }
    }

    /**
     * Removes each child's handle and then the form's own handle. Ids that no longer resolve are
     * skipped.
     */
    public void destroyHandle()
    {
        for (int childHandleId : _childrenIdList)
        {
            Handle handle = MxRuntime.getRuntime().getHandleById(childHandleId);
            if (handle != null)
            {
                MxRuntime.getRuntime().removeHandle(handle);
            }
        }

        Handle handle = MxRuntime.getRuntime().getHandleById(_handleId);
        if (handle != null)
        {
            MxRuntime.getRuntime().removeHandle(handle);
        }
    }

    /**
     * Turns the name into an id with MxRuntimeNative; -1 means the name is unknown and leads to a
     * RuntimeException.
     */
    @Override
    public Object getProp(String propName, int propInd1, int propInd2, int propInd3)
    {
        int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
        if (propId == -1)
        {
            throw new RuntimeException("Variabile di struttura non valida: " + propName);
        }

        return getProp(propId, propInd1, propInd2, propInd3);
    }

    /**
     * Reads only id 1868; every other id throws.
     */
    public Object getPropOld(int propId, int propInd1, int propInd2, int propInd3)
    {
        switch (propId)
        {
            case 1868: return getTitle();
            default: throw new RuntimeException("Variabile di struttura non leggibile");
        }
    }

    /**
     * Supports the three ids that init reads from the struct. The index arguments are not used,
     * and any other id throws.
     */
    public Object getProp(int propId, int propInd1, int propInd2, int propInd3)
    {
        switch (propId)
        {
            case 1868: return getTitle();
            case 2076: return getHeaderText();
            case 2077: return getFooterText();
            default: throw new RuntimeException("Variabile di struttura non leggibile");
        }
    }

    /**
     * Only non-Sprix forms accept a type change. Because show and destroy read _type, it must come
     * before show to affect layout.
     */
    public void setPropType(String type)
    {
        if (!_isSprix)
        {
            initType(type);
        }
    }

    /**
     * Same name-to-id step as getProp; unknown names throw before any value is applied.
     */
    @Override
    public void setProp(String propName, int propInd1, int propInd2, int propInd3, Object value)
    {
        int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
        if (propId == -1)
        {
            throw new RuntimeException("Variabile di struttura non valida: " + propName);
        }

        setProp(propId, propInd1, propInd2, propInd3, value);
    }

    public void setPropOld(int propId, int propInd1, int propInd2, int propInd3, Object value)
    {
        switch (propId)
        {
            case 1868:
                if (value instanceof String)
                {
                    String tempTitle = (String) value;
                    if (tempTitle != null)
                    {
                        setTitle(tempTitle);
                    }
                    else
                    {
                        setTitle("");
                    }
                    setTitleToGui(getTitle());
                }
                break;
            default:
                throw new RuntimeException("Variabile di struttura non modificabile");
        }
    }

    /**
     * Each supported id stores the value and updates the GUI at once. A value that is not a
     * String, null included, leaves the property unchanged, and any other id throws.
     */
    public void setProp(int propId, int propInd1, int propInd2, int propInd3, Object value)
    {
        switch (propId)
        {
            case 1868:
                if (value instanceof String)
                {
                    String tempTitle = (String) value;
                    if (tempTitle != null)
                    {
                        setTitle(tempTitle);
                    }
                    else
                    {
                        setTitle("");
                    }
                    setTitleToGui(getTitle());
                }
                break;
            case 2076:
                if (value instanceof String)
                {
                    String tempHeaderText = (String) value;
                    if (tempHeaderText != null)
                    {
                        setHeaderText(tempHeaderText);
                    }
                    else
                    {
                        setHeaderText("");
                    }
                    // Updates both the header text and its visibility, so setting an empty string
                    // hides the header text.
                    setHeaderTextToGui(getHeaderText());
                }
                break;
            case 2077:
                if (value instanceof String)
                {
                    String tempFooterText = (String) value;
                    if (tempFooterText != null)
                    {
                        setFooterText(tempFooterText);
                    }
                    else
                    {
                        setFooterText("");
                    }
                    setFooterTextToGui(getFooterText());
                }
                break;
            default:
                throw new RuntimeException("Variabile di struttura non modificabile");
        }
    }

    /**
     * Sets the flag, then on each form input calls saveValueChange before enabling its change
     * listener.
     */
    public void enableGuiChangeListener()
    {
        _isGuiChangeListenerEnabled = true;

        ArrayList<Object> list = getChildrenList(false);
        for (int i = 0; i < list.size(); i++)
        {
            Object formObject = list.get(i);
            // Only body inputs are touched, because getChildrenList(false) leaves out action
            // inputs, footer inputs and non-form lists.
            if (formObject instanceof WInputView)
            {
                ((WInputView) formObject).saveValueChange();
                ((WInputView) formObject).enableGuiChangeListener();
            }
        }
    }

    /**
     * Disables each body input's change listener. Inputs that report a changed value are logged at
     * error level with their current value.
     */
    public void disableGuiChangeListener()
    {
        _isGuiChangeListenerEnabled = false;

        ArrayList<Object> list = getChildrenList(false);
        for (int i = 0; i < list.size(); i++)
        {
            Object formObject = list.get(i);
            if (formObject instanceof WInputView)
            {
                ((WInputView) formObject).disableGuiChangeListener();

                if (((WInputView) formObject).isValueChanged())
                {
                    Log.e(LOG_TAG, "Campo '" + ((WInputView) formObject).getUserInputId() + "' con valore modificato: '" + ((WInputView) formObject).getValue() + "'");
                }
            }
        }
    }

    public boolean isGuiChangeListenerEnabled()
    {
        return _isGuiChangeListenerEnabled;
    }

    /**
     * Same value as getHandleId: this form's handle id.
     */
    @Override
    public int getId()
    {
        return _handleId;
    }

    public void setTitle(String title)
    {
        this._title = title;
    }

    public String getTitle()
    {
        return this._title;
    }

    public void setHeaderText(String headerText)
    {
        this._headerText = headerText;
    }

    public String getHeaderText()
    {
        return this._headerText;
    }

    public void setFooterText(String footerText)
    {
        this._footerText = footerText;
    }

    public String getFooterText()
    {
        return this._footerText;
    }

    public String getUserInputId()
    {
        return userInputId;
    }

    public int getHandleId()
    {
        return _handleId;
    }

    /**
     * Returns the live list, not a copy; its insertion order sets the order of Sprix anchors in
     * getChildrenOrderedByPosition.
     */
    public ArrayList<Integer> getChildrenIdList()
    {
        return _childrenIdList;
    }

    /**
     * Ids are appended without a duplicate check, so an id added twice is visited twice by every
     * loop over the children.
     */
    public void addHandleIdToChildrenIdList(int handleId)
    {
        getChildrenIdList().add(handleId);
    }

    /**
     * Matches on the exact simple class name, so an object whose runtime class has a different
     * name is not counted under "WInputView". Body inputs are form inputs; body lists are lists
     * that are not input lists.
     */
    public ArrayList<Object> getChildrenInBody(String className)
    {
        ArrayList<Object> list = new ArrayList<>();

        ArrayList<Integer> ids = getChildrenIdList();
        for (int i = 0; i < ids.size(); i++)
        {
            int id = ids.get(i);
            Object obj = MxRuntime.getRuntime().getObjectById(id);
            // An id that resolves to no object fails both instanceof tests and is skipped.
            if ((obj instanceof WInputView) && (obj.getClass().getSimpleName().equals(className)))
            {
                WInputView inputView = (WInputView) obj;
                if (inputView.isFormInput())
                {
                    list.add(inputView);
                }
            }
            else if ((obj instanceof WListComponentView) && (obj.getClass().getSimpleName().equals(className)))
            {
                WListComponentView listComponentView = (WListComponentView) obj;
                if (!listComponentView.isInputList())
                {
                    list.add(listComponentView);
                }
            }
        }

        return list;
    }

    /**
     * With true it returns every input and list component; with false it returns form inputs and
     * form lists only.
     */
    public ArrayList<Object> getChildrenList(boolean returnAllChildren)
    {
        ArrayList<Object> list = new ArrayList<>();

        ArrayList<Integer> ids = getChildrenIdList();
        for (int i = 0; i < ids.size(); i++)
        {
            int id = ids.get(i);
            Object obj = MxRuntime.getRuntime().getObjectById(id);

            if (obj instanceof WInputView)
            {
                WInputView inputView = (WInputView) obj;
                if (returnAllChildren)
                {
                    list.add(inputView);
                }
                else if (inputView.isFormInput())
                {
                    list.add(inputView);
                }
            }
            else if (obj instanceof WListComponentView)
            {
                WListComponentView listComponentView = (WListComponentView) obj;
                if (returnAllChildren)
                {
                    list.add(listComponentView);
                }
                else if (listComponentView.isFormList())
                {
                    list.add(listComponentView);
                }
            }
            else
            {
                // Ids that resolve to another type, or to no object, are logged and left out.
                Log.e(LOG_TAG, "Child unexpected: " + obj);
            }
        }

        return list;
    }

    /**
     * A third of the physical screen height in pixels from the system display metrics. Example:
     * 1920 px gives 640 px.
     */
    public int getMaxHeightForListComponentView()
    {
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int maxHeight = screenHeight / 3;

        return maxHeight;
    }

    public void setMaxHeightToListComponentView(WListComponentView obj, int maxHeight)
    {
        obj.setMaxHeight(maxHeight);
    }

    /**
     * Applies that cap to each list component among the children; with false only form lists are
     * capped.
     */
    public void setMaxHeightToListComponentViewChildren(boolean allChildren)
    {
        int maxHeight = getMaxHeightForListComponentView();

        ArrayList<Object> list = getChildrenList(allChildren);
        for (int i = 0; i < list.size(); i++)
        {
            Object obj = list.get(i);
            if (obj instanceof WListComponentView)
            {
                ((WListComponentView) obj).setMaxHeight(maxHeight);
            }
        }
    }

    /**
     * Counts children by class name. It is true when there is exactly one list component and no
     * other class among the body children.
     */
    public boolean hasOnlyOneListComponentView()
    {
        boolean z;

        if (isCartForm())
        {
            z = true;
        }
        else
        {
            MxDBObject classes = getChildrenListClasses();
            int countListComponentView = (Integer) classes.getPropertyValue(WListComponentView.class.getSimpleName(), 0);
            // The property-name count equal to 1 rules out any other child class; an input next to
            // the list makes this false.
            z = (countListComponentView == 1) && (classes.getPropertyNames().length == 1);
        }

        return z;
    }

    /**
     * True for one or more inputs and no child of any other class; an empty form gives false.
     */
    public boolean hasOnlyInputViews()
    {
        MxDBObject classes = getChildrenListClasses();
        int countInputView = (Integer) classes.getPropertyValue(WInputView.class.getSimpleName(), 0);

        return (countInputView >= 1) && (classes.getPropertyNames().length == 1);
    }

    /**
     * show uses this to decide whether formLayout skips the ScrollView.
     */
    public boolean hasOnlyOneListComponentViewInBody()
    {
        ArrayList<Object> inputViewsInBody = getChildrenInBody(WInputView.class.getSimpleName());
        ArrayList<Object> listComponentViewsInBody = getChildrenInBody(WListComponentView.class.getSimpleName());

        return (inputViewsInBody.size() == 0) && (listComponentViewsInBody.size() == 1);
    }

    /**
     * True when the body has no non-input list component, including when it has no children at
     * all.
     */
    public boolean hasOnlyInputViewsInBody()
    {
        ArrayList<Object> listComponentViewsInBody = getChildrenInBody(WListComponentView.class.getSimpleName());

        return listComponentViewsInBody.size() <= 0;
    }

    /**
     * Counts children per simple class name in an MxDBObject. Example: two inputs and one list
     * give WInputView 2 and WListComponentView 1.
     */
    private MxDBObject getChildrenListClasses()
    {
        MxDBObject classes = new MxDBObject();

        ArrayList<Object> children = getChildrenList(false);
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);

            String className = child.getClass().getSimpleName();

            // A missing name reads as 0, so the first child of a class stores 1.
            Integer count = (Integer) classes.getPropertyValue(className, 0);
            count++;

            classes.setPropertyValue(className, count);
        }

        return classes;
    }

    /**
     * Created on first use; from then on showActionButtons builds the menu from these views.
     */
    public void addAlternativeActionButton(final View v)
    {
        if (_alternativeActionButtons == null)
        {
            _alternativeActionButtons = new ArrayList<>();
        }

        _alternativeActionButtons.add(v);
    }

    /**
     * Created on first use; show replaces this list with the position-ordered one after a SHOW
     * event.
     */
    public void addFooterButton(WInputView input)
    {
        if (_footerButtons == null)
        {
            _footerButtons = new ArrayList<>();
        }

        _footerButtons.add(input);
    }

    /**
     * Adds the action and then recomputes the menu mode of every action, so earlier ones can
     * change too.
     */
    public void addActionButton(WInputView input)
    {
        actionButtons.add(input);

        int countActionsOnlyIcon = getOnlyIconActions();
        boolean hasActionsOnlyIcon = false;
        // Modes change only when at least one icon-only action exists; otherwise each action keeps
        // the mode it already had.
        if (countActionsOnlyIcon > 0) // if action with only icon was found
        {
            hasActionsOnlyIcon = true;
        }

        int countActionsShowAlways = 0;
        for (int i = 0; i < actionButtons.size(); i++)
        {
            WInputView currentInput = actionButtons.get(i);

            // Text actions are moved to the overflow menu whenever icon-only actions exist.
            if (hasActionsOnlyIcon && !currentInput.getActionObject().isOnlyIcon())
            {
                currentInput.getActionObject().setMode(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            else if (hasActionsOnlyIcon && currentInput.getActionObject().isOnlyIcon())
            {
                // The counter starts at 0 and the test allows 0, 1 and 2, so the first three
                // icon-only actions are always shown and later ones only if room. Example: icons
                // I1 to I4 give I1, I2 and I3 always and I4 if room.
                if (countActionsShowAlways <= 2)
                {
                    currentInput.getActionObject().setMode(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    countActionsShowAlways++;
                }
                else
                {
                    currentInput.getActionObject().setMode(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
    }

    /**
     * Counts the actions flagged as icon-only; addActionButton uses it to decide whether to
     * reassign modes.
     */
    private int getOnlyIconActions()
    {
        int count = 0;

        for (int i = 0; i < actionButtons.size(); i++)
        {
            WInputView actionButton = actionButtons.get(i);
            if (actionButton.getActionObject().isOnlyIcon())
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the live list, the same one _showActionButtons and refreshActionButton index into.
     */
    public ArrayList<WInputView> getActionButtons()
    {
        return actionButtons;
    }

    /**
     * Null after destroy.
     */
    public ViewGroup getFormLayout()
    {
        return formLayout;
    }

    public ViewGroup getFooterFormLayout()
    {
        return footerFormLayout;
    }

    /**
     * Adds the list's view to formLayout, which must not be null; the height cap applies only when
     * the form is already in GuiHandler's stack.
     */
    public void addViewList(View list, WListComponentView obj)
    {
        getFormLayout().addView(list);
        // Forms not yet in the stack get their list heights capped by show, when the body is not
        // made of inputs only.
        boolean isFormVisible = GuiHandler.getInstance().isFormInsideStack(this);
        if (isFormVisible)
        {
            setMaxHeightToListComponentView(obj, getMaxHeightForListComponentView());
        }
    }

    private void developerMode()
    {
        int numOfChild = formLayout.getChildCount();
        new ArrayList<View>();
        for (int i = 0; i < numOfChild; i++)
        {
            formLayout.getChildAt(i);
        }
    }
}
