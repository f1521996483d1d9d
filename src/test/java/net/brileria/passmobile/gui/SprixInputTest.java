/*
 * Runs the Strumenti module and checks the widget each input creates and the Sprix events it
 * fires. Typing, a focus change away and back, and a checkbox click produce three log lines, read
 * back in order by righeLog. The phone, mail and web buttons each start one activity, whose action
 * and data are collected. The static helpers input, righeLog and idle are shared with the other
 * Sprix tests of the package.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the DEMO app's Strumenti module, run as the drawer runs it: an input of each type, IN,
 * OUT and ON_CHECK reaching their labels with the values typed, and the phone, mail and web inputs'
 * buttons. The labels PRINT to the Sprix log, which the test switches on.
 */
@RunWith(RobolectricTestRunner.class)
public class SprixInputTest {

    private InnerAppActivity app;

    @Before
    public void strumenti() throws Exception {
        app = AppFixture.installedApp();
        // Switched on before the module runs, so the lines its labels print are kept for righeLog.
        ManagerSprixLog.getInstance().setAbilitato(true);
        AppFixture.runModule(app, "strumenti.es");
    }

    @Test
    public void inputsOfEachTypeSendTheirEventsAndValuesToSprix() {
        // Each input type is built as a different widget class: two EditTexts, then a CheckBox, an
        // ImageView and a Button.
        assertEquals(List.of(EditText.class, EditText.class, CheckBox.class, ImageView.class, Button.class),
                List.of(input("NOME").getInputObject().getClass(), input("ORA").getInputObject().getClass(),
                        input("URGENTE").getInputObject().getClass(), input("FOTOART").getInputObject().getClass(),
                        input("MESSAGGIO").getInputObject().getClass()));

        EditText nome = (EditText) input("NOME").getInputObject();
        nome.setText("Rossi");
        // Focus leaves the name field and then comes back. The expected log has the typed value
        // first, the entry line second and the checkbox's change last.
        input("DESCR").getInputObject().requestFocus();
        nome.requestFocus();
        input("URGENTE").getInputObject().performClick();
        idle();
        assertEquals(List.of("Nome: Rossi", "Nome: ingresso", "Urgente cambiato"), righeLog());
        // After one click the checkbox's Sprix value is "S".
        assertEquals("S", input("URGENTE").getSprixValue());

        List<String> aperti = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns, so each pass reads the intent
        // started by that button.
        for (String id : new String[] {"TELEFONO", "EMAIL", "SITO"}) {
            input(id).getInputObjectButton().performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            aperti.add(intent.getAction() + " " + intent.getData());
        }
        assertEquals(List.of(Intent.ACTION_DIAL + " tel:+39 02 1234567", Intent.ACTION_SENDTO + " mailto:ordini@rossi.example",
                Intent.ACTION_VIEW + " http://rossi.example"), aperti);
    }

    /**
     * Resolves the user id given in the module to its runtime object; the cast fails if the id
     * names something other than an input.
     */
    static WInputView input(String userId) {
        return (WInputView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId(userId));
    }

    /**
     * Copies each row's text, indexes 0 up to the total count; an empty list if nothing was
     * printed.
     */
    static List<String> righeLog() {
        ManagerSprixLog log = ManagerSprixLog.getInstance();
        List<String> righe = new ArrayList<>();
        for (int i = 0; i < log.getNumeroRigheTotali(); i++) {
            righe.add(log.getRiga(i).getTesto());
        }
        return righe;
    }

    /**
     * Runs every task posted to the main looper, so Sprix work posted by a click finishes before
     * asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
