/*
 * Turns on the manual option, then puts files into the app's app_manuale folder and rebuilds the
 * drawer after each change. drawerTitles joins the drawer's item titles with "|". viewed takes the
 * next started intent and returns the last path segment of its data, which is the file name the
 * viewer was given.
 */
package net.brileria.passmobile.global.manuale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.io.File;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manual, the PDF files in the app's app_manuale folder. The drawer offers it only
 * when the folder holds one; a file named as a module takes the module's title and comes first;
 * several files are offered in a list, one opens straight away in a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalCartellaMobileTest {

    private static String drawerTitles(InnerAppActivity app) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < app.getLeftMenuInnerApp().getNavigationView().getMenu().size(); i++) {
            titles.append(app.getLeftMenuInnerApp().getNavigationView().getMenu().getItem(i).getTitle()).append('|');
        }
        return titles.toString();
    }

    private static String viewed(InnerAppActivity app) {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData().getLastPathSegment();
    }

    @Test
    public void theDrawerListsTheAppsPdfFilesAndOpensThePickedOne() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        // The build's switch for the app's own menu icons and manual.
        GlobalSettings.isPersonalizzazioneIconeMenuManuale = true;
        // With the flag on but no folder yet, the rebuilt drawer must have no Manuale entry.
        app.getLeftMenuInnerApp().refreshMenuSprix();
        assertFalse(drawerTitles(app).contains("Manuale"));

        File manuale = new File(MSxChannel.getInstance()._currentAppDirPath, "dp000001demo.mbindati/app_manuale");
        // mkdirs must create the folder here, so it did not exist before.
        assertTrue(manuale.mkdirs());
        assertTrue(new File(manuale, "Guida rapida.pdf").createNewFile());
        assertTrue(new File(manuale, "clienti.pdf").createNewFile());
        // note.txt is not a PDF and is left out, so the list shows 2 entries for 3 files.
        assertTrue(new File(manuale, "note.txt").createNewFile());
        app.getLeftMenuInnerApp().refreshMenuSprix();
        AppFixture.tapDrawer(app, "Manuale");
        Dialog scegli = AppFixture.visibleDialogs().get(0);
        ListView files = scegli.findViewById(android.support.v7.appcompat.R.id.select_dialog_listview);
        assertEquals(2, files.getCount());
        // clienti.pdf matches the module clienti and is shown as its title Clienti, ahead of Guida
        // rapida; the names are shown without ".pdf".
        assertEquals("Clienti", files.getItemAtPosition(0));
        assertEquals("Guida rapida", files.getItemAtPosition(1));
        // Position 1 picks Guida rapida; idling the looper lets the pick start the viewer.
        files.performItemClick(files.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Guida rapida.pdf", viewed(app));

        // With one PDF left, the drawer's entry opens it straight away, with no list.
        assertTrue(new File(manuale, "Guida rapida.pdf").delete());
        app.getLeftMenuInnerApp().refreshMenuSprix();
        AppFixture.tapDrawer(app, "Manuale");
        assertEquals("clienti.pdf", viewed(app));
    }
}
