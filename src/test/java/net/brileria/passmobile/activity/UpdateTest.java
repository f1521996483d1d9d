/*
 * Checks for an update three times, changing the server's app.info between the first and second
 * check. Changing ChkApp from DEMO-1 to DEMO-2 and Versione from 1.0 to 1.1 turns the first
 * answer, "up to date", into an offer of a new version. Once updated, Versione becomes
 * GlobalInfo.APP_VERSION.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.global.GlobalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' "Controlla aggiornamento" asks the server; an app it changed since the install
 * is offered for update, left as it was when the user refuses, and updated (downloaded again, its
 * data synced) when the user accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void anUpdateIsCheckedRefusedAndThenMade() throws Exception {
        AppFixture.installedApp();
        AppFixture.tapDrawer(AppFixture.app.get(), "Impostazioni");
        AppFixture.tapDialog("Controlla aggiornamento");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("è aggiornata all'ultima versione"));
        AppFixture.tapDialog("Ok");

        Path appInfo = AppFixture.serverData.resolve("companies/DEM/apps/DEMO/app.info");
        // The replace only has an effect if app.info holds ChkApp=DEMO-1 and Versione=1.0 exactly;
        // otherwise the file stays as it was and the next check finds nothing new.
        Files.write(appInfo, new String(Files.readAllBytes(appInfo), StandardCharsets.UTF_8)
                .replace("ChkApp=DEMO-1", "ChkApp=DEMO-2").replace("Versione=1.0", "Versione=1.1").getBytes(StandardCharsets.UTF_8));
        AppFixture.tapDialog("Controlla aggiornamento");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Nuova versione disponibile"));
        AppFixture.tapDialog("Annulla");
        // Refusing keeps the installed ChkApp at DEMO-1.
        assertEquals("DEMO-1", AppManager.getInstance().getApp().getChkApp());

        AppFixture.tapDialog("Controlla aggiornamento");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Nuova versione disponibile"));
        AppFixture.tapDialog("Aggiorna");
        // The wait needs both the new ChkApp and no "in corso..." dialog, since the ChkApp may
        // change before the progress dialog goes.
        AppFixture.idleUntil(() -> "DEMO-2".equals(AppManager.getInstance().getApp().getChkApp())
                && !AppFixture.dialogTexts().contains("in corso..."));
        assertTrue(AppFixture.dialogTexts().contains("Aggiornamento terminato con successo"));
        // Dismissing the update report leads on to the data update, so the test waits again for
        // its progress to end.
        AppFixture.tapDialog("Ok");
        AppFixture.idleUntil(() -> !AppFixture.dialogTexts().contains("in corso..."));
        assertTrue(AppFixture.dialogTexts().contains("Aggiornamento dati terminato con successo"));
        assertEquals("1.1", GlobalInfo.APP_VERSION);
    }
}
