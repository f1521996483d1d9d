/*
 * Runs two modules of an installed app one after the other through the shared fixture. For the
 * first module it checks what ends up on screen and in the runtime's registry of objects by user
 * id. The first module's form, list and footer button are checked before the second module runs,
 * so the last assertion shows that running another module drops the list's id.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WListComponentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A module of the installed DEMO app run as the drawer runs it once the licence check lets
 * it through (LeftMenuInnerApp.pressBtnSprix), through AppManager.eseguiSprix, the app's MxRuntime
 * and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixProgramTest {

    private InnerAppActivity app;

    @Before
    public void app() throws Exception {
        // Runs before each test, so every test starts from a newly installed app.
        app = AppFixture.installedApp();
    }

    @Test
    public void aModuleRunFromTheDrawerShowsItsFormListAndButtonAndRunsThePressedLabel() throws Exception {
        AppFixture.runModule(app, "clienti.es");

        assertEquals("Clienti", app.getToolbarActionBar().getTitle().toString());
        // While a module runs, the toolbar carries the module's title and the logo must be GONE.
        assertEquals(View.GONE, app.getLogoImage().getVisibility());
        assertEquals("Clienti", GuiHandler.getInstance().getCurrentFormView().getTitle());
        WListComponentView lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LCLI"));
        // The adapter may not be filled yet when the module returns, so the test idles until it
        // holds 3 rows; the text check that follows depends on those rows.
        AppFixture.idleUntil(() -> lista.getAdapter().getCount() == 3);
        assertTrue(AppFixture.texts(app.getWindow().getDecorView()).contains("Ragione sociale\nBianchi Market"));

        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Nuovo cliente");
        assertEquals("Nuovo cliente", GuiHandler.getInstance().getCurrentFormView().getTitle());

        AppFixture.runModule(app, "strumenti.es");
        assertEquals("Strumenti", GuiHandler.getInstance().getCurrentFormView().getTitle());
        // A result of -1 means LCLI is no longer known: the new module's objects have replaced
        // those of clienti.es.
        assertEquals(-1, MxRuntime.getRuntime().getIdByUserId("LCLI"));
    }
}
