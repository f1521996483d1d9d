/*
 * Scans a 600-character code with GestioneBarcodeTest's helpers and reads back the module's Sprix
 * variables. 600 characters split into blocks of 255, 255 and 90, so the block count is 3 and
 * block 3 is substring(510). A second scan, this time cancelled, must leave the input text
 * unchanged and open no dialog.
 */
package net.brileria.passmobile.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The barcode's rules: a long code reaches Sprix in blocks of 255 characters; a cancelled scan changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class GestioneBarcodeRulesTest {

    @Test
    public void aLongCodeGoesInBlocksAndACancelledScanChangesNothing() throws Exception {
        StringBuilder code = new StringBuilder();
        // The letters run from A to Z over and over, so each block's contents differ from the
        // others.
        for (int i = 0; i < 600; i++) {
            code.append((char) ('A' + i % 26));
        }
        GestioneBarcodeTest.scanned(GestioneBarcodeTest.scan(), Activity.RESULT_OK, code.toString(), "QR_CODE");
        MxRuntime runtime = MxRuntime.getRuntime();
        // The module that owns the BARCODE input, looked up through the input's handle.
        long lpm = runtime.getHModuleById(GestioneBarcodeTest.barcode.getHandleId());
        MxRuntime.ValVarStructList vars = new MxRuntime.ValVarStructList();
        // Fills vars with the values that the next assertions compare with the block count, the
        // format, and blocks 1 and 3.
        runtime.getVarStruSprixDouble(lpm, 2660, 0, 0, 0, vars);
        runtime.getVarStruSprixString(lpm, 2667, 0, 0, 0, vars);
        runtime.getVarStruSprixString(lpm, 2661, 1, 0, 0, vars);
        runtime.getVarStruSprixString(lpm, 2661, 3, 0, 0, vars);
        assertEquals(3, vars.getDouble(2660), 0);
        assertEquals("QR_CODE", vars.getString(2667));
        assertEquals(code.substring(0, 255), vars.getString(2661, 1, 0, 0));
        assertEquals(code.substring(510), vars.getString(2661, 3, 0, 0));
        // Closes the dialog the first scan opened, so the empty-dialog check at the end only sees
        // what the cancelled scan caused.
        AppFixture.tapDialog("Ok");

        GestioneBarcodeTest.barcode.getInputObjectButton().performClick();
        // Cancelled with no code, so the result carries no extras.
        GestioneBarcodeTest.scanned(org.robolectric.Shadows.shadowOf(GestioneBarcodeTest.app).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null, null);
        assertEquals(code.toString(), GestioneBarcodeTest.text());
        assertTrue(AppFixture.visibleDialogs().isEmpty());
    }
}
