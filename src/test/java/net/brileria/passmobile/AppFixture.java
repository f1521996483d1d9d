package net.brileria.passmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import androidkeystore.AndroidKeyStoreProvider;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.gui.MConfigConnectionView;
import net.brileria.passmobile.net.MSxInstallation;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shared test fixture: the stand-in company server (stubs/server) on loopback, and the app
 * driven through its own screens as a user would: the connection form, the login form, the app
 * list, and the first open of the DEMO app, which installs and syncs it. The host's part (the
 * device's keystore and network, starting the next activity, running the main looper) is all it
 * adds. The app's singletons live as long as the JVM, so a test class (one JVM, see the pom) holds
 * one session: one test method that starts the app.
 */
public final class AppFixture {
    private static Process server;
    /** The stand-in's port and its data (a copy that tests may change), once {@link #startServer()} ran. */
    public static int port;
    public static Path serverData;
    /** The main screen, the app list and the open app, once started. */
    public static ActivityController<MainActivity> main;
    public static ActivityController<ListAppActivity> list;
    public static ActivityController<InnerAppActivity> app;

    private AppFixture() {
    }

    /** Starts the stand-in once per JVM on a free port, serving a copy of stubs/server/data ({@link #serverData}). */
    public static int startServer() throws Exception {
        if (server == null) {
            serverData = Paths.get("target", "server-data", "" + System.nanoTime());
            Files.createDirectories(serverData.getParent());
            try (Stream<Path> files = Files.walk(Paths.get("stubs", "server", "data"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, serverData.resolve(Paths.get("stubs", "server", "data").relativize(f).toString()));
                }
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/server/CompanyServer.java", "0", "target/keys/public.der",
                    serverData.toString(), serverData + "-store").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            port = Integer.parseInt(out.readLine().replace("PORT ", ""));
            Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        return port;
    }

    /** Stops the stand-in: the server becomes unreachable. */
    public static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** The launcher activity, created, started and resumed: the connection form. */
    public static MainActivity start() {
        host();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * Fills the connection form for a server of the user's own: Live off, and (after the long
     * press that shows it) Sicuro off, as the stand-in speaks plain http.
     */
    public static void fillConnection(MainActivity main, String address, String serverPort) {
        View form = main.findViewById(R.id.mainActivityScroll);
        tap(form, "Live");
        for (View v : views(form)) {
            if (v instanceof MConfigConnectionView) {
                v.performLongClick();
            }
        }
        CheckBox sicuro = (CheckBox) withText(form, "Sicuro");
        if (sicuro.isChecked()) {
            tap(form, "Sicuro");
        }
        field(form, "Indirizzo server PassMobile").setText(address);
        field(form, "Porta server PassMobile").setText(serverPort);
    }

    /** Fills the connection form and confirms it: the login form follows. */
    public static void connect(MainActivity main, String address, String serverPort) {
        fillConnection(main, address, serverPort);
        tap(main.findViewById(R.id.mainActivityScroll), "Conferma");
    }

    /** Fills the login form (user, system user, company) and confirms it, saving the password. */
    public static void login(MainActivity main, String user, String password) {
        View form = main.findViewById(R.id.mainActivityScroll);
        field(form, "Utente").setText(user);
        field(form, "Password").setText(password);
        field(form, "Utente sistema operativo").setText("server");
        field(form, "Password sistema operativo").setText("server");
        field(form, "Azienda").setText("DEM");
        tap(form, "Conferma");
        tapDialog("Salva");
    }

    /**
     * Connects to the stand-in as demo/demo and waits for the app list to come from the server. The
     * server grants no licence, so the list's check holds the blocked DEMO app back: the list shows
     * "Nessuna app mobile disponibile".
     */
    public static ActivityController<ListAppActivity> appList() throws Exception {
        connect(start(), "127.0.0.1", "" + startServer());
        login(main.get(), "demo", "demo");
        list = next(main.get(), ListAppActivity.class);
        idleUntil(() -> rows(list.get()) > 0 || dialogTexts().contains("Nessuna app mobile disponibile"));
        return list;
    }

    /**
     * Opens the DEMO app for the first time from just behind the list's licence check: the server's
     * list goes on as the list does with an app the check lets through (AppManager's union list),
     * then a tap on its row downloads, installs and syncs it. Ends on the open app, the sync report
     * closed.
     */
    public static InnerAppActivity installedApp() throws Exception {
        if (list == null) {
            appList();
        }
        for (Dialog d : visibleDialogs()) {
            d.cancel();
        }
        AppManager manager = AppManager.getInstance();
        List<MSxInstallation.App> apps = manager.MxDBObjectListToAppList(letThrough(manager.getRemoteListApp()));
        manager.updateAndSaveAppRemoteChanges(apps);
        manager.getAzienda().setUnionApps(apps);
        list.pause().stop().restart().start().resume();
        ListView rows = list.get().findViewById(R.id.listapp_listview);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        app = next(list.get(), InnerAppActivity.class);
        list.pause().stop();
        idleUntil(() -> dialogTexts().contains("Sincronizzazione terminata"));
        tapDialog("Ok");
        return app.get();
    }

    /**
     * Runs a module of the open app as the drawer does once its licence check lets it through
     * (LeftMenuInnerApp.pressBtnSprix): home first, then AppManager.eseguiSprix.
     */
    public static void runModule(InnerAppActivity app, String file) {
        String name = Character.toUpperCase(file.charAt(0)) + file.substring(1, file.length() - 3);
        GlobalInfo.CURRENT_SPRIX_NAME = name;
        GlobalInfo.CURRENT_SPRIX_FILE_NAME = file;
        app.getLeftMenuInnerApp().pressBtnHome(true, () -> {
            app.getSupportActionBar().setTitle(name);
            AppManager.getInstance().eseguiSprix(name, file, false, GlobalInfo.EXTCOLLAGE_NAME_LIST,
                    GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST, 1);
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the open app from its drawer ("Esci") and goes back to the app list. */
    public static ListAppActivity exitApp() {
        tapDrawer(app.get(), "Esci");
        assertTrue(app.get().isFinishing());
        app.pause().stop().destroy();
        return list.restart().start().resume().get();
    }

    /** The server's apps, marked by the union list's own check, which holds the blocked ones back. */
    private static List letThrough(List remote) {
        AppManager.getUnionListaApp(AppManager.getInstance().getLocalListApp(), remote, "CodiceApp", "ChkApp", new ArrayList<>());
        return remote;
    }

    // ------------------------------------------------------------------ the host's part

    /** The device as the app finds it: its keystore, and Wi-Fi connected. */
    public static void host() {
        AndroidKeyStoreProvider.install();
        setWifi(true);
    }

    /** The device's networks: Wi-Fi, connected or not, and mobile data off (Robolectric's own have no type names). */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Builds and shows the activity that {@code from} last started, as the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, its clock with the real one, until {@code done} holds (the app's network work runs on its own threads). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; dialogs: " + dialogTexts(), done.getAsBoolean());
    }

    // ------------------------------------------------------------------ what the user sees and touches

    public static int rows(ListAppActivity list) {
        ListView rows = list.findViewById(R.id.listapp_listview);
        return rows == null || rows.getAdapter() == null ? 0 : rows.getAdapter().getCount();
    }

    /** The first visible view under {@code root} whose text is {@code text}. */
    public static View withText(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return v;
            }
        }
        throw new AssertionError("no view \"" + text + "\" in " + texts(root));
    }

    public static void tap(View root, String text) {
        withText(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The input field that follows the label {@code label}. */
    public static EditText field(View root, String label) {
        View l = withText(root, label);
        ViewGroup parent = (ViewGroup) l.getParent();
        for (int i = parent.indexOfChild(l) + 1; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof EditText) {
                return (EditText) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no field after " + label);
    }

    public static List<Dialog> visibleDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Taps the view (button, row) {@code text} of the topmost dialog that has it. */
    public static void tapDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = visibleDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            for (View v : views(shown.get(i).getWindow().getDecorView())) {
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                    v.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" in the dialogs " + dialogTexts());
    }

    /**
     * Taps the drawer's item whose title starts with {@code title} (the drawer open or not), and
     * runs the frames of the drawer's closing animation, which Robolectric doesn't draw (a module's
     * item starts it once the drawer has closed).
     */
    public static void tapDrawer(Activity activity, String title) {
        for (View v : views(activity.getWindow().getDecorView(), false)) {
            if (v instanceof NavigationView) {
                Menu menu = ((NavigationView) v).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().startsWith(title)) {
                        ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                        for (int frame = 0; frame < 60; frame++) {
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                            ((DrawerLayout) v.getParent()).computeScroll();
                        }
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The texts of the visible dialogs, title and message first. */
    public static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : visibleDialogs()) {
            sb.append(texts(d.getWindow().getDecorView())).append('\n');
        }
        return sb.toString();
    }

    /** Every visible text under {@code root}, one per line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(((TextView) v).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** The views of {@code type} under {@code root} (a View), depth first, hidden ones included. */
    public static <T extends View> List<T> find(Object root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Picks the item titled {@code title} of a popup menu, as a tap on it does. */
    public static void clickMenu(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ReflectionHelpers.callInstanceMethod(item, "invoke");
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The views under {@code root} that show, root first (hidden ones and theirs left out). */
    public static List<View> views(View root) {
        return views(root, true);
    }

    private static List<View> views(View root, boolean shownOnly) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    if (!shownOnly || g.getChildAt(j).getVisibility() == View.VISIBLE) {
                        all.add(g.getChildAt(j));
                    }
                }
            }
        }
        return all;
    }
}
