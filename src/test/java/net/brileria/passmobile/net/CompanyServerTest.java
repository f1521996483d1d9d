package net.brileria.passmobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in company server: the first open of an app downloads, unzips, installs
 * and syncs it. The server checks every request's Signature with the public half of the build's
 * key, so each step answered shows a request signed with the generated key verifying.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyServerTest {

    @Test
    public void theFirstOpenDownloadsInstallsAndSyncsTheApp() throws Exception {
        AppFixture.installedApp();

        MSxInstallation.App app = AppManager.getInstance().getApp();
        assertEquals("000001DEMO", app.getCodice());
        assertTrue("the stand-in grants no licence", app.isBloccata());
        assertEquals("installed and its data synced", "IDV", app.getInnerState());
        assertTrue(AppManager.getInstance().getAzienda().getApps().contains(app));
        assertTrue(new File(GlobalSettings.APPINFO_PATH).isFile());
        assertTrue(new File(GlobalSettings.APP_PATH, "clie.marc").isFile());
        String db = MSxChannel.getInstance()._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT NOME FROM CLIE WHERE IST_CHIAVE = ?", new String[] {"C002"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Bianchi Market", c.getString(0));
        }
    }
}
