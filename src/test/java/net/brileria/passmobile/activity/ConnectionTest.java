/*
 * Drives the connection form step by step. An empty port is refused, the data folder is changed
 * through the long-press editor, the real port confirms the server, and a login saves the
 * installation. The last part strips the saved login and starts a new MainActivity, which must
 * still connect from the saved installation.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.File;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.gui.MConfigConnectionView;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A connection set up on the form (address, port, data folder; a required field left empty
 * is reported), confirmed, and saved with the login's company in the installations file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void aConnectionIsCheckedSetUpAndSaved() throws Exception {
        MainActivity main = AppFixture.start();
        View form = main.findViewById(R.id.mainActivityScroll);
        // The server is started first, but its port is held back until the data folder is set, so
        // the first Conferma runs into the empty-port check.
        String port = "" + AppFixture.startServer();
        AppFixture.fillConnection(main, "127.0.0.1", "");
        AppFixture.tap(form, "Conferma");
        assertTrue(AppFixture.dialogTexts().contains("Porta è un campo obbligatorio"));
        // Cancels the error so that the next dialog tapped is the one the folder change raises.
        AppFixture.visibleDialogs().get(0).cancel();

        String dati = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dati").getPath();
        // A long press on each MConfigConnectionView in the form is what opens the data-folder
        // field for editing here.
        for (View v : AppFixture.views(form)) {
            if (v instanceof MConfigConnectionView) {
                v.performLongClick();
            }
        }
        AppFixture.field(form, "Cartella dati").requestFocus();
        AppFixture.field(form, "Cartella dati").setText(dati);
        // Moving focus off the folder field asks for confirmation of the new folder. After "Sì"
        // the channel uses that folder and a database subfolder must exist in it.
        AppFixture.field(form, "Porta server PassMobile").requestFocus();
        AppFixture.tapDialog("Sì");
        assertEquals(dati, MSxChannel.getInstance().getDataDirPath());
        assertTrue(new File(dati, "database").isDirectory());

        AppFixture.field(form, "Porta server PassMobile").setText(port);
        AppFixture.tap(form, "Conferma");
        assertTrue(AppFixture.texts(form).contains("127.0.0.1:" + port));
        AppFixture.login(main, "demo", "demo");
        AppFixture.next(main, ListAppActivity.class);

        String saved = AppManager.getInstance().readConfigFileAsString();
        // The installations file must hold the address, the port, the company code DEM and the
        // user demo.
        for (String value : new String[] {"127.0.0.1", port, "DEM", "demo"}) {
            assertTrue(value + " in " + saved, saved.contains(value));
        }
        // App downloads also go under the chosen data folder.
        assertTrue(MSxChannel.getInstance()._appDownloadDirPath.startsWith(dati));

        // an installation saved without its login gets one again at the next start
        AppManager.getInstance().getCurrentInstallation().getLogins().clear();
        // Writes the installation back with no login, then clears the in-memory login and company,
        // so the new MainActivity can only go by what the file holds.
        AppManager.getInstance().saveInstInfoToFile();
        AppManager.getInstance().setCurrentLogin(null);
        AppManager.getInstance().setAzienda(null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFixture.tap(again.findViewById(R.id.mainActivityScroll), "Conferma");
        assertTrue(AppFixture.texts(again.findViewById(R.id.mainActivityScroll)).contains("127.0.0.1:" + port));
    }
}
