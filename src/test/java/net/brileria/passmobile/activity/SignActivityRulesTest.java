package net.brileria.passmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The signature's rules: a cancelled signature reports CANCEL through ON_GETSIGN and keeps nothing; a
 * signature's PDF takes the image's name even where a PDF of that name stands alone (left by an
 * earlier signature whose image was never saved), since the sync pairs them by that name.
 */
@RunWith(RobolectricTestRunner.class)
public class SignActivityRulesTest {

    @Test
    public void aCancelledSignatureKeepsNothingAndTheNextOnePairsItsPdfWithItsImage() throws Exception {
        SignActivity sign = SignActivityTest.confirmOrder();
        SignActivityTest.press(sign, 0);
        AppFixture.tapDialog("SI");
        assertTrue(sign.isFinishing());
        assertTrue(AppFixture.dialogTexts().contains("CANCEL"));
        AppFixture.tapDialog("Ok");
        File signed = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath());
        assertEquals(0, signed.listFiles((d, n) -> n.endsWith(".jpg") || n.endsWith(".pdf")).length);

        sign = SignActivityTest.confirmOrder();
        MxRuntime runtime = MxRuntime.getRuntime();
        MxRuntime.ValVarStructList name = new MxRuntime.ValVarStructList();
        runtime.getVarStruSprixString(runtime.getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId()), 2937, 0, 0, 0, name);
        String base = name.getString(2937).replace(" ", "") + "_1_1";
        Files.write(new File(signed, base + ".pdf").toPath(), "%PDF stampa precedente".getBytes());
        SignActivityTest.draw(sign);
        SignActivityTest.press(sign, 1);

        assertTrue(new File(signed, base + ".jpg").length() > 0);
        assertArrayEquals(Files.readAllBytes(new File(sign.getIntent().getStringExtra("docpdf")).toPath()),
                Files.readAllBytes(new File(signed, base + ".pdf").toPath()));
    }
}
