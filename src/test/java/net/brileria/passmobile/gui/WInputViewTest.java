/*
 * Builds a small form from a Sprix script written to a temporary file. The runtime loads the
 * script and starts it with its START_SPRIX event, and each test reads the resulting views through
 * the runtime's user-id map. The script sets numbered variables before each WCREATEINPUT and
 * empties some of them before an input that must not carry them. Teardown destroys forms, handles
 * and the runtime, so each test gets a fresh setup. The keypad test uses the keypad classes alone,
 * without the module.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormatSymbols;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Sprix module run by the engine stand-in builds a form with a mandatory TEXT input, a footer
 * button that checks the mandatory fields, a DATE, a NUMBER and an IMAGE; the button's PRESS label
 * renames the TEXT input's label.
 */
@RunWith(RobolectricTestRunner.class)
public class WInputViewTest {

    /**
     * $FORM and $NOMEID copy values right after the create calls; WSHOWFORM and the ON_PRESS_OK
     * label use them later, the label writing "Salvato" through WSET on the TEXT input.
     */
    private static final String MODULO =
            "LABEL ON_START_SPRIX\n"
            + "SET $1868 \"Cliente\"\n"
            + "OS WCREATEFORM \"FCLI\"\n"
            + "SET $FORM $1869\n"
            + "SET $1872 \"TEXT\"\n"
            + "SET $1873 $FORM\n"
            + "SET $1932 \"INPUT\"\n"
            + "SET $1984 \"Nome\"\n"
            + "SET $1874 \"Rossi\"\n"
            + "SET $2662 \"S\"\n"
            + "OS WCREATEINPUT \"NOME\"\n"
            + "SET $NOMEID $1875\n"
            + "SET $1872 \"BUTTON\"\n"
            + "SET $1932 \"FOOTER\"\n"
            + "SET $1874 \"Salva\"\n"
            + "SET $2662 \"\"\n"
            + "SET $2663 \"S\"\n"
            + "OS WCREATEINPUT \"OK\"\n"
            + "SET $1932 \"INPUT\"\n"
            + "SET $2663 \"\"\n"
            + "SET $1872 \"DATE\"\n"
            + "SET $1874 \"20240305\"\n"
            + "OS WCREATEINPUT \"DATA\"\n"
            + "SET $1872 \"NUMBER\"\n"
            + "SET $1874 \"1234.5\"\n"
            + "SET $2308 \".,2\"\n"
            + "OS WCREATEINPUT \"QTA\"\n"
            + "SET $1872 \"IMAGE\"\n"
            + "SET $1874 \"PALLINO_VERDE\"\n"
            + "OS WCREATEINPUT \"ICO\"\n"
            + "OS WSHOWFORM $FORM\n"
            + "LABEL ON_PRESS_OK\n"
            + "SET $1914 \"_WIDES$\"\n"
            + "SET $1919 \"Salvato\"\n"
            + "OS WSET $NOMEID\n";

    private WInputView nome;
    private WInputView ok;

    @Before
    public void eseguiSprix() throws Exception {
        // The activity is set up and the label position set to TOP before the script runs, so the
        // inputs are built in that context.
        Robolectric.buildActivity(InnerAppActivity.class).setup();
        Preferences.getInstance().setLabelPosition(GlobalInfo.PREF_LABELFORM_POSITION_TOP);
        File modulo = File.createTempFile("cliente", ".es");
        FileWriter writer = new FileWriter(modulo);
        writer.write(MODULO);
        writer.close();
        MxRuntime runtime = MxRuntime.getRuntime();
        // The order is init, loadSprix, then the start event; the event needs the module already
        // loaded.
        runtime.init(1, 1);
        runtime.loadSprix("CLIENTE", modulo.getPath(), false, 0);
        runtime.eseguiEventoSprixCollage("START_SPRIX", "", 0);
        // Lets the form shown by WSHOWFORM settle before the inputs are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        nome = input("NOME");
        ok = input("OK");
    }

    @After
    public void chiudiSprix() {
        // Forms are destroyed before the handles are removed and the runtime is destroyed.
        GuiHandler.getInstance().destroyAllForms();
        MxRuntime.getRuntime().removeAllHandles();
        MxRuntime.getRuntime().destroy();
    }

    @Test
    public void inputCreatedFromTheVariablesShowsInItsFormAndWgetReadsTheChangedValue() {
        WFormView form = GuiHandler.getInstance().getCurrentFormView();
        View parent = (View) nome.getInputLayout().getParent();
        // With labels on top, the input layout sits in one container that is a direct child of the
        // form layout.
        assertTrue(parent.getParent() == form.getFormLayout());
        assertEquals("Nome", ((TextView) nome.getLabelView()).getText().toString());
        assertEquals("Rossi", ((EditText) nome.getInputObject()).getText().toString());

        ((EditText) nome.getInputObject()).setText("Bianchi");
        // WGET is called by hand: the parameters hold the input's handle, 1914 names "_WIVALUE$",
        // and the answer comes back in 1919.
        MxRuntime.ValParList par = new MxRuntime.ValParList();
        par.putDouble(nome.getHandleId());
        MxRuntime.ValVarStructList vars = new MxRuntime.ValVarStructList();
        vars.putString(1914, "_WIVALUE$");
        // The value returned is the one edited on screen, not the one the script set.
        MxRuntime.getRuntime().WGET(MxRuntime.getRuntime().getHModuleById(nome.getHandleId()), par, vars, true);
        assertEquals("Bianchi", vars.getString(1919));
    }

    @Test
    public void valuesShowInTheirGuiFormAndGoBackInSprixForm() {
        WInputView data = input("DATA");
        WInputView qta = input("QTA");
        // The script's "20240305" shows as 05/03/2024. With ".,2", 1234.5 shows grouped with two
        // decimals in the default locale, hence String.format.
        assertEquals("05/03/2024", ((EditText) data.getInputObject()).getText().toString());
        assertEquals(String.format("%,.2f", 1234.5), ((EditText) qta.getInputObject()).getText().toString());
        // Reading 1874 back returns the script's own forms, not the displayed ones.
        assertEquals("20240305", data.getProp(1874, 0, 0, 0));
        assertEquals("1234.5", qta.getProp(1874, 0, 0, 0));
        // The IMAGE input's name resolves to a drawable.
        assertNotNull(((ImageView) input("ICO").getInputObject()).getDrawable());
    }

    private static WInputView input(String userId) {
        return (WInputView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId(userId));
    }

    @Test
    public void pressReachesTheRuntime() {
        // Runs the press directly; the PRESS label then replaces the TEXT input's label with
        // "Salvato".
        ok.getButtonView().performClickRunnable();
        assertEquals("Salvato", ((TextView) nome.getLabelView()).getText().toString());
    }

    @Test
    public void emptyMandatoryFieldStopsThePressWithItsError() {
        EditText testo = (EditText) nome.getInputObject();
        testo.setText("");
        // With the mandatory field emptied, the check stops the press: the label stays "Nome" and
        // the field gets the error.
        ok.getButtonView().performClickRunnable();
        assertEquals("Nome", ((TextView) nome.getLabelView()).getText().toString());
        assertEquals(WInputView.ERRORE_CAMPO_OBBLIGATORIO, String.valueOf(testo.getError()));
    }

    @Test
    public void theKeypadKeepsToTheFieldsDecimals() {
        WInputView.EditTextCustomIME quantita = new WInputView.EditTextCustomIME(RuntimeEnvironment.getApplication());
        WInputView.NumericKeypad tastiera = new WInputView.NumericKeypad(quantita.getContext(), quantita, false);
        // With 0 decimals, 7 ÷ 2 = gives 3.5, which reads "4" once shown with no decimals.
        quantita.setNumDec(0);
        for (int tasto : new int[] {7, WInputView.NumericKeypad.KEY_DIVISO, 2, WInputView.NumericKeypad.KEY_UGUALE}) {
            tastiera.keyPressed(tasto);
        }
        assertEquals("4", quantita.getText().toString());

        // with the decimals full, a digit still goes into the whole part
        char virgola = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        quantita.setNumDec(2);
        quantita.setText("1" + virgola + "25");
        // The cursor at 0 puts the digit before the 1: "1,25" becomes "21,25" with the locale's
        // separator.
        quantita.setSelection(0);
        tastiera.keyPressed(2);
        assertEquals("21" + virgola + "25", quantita.getText().toString());
    }
}
