package net.brileria.passmobile.gui;

import static net.brileria.passmobile.gui.SprixInputTest.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the DEMO app's Clienti module, run as the drawer runs it: saving a new client reads
 * its inputs (WGET), marks the empty name (WCALL SETERROR), refreshes the list below (REFRESHLIST),
 * and the form's CLOSE writes under that list (WSET on a form).
 */
@RunWith(RobolectricTestRunner.class)
public class SprixCallTest {

    private InnerAppActivity app;

    @Before
    public void clienti() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "clienti.es");
    }

    @Test
    public void savingANewClientMarksTheEmptyNameRefreshesTheListAndWritesUnderIt() throws Exception {
        WFormView clienti = GuiHandler.getInstance().getCurrentFormView();
        WListComponentView lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LCLI"));
        AppFixture.idleUntil(() -> lista.getAdapter().getCount() == 3);
        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Nuovo cliente");

        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Salva");
        EditText nome = (EditText) input("NNOME").getInputObject();
        assertEquals("La ragione sociale e' obbligatoria", String.valueOf(nome.getError()));

        nome.setText("Verdi");
        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Salva");
        assertTrue(AppFixture.dialogTexts().contains("Cliente salvato: Verdi"));
        AppFixture.tapDialog("Ok");

        app.onBackPressed();
        AppFixture.idleUntil(() -> lista.getAdapter().getCount() == 4);
        assertTrue(GuiHandler.getInstance().getCurrentFormView() == clienti);
        assertTrue(AppFixture.texts(app.getWindow().getDecorView()).contains("Ultimo cliente inserito: Verdi"));
    }
}
