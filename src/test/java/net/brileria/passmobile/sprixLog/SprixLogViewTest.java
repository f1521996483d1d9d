/*
 * Walks one installed app through the Sprix log features in a single test whose steps build on
 * each other's leftovers: the switch state, the written log file and the real-time log's lines.
 * Each step opens settings through logSwitch and closes every dialog before the next step, so the
 * last visible dialog is the one that step opened. The second module run comes only after
 * real-time logging is on, so only that run's PRINT line can reach the form's log button.
 */
package net.brileria.passmobile.sprixLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Sprix log. The settings' Log switch has the engine write the labels it runs to its
 * log file, which a long press on the switch shows (or says is missing) and can empty; from there
 * the real-time log gathers the modules' PRINT lines, shown by the form's log button.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixLogViewTest {

    /**
     * Written as registro.es into the app folder before either run; its start label creates and
     * shows a form and prints one line, which the real-time log checks look for.
     */
    private static final String MODULO = "LABEL ON_START_SPRIX\n"
            + "SET $1868 \"Registro\"\n"
            + "OS WCREATEFORM \"FREG\"\n"
            + "SET $F $1869\n"
            + "OS PRINT \"Riga di prova\" 0\n"
            + "OS WSHOWFORM $F\n";

    private InnerAppActivity app;

    /**
     * The last of the visible dialogs is taken as the topmost; with none showing, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static View top() {
        List<Dialog> shown = AppFixture.visibleDialogs();
        return shown.get(shown.size() - 1).getWindow().getDecorView();
    }

    /** The settings' Log switch. */
    private CompoundButton logSwitch() {
        AppFixture.tapDrawer(app, "Impostazioni");
        View label = AppFixture.withText(top(), "Log");
        // Found by position: the switch is the second child of the row holding the Log text, so
        // reordering that row breaks the cast.
        return (CompoundButton) ((ViewGroup) label.getParent()).getChildAt(1);
    }

    private void closeDialogs() {
        for (Dialog d : AppFixture.visibleDialogs()) {
            d.dismiss();
        }
        // Runs the main looper's pending work so the dismissals finish before the next step looks
        // for dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View logButton(View form) {
        for (View v : form.getTouchables()) {
            // Only a shown view with the fab id counts; when none is found, the AssertionError
            // fails the test.
            if (v.getId() == R.id.fab && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no log button");
    }

    @Test
    public void theLogSwitchLogsTheLabelsRunAndTheRealTimeLogShowsThePrintedLines() throws Exception {
        app = AppFixture.installedApp();
        Files.write(new File(GlobalSettings.APP_PATH, "registro.es").toPath(), MODULO.getBytes(StandardCharsets.UTF_8));

        // The switch is still off and nothing has run yet, so the dialog reports the log file as
        // missing.
        logSwitch().performLongClick();
        assertTrue(AppFixture.texts(top()).startsWith("LOG DI SPRIX MOBILE\n"));
        assertTrue(AppFixture.texts(top()).contains("File di log non presente"));
        closeDialogs();

        logSwitch().toggle();
        closeDialogs();
        AppFixture.runModule(app, "registro.es");
        File log = new File(MxRuntime.getRuntime().getSprixLogFilePath());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("ON_START_SPRIX"));

        logSwitch().performLongClick();
        assertTrue(AppFixture.texts(top()).contains("ON_START_SPRIX"));
        AppFixture.tapDialog("Abilita log tempo reale");
        assertTrue(ManagerSprixLog.getInstance().isAbilitato());
        closeDialogs();

        AppFixture.runModule(app, "registro.es");
        logButton(app.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppFixture.texts(top()).startsWith("Messaggi\n"));
        assertTrue(AppFixture.texts(top()).contains("Riga di prova"));
        AppFixture.tapDialog("Cancella");
        assertEquals(0, ManagerSprixLog.getInstance().getNumeroRigheTotali());

        logSwitch().performLongClick();
        AppFixture.tapDialog("Cancella Log");
        // File.length gives 0 both for an empty file and for a missing one, so Cancella Log passes
        // whether it empties or removes the file.
        assertEquals(0, log.length());
    }
}
