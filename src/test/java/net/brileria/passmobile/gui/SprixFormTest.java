/*
 * Opens the new-client form from the Clienti list form and goes back to the list. The title, the
 * list layout's visibility and the footer buttons follow whichever form is current. The first back
 * press asks because a name was typed, and "Rimani" keeps the form. The second back press takes
 * "Esci", which restores the list form with its own footer.
 */
package net.brileria.passmobile.gui;

import static net.brileria.passmobile.gui.SprixInputTest.idle;
import static net.brileria.passmobile.gui.SprixInputTest.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.activity.InnerAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the DEMO app's Clienti module, run as the drawer runs it: a form opened over another by
 * a footer button, and back with the form's PRECLOSE (which asks before leaving a client not saved)
 * and CLOSE.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixFormTest {

    private InnerAppActivity app;

    @Before
    public void clienti() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "clienti.es");
    }

    @Test
    public void aFormOpensOverTheListAndBackAsksBeforeLeavingItUnsaved() {
        // Kept to compare by identity: going back must bring back this same form object.
        WFormView clienti = GuiHandler.getInstance().getCurrentFormView();
        assertEquals("Clienti", clienti.getTitle());

        AppFixture.tap(app.getFooterButtonBarView().getLayout(), "Nuovo cliente");
        assertEquals("Nuovo cliente", app.getToolbarActionBar().getTitle().toString());
        assertFalse(clienti.getFormLayout().isShown());
        // Only the new form's button is left in the footer.
        assertEquals("Salva\n", AppFixture.texts(app.getFooterButtonBarView().getLayout()));

        ((EditText) input("NNOME").getInputObject()).setText("Verdi");
        app.onBackPressed();
        // The question dialog is posted, so the looper is idled before its text is read.
        idle();
        assertTrue(AppFixture.dialogTexts().contains("Il cliente Verdi non e' stato salvato"));
        AppFixture.tapDialog("Rimani");
        assertEquals("Nuovo cliente", GuiHandler.getInstance().getCurrentFormView().getTitle());

        app.onBackPressed();
        // Back asks again; "Esci" closes the new form and makes the list form current.
        AppFixture.tapDialog("Esci");
        assertTrue(GuiHandler.getInstance().getCurrentFormView() == clienti);
        assertTrue(clienti.getFormLayout().isShown());
        assertEquals("Clienti", app.getToolbarActionBar().getTitle().toString());
        assertEquals("Nuovo cliente\n", AppFixture.texts(app.getFooterButtonBarView().getLayout()));
    }
}
