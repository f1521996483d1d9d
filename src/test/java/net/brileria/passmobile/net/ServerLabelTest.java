package net.brileria.passmobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SRVCALL runs a label of the server's collage (EseguiEticCollageRemoto) with the module's
 * variables, and the module's local label reads its output, a file among it, or its error; and
 * SRVSYNCDOC sends a new document at once, numbered by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLabelTest {

    private InnerAppActivity app;

    @Test
    public void serverLabelsAnswerTheClientsCardAndTheNewOrderIsSentAndNumbered() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "clienti.es");
        WListComponentView clienti = lista("LCLI");
        ListView righe = clienti.getListView();
        AppFixture.idleUntil(() -> righe.getAdapter().getCount() == 3);
        righe.performItemClick(righe.getAdapter().getView(1, null, righe), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cliente C001", GuiHandler.getInstance().getCurrentFormView().getTitle());

        // the server adds up C001's orders (CODCLI goes as input)
        assertEquals("Ordini: 2\nTotale: 340.8", press("TOTALI"));
        // its card comes back with a PDF, written among the app's temporary files and shown
        press("SCHEDA");
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().getPath().endsWith("/scheda_C001.pdf"));
        assertTrue(new File(MSxChannel.getInstance()._currentAppTempDirPath, "scheda_C001.pdf").isFile());
        // a label the collage lacks: the server's error reaches the local label in 2091
        assertEquals("Etichetta inesistente nel collage SERVIZI: LISTINO", press("LISTINO"));

        // a new order, saved with an empty key and sent at once: the server numbers it
        AppFixture.runModule(app, "ordini.es");
        WInputView cliente = input("CLIENTE");
        cliente.getInputObjectButton().performClick();
        ListView scelta = lista("LSCELTACLI").getListView();
        AppFixture.idleUntil(() -> scelta.getAdapter() != null && scelta.getAdapter().getCount() == 3);
        scelta.performItemClick(scelta.getAdapter().getView(1, null, scelta), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C002", ((EditText) cliente.getInputObject()).getText().toString());
        input("CONFERMA").getButtonView().performClickRunnable();
        AppFixture.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(GlobalSettings.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT IST_CHIAVE, IST_CREATODA, IST_OPLOCALE FROM ORDI WHERE CLIENTE = ?", new String[] {"C002"})) {
            String ordini = "";
            while (c.moveToNext()) {
                ordini += c.getString(0) + " " + c.getString(1) + " '" + c.getString(2) + "'\n";
            }
            assertEquals("O0002 R ''\nO0004 R ''\n", ordini);
        }
        String sulServer = new String(Files.readAllBytes(AppFixture.serverData.resolveSibling(AppFixture.serverData.getFileName() + "-store").resolve("DEM/archives/ORDI.json")), "UTF-8");
        assertTrue(sulServer, sulServer.contains("\"Chiave\":\"O0004\""));
    }

    /** Presses a footer button of the current form and returns the message the module shows. */
    private String press(String pulsante) throws Exception {
        input(pulsante).getButtonView().performClickRunnable();
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Ok\n") || shadowOf(app).peekNextStartedActivity() != null);
        if (!AppFixture.dialogTexts().contains("Ok\n")) {
            return null;
        }
        String messaggio = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        AppFixture.tapDialog("Ok");
        return messaggio;
    }

    private static WInputView input(String userId) {
        return (WInputView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId(userId));
    }

    private static WListComponentView lista(String userId) {
        return (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId(userId));
    }
}
