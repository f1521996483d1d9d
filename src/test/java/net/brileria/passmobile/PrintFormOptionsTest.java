/*
 * Runs the ordini module and prints its form once without options and once with them, using
 * PrintFormTest.press. It reads each written PDF body to find the font-size rules;
 * ShadowPrintingWebView writes the loaded HTML as it is. The sized print's page comes from the
 * attributes the shadow kept. WPRTFORMOPT is then called directly with bad variable values and a
 * bad handle. Each call must return -1 and an error text and write no file.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.brileria.passmobile.gui.GuiHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The print options (WPRTFORMOPT): the page's size and fonts, and the sizes it refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintingWebView.class)
public class PrintFormOptionsTest {

    @Test
    public void optionsSizeThePageInMillimetresAndWrongOnesStopThePrint() throws Exception {
        AppFixture.runModule(AppFixture.installedApp(), "ordini.es");
        PrintFormTest.press("STAMPA");
        // printedBody also deletes the PDF, so the next print is again the only file it finds.
        String plain = printedBody();
        assertFalse(plain, plain.contains("font-size"));
        // The module's fonts are 16:11:9:8 (title:header:text:footer).
        PrintFormTest.press("STAMPA80");
        // STAMPA80 is the print with options, so its body must carry one font-size rule per part.
        String sized = printedBody();
        for (String size : new String[] {".form_title { font-size: 16px; }", ".form_header { font-size: 11px; }",
                ".listitem_value { font-size: 9px; }", ".form_footer { font-size: 8px; }"}) {
            assertTrue(sized, sized.contains(size));
        }
        PrintAttributes.MediaSize page = ShadowPrintingWebView.printed.getMediaSize();
        // Width and height are checked in mils, as 80 and 200 each multiplied by 42.
        assertEquals(80 * 42, page.getWidthMils());
        assertEquals(200 * 42, page.getHeightMils());

        MxRuntime runtime = MxRuntime.getRuntime();
        // WPRTFORMOPT takes the handle of the form on screen as its one parameter. lpm is the
        // module handle the runtime gives for that form.
        int form = GuiHandler.getInstance().getCurrentFormView().getHandleId();
        long lpm = runtime.getHModuleById(form);
        // Each row gives three values for the module variables 2840, 2841 and 2842, then the start
        // of the expected error text. The first row's single "8" stands where the others give four
        // colon-separated sizes.
        String[][] wrong = {
                {"200", "80", "8", "Dimensioni font in formato non corretto"},
                {"200", "ottanta", "14:12:10:10", "_WPWIDTH$ in formato non corretto"},
                {"200", "80", "14:12:dieci:10", "font testo in formato non corretto"},
        };
        for (String[] c : wrong) {
            // All three variables are reset on each pass, so each case differs from a valid set in
            // one value.
            runtime.setVarStruSprixString(lpm, 2840, 0, 0, 0, c[0]);
            runtime.setVarStruSprixString(lpm, 2841, 0, 0, 0, c[1]);
            runtime.setVarStruSprixString(lpm, 2842, 0, 0, 0, c[2]);
            MxRuntime.ValVarStructList result = wprtformopt(lpm, form);
            // A refused option set reports -1 in result entry 2844 and its reason in entry 2843.
            assertEquals(-1.0, result.getDouble(2844), 0);
            assertTrue(result.getString(2843), result.getString(2843).startsWith(c[3]));
        }
        // 999 is not the handle of any form, so the call is refused with Handle non esistente.
        assertTrue(wprtformopt(lpm, 999).getString(2843).startsWith("Handle non esistente"));
        // The refused calls printed nothing, and printedBody deleted both earlier PDFs, so no stp_
        // PDF is left.
        assertEquals(0, PrintFormTest.prints().length);
    }

    /** The body of the only page printed so far, whose PDF is then removed. */
    private static String printedBody() throws Exception {
        File[] pdf = PrintFormTest.prints();
        assertEquals(1, pdf.length);
        String page = new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(pdf[0].delete());
        // Keeps the page from "<body" on, so the checks ignore the head. If there were no body
        // tag, indexOf would give -1 and substring would throw.
        return page.substring(page.indexOf("<body"));
    }

    /**
     * Calls the runtime's WPRTFORMOPT the way a module would: the form handle is pushed as the
     * only parameter, as a double, and the results come back in the struct list.
     */
    private static MxRuntime.ValVarStructList wprtformopt(long lpm, int form) {
        MxRuntime.ValParList par = new MxRuntime.ValParList();
        par.putDouble(form);
        MxRuntime.ValVarStructList result = new MxRuntime.ValVarStructList();
        MxRuntime.getRuntime().WPRTFORMOPT(lpm, par, result);
        return result;
    }
}
