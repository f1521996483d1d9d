/*
 * Runs Strumenti with the Sprix log on, presses the message button and then picks the "Dialogo"
 * action. The button's label plays one tone, logs a line and shows a message dialog. The action's
 * dialog offers No and Si, and No runs its label and closes the dialog. At the end the test checks
 * both log lines, that no dialog is visible, and that the dialog's id no longer resolves.
 */
package net.brileria.passmobile.gui;

import static net.brileria.passmobile.gui.SprixInputTest.idle;
import static net.brileria.passmobile.gui.SprixInputTest.input;
import static net.brileria.passmobile.gui.SprixInputTest.righeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import java.util.List;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * On the DEMO app's Strumenti module, run as the drawer runs it: a button's label beeps,
 * prints to the Sprix log (switched on by the test) and shows a message; an action opens a dialog
 * whose buttons run their labels.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixMessageTest {

    private InnerAppActivity app;

    @Before
    public void strumenti() throws Exception {
        app = AppFixture.installedApp();
        ManagerSprixLog.getInstance().setAbilitato(true);
        AppFixture.runModule(app, "strumenti.es");
    }

    @Test
    public void messagesAndADialogWithButtons() {
        input("MESSAGGIO").getInputObject().performClick();
        idle();
        // Exactly one tone is played by the press.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(AppFixture.dialogTexts().contains("Un messaggio dal modulo Strumenti (PHONE)"));
        AppFixture.tapDialog("Ok");

        Menu azioni = app.getActionMenu();
        // Finds the action by its title and calls onOptionsItemSelected directly, as a tap on the
        // menu item would.
        for (int i = 0; i < azioni.size(); i++) {
            if (azioni.getItem(i).getTitle().toString().equals("Dialogo")) {
                app.onOptionsItemSelected(azioni.getItem(i));
            }
        }
        idle();
        String testi = AppFixture.dialogTexts();
        // The dialog's texts start with its title, then the No and Si buttons, then the question.
        assertTrue(testi, testi.startsWith("Posizione\nNo\nSi\nLeggere la posizione del dispositivo?"));
        AppFixture.tapDialog("No");

        // One line from the message label and one from No's label, in that order.
        assertEquals(List.of("Messaggio mostrato", "Posizione non letta"), righeLog());
        assertTrue(AppFixture.visibleDialogs().isEmpty());
        // Once closed, the dialog's user id resolves to no object.
        assertNull(MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("DSI")));
    }
}
