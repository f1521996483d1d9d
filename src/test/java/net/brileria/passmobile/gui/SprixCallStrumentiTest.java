package net.brileria.passmobile.gui;

import static net.brileria.passmobile.gui.SprixInputTest.idle;
import static net.brileria.passmobile.gui.SprixInputTest.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The WCALL functions and WGETOID/WSET of the DEMO app's Strumenti module, run as the drawer runs
 * it: FOCUSINPUT before the form shows, a subtitle set on the drawer's item through the menu's own
 * object, OPENMENU of another module, which goes through the drawer's licence check, and
 * CLOSEFORM.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixCallStrumentiTest {

    private InnerAppActivity app;

    @Before
    public void strumenti() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "strumenti.es");
    }

    @Test
    public void focusDrawerSubtitleOpenMenuAndCloseForm() {
        assertTrue(input("NOME").getInputObject().hasFocus());

        input("URGENTE").getInputObject().performClick();
        idle();
        assertTrue(AppFixture.texts(app.getLeftMenuInnerApp().getNavigationView()).contains("Strumenti\nUrgente"));

        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Clienti");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Clienti", GlobalInfo.CURRENT_SPRIX_NAME);
        assertTrue(AppFixture.dialogTexts().contains("App bloccata"));
        assertEquals("Strumenti", GuiHandler.getInstance().getCurrentFormView().getTitle());

        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Esci");
        assertNull(GuiHandler.getInstance().getCurrentFormView());
        assertEquals(0, app.getActionMenu().size());
        assertFalse(app.getFooterButtonBarView().getLayout().isShown());
    }
}
