/*
 * Installs the app and leaves it for the list. It then calls the list's long-click listener on row
 * 0 directly and confirms. Finally it checks the app's folder, the company's installed apps and
 * what the server still offers.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import java.io.File;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.net.MSxInstallation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on an installed app's row uninstalls it after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

    @Test
    public void aLongPressUninstallsTheApp() throws Exception {
        AppFixture.installedApp();
        File appDir = new File(GlobalSettings.APP_PATH);
        assertTrue(appDir.isDirectory());
        ListAppActivity list = AppFixture.exitApp();

        ListView rows = list.findViewById(R.id.listapp_listview);
        // The listener gets row 0's freshly built view, with position 0 and id 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(AppFixture.dialogTexts(), AppFixture.dialogTexts().contains("Disinstallare 'Demo vendite'"));
        AppFixture.tapDialog("Disinstalla");

        assertFalse(appDir.exists());
        // The installed apps drop to zero, yet the union with the server's list still holds the
        // app, in state NI.
        assertEquals(0, AppManager.getInstance().getAzienda().getApps().size());
        assertEquals("still offered by the server, not installed", "NI",
                ((MSxInstallation.App) AppManager.getInstance().getAzienda().getUnionApps().get(0)).getInnerState());
    }
}
