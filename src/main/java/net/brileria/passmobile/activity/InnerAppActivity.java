/*
 * Hosts the inner app: on first creation it clears the app fields in GlobalInfo and uses
 * AppManager to run an installed offline app after its block, expiry and remote checks, to install
 * and then sync a new one, to uninstall and exit, or to run the app online. It then builds the
 * toolbar, the side drawer, the form container with the logo and a footer button bar, which other
 * code reaches through the getters. Back presses and toolbar actions go to GuiHandler, which this
 * activity registers with in onCreate and onStart. Barcode scan results go to GestioneBarcode,
 * while image picks from camera, gallery or storage are turned into file paths and stored in the
 * static MxIntent before its end runnable runs. The activity also registers itself as an MxRuntime
 * info handle and answers the "_TIPO$" property.
 */
package net.brileria.passmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.FileOutputStream;
import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.Barcode.GestioneBarcode;
import net.brileria.passmobile.GPS.ManagerGPS;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxIntent;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GestioneInputAdattati;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.ButtonBarView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuInnerApp;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.gui.WFormView;

/**
 * Implements MxRuntime.Prop so the runtime can query properties through getProp and setProp.
 */
public class InnerAppActivity extends AppCompatActivity implements MxRuntime.Prop {

    public static final int INTENT_REQUEST_BAR_CODE = 100;

    /**
     * Request codes 1 to 3 are matched in onActivityResultWithSynch; any other code that the
     * barcode parser does not claim falls into its default branch, which throws.
     */
    public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_FOTOCAMERA = 1;
    public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_GALLERIA = 2;
    public static final int INTENT_REQUEST_CODE_ACQUISIZIONE_DA_SDCARD = 3;

    /**
     * Drawable resource ids paired by suffix with the request codes above: camera, gallery and
     * memory card.
     */
    public static final int INTENT_ICO_ACQUISIZIONE_DA_FOTOCAMERA = R.drawable.ic_photo_camera_black_24px;
    public static final int INTENT_ICO_ACQUISIZIONE_DA_GALLERIA = R.drawable.ic_photo_library_black_24px;
    public static final int INTENT_ICO_ACQUISIZIONE_DA_SDCARD = R.drawable.ic_sd_storage_black_24px;

    public static final String INTENT_NAME_ACQUISIZIONE_DA_FOTOCAMERA = "Fotocamera";
    public static final String INTENT_NAME_ACQUISIZIONE_DA_GALLERIA = "Galleria";
    public static final String INTENT_NAME_ACQUISIZIONE_DA_SDCARD = "Scheda di memoria";

    // Margins for the Brileria logo in the center of its layout
    public static final int LOGO_LEFT_MARGIN_DP = 16;
    public static final int LOGO_TOP_MARGIN_DP = 0;
    public static final int LOGO_RIGHT_MARGIN_DP = 16;
    public static final int LOGO_BOTTOM_MARGIN_DP = 0;

    // Codici per la richiesta dei permessi
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1;

    private static final String LOG_TAG = "INNER_APP_ACTIVITY";
    /**
     * A single static instance shared by every instance of this activity: the invocation intent
     * read back for camera results and the return values written in onActivityResultWithSynch all
     * live here, so overlapping requests share one object.
     */
    private static MxIntent m_intentWithReturn = new MxIntent();
    /**
     * Only written and read through setblockOutEvent, resetblockOutEvent and isblockOutEvent;
     * nothing else in this class acts on it.
     */
    private boolean mblockOutEvent = false;


    private Toolbar _toolbarActionBar;
    private ImageView _logoImage;
    private LeftMenuInnerApp _leftMenuInnerApp;
    private DrawerLayout _drawerLayout;
    /**
     * Kept in step with the drawer by the DrawerListener registered in onCreate and exposed
     * through isDrawerLayoutOpened.
     */
    private boolean _isDrawerLayoutOpened = false;
    private LinearLayout _layoutForForm;
    private LinearLayout _footerButtonBarWithDivider;
    private LinearLayout _footerButtonBar;
    private ButtonBarView _footerButtonBarView;
    private Menu _actionMenu;


    /**
     * Set to true in onMenuOpened; this class does not read it or clear it.
     */
    private Boolean isOverflowIconClicked = false;
    /**
     * Id of the runtime info handle whose _object is this activity; 0 means no handle is held.
     */
    private int _infoHandleId = 0;


    /**
     * Looks the handle up by id and removes it only if the runtime still has it; the id is reset
     * to 0 either way, so a second call does nothing.
     */
    public void removeHandleInfo() {
        if (_infoHandleId != 0) {
            Handle handle = MxRuntime.getRuntime().getHandleById(_infoHandleId);
            if (handle != null)
                MxRuntime.getRuntime().removeHandle(handle);
            _infoHandleId = 0;
        }
    }
    /**
     * Drops any earlier handle first so at most one is held; if createInfoHandle returns null the
     * id stays 0 and no handle points at this activity.
     */
    private void createHandleInfo() {
        if (_infoHandleId != 0)
            removeHandleInfo();
        Handle handle = MxRuntime.getRuntime().createInfoHandle();
        if (handle != null) {
            handle._object = this;
            _infoHandleId = handle._id;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered before the layout is built, so the runtime can reach the activity while the
        // app start sequence below runs.
        createHandleInfo();

        Log.e("InnerAppActivity", "onCreate");
        setContentView(R.layout.activity_inner_app);

        // Must happen before the start sequence, because the install callback and the error
        // details dialog fetch the activity through
        // GuiHandler.getInstance().getInnerAppActivity().
        GuiHandler.getInstance().setInnerAppActivity(this);


        if (GlobalSettings.INNER_APP_ACTIVITY_INITIALIZED == false) {

            // Resetto gli oggetti della classe GlobalInfo
            String defaultStringValue = "";
            // Clears the app identity and script lists, so nothing from an app run earlier in the
            // process survives; setTitle below shows whatever APP_NAME holds once the start
            // sequence has finished.
            GlobalInfo.APP_NAME = defaultStringValue;
            GlobalInfo.APP_VERSION = defaultStringValue;
            GlobalInfo.APP_PROD = defaultStringValue;
            GlobalInfo.APP_CODE = defaultStringValue;
            GlobalInfo.APP_CHK = defaultStringValue;
            GlobalInfo.SPRIX_NAME_LIST = new ArrayList<String>();
            GlobalInfo.SPRIX_FILE_NAME_LIST = new ArrayList<String>();
            GlobalInfo.CURRENT_SPRIX_NAME = "";
            GlobalInfo.CURRENT_SPRIX_FILE_NAME = "";
            GlobalInfo.EXTSPRIX_NAME_LIST = new ArrayList<String>();
            GlobalInfo.EXTSPRIX_FILE_NAME_LIST = new ArrayList<String>();
            GlobalInfo.EXTCOLLAGE_NAME_LIST = new ArrayList<String>();
            GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST = new ArrayList<String>();

            // Esegui la App
            try {
                if (AppManager.getInstance().isAppOffline()) {
                    AppManager.getInstance().inizializzaApp();
                    boolean aggiornaApp = AppManager.getInstance().isAppDaAggiornare();
                    boolean disinstallaApp = AppManager.getInstance().isAppDaDisinstallare();

                    // The block checks are chained: the expiry check runs only if the app is not
                    // already blocked, and the last-remote-check runs only if it is still not
                    // blocked. isAppBloccata is read again after each check because the check may
                    // block the app. Example: not blocked at first, then the expiry check blocks
                    // it, so bloccaApp becomes true, the remote check is skipped and
                    // warningControlloRemoto stays false.
                    if (AppManager.getInstance().isAppInstallata()) {
                        boolean ripristinaApp = AppManager.getInstance().isAppDaInstallare();

                        boolean bloccaApp = AppManager.getInstance().isAppBloccata();
                        boolean warningControlloRemoto = false;

                        if (!bloccaApp)
                        {
                            AppManager.getInstance().checkIsAppScaduta(true);
                            bloccaApp = AppManager.getInstance().isAppBloccata();
                        }

                        if (!bloccaApp)
                        {
                            // A return value of 2 from the remote check is passed on as a warning
                            // rather than a block.
                            warningControlloRemoto = (AppManager.getInstance().checkAppUltimoControllo(true) == 2);
                            bloccaApp = AppManager.getInstance().isAppBloccata();
                        }

                        AppManager.getInstance().eseguiApp(aggiornaApp, disinstallaApp, ripristinaApp, bloccaApp, warningControlloRemoto);

                    } else {

                        // The app is not installed yet: unless it is marked for uninstall, it is
                        // installed, and the runnable then syncs it and fires the new-app event;
                        // otherwise its files under APP_PATH are removed and the app exits.
                        if (disinstallaApp == false) {
                            Runnable afterInstallOkRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Sincronizza
                                    final ProgressView progress = AppManager.getInstance().getSyncProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity());
                                    progress.show();
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            controlloApp.getInstance().eseguiEventoNuovaApp();
                                        }
                                    };
                                    AppManager.getInstance().syncApp(r, progress);
                                }
                            };
                            AppManager.getInstance().installaApp(afterInstallOkRunnable);
                        } else {
                            AppManager.getInstance().disinstallaApp(GlobalSettings.APP_PATH, AppManager.getInstance().getApp());
                            AppManager.getInstance().esciApp();
                        }
                    }
                } else {
                    // Inizializza e esegui App online
                    AppManager.getInstance().inizializzaApp();
                    AppManager.getInstance().eseguiAppOnline();
                }
            } catch (Exception e) {
                // A final copy so the anonymous details runnable can capture the exception.
                final Exception e2 = e;
                // Any failure of the start sequence ends in an error dialog; OK finishes the
                // activity, and Details opens a second dialog with the full stack trace whose OK
                // also finishes it.
                ErrorView ev = new ErrorView(this, "Errore", e.getMessage());
                ev.setOKRunnable(new Runnable() {
                    @Override
                    public void run() {
                        InnerAppActivity.this.finish();
                    }
                });
                ev.setDetailsRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ErrorView evDet = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Dettaglio", Log.getStackTraceString(e2));
                        evDet.setOKRunnable(new Runnable() {
                            @Override
                            public void run() {
                                InnerAppActivity.this.finish();
                            }
                        });
                        evDet.show();
                    }
                });
                ev.show();
            }
        }

        setTitle(GlobalInfo.APP_NAME);

        // ToolBar
        _toolbarActionBar = (Toolbar) findViewById(R.id._toolbarActionBar);
        setSupportActionBar(_toolbarActionBar);

        // Elaborazione e assegnazione colori gestione GUI
        GuiHandler.getInstance().setColors();

        // DrawerLayout e DrawerListener
        _drawerLayout = (DrawerLayout)this.findViewById(R.id.drawerLayout);
        _drawerLayout.openDrawer(3);
        // While the drawer is open, the form container blocks focus for all its descendants so
        // fields behind the drawer cannot take input, and its previous focusability is restored on
        // close. _layoutForForm is assigned only after this listener, which works because the
        // callbacks fire later; any exception is only logged.
        _drawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {
                    // Holds the form container's focusability from onDrawerOpened until
                    // onDrawerClosed restores it.
                    private int _oldDescendantFocusability;
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {}

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        Log.e("INNER_APP_ACTIVITY", "onDrawerOpened");
                        _isDrawerLayoutOpened = true;
                        try {
                            _oldDescendantFocusability = _layoutForForm.getDescendantFocusability();
                            _layoutForForm.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            GlobalUtils.hideSoftKeyboard(InnerAppActivity.this, drawerView);
                        } catch (Exception e) {
                            Log.e("INNER_APP_ACTIVITY", "Exception onDrawerOpened: " + e.getMessage());
                        }

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        Log.e("INNER_APP_ACTIVITY", "onDrawerClosed");
                        _isDrawerLayoutOpened = false;
                        try {
                            _layoutForForm.setDescendantFocusability(_oldDescendantFocusability);
                            GlobalUtils.hideSoftKeyboard(InnerAppActivity.this, drawerView);
                        } catch (Exception e) {
                            Log.e("INNER_APP_ACTIVITY", "Exception onDrawerClosed: " + e.getMessage());
                        }

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {}
                }
        );

        // Elemento per il contenimento della form da visualizzare
        _layoutForForm = (LinearLayout) findViewById(R.id.layoutForForm);

        // Menu laterale
        createLeftMenu();

        // Welcome Image
        _logoImage = new ImageView(getApplicationContext());
        // The logo fills the form container and is centred with dp margins. Gravity and margins
        // are set on lip after setLayoutParams, and they still apply because the view holds the
        // same params object and the view is added afterwards.
        LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _logoImage.setLayoutParams(lip);
        _logoImage.setImageResource(R.drawable.logopassepartout);
        lip.gravity = Gravity.CENTER;
        lip.setMargins(GlobalUtils.dp2px(this, LOGO_LEFT_MARGIN_DP), GlobalUtils.dp2px(this, LOGO_TOP_MARGIN_DP), GlobalUtils.dp2px(this, LOGO_RIGHT_MARGIN_DP), GlobalUtils.dp2px(this, LOGO_BOTTOM_MARGIN_DP));
        _layoutForForm.addView(_logoImage);

        // Set background _layoutForForm -- PROVVISORIO QUANDO SI AVVIA L'APPLICAZIONE (BIANCO)
        _layoutForForm.setBackgroundColor(Color.WHITE);

        // Logger
        _layoutForForm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("INNER_APP_ACTIVITY", "Layout Form ha il focus");
                } else {
                    Log.e("INNER_APP_ACTIVITY", "Layout Form non ha il focus");
                }
            }
        });

        // Footer Button Bar

        // Con divisore
        _footerButtonBarWithDivider = (LinearLayout) findViewById(R.id.footerButtonBarWithDivider);
        // _footerButtonBarWithDivider must be looked up before this call, since
        // setFooterButtonBarVisible dereferences it; the bar stays hidden until other code shows
        // it.
        setFooterButtonBarVisible(false);

        _footerButtonBar = (LinearLayout) findViewById(R.id.footerButtonBar);
        // A divider 1 dp high, in the footer button bar colour, is inserted at index 0 so it sits
        // above the button bar inside the container that has the divider.
        FrameLayout footerButtonBarDivider = new FrameLayout(_footerButtonBar.getContext());
        int heightFooterButtonBarDivider = GlobalUtils.dp2px(_footerButtonBar.getContext(), 1);
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightFooterButtonBarDivider);
        footerButtonBarDivider.setLayoutParams(dividerLP);
        footerButtonBarDivider.setBackgroundColor(GuiHandler.COLOR_FORM_FOOTER_BUTTON_BAR);
        ViewCompat.getElevation(_toolbarActionBar);
        ViewCompat.setElevation(footerButtonBarDivider, 1);
        _footerButtonBarWithDivider.addView(footerButtonBarDivider, 0);

        // Button Bar
        ButtonBarView buttonBar = new ButtonBarView(_footerButtonBar.getContext(), true);
        _footerButtonBar.addView(buttonBar.getLayout());
        _footerButtonBarView = buttonBar;


        // Dichiarazione dello stato della App
        AppManager.getInstance().setIsUserAtHome(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
                // Only the first grant result is checked, and only for request code 10
                // (ManagerGPS.REQUEST_ID).
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permesso OTTENUTO
                    ManagerGPS.getInstance().permessoOttenuto();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Aggiorna le informazioni in input
        GestioneInputAdattati.getInstance().aggiornaInput();

        super.onConfigurationChanged(newConfig);

        Log.e("INNER_APP_ACTIVITY", "onConfigurationChanged. Orientation: " + newConfig.orientation + " (1 = PORTRAIT, 2 = LANDSCAPE)");

        // Resources.getSystem() gives the metrics of the whole display, not this window; the
        // values are only logged.
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        Log.e("INNER_APP_ACTIVITY", "Screen w x h: " + screenWidth + " x " + screenHeight);

    }

    /**
     * Every path ends in the default dispatch, so touches reach the views unchanged whatever the
     * flag holds.
     */
    private static final boolean INTERCEPT_TOUCH_EVENT = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (INTERCEPT_TOUCH_EVENT) {

            boolean dispatchEvent = true;

            if (dispatchEvent) {
                return super.dispatchTouchEvent(event);
            } else {
                return true;
            }
        }
        else {
            return super.dispatchTouchEvent(event);
        }
    }


    /**
     * As with touches, every key event goes to the default dispatch on each path.
     */
    private static final boolean INTERCEPT_KEY_EVENT = false;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (INTERCEPT_KEY_EVENT) {
            boolean dispatchEvent = true;

            if (dispatchEvent)
                return super.dispatchKeyEvent(event);
            else
                return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Walks the whole subtree depth first, clearing focusable on every descendant but not on vg
     * itself; unlike enableFocusable it leaves focusableInTouchMode as it was.
     */
    private void disableFocusable(ViewGroup vg) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            Log.e(GlobalInfo.APPMANAGER_NAME, "Disabilitazione focus: " + child);
            child.setFocusable(false);
            if (child instanceof ViewGroup)
                disableFocusable((ViewGroup) child);
        }
    }

    /**
     * Mirror of disableFocusable, except that it also sets focusableInTouchMode on every
     * descendant.
     */
    private void enableFocusable(ViewGroup vg) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            Log.e(GlobalInfo.APPMANAGER_NAME, "Abilitazione focus: " + child);
            child.setFocusable(true);
            child.setFocusableInTouchMode(true);
            if (child instanceof ViewGroup)
                enableFocusable((ViewGroup) child);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Stored so other code can change the action items later through getActionMenu; returning
        // true lets the menu be shown.
        _actionMenu = menu;

        Log.e("INNER_APP_ACTIVITY", "Menu App Mobile: " + menu.getClass());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu is prepared, the current form is asked to show its action buttons;
        // with no form the menu stays as inflated.
        WFormView currentForm = GuiHandler.getInstance().getCurrentFormView();
        if (currentForm != null) {
            currentForm.showActionButtons();
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        isOverflowIconClicked = true;


        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Nothing happens unless some view has focus. Focus then moves to the form container, which is
     * made focusable in touch mode only long enough to take it, and the keyboard is hidden using
     * the view that held focus before.
     */
    public void clearFocus() {

        View viewWithFocus = GuiHandler.getInstance().getInnerAppActivity().getCurrentFocus();
        Log.e("PM_WInputView", "View with focus on touch: " + viewWithFocus);
        if (viewWithFocus != null) {
            Log.e("PM_WInputView", "isFocusable: " + viewWithFocus.isFocusable());
            Log.e("PM_WInputView", "isFocusableInTouchMode: " + viewWithFocus.isFocusableInTouchMode());
            View viewToFocus = GuiHandler.getInstance().getInnerAppActivity().findViewById(R.id.layoutForForm);
            viewToFocus.setFocusableInTouchMode(true);
            viewToFocus.requestFocus();
            viewToFocus.setFocusableInTouchMode(false);

            View viewWithFocusAfterClear = GuiHandler.getInstance().getInnerAppActivity().getCurrentFocus();
            Log.e("PM_WInputView", "View with focus after clear: " + viewWithFocusAfterClear);
            GlobalUtils.hideSoftKeyboard(GuiHandler.getInstance().getInnerAppActivity(), viewWithFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        id = item.getItemId();
        // The toolbar home item and the hardware back key (onBackPressed) both go to
        // GuiHandler.back(true); every other item id is forwarded to actionPushed together with
        // the item.
        if (id == android.R.id.home)
        {
            Log.e("INNER_APP_ACTIVITY", "BACK");
            GuiHandler.getInstance().back(true);
        }
        else {
            id = item.getItemId();
            GuiHandler.getInstance().actionPushed(id, item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Utilizzata per ricavare la dimensione minore tra larghezza e altezza dello schermo sul dispositivo (indipendentemente dall'orientamento).
     */
    public static int getScreenMinDimension(Activity activity) {
        // Example: a 1080 x 1920 display gives 1080 in both portrait and landscape, because the
        // smaller of the two sides is returned.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return Math.min(width, height);
    }

    public void setblockOutEvent() {

        mblockOutEvent = true;
    }

    public void resetblockOutEvent() {

        mblockOutEvent = false;
    }

    public boolean isblockOutEvent() {

        return mblockOutEvent;
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so the default back handling never finishes the
        // activity; GuiHandler decides what back does.
        GuiHandler.getInstance().back(true);

        Log.e("ACT", "OnBack pressed");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, separately from the
        // setInnerAppActivity registration in onCreate.
        GuiHandler.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void createLeftMenu() {
        // A failure is only logged, so _leftMenuInnerApp keeps its previous value, null on the
        // first call, and getLeftMenuInnerApp may return null.
        try {
            _leftMenuInnerApp = new LeftMenuInnerApp(this);
        } catch (Exception e) {
            Log.e("INNER_APP_ACTIVITY", "Errore creazione Menu laterale a scomparsa: " + e.getMessage());
            Log.e("INNER_APP_ACTIVITY", Log.getStackTraceString(e));
        }
    }

    public void vimsgMobileJava(long ltipo, String title, String sMsg, Runnable okRunnable)
    {
        // ltipo does not affect the dialog. Each pipe becomes a blank line, so "A|B" is shown as
        // "A", an empty line, then "B"; sMsg must not be null. A null okRunnable is replaced by
        // one that does nothing.
        String sMsgWithoutPipe = sMsg.replace("|" , "\n\n");
        ErrorView errorView = new ErrorView(this, title, sMsgWithoutPipe);
        if (okRunnable != null)
            errorView.setOKRunnable(okRunnable);
        else {
            errorView.setOKRunnable(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        errorView.show();
    }

    public void vimsgMobileJava(long ltipo, String sMsg)
    {
        Log.d("SPRIX java vimsg", sMsg);
        // Logs the message, then shows it with an empty title and an OK button that does nothing.
        vimsgMobileJava(ltipo, "", sMsg, null);
    }

    public void invokeLater(Runnable runnable)
    {

    }

    public void showCurrentDialog(Dialog dialog) {
        dialog.show();
    }

    public void dismissCurrentDialog(Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("InnerAppActivity", "onDestroy");
    }

    public Toolbar getToolbarActionBar() {

        return _toolbarActionBar;
    }

    public ImageView getLogoImage() {
        return _logoImage;
    }

    public LeftMenuInnerApp getLeftMenuInnerApp() {
        return _leftMenuInnerApp;
    }

    public DrawerLayout getDrawerLayout() {
        return _drawerLayout;
    }

    public boolean isDrawerLayoutOpened() {
        return _isDrawerLayoutOpened;
    }

    public LinearLayout getLayoutForForm() {
        return _layoutForForm;
    }

    public LinearLayout getFooterButtonBarWithDivider() {
        return _footerButtonBarWithDivider;
    }

    public LinearLayout getFooterButtonBar() {
        return _footerButtonBar;
    }


    /**
     * GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
     */
    public void setFooterButtonBarVisible(boolean b) {

        if (b)
            _footerButtonBarWithDivider.setVisibility(View.VISIBLE);
        else
            _footerButtonBarWithDivider.setVisibility(View.GONE);
    }

    public ButtonBarView getFooterButtonBarView() {
        return _footerButtonBarView;
    }

    public Menu getActionMenu() {
        return _actionMenu;
    }

    public static MxIntent getMxIntent() { return m_intentWithReturn; }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // IntentIntegrator returns null for results that are not its own scan, so those go to the
        // image handling below; a scan with null contents means the user cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() == null) {
                Log.d("MainActivity", "Cancelled scan");
            } else {
                GestioneBarcode.getInstance().setBarcode(result.getContents(), result.getFormatName());
            }
        }
        else {
            // Azioni per richieste con sincronizzazione
            onActivityResultWithSynch(requestCode, resultCode, data);
        }
    }

    private void onActivityResultWithSynch(int requestCode, int resultCode, Intent intent){

        // The result code and intent are stored before the switch, so they are set even when the
        // default branch throws.
        getMxIntent().setReturnIntentResultCode(resultCode);
        getMxIntent().setReturnIntent(intent);

        boolean isHandled = false;
        switch (requestCode) {
            case INTENT_REQUEST_CODE_ACQUISIZIONE_DA_FOTOCAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera returns no file in its result intent, so the path is read from
                    // the EXTRA_OUTPUT URI of the intent that started the request, kept in the
                    // shared MxIntent.
                    Intent invocationIntent = getMxIntent().getInvocationIntent();

                    Bundle extras = invocationIntent.getExtras();
                    Object oimageFilePath = extras.get(MediaStore.EXTRA_OUTPUT);
                    if (oimageFilePath != null && oimageFilePath instanceof Uri) {
                        Uri imageFilePath = (Uri)oimageFilePath;
                        String strImageFilePath = convertUriToFilePath(imageFilePath);
                        getMxIntent().setReturnIntentValue(strImageFilePath);
                        isHandled = true;
                    }
                }
                break;

            case INTENT_REQUEST_CODE_ACQUISIZIONE_DA_GALLERIA:
                // Gallery and memory card results carry the picked URI in the result intent's
                // data; a missing intent or URI leaves the return value unset.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        Uri imageFilePath = intent.getData();
                        if (imageFilePath != null) {
                            String strImageFilePath = convertUriToFilePath(imageFilePath);
                            getMxIntent().setReturnIntentValue(strImageFilePath);
                            isHandled = true;
                        }
                    }
                }
                break;

            case INTENT_REQUEST_CODE_ACQUISIZIONE_DA_SDCARD:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        Uri imageFilePath = intent.getData();
                        if (imageFilePath != null) {
                            String strImageFilePath = convertUriToFilePath(imageFilePath);
                            getMxIntent().setReturnIntentValue(strImageFilePath);
                            isHandled = true;
                        }
                    }
                }
                break;

            default:

                // An unknown request code still stores the file path when one came back, adds it
                // to the message, and then throws, so the end runnable is not run for it.
                String applicationName = "Applicazione esterna";
                String errorMessage = "Mancata gestione del risultato (richiesta = " + requestCode + ", risultato = " + resultCode + ", intent = " + intent + ")";
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        Uri imageFilePath = intent.getData();
                        if (imageFilePath != null) {
                            String strImageFilePath = convertUriToFilePath(imageFilePath);

                            errorMessage += "\n\nFile path:\n" + strImageFilePath;

                            getMxIntent().setReturnIntentValue(strImageFilePath);
                        }
                    }
                }

                throw new RuntimeException(applicationName + ". "+ errorMessage);
        }

        // Runs for all three known request codes, including cancelled or failed results, so the
        // end runnable must inspect the stored result code and value itself.
        getMxIntent().getEndRunnable().run();
    }

    private String convertUriToFilePath(Uri uri) {
        String imageFilePath = "";
        if (uri.toString().startsWith("file://")) {
            imageFilePath = uri.getPath();
        }
        else {
            if (uri.toString().startsWith("content://")) {
                imageFilePath = getFilePathFromContentUri(uri);
            }
            else {
                String uriString = uri.toString();
                int protocolEnd = uriString.indexOf("://");
                String protocol = protocolEnd >= 0 ? uriString.substring(0, protocolEnd) + "://" : uriString;
                throw new RuntimeException("Protocollo sconosciuto: " + protocol);
            }
        }

        return imageFilePath;
    }

    public String getFilePathFromContentUri(Uri uri) {
        ContentResolver cr = this.getContentResolver();
        // The URI string itself is the fallback result when the query returns no cursor, when the
        // row count is not exactly one, or when there is no DATA column.
        String imageFilePath = uri.toString();

        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor == null) {
            return imageFilePath;
        }
        // Only a single matching row is trusted; with zero rows or several rows the URI string is
        // returned unchanged.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            String columnForImageFilePath = MediaStore.Images.ImageColumns.DATA;
            int columnIndex = cursor.getColumnIndex(columnForImageFilePath);
            if (columnIndex != -1) {
                imageFilePath = cursor.getString(columnIndex);
            }
        }
        cursor.close();

        return imageFilePath;
    }

    private void saveBitmapToFile(Bitmap bitmap, String imageFilePath, Bitmap.CompressFormat compressFormat, int compressQuality) {
        try {
            String _imageFilePath;

            FileOutputStream out = null;
            // The extension is made to match the format: with PNG, "img" becomes "img.png"; with
            // any other format the image is written as JPEG, so "photo.jpeg" is kept while
            // "a.webp" becomes "a.webp.jpg". Any I/O error is rethrown wrapped in a
            // RuntimeException.
            if (compressFormat == Bitmap.CompressFormat.PNG) {
                if (imageFilePath.endsWith(".png"))
                    _imageFilePath = imageFilePath;
                else
                    _imageFilePath = imageFilePath + ".png";
                out = new FileOutputStream(_imageFilePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, compressQuality, out);
            }
            else {
                if (imageFilePath.endsWith(".jpg") || imageFilePath.endsWith(".jpeg"))
                    _imageFilePath = imageFilePath;
                else {
                    // Si assume che tutte le altre selezioni, basate sull'estensione, corrispondano all'opzione Bitmap.CompressFormat.JPEG
                    _imageFilePath = imageFilePath + ".jpg";
                }
                out = new FileOutputStream(_imageFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
            }

            out.flush();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object getProp(String propName, int propInd1, int propInd2, int propInd3) {

        // Only the exact name "_TIPO$" is recognised, giving "TABLET" or "PHONE"; the index
        // arguments are ignored, and any other name, or null, gives an empty string.
        if (propName != null && 0 == propName.compareTo("_TIPO$")) {
            return (GlobalUtils.isTablet(InnerAppActivity.this) == true) ? "TABLET" : "PHONE";
        }

        return "";
    }

    /**
     * Writes through the runtime have no effect on this activity.
     */
    @Override
    public void setProp(String propName, int propInd1, int propInd2, int propInd3, Object value) {
    }
}
