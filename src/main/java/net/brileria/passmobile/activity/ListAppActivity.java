/*
 * Lists the company's mobile apps, and lets the user open an app, uninstall it or refresh the list
 * from the server. onCreate sets up the toolbar, the side menu and an AppAdapter filled with the
 * installed apps, and fetches the remote list only when none are installed. Each time the screen
 * becomes visible, onStart chooses between the union list and the installed list, checks whether
 * the installation is blocked and may launch a favourite app. A refresh passes through
 * AppManager's network checks; a worker thread then merges the local and remote lists, saves them
 * and hands the result back to the UI thread. A tap stores the chosen app in AppManager and opens
 * InnerAppActivity; a long tap offers to uninstall it.
 */
package net.brileria.passmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalConnessionePredefinita;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.global.manuale.GlobalCartellaMobile;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuExecutor;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;
import net.brileria.passmobile.net.MSxRequest;
import net.brileria.passmobile.net.MSxResponse;

/**
 * Much of the state lives in the AppManager singleton, not here: the current company, the selected
 * app and the installed and union app lists. The activity registers itself there in onCreate and
 * with GuiHandler in onStart.
 */
public class ListAppActivity extends AppCompatActivity {
    private static final String LOG_TAG = "PM_ListAppActivity";
    private Toolbar appToolbar;
    private ImageView imageView;
    /**
     * Stays null if LeftMenuExecutor throws while it is being built in onCreate; the error is only
     * logged.
     */
    private LeftMenuExecutor _leftMenuNav;

    // Parametri in dp per configurare la struttura della lista di app
    public static final int ROW_IMG_MARGIN_TOP_DP = 16;
    /**
     * Margins around the logo of each row, in dp. getView converts them with GlobalUtils.dp2px
     * every time it builds a row.
     */
    public static final int ROW_IMG_MARGIN_BOTTOM_DP = 16;
    public static final int ROW_IMG_MARGIN_LEFT_DP = 16;
    public static final int ROW_IMG_MARGIN_RIGHT_DP = 16;

    public static final int ROW_STATETEXT_MARGIN_TOP_DP = 0;
    public static final int ROW_STATETEXT_MARGIN_BOTTOM_DP = 0;
    /**
     * Margins around the state text on the right of each row, in dp.
     */
    public static final int ROW_STATETEXT_MARGIN_LEFT_DP = 16;
    public static final int ROW_STATETEXT_MARGIN_RIGHT_DP = 16;

    /**
     * Used on API levels above M; the _INVERSE variants below are used on M and below.
     */
    public static final int ROW_APPNAME_TEXTAPPEARANCE = android.R.style.TextAppearance_Medium;
    public static final int ROW_APPCODE_TEXTAPPEARANCE = android.R.style.TextAppearance_Small;

    public static final int ROW_APPNAME_TEXTAPPEARANCE_INVERSE = android.R.style.TextAppearance_Medium_Inverse;
    public static final int ROW_APPCODE_TEXTAPPEARANCE_INVERSE = android.R.style.TextAppearance_Small_Inverse;


    /**
     * Created only when onCreate sees an AppManager state of 2 or above. The other methods that
     * use it rely on the same state check having passed.
     */
    private AppAdapter adapter;
    private ListView listView;
    /**
     * Progress shown in onStart while a favourite app starts. It is dismissed there only when
     * ControllaAppPreferita returns false.
     */
    ProgressView mProgressPreferita = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(LOG_TAG, "onCreate");

        setContentView(R.layout.activity_list_app);

        // Registering before the state check makes the activity known to AppManager even when
        // setup is skipped.
        AppManager.getInstance().setListAppActivity(this);
        // At state 2 or above the whole screen is built. Otherwise only the state is logged, and
        // onStart then shows the system error dialog and finishes the activity.
        if (AppManager.getInstance().getCurrentState() >= 2) {
            appToolbar = findViewById(R.id.toolbar);
            appToolbar.setTitle(GlobalInfo.APPMANAGER_NAME);
            setSupportActionBar(appToolbar);

            imageView = findViewById(R.id.listapp_imageview);
            listView = findViewById(R.id.listapp_listview);
            // mutate() keeps the alpha change off other users of the same launcher drawable. The
            // low alpha turns the icon into a faint watermark that shows through the transparent
            // list.
            Drawable listBackground =
                    getResources().getDrawable(R.mipmap.ic_launcher_2018_circle);
            listBackground.mutate().setAlpha(0x0A);
            listView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageDrawable(listBackground);

            // Definizione dell'oggetto adapter con lista ad array vuota
            final ArrayList<MSxInstallation.App> appList = new ArrayList<MSxInstallation.App>();
            // The cast in setList needs getApps() to return an ArrayList at run time, or a
            // ClassCastException is thrown. The same holds for every cast of an AppManager list to
            // ArrayList in this class.
            List<MSxInstallation.App> existentListApps =
                    AppManager.getInstance().getAzienda().getApps();
            // The adapter starts on the empty appList and is then switched to a copy of the
            // installed apps. onStart sets the list again, and decides whether positions refer to
            // the union list.
            adapter = new AppAdapter(this.getApplicationContext(), appList);
            adapter.setList((ArrayList<MSxInstallation.App>) existentListApps);

            listView.setAdapter(adapter);

            // A normal tap opens the app in local mode (isAppOnline false). The row's online
            // button calls the same handler with true.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleOnItemClickSelection(position, false);
                }

            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    handleOnItemLongClickSelection(position);
                    // Returning true consumes the long click, so the ListView does not also fire a
                    // normal item click.
                    return true;
                }
            });

            try {
                _leftMenuNav = new LeftMenuExecutor(this, R.id.drawerlayout, R.id.navview, R.id.toolbar);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore creazione Menu laterale a scomparsa: " + e.getMessage());
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }

            // A remote refresh starts automatically only when no app is installed. Otherwise the
            // user starts it from the toolbar refresh item.
            if (existentListApps.size() == 0)
                // Nessuna app locale: recupero della lista dal server
                refreshAppListWithChecks();
        }
        else {
            Log.e(LOG_TAG, "Stato: " + AppManager.getInstance().getCurrentState());
        }

        AppManager.getInstance().visualizzaMessaggioModificaPassword();


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, also when returning from InnerAppActivity, so the list and the
        // blocking checks are redone each time the screen becomes visible.
        GuiHandler.getInstance().setCurrentActivity(this);

        AppManager instanceAppManager = AppManager.getInstance();

        if (instanceAppManager.getCurrentState() >= 2) {
            // Reset della App nell'AppManager
            instanceAppManager.setApp(null);

            // Notifica del riempimento dell'adapter
            if (instanceAppManager.getAzienda().getUnionApps()!=null && instanceAppManager.getAzienda().getUnionApps().size() > 0) {
                // The union list wins whenever it is non-empty. In that case the adapter's
                // positions refer to getUnionApps() in handleOnItemClickSelection, and otherwise
                // to getApps().
                adapter.setList((ArrayList<MSxInstallation.App>)instanceAppManager.getAzienda().getUnionApps());
                adapter.setUseUnionList(true);
            } else {
                adapter.setList((ArrayList<MSxInstallation.App>) instanceAppManager.getAzienda().getApps());
                adapter.setUseUnionList(false);
            }

            // setList only replaces the adapter's copy, so this notify is needed for the ListView
            // to redraw.
            adapter.notifyDataSetChanged();

            // Controllo del blocco dell'installazione
            List<MSxInstallation.App> existentListApps =
                    instanceAppManager.getAzienda().getApps();
            // Blocking is checked only when at least one app is installed. If the flag is not
            // already set, checkIsInstallationScaduta(true) runs and the flag is read again, so an
            // expiry found now also shows the blocked dialog.
            if (existentListApps.size() > 0) {

                boolean isInstBloccata = instanceAppManager.isInstallationBloccata();
                if (!isInstBloccata) {
                    instanceAppManager.checkIsInstallationScaduta(true);
                    isInstBloccata = instanceAppManager.isInstallationBloccata();
                }
                if (isInstBloccata) {
                    instanceAppManager.showCheckStateInstallationBlockedDialog(null);
                }
            }

            // intercettazione avvio di una app preferita
            if(!instanceAppManager.isInstallationBloccata()) {
                // A favourite app is started automatically only when the installation is not
                // blocked, and the blocked flag is read again after the checks above.
                MSxInstallation.App exisAppList = instanceAppManager.getAppPreferita();
                if (exisAppList!=null){
                    mProgressPreferita = new ProgressView(this, this,
                            exisAppList.getNome(),
                            "caricamento in corso...");
                    mProgressPreferita.show();
                    // When ControllaAppPreferita returns false the progress is closed at once.
                    // When it returns true the progress stays on screen, because this method does
                    // not dismiss it.
                    if(!GlobalConnessionePredefinita.ControllaAppPreferita((ArrayList<MSxInstallation.App>) instanceAppManager.getAzienda().getApps(),this)){
                        mProgressPreferita.dismiss();
                    }
                }


            }


        } else {
            // Errore fatale
            Log.e(LOG_TAG, "Stato: " + instanceAppManager.getCurrentState());
            // Reached when the AppManager state is below 2; onCreate then left the adapter and
            // views unset.
            instanceAppManager.showSyserrDialogThenFinishActivity(this);
        }

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so Back does not simply finish this activity;
        // AppManager.esci() decides how to leave.
        AppManager.getInstance().esci();

    }

    @Override
    public void finish() {


        super.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Aggiunta di un item nativo per l'aggiornamento
        MenuItem item = menu.add(0, 1, 0, "Aggiorna");
        // The only item added has id 1, which onOptionsItemSelected maps to the refresh.
        // SHOW_AS_ACTION_ALWAYS keeps the icon on the toolbar instead of the overflow menu.
        item.setIcon(R.drawable.ic_refresh_black_24px);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Verifica e/o aggiornamento e flusso di configurazione
        boolean enableOnline = false;
        // Item id 1 is the refresh item created in onCreateOptionsMenu. The method returns true
        // for every item id.
        if (item.getItemId() == 1) {
            refreshAppListWithChecks();
        }
        // DEBUG: creazione automatica della realtà online
        else if (item.getItemId() == 2 && enableOnline) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String httpUrlString = "ws://appserver.example:8080/passonline/apol";
                    httpUrlString = httpUrlString.replace("wss://", "https://").replace("ws://", "http://");

                    MSxChannel.getInstance().getWebDeskSSLSocketFactory();

                    MSxResponse response = MSxChannel.getInstance().postUrlOnline(httpUrlString);
                    Log.e(LOG_TAG, "Risposta dal server PassMobile Online: " + response.toString());
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
        // DEBUG: download di una app
        else if (item.getItemId() == 3 && enableOnline) {
            MSxRequest req = new MSxRequest();
            String command = "GetAppSprixMobile";
            req.setCommand(command);
            req.setVersione(2);
            req.addArgument("SiglaAzienda", MSxChannel.getInstance().getSiglaAzienda());
            req.addArgument("Data", MSxChannel.getInstance().getDataAzienda());
            req.addArgument("CodiceApp", "912709RACORDPRO");

            String body = req.getJsonString();
            body.getBytes(Charset.forName("utf-8"));
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e(LOG_TAG, "onDestroy");
    }

    ////////////// Gestione della lista delle app remote

    private void refreshAppListWithChecks() {
        // Default refresh: standard progress title, no error callback, and a retry offered when
        // the network checks fail.
        refreshAppListWithChecks(null, null, true);
    }

    /**
     * Shows a progress view, then lets AppManager.execNetworkRequestWithChecks choose the next
     * step. If the network is available it runs refreshAppList, which closes the progress itself.
     * If not, it closes the progress and runs errorRunnable. If retry is enabled, it calls the
     * default overload again.
     */
    public void refreshAppListWithChecks(
            String title, final Runnable errorRunnable, boolean showRetry) {

        String progressTitle = "Controllo delle app mobile";
        // A null or empty title keeps the default "Controllo delle app mobile". The title is also
        // reused as the title of the empty-list dialog and of the error view.
        if (title!=null && title.length()>0)
            progressTitle = title;
        String progressMessage = "Controllo in corso...";
        final ProgressView progress = new ProgressView(this, this, progressTitle, progressMessage);
        progress.show();

        Runnable runnableNetworkOn = new Runnable() {
            @Override
            public void run() {
                refreshAppList(progress, errorRunnable);
            }
        };
        Runnable runnableNetworkOff = new Runnable() {
            @Override
            public void run() {
                progress.dismiss();

                if (errorRunnable != null)
                    errorRunnable.run();
            }
        };
        Runnable runnableRetry = null;
        // A retry always goes back through the no-argument overload, so it loses the caller's
        // title and errorRunnable and always offers a retry again.
        if (showRetry) {
            runnableRetry = new Runnable() {
                @Override
                public void run() {
                    refreshAppListWithChecks();
                }
            };
        }
        AppManager.getInstance().execNetworkRequestWithChecks(
                runnableNetworkOn, runnableNetworkOff, runnableRetry, showRetry);
    }

    /**
     * Does the network and database work on a new thread so the UI thread never blocks. Every
     * widget change is posted back with runOnUiThread. The progress passed in is always dismissed
     * on the UI thread, whether the work succeeds or fails.
     */
    private void refreshAppList(final ProgressView progress, final Runnable errorRunnable) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Recupero della lista delle app in locale
                List _localListaApp =
                        AppManager.getInstance().getLocalListApp();
                // Only failures from the remote fetch onwards, inside this try, are reported
                // through ErrorView. getLocalListApp runs before it.
                try {
                    // Recupero della lista delle app in remoto
                    List _remoteListaApp =
                            AppManager.getInstance().getRemoteListApp();

                    // Calcolo della lista di unione tra app locali e app remote
                    List _unionListaApp = new ArrayList<>();
                    // The local and remote lists are merged with "CodiceApp" and "ChkApp" as the
                    // field names. The result goes into the list passed as the last argument,
                    // which is created empty just before.
                    AppManager.getInstance().getUnionListaApp(
                            _localListaApp, _remoteListaApp, "CodiceApp", "ChkApp", _unionListaApp);

                    // Conversione della lista di unione in un elenco di App
                    final List<MSxInstallation.App> unionListApp =
                            AppManager.getInstance().MxDBObjectListToAppList(_unionListaApp);

                    // Aggiornamento della lista di app sul DB sincronizzando le informazioni remote
                    AppManager.getInstance().updateAndSaveAppRemoteChanges(unionListApp);

                    // The union list is stored in AppManager and the adapter is switched to union
                    // mode in the same UI step, so that tap positions and the list on screen
                    // match.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppManager.getInstance().getAzienda().setUnionApps(unionListApp);
                            // Risottometto l'adapter e riapplico le modifiche alla ListView
                            adapter.setList((ArrayList<MSxInstallation.App>) unionListApp);
                            adapter.setUseUnionList(true);

                            adapter.notifyDataSetChanged();
                            progress.dismiss();


                            // An empty merge result still replaces the list on screen. The user is
                            // then told that no mobile app is available, under the progress title.
                            if (unionListApp.size() == 0) {
                                    DialogView dialogEmptyList = new DialogView(ListAppActivity.this,
                                            progress.getTitle(),
                                            "Nessuna app mobile disponibile",
                                            true, true);
                                    dialogEmptyList.show();
                            }

                        }
                    });

                } catch (final Exception e) {
                    // Any exception is turned into an ErrorView by AppManager. The caller's
                    // errorRunnable, when there is one, runs only after the user confirms that
                    // view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.dismiss();

                            Runnable okRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (errorRunnable != null)
                                        errorRunnable.run();
                                }
                            };

                            String suffixTitle = progress.getTitle();
                            ErrorView ev = AppManager.getInstance()
                                    .createErrorViewForException(
                                            ListAppActivity.this, e, okRunnable, suffixTitle);
                            ev.show();
                        }
                    });
                }
            }
        });
        t.start();
    }


    /**
     * Clears the selection on every installed app, then marks the tapped app as selected. The app
     * comes from getApps() or getUnionApps(), following the adapter's union flag, at the same
     * position. This stays correct only while that AppManager list has the same order as the
     * adapter's copy.
     */
    public void handleOnItemClickSelection(int position, boolean isAppOnline) {

        // Recupero l'app selezionata e la comunico all'Appmanager
        MSxInstallation.Azienda currentAz = AppManager.getInstance().getAzienda();

        // Reset delle selection
        for (int j = 0; j < currentAz.getApps().size(); j++) {
            ((MSxInstallation.App) currentAz.getApps().get(j)).setSelected(false);
        }

        MSxInstallation.App appSelected = null;

        if (!adapter.useUnionList()) {
            appSelected = (MSxInstallation.App) currentAz.getApps().get(position);
            appSelected.setSelected(true);
        } else {
            appSelected = (MSxInstallation.App) currentAz.getUnionApps().get(position);
            appSelected.setSelected(true);
        }
        // Records whether the app was opened from the row's online button (true) or from a normal
        // tap (false).
        appSelected.isOnline = isAppOnline;

        // AppManager's channel update and path creation run after setApp, and the settings are
        // saved before InnerAppActivity starts.
        AppManager.getInstance().setApp(appSelected);
        AppManager.getInstance().updateChannel();
        AppManager.getInstance().createPaths();

        // A failed save is reported, and InnerAppActivity is not started.
        try {
            AppManager.getInstance().saveInstInfoToFile();
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveInstInfoToFile", e);
            new ErrorView(this, "Errore", e.getMessage()).show();
            return;
        }

        // Reached only after the save has succeeded.
        Intent i = new Intent(this, InnerAppActivity.class);
        startActivity(i);
    }

    /**
     * Reads the adapter's own copy of the list, so the position always matches the row that was
     * long-pressed. The uninstall dialog opens only for apps whose getAppIndexInAppList index is
     * not -1; a long press on any other row does nothing.
     */
    public void handleOnItemLongClickSelection(int position) {
        List<MSxInstallation.App> existentListApps =
                adapter.getList();
        MSxInstallation.App selectedApp =
                existentListApps.get(position);

        if (AppManager.getInstance().getAppIndexInAppList(selectedApp) != -1) {
            String message = "";
            if (selectedApp.isBloccata()) {
                message += "'" + selectedApp.getNome() + "' è in stato bloccato (" +
                        selectedApp.getMotivoBlocco() + ").\n\n";
            }
            // The message always asks for confirmation. When the app is blocked, the block reason
            // comes first, separated by a blank line.
            message += "Disinstallare '" + selectedApp.getNome() + "' (versione " +
                    GlobalInfo.getAppVersionForUser(selectedApp.getVersione()) + ")?";
            DialogView delDialog = new DialogView(this,
                    "Disinstallazione",
                    message,
                    false, false);
            delDialog.setPositiveButton("Disinstalla", new Runnable() {
                @Override
                public void run() {
                    // The path is the download folder plus the app code in lower case; for
                    // example, code "ABC" gives <download dir>/abc.
                    String appToDeletePath =
                            MSxChannel.getInstance()._appDownloadDirPath +
                                    File.separator + selectedApp.getCodice().toLowerCase();
                    AppManager.getInstance().disinstallaApp(
                            appToDeletePath, selectedApp);

                    // Aggiornamento della visualizzazione
                    if (!adapter.useUnionList()) {
                        adapter.setList(
                                (ArrayList<MSxInstallation.App>) AppManager.
                                        getInstance().getAzienda().getApps());
                    } else {
                        adapter.setList(
                                (ArrayList<MSxInstallation.App>) AppManager.
                                        getInstance().getAzienda().getUnionApps());
                    }
                    // After the uninstall the adapter is loaded again from the list that matches
                    // its union flag, so the uninstalled app disappears from the display. The flag
                    // itself does not change.
                    adapter.notifyDataSetChanged();
                }
            });
            // Cancel does nothing more than close the dialog.
            delDialog.setNegativeButton("Annulla", new Runnable() {
                @Override
                public void run() {
                }
            });
            delDialog.show();
        }

    }
    ////////////// Adapter utilizzato per popolare la lista con le app disponibili e con le loro status

    private class AppAdapter extends ArrayAdapter<MSxInstallation.App> {

        /**
         * ArrayAdapter keeps the list passed to its constructor, but setList replaces this field
         * with a new copy. getCount and getItem are overridden to read this field, so the base
         * class's list is never used after the first setList.
         */
        private ArrayList<MSxInstallation.App> appList;
        private Context context;
        /**
         * Tells handleOnItemClickSelection whether positions index the union list (true) or the
         * installed list (false).
         */
        private boolean _useUnionList = false;

        public AppAdapter(Context context, ArrayList<MSxInstallation.App> appList) {
            // The resource id 0 is never inflated, because getView builds every row in code.
            super(context, 0, appList);
            this.appList = appList;
            this.context = context;
        }

        @Override
        public int getCount() {
            // La dimensione della lista è uguale al numero di App elencate
            return appList.size();
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            // Each call builds a new row, and convertView is not reused. The row holds, in order:
            // logo, name and code column, the optional online button, and the state text.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams layoutlp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutlp);

            layout.setBackgroundColor(Color.TRANSPARENT);

            ImageView logo = new ImageView(context);
            logo.setImageResource(R.mipmap.ic_launcher_2018_circle);
            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageLp.setMargins(
                    GlobalUtils.dp2px(context, ROW_IMG_MARGIN_LEFT_DP),
                    GlobalUtils.dp2px(context, ROW_IMG_MARGIN_TOP_DP),
                    GlobalUtils.dp2px(context, ROW_IMG_MARGIN_RIGHT_DP),
                    GlobalUtils.dp2px(context, ROW_IMG_MARGIN_BOTTOM_DP));
            imageLp.gravity = Gravity.CENTER_VERTICAL;
            logo.setLayoutParams(imageLp);
            layout.addView(logo);

            MSxInstallation.App riga = getItem(i);
            // When GlobalCartellaMobile returns a file path for the app, that image replaces the
            // default logo.
            String url = GlobalCartellaMobile.getImageListaApp(riga);
            if (url != null) {
                // Immagine personalizzata della app alle dimensioni del logo predefinito
                int width = logo.getDrawable().getIntrinsicWidth();

                // The width is read from the default launcher icon before it is replaced. Width
                // and height are both set to that value, so the custom bitmap is square and the
                // same size as the default icon.
                logo.setImageBitmap(BitmapFactory.decodeFile(url));
                logo.getLayoutParams().width = width;
                logo.getLayoutParams().height = width;
            }

            LinearLayout layoutLabels = new LinearLayout(context);
            LinearLayout.LayoutParams layoutLabelp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layoutLabels.setOrientation(LinearLayout.VERTICAL);
            // Weight 1 lets the name and code column take the width that the logo, the button and
            // the state text leave free.
            layoutLabelp.weight = 1f;
            layoutLabelp.gravity = Gravity.CENTER_VERTICAL;
            layoutLabels.setGravity(Gravity.CENTER_VERTICAL);
            layoutLabels.setLayoutParams(layoutLabelp);

            TextView appNameTv = new TextView(context);
            appNameTv.setText(riga.getNome());
            // On API levels up to and including M the _INVERSE text styles are used; on later
            // levels the normal ones.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                appNameTv.setTextAppearance(
                        ListAppActivity.this.getApplicationContext(), ROW_APPNAME_TEXTAPPEARANCE_INVERSE);
            } else {
                appNameTv.setTextAppearance(
                        ListAppActivity.this.getApplicationContext(), ROW_APPNAME_TEXTAPPEARANCE);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            appNameTv.setLayoutParams(lp);
            layoutLabels.addView(appNameTv);

            TextView appCodiceTv = new TextView(context);
            appCodiceTv.setText(riga.getCodice());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                appCodiceTv.setTextAppearance(
                        ListAppActivity.this.getApplicationContext(), ROW_APPCODE_TEXTAPPEARANCE_INVERSE);
            } else {
                appCodiceTv.setTextAppearance(
                        ListAppActivity.this.getApplicationContext(), ROW_APPCODE_TEXTAPPEARANCE);
            }

            appCodiceTv.setLayoutParams(lp);
            layoutLabels.addView(appCodiceTv);

            layout.addView(layoutLabels);

            TextView appStatoTv = new TextView(context);

            // The suffix ends with a dot character; the span further down colours only that last
            // character.
            String postfix = "   " + '\u25CF'; // simbolo del pallino nero
            String stateDesc = "";
            int color = 0;
            boolean showState = true;
            // State 1 sets showState to false, which only keeps the "Bloccata" override from
            // applying; the state description is still shown. States 2 and 3 keep the dot and give
            // it a colour. State 4 drops the dot, so nothing is coloured. For any other value the
            // dot stays, with color 0, the transparent colour.
            switch (riga.getState()) {
                case 1:
                    showState = false;
                    color = Color.parseColor("#F44336");
                    break;
                case 2:
                    showState = true;
                    color = Color.parseColor("#FFEB3B");
                    break;
                case 3:
                    showState = true;
                    color = Color.parseColor("#4CAF50");
                    break;
                case 4:
                    showState = true;
                    postfix = "";
                    break;
            }

            // Example: state 2 with description "X" gives "X   " followed by the dot, and the dot
            // gets the colour set for case 2.
            stateDesc =
                    riga.getStateDescription() + postfix;

            // A blocked app whose state is not 1 shows "Bloccata" plus the dot, in the same colour
            // as state 1, in place of its description.
            if (riga.isBloccata() && showState) {
                stateDesc = "Bloccata" + postfix;
                color = Color.parseColor("#F44336");
                if (riga.motivoBlocco.length()>0) {
                }
            }


            Spannable stateSpannable = new SpannableString(stateDesc);
            // The span runs from length-1 to length, so only the dot is coloured. The rest of the
            // text stays gray.
            if (postfix.length() > 0) {
                stateSpannable.setSpan(new ForegroundColorSpan(color), stateDesc.length() - 1, stateDesc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            appStatoTv.setText(stateSpannable);
            appStatoTv.setTextColor(Color.GRAY);

            // The online button appears only when the GlobalSettings flag is set. It is added
            // before the state text, so it sits between the labels and the state.
            if (GlobalSettings.isGestioneAppOnlineAbilitata) {
                Button eseguiAppOnline = new Button(context);
                eseguiAppOnline.setText(">");
                eseguiAppOnline.setBackgroundColor(Color.LTGRAY);
                // A focusable child in a row keeps the ListView from getting row clicks. Making
                // the button non-focusable keeps the normal tap and long tap working.
                eseguiAppOnline.setFocusable(false);
                LinearLayout.LayoutParams eseguiAppOnlineLp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                eseguiAppOnlineLp.gravity = Gravity.CENTER_VERTICAL;
                eseguiAppOnline.setLayoutParams(eseguiAppOnlineLp);
                layout.addView(eseguiAppOnline);

                eseguiAppOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the row position captured by getView. It opens the same app as a
                        // normal tap, but with isAppOnline set to true.
                        handleOnItemClickSelection(i, true);
                    }
                });
            }

            LinearLayout.LayoutParams appStatoParam = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            appStatoParam.gravity = Gravity.CENTER;
            appStatoParam.setMargins(
                    GlobalUtils.dp2px(context, ROW_STATETEXT_MARGIN_LEFT_DP),
                    GlobalUtils.dp2px(context, ROW_STATETEXT_MARGIN_TOP_DP),
                    GlobalUtils.dp2px(context, ROW_STATETEXT_MARGIN_RIGHT_DP),
                    GlobalUtils.dp2px(context, ROW_STATETEXT_MARGIN_BOTTOM_DP));
            appStatoTv.setLayoutParams(appStatoParam);
            layout.addView(appStatoTv);

            return layout;
        }

        /**
         * Reads the adapter's own copy. An index outside 0 to size-1 throws
         * IndexOutOfBoundsException.
         */
        @Override
        public MSxInstallation.App getItem(int i) {
            // estrazione dell'i-esimo elemento
            return appList.get(i);
        }

        /**
         * Copies the elements one by one, so later changes to the source list show up only after
         * the next setList call. A null list throws a NullPointerException. Callers must call
         * notifyDataSetChanged afterwards.
         */
        public void setList(ArrayList<MSxInstallation.App> list) {
            this.appList = new ArrayList<MSxInstallation.App>();
            for (int i = 0; i < list.size(); i++) {
                this.appList.add(list.get(i));
            }
        }

        /**
         * Returns the internal copy itself, so a change made through it changes what the adapter
         * shows.
         */
        public ArrayList<MSxInstallation.App> getList() {
            return this.appList;
        }

        public void setUseUnionList(boolean b) {
            _useUnionList = b;
        }

        public boolean useUnionList() {
            return _useUnionList;
        }
    }

}
