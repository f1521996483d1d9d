package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app list comes from the server and is merged with the apps installed here. The
 * stand-in grants no licence, so a blocked app the device lacks is held back, while an installed
 * one stays listed as blocked; a refresh with the server unreachable reports it and keeps the list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void theListMergesTheServersAppsWithTheInstalledOnesOnRefresh() throws Exception {
        ListAppActivity list = AppFixture.appList().get();
        assertEquals(0, AppFixture.rows(list));
        assertTrue(AppFixture.dialogTexts().contains("Nessuna app mobile disponibile"));

        AppFixture.installedApp();
        list = AppFixture.exitApp();
        shadowOf(list).clickMenuItem(1);
        AppFixture.idleUntil(() -> !AppFixture.dialogTexts().contains("Controllo in corso"));
        assertEquals(1, AppFixture.rows(AppFixture.list.get()));
        ListView rows = list.findViewById(R.id.listapp_listview);
        String row = AppFixture.texts(rows.getAdapter().getView(0, null, rows));
        assertTrue(row, row.contains("Demo vendite") && row.contains("000001DEMO") && row.contains("Bloccata"));

        AppFixture.stopServer();
        shadowOf(list).clickMenuItem(1);
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Errore controllo delle app mobile"));
        assertTrue(AppFixture.dialogTexts().contains("Connection refused"));
        assertEquals(1, AppFixture.rows(list));
    }
}
