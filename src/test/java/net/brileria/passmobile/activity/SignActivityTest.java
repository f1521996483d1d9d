/*
 * Shares one installed app, with ordini.es running, between calls through the static app field.
 * This lets confirmOrder be called again, as SignActivityRulesTest does, each call opening a new
 * signature. confirmOrder presses the module's confirm button and returns the SignActivity started
 * after the PDF viewer; draw and press then act on that pad. The test finally syncs from the
 * drawer and reads what the server stored.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.gui.WInputView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An order confirmed in "Nuovo ordine" is sent with its print (SRVSYNCDOC), the print is
 * signed (GETSIGN opens SignActivity, the strokes are saved, ON_GETSIGN fires), and the next sync
 * sends the signed document to the server (SendFileSign).
 */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {
    /**
     * Null until the first confirmOrder, which installs the app and runs ordini.es once; later
     * calls reuse the app and its module.
     */
    static InnerAppActivity app;

    /**
     * Looks up the input in two steps, user id to id and then id to object; the cast assumes the
     * user id names a WInputView.
     */
    static WInputView input(String userId) {
        MxRuntime runtime = MxRuntime.getRuntime();
        return (WInputView) runtime.getObjectById(runtime.getIdByUserId(userId));
    }

    /** Opens "Nuovo ordine" for client C001 and confirms it: the order's print opens, and SignActivity with it. */
    static SignActivity confirmOrder() throws Exception {
        // The client C001 is set only when the module is first opened; later confirmations reuse
        // it.
        if (app == null) {
            app = AppFixture.installedApp();
            AppFixture.runModule(app, "ordini.es");
            ((EditText) input("CLIENTE").getInputObject()).setText("C001");
        }
        // Clears earlier intents so that the next two started activities are this confirmation's
        // PDF viewer and signature pad, in that order.
        shadowOf(app).clearNextStartedActivities();
        input("CONFERMA").getButtonView().performClickRunnable();
        // The confirm runs through the module, so the test idles until something has been started.
        AppFixture.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The second intent is the signature pad. The SignActivity built from it gets its extras,
        // docpdf among them.
        Intent sign = shadowOf(app).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
        return Robolectric.buildActivity(SignActivity.class, sign).setup().get();
    }

    /** The pad's confirm (1) or cancel (0) button in SignActivity's bar. */
    static void press(SignActivity sign, int button) {
        Toolbar bar = sign.findViewById(R.id.toolbar);
        // Index 0 of the bar's menu is cancel and index 1 is confirm. The click goes through the
        // item's action view, and idling the main looper lets the dialogs it raises appear.
        bar.getMenu().getItem(button).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void draw(SignActivity sign) {
        View pad = sign.findViewById(R.id.viewDrawsign);
        // A stroke from (10,10) to (200,120) over 20 ms, made of down, move and up events, so the
        // pad holds a drawn signature rather than an empty one.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 120, 0));
    }

    @Test
    public void theSignedPrintOfAConfirmedOrderReachesTheServerAtTheNextSync() throws Exception {
        SignActivity sign = confirmOrder();
        File print = new File(sign.getIntent().getStringExtra("docpdf"));
        assertEquals("Firma ordine", ((Toolbar) sign.findViewById(R.id.toolbar)).getTitle().toString());
        draw(sign);
        press(sign, 1);
        assertTrue(sign.isFinishing());
        assertTrue(AppFixture.dialogTexts().contains("Firma salvata"));
        AppFixture.tapDialog("Ok");

        AppFixture.tapDrawer(app, "Sincronizza");
        // "Prosegui" confirms the sync; the test then waits for the final report.
        AppFixture.tapDialog("Prosegui");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Sincronizzazione terminata"));

        // The server keeps signed documents under its data path plus "-store", by company DEM, in
        // firme. Exactly one PDF is expected there, byte for byte the print, with a .json and a
        // non-empty .jpg of the same name beside it.
        Path stored = Paths.get(AppFixture.serverData + "-store", "DEM", "firme");
        File[] pdf = stored.toFile().listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, pdf.length);
        assertArrayEquals(Files.readAllBytes(print.toPath()), Files.readAllBytes(pdf[0].toPath()));
        String said = new String(Files.readAllBytes(Paths.get(pdf[0].getPath().replace(".pdf", ".json"))), "UTF-8");
        assertTrue(said, said.contains("\"CategoriaDocumento\":1") && said.contains("\"NomeDocumento\":\"Ordine "));
        assertTrue(new File(pdf[0].getPath().replace(".pdf", ".jpg")).length() > 0);
    }
}
