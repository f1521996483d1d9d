package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings on the main screen: the drawer's settings show the program's and the device's info,
 * rename the installation's alias (printable ASCII only, blank for the default) and, on a long
 * press of "Avanzate", back up the data folder to the card, which this device lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewMainTest {

    private static View top() {
        List<Dialog> shown = AppFixture.visibleDialogs();
        return shown.get(shown.size() - 1).getWindow().getDecorView();
    }

    private static String value(View settings, String label) {
        View l = AppFixture.withText(settings, label);
        ViewGroup row = (ViewGroup) l.getParent();
        return ((TextView) row.getChildAt(row.indexOfChild(l) + 1)).getText().toString();
    }

    private static void rename(View settings, String alias) {
        ((View) AppFixture.withText(settings, "Identificatore").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppFixture.field(top(), "Modifica Nome").setText(alias);
        AppFixture.tapDialog("Ok");
    }

    @Test
    public void mainSettingsShowTheProgramAndRenameTheAlias() {
        MainActivity main = AppFixture.start();
        AppFixture.tapDrawer(main, "Impostazioni");
        View settings = top();

        assertEquals("PassMobile", value(settings, "Nome"));
        String versione = value(settings, "Versione");
        assertTrue(versione, versione.startsWith(GlobalInfo.APPMANAGER_VERSION_NAME + " (Build ")
                && versione.endsWith("; " + MxRuntime.getRuntime().getABI() + ")"));
        String id = GlobalInfo.APPMANAGER_INST_ID;
        assertTrue(id.length() > 0);

        rename(settings, "Café\t#2");
        assertEquals(id + " (Caf#2)", value(settings, "Identificatore"));
        rename(settings, "  ");
        assertEquals(id + " (<Non specificato>)", value(settings, "Identificatore"));

        // The backup needs /sdcard, which the host lacks: the error says so.
        AppFixture.withText(settings, "Avanzate").performLongClick();
        assertTrue(AppFixture.dialogTexts().contains("Directory /sdcard non esistente"));
    }
}
