/*
 * Provides the helpers that the rules test also uses. scan installs the app, runs Strumenti, finds
 * the BARCODE input by its user id, taps its scan button and returns the request the app made.
 * scanned sends a result back for that request, and text reads the input's current text. scan sets
 * the static app and barcode, so scanned and text only work after it. The test checks that the
 * scanner activity was started, that the code reaches the input, and that the handler's dialog
 * shows it.
 */
package net.brileria.passmobile.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.AppFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The scanner's result lands in a BARCODE input and fires ON_BARCODE. */
@RunWith(RobolectricTestRunner.class)
public class GestioneBarcodeTest {
    static InnerAppActivity app;
    static WInputView barcode;

    /** Opens Strumenti and taps the scan button of its BARCODE input: the scanner starts. */
    static IntentForResult scan() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "strumenti.es");
        MxRuntime runtime = MxRuntime.getRuntime();
        // The runtime resolves the user id to an object id, and then to the widget.
        barcode = (WInputView) runtime.getObjectById(runtime.getIdByUserId("BARCODE"));
        barcode.getInputObjectButton().performClick();
        return shadowOf(app).getNextStartedActivityForResult();
    }

    /** The scanner answers as zxing's capture activity does. */
    static void scanned(IntentForResult scan, int result, String code, String format) {
        Intent data = new Intent();
        // The intent is always created, even for a cancelled scan; a null code leaves it with no
        // extras.
        if (code != null) {
            data.putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format);
        }
        shadowOf(app).receiveResult(scan.intent, result, data);
        // Runs the handlers posted for the result, including the one that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text() {
        return ((EditText) barcode.getInputObject()).getText().toString();
    }

    @Test
    public void aScannedCodeLandsInTheInputAndFiresOnBarcode() throws Exception {
        IntentForResult scan = scan();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        scanned(scan, Activity.RESULT_OK, "8001234567890", "EAN_13");
        assertEquals("8001234567890", text());
        // This dialog text comes from the module's ON_BARCODE handler, so it shows that the event
        // fired.
        assertTrue(AppFixture.dialogTexts().contains("Letto: 8001234567890"));
    }
}
