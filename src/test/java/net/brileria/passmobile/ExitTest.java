package net.brileria.passmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxInstallation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Leaving. The app's drawer Exit, with a module open, asks first, then goes home and
 * closes the app; the list's back logs out, stopping the session on the server; the main
 * screen's drawer Exit asks, then ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void exitClosesTheAppThenStopsTheSessionThenEndsTheProcess() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppManager manager = AppManager.getInstance();
        MSxInstallation.Login login = manager.getCurrentLogin();
        assertFalse(login.getCookieHTTP().isEmpty());

        // A module open behind the licence check, as the drawer starts it once the check passes.
        AppFixture.runModule(app, "clienti.es");
        assertNotNull(GuiHandler.getInstance().getCurrentFormView());

        AppFixture.tapDrawer(app, "Esci");
        assertTrue(AppFixture.dialogTexts().contains("Proseguendo con l'uscita eventuali modifiche non salvate verranno perse"));
        AppFixture.tapDialog("Annulla");
        assertFalse(app.isFinishing());
        AppFixture.tapDrawer(app, "Esci");
        AppFixture.tapDialog("Prosegui");
        assertNull(GuiHandler.getInstance().getCurrentFormView());
        assertTrue(Preferences.getInstance().getInnerPreferences().isEmpty());
        assertTrue(app.isFinishing());

        // Back on the list logs out: the server's session ends, its cookie goes.
        AppFixture.app.pause().stop().destroy();
        ListAppActivity list = AppFixture.list.restart().start().resume().get();
        list.onBackPressed();
        AppFixture.idleUntil(() -> login.getCookieHTTP().isEmpty());
        assertTrue(list.isFinishing());
        assertTrue(manager.getAzienda().getUnionApps().isEmpty());

        // The main screen's drawer Exit asks, then ends the process.
        MainActivity main = manager.getMainActivity();
        AppFixture.tapDrawer(main, "Esci");
        AppFixture.tapDialog("Esci");
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
