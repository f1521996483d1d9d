package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxInstallation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The licence and block checks stay in force. The stand-in server grants no licence (every
 * app Bloccata, expiry 1970), so the installed app refuses to run its modules and to open, asking
 * whether to check its state with the server, which keeps it blocked; the local checks block an
 * app whose last remote check is a week old or unknown, an expired app and an expired
 * installation.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {

    private static final String BLOCCATA = "App in stato di blocco. Motivo: Questo server sostitutivo non concede licenze";

    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void theBlockedAppRefusesItsModulesAndItsStartAndTheLocalChecksBlock() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppManager manager = AppManager.getInstance();
        assertTrue(manager.isAppBloccata());

        // A module picked in the drawer doesn't run: the blocked dialog asks to check the state;
        // the server's answer keeps the app blocked, and cancelling leaves the app.
        AppFixture.tapDrawer(app, "Clienti");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains(BLOCCATA));
        assertNull(GuiHandler.getInstance().getCurrentFormView());
        AppFixture.tapDialog("Controlla");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains(BLOCCATA));
        assertNull(GuiHandler.getInstance().getCurrentFormView());
        assertTrue(manager.isAppBloccata());
        AppFixture.tapDialog("Annulla");
        assertTrue(app.isFinishing());

        // Opened again from the list, the app stops at its start with the same dialog.
        AppFixture.app.pause().stop().destroy();
        AppFixture.list.restart().start().resume();
        ListView rows = AppFixture.list.get().findViewById(R.id.listapp_listview);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<InnerAppActivity> again = AppFixture.next(AppFixture.list.get(), InnerAppActivity.class);
        AppFixture.list.pause().stop();
        assertTrue(AppFixture.dialogTexts().contains(BLOCCATA));
        AppFixture.tapDialog("Annulla");
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();

        // The local checks: the days since the last remote check, the app's expiry.
        MSxInstallation.App demo = manager.getApp();
        demo.setDataControlloRemoto(daysAgo(4));
        assertEquals(2, manager.checkAppUltimoControllo(false));
        assertEquals("Ultimo controllo stato di 4 giorni fa", manager.getAppMotivoWarning());
        demo.setDataControlloRemoto(daysAgo(7));
        assertEquals(3, manager.checkAppUltimoControllo(false));
        assertEquals("Ultimo controllo stato di 7 giorni fa", manager.getAppMotivoBlocco());
        demo.setDataControlloRemoto("ieri");
        assertEquals(3, manager.checkAppUltimoControllo(false));
        assertEquals("Ultimo controllo stato non disponibile", manager.getAppMotivoBlocco());
        assertTrue(manager.checkIsAppScaduta(false));
        assertEquals("Licenza scaduta in locale", manager.getAppMotivoBlocco());
        assertTrue(manager.isAppBloccata());

        // An installation past its expiry is blocked at the list, which then leaves on cancel.
        manager.getCurrentInstallation().setScadSap(daysAgo(2));
        AppFixture.list.restart().start().resume();
        assertTrue(manager.isInstallationBloccata());
        assertTrue(AppFixture.dialogTexts().contains("Installazione in stato di blocco. Motivo: Licenza scaduta in locale"));
        AppFixture.tapDialog("Annulla");
        ListAppActivity list = AppFixture.list.get();
        assertTrue(list.isFinishing());
    }
}
