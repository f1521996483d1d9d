/*
 * Starts MainActivity through the fixture and checks its title, that no dialog came up, and the
 * connection form's labels. It then taps two drawer entries, each of which answers with its own
 * dialog.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.brileria.passmobile.AppFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows the connection form in its decoration, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theStartShowsTheConnectionFormTheDecorationAndTheDrawer() throws Exception {
        MainActivity main = AppFixture.start();

        assertEquals("PassMobile", main.getTitle().toString());
        // An empty string means no dialog text at all, so any error raised at start fails here.
        assertEquals("no error loading the id or the installations", "", AppFixture.dialogTexts());
        String screen = AppFixture.texts(main.getWindow().getDecorView());
        for (String text : new String[] {"CONFIGURAZIONE CONNESSIONE", "Live", "Dominio", "Indirizzo server PassMobile",
                "Porta server PassMobile", "Conferma", "© 2016"}) {
            assertTrue(text + " in " + screen, screen.contains(text));
        }

        AppFixture.tapDrawer(main, "Impostazioni");
        assertTrue(AppFixture.dialogTexts().contains("Impostazioni"));
        // The settings dialog is cancelled so that the exit dialog's texts are read alone.
        AppFixture.visibleDialogs().get(0).cancel();
        AppFixture.tapDrawer(main, "Esci");
        assertTrue(AppFixture.dialogTexts().contains("Proseguendo con l'uscita"));
    }
}
