/*
 * Prints the strumenti module's form through its STAMPA footer button. It checks for one stp_*.pdf
 * in the app's temp folder containing the form's texts, A4 attributes given to the print adapter,
 * and a viewer intent opened on that file. prints and press are shared with PrintFormOptionsTest.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A form printed to a PDF (PRINTFORM, WPRTFORMOPT), on the device's print engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintingWebView.class)
public class PrintFormTest {

    /** The PDFs the prints wrote in the app's temp folder. */
    static File[] prints() {
        // Only files named stp_*.pdf count. listFiles returns null when the folder does not exist,
        // so callers need the temp folder to be there.
        return new File(MSxChannel.getInstance()._currentAppTempDirPath).listFiles((d, n) -> n.startsWith("stp_") && n.endsWith(".pdf"));
    }

    /** A tap on the footer button of the input {@code userId}. */
    static void press(String userId) {
        MxRuntime runtime = MxRuntime.getRuntime();
        ((WInputView) runtime.getObjectById(runtime.getIdByUserId(userId))).getButtonView().performClickRunnable();
        // Idling lets the posted print run through to the written PDF before the test looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printFormWritesTheFormOnAnA4PdfAndOpensIt() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppFixture.runModule(app, "strumenti.es");
        press("STAMPA");

        File[] pdf = prints();
        assertEquals(1, pdf.length);
        String page = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.UTF_8);
        // The PDF holds the HTML written by ShadowPrintingWebView, so a plain text search finds
        // the form's texts.
        assertTrue(page, page.contains("Strumenti") && page.contains("+39 02 1234567"));
        // With no print options set, the page given to the adapter is ISO A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), ShadowPrintingWebView.printed.getMediaSize().getId());
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The viewer must receive the same URI that GlobalUtils.getUriFromFile builds for the
        // written file.
        assertEquals(GlobalUtils.getUriFromFile(pdf[0]), viewer.getData());
    }
}
