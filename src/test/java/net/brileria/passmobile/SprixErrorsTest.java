/*
 * Runs two modules through AppManager.eseguiSprix on an installed app and checks their error
 * dialogs. The first, manca.es, is not on disk. The second, ERRORI, is written into APP_PATH; its
 * start event creates a form, shows it, and then tries steps that are refused. Dialogs are read
 * with AppFixture.dialogTexts and closed one Ok at a time. The footer button then runs a handler
 * that calls a label that does not exist, after which the module is unloaded and the logo shows
 * again.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileWriter;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The errors a module run from the drawer meets: a missing module file, a bad parent id, an
 * instruction that the event's rules refuse (GlobalGestioneEvento's FOCUSINPUT after WSHOWFORM,
 * MxRuntime.checkIstruzione's SRVCALL after WSHOWFORM), a missing label.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixErrorsTest {

    /** Steps that go wrong: a bad parent, FOCUSINPUT and SRVCALL after WSHOWFORM, a missing label. */
    private static final String ERRORI =
            "LABEL ON_START_SPRIX\n"
            + "SET $1868 \"Errori\"\n"
            + "OS WCREATEFORM \"FERR\"\n"
            + "SET $F $1869\n"
            + "SET $1872 \"TEXT\"\n"
            + "SET $1873 $F\n"
            + "SET $1932 \"INPUT\"\n"
            + "OS WCREATEINPUT \"NOME\"\n"
            + "SET $NOME $1875\n"
            + "SET $1873 999\n"
            + "OS WCREATEINPUT \"ORFANO\"\n"
            + "OS VIMSG 1 $1877\n"
            + "SET $1873 $F\n"
            + "SET $1872 \"BUTTON\"\n"
            + "SET $1932 \"FOOTER\"\n"
            + "SET $1874 \"Vai\"\n"
            + "OS WCREATEINPUT \"VAI\"\n"
            + "OS WSHOWFORM $F\n"
            + "OS WCALL \"FOCUSINPUT\" $NOME\n"
            + "OS VIMSG 1 $1877\n"
            + "OS SRVCALL \"SERVIZI\" \"TOTALI\" \"\"\n"
            + "OS VIMSG 1 $2091\n"
            + "LABEL ON_PRESS_VAI\n"
            + "CALL MANCANTE\n";

    private InnerAppActivity app;

    @Before
    public void app() throws Exception {
        app = AppFixture.installedApp();
    }

    @Test
    public void errorsOfARunningModuleReachTheModuleOrStopIt() throws Exception {
        // manca.es does not exist on disk, so the run stops with the "Il file" error before any
        // form is created.
        AppManager.getInstance().eseguiSprix("Manca", "manca.es", false, GlobalInfo.EXTCOLLAGE_NAME_LIST, GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppFixture.dialogTexts().contains("Errore esecuzione 'Manca':\n\nIl file "));
        AppFixture.tapDialog("Ok");

        // Written as a plain file in APP_PATH, so eseguiSprix finds it the same way as a module
        // already there. The text is ASCII only, so the charset FileWriter uses does not matter.
        FileWriter modulo = new FileWriter(new File(GlobalSettings.APP_PATH, "errori.es"));
        modulo.write(ERRORI);
        modulo.close();
        AppManager.getInstance().eseguiSprix("Errori", "errori.es", false, GlobalInfo.EXTCOLLAGE_NAME_LIST, GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST, 0);
        shadowOf(Looper.getMainLooper()).idle();

        String messaggi = AppFixture.dialogTexts();
        // This message comes from the WCREATEINPUT "ORFANO" step, which follows SET $1873 999.
        assertTrue(messaggi, messaggi.contains("Parent non esistente o non valido: 999"));
        assertTrue(messaggi, messaggi.contains("Impossibile eseguire FOCUSINPUT in creazione / apertura di un nuovo form"));
        assertTrue(messaggi, messaggi.contains("Impossibile eseguire SRVCALL in quanto già in esecuzione istruzione esclusiva in evento (WSHOWFORM)"));
        // -1 means no object has the user id ORFANO, so the refused create registered nothing.
        assertEquals(-1, MxRuntime.getRuntime().getIdByUserId("ORFANO"));
        // One Ok for each of the three messages, since each is shown in its own dialog.
        for (int i = 0; i < 3; i++) {
            AppFixture.tapDialog("Ok");
        }

        // Tapping Vai runs ON_PRESS_VAI, whose CALL names the label MANCANTE, which ERRORI does
        // not define.
        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Vai");
        messaggi = AppFixture.dialogTexts();
        assertTrue(messaggi, messaggi.contains("Errore esecuzione ON_PRESS_VAI") && messaggi.contains("Etichetta 'MANCANTE' non trovata"));
        AppFixture.tapDialog("Ok");

        // The error in the event stops the whole module: no current form, no loaded module, and
        // the logo visible again.
        assertNull(GuiHandler.getInstance().getCurrentFormView());
        assertFalse(MxRuntime.getRuntime().isSprixLoaded());
        assertEquals(View.VISIBLE, app.getLogoImage().getVisibility());
    }
}
