package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.global.GlobalSettings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A failure is shown in an error view; an uncaught exception reaches the crash handler
 * that MainActivity installs, which writes the fatal-error file (syserr.json); after a crash of
 * the main thread the next start of the app list shows that error once.
 */
@RunWith(RobolectricTestRunner.class)
public class MUncaughtExceptionHandlerTest {

    private static JSONObject syserr() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(GlobalSettings.SYSERR_JSON_PATH)), StandardCharsets.UTF_8));
    }

    @Test
    public void crashesAreSavedAndShownAndAFailingModuleIsReported() throws Exception {
        // The platform's own handler, which the app's handler hands a main-thread crash on to.
        List<Throwable> platform = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
        InnerAppActivity app = AppFixture.installedApp();

        // A module that can't be loaded: its error view, whose OK brings the app home.
        AppFixture.runModule(app, "manca.es");
        String shown = AppFixture.dialogTexts();
        assertTrue(shown, shown.contains("Errore esecuzione ON_START_SPRIX") && shown.contains("manca.es non esiste"));
        AppFixture.tapDialog("Ok");
        assertEquals(View.VISIBLE, app.getLogoImage().getVisibility());

        // A worker thread's crash: saved without the flag to show it again, shown now, and its
        // details' OK leaves the app.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("guasto nel lavoro");
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        shown = AppFixture.dialogTexts();
        assertTrue(shown, shown.contains("Errore eccezione non gestita\nDettaglio\nOk\nguasto nel lavoro"));
        assertEquals("Eccezione non gestita - guasto nel lavoro", syserr().getString("msg"));
        assertFalse(syserr().getBoolean("toShow"));
        assertTrue(platform.isEmpty());
        AppFixture.tapDialog("Dettaglio");
        assertTrue(AppFixture.dialogTexts().contains("IllegalStateException: guasto nel lavoro"));
        AppFixture.tapDialog("Ok");
        assertTrue(app.isFinishing());

        // The main thread's crash: saved to be shown, then the platform's handler ends the process.
        IllegalStateException fatal = new IllegalStateException("guasto fatale");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), fatal);
        assertEquals(fatal, platform.get(0));
        assertTrue(syserr().getBoolean("toShow"));

        // The process starts again on the app list, with no installation loaded: the error once.
        AppManager.instance = null;
        ListAppActivity list = Robolectric.buildActivity(ListAppActivity.class).setup().get();
        assertTrue(AppFixture.dialogTexts().contains("Errore\nDettaglio\nOk\nEccezione non gestita - guasto fatale"));
        AppFixture.tapDialog("Ok");
        assertTrue(list.isFinishing());
        assertFalse(syserr().getBoolean("toShow"));
        ListAppActivity again = Robolectric.buildActivity(ListAppActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertFalse(AppFixture.dialogTexts().contains("guasto fatale"));
    }
}
