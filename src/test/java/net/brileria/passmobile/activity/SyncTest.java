/*
 * Edits the server's copy of the CLIE archive on disk and syncs from the drawer. It then reads the
 * app's own SQLite database to check that the new record arrived. The settings dialog shows the
 * last report, and a second sync, started from a dialog button, runs into a broken archive.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer's "Sincronizza" brings what changed on the server into the app's archives and
 * reports it; settings' "Ultimo esito" shows the last report again; an archive the server fails on
 * ends the sync with errors, named in the report.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void aSyncBringsTheServersChangesAndReportsThem() throws Exception {
        AppFixture.installedApp();
        Path clie = AppFixture.serverData.resolve("companies/DEM/archives/CLIE.json");
        String archive = new String(Files.readAllBytes(clie), StandardCharsets.UTF_8);
        // Inserts record C004 before the closing "\n]}" of the record list. The archive must end
        // with exactly that text for the replace to change anything.
        Files.write(clie, archive.replace("\n]}", ",\n{\"Chiave\":\"C004\",\"Campi\":{\"CODICE\":\"C004\",\"NOME\":\"Neri spa\"}}\n]}")
                .getBytes(StandardCharsets.UTF_8));

        AppFixture.tapDrawer(AppFixture.app.get(), "Sincronizza");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Sincronizzazione terminata"));
        // The report names each archive synced, here general variables, categories and clients, in
        // that order.
        assertTrue(AppFixture.dialogTexts().contains("Sincronizzazione terminata con successo\nVariabili generali\nCategorie\nClienti"));
        AppFixture.tapDialog("Ok");
        assertEquals("Neri spa", nome("C004"));

        AppFixture.tapDrawer(AppFixture.app.get(), "Impostazioni");
        AppFixture.tapDialog("Ultimo esito");
        assertTrue(AppFixture.dialogTexts().contains("Ultimo esito\nDettaglio\nOk\nSincronizzazione terminata con successo\nVariabili generali"));
        AppFixture.tapDialog("Ok");

        // Cuts the archive down to an unterminated JSON list, so the server fails on Clienti.
        Files.write(clie, "{\"ElencoRecord\":[".getBytes(StandardCharsets.UTF_8));
        AppFixture.tapDialog("Sincronizza");
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Sincronizzazione terminata con errori"));
        // The error report names Clienti followed by the start line of its sync.
        assertTrue(AppFixture.dialogTexts().contains("Clienti\nInizio sincronizzazione\n"));
    }

    private static String nome(String chiave) {
        // The app's database file is its full app code in lower case plus ".db", in the channel's
        // current database folder; it is opened read-only.
        String db = MSxChannel.getInstance()._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT NOME FROM CLIE WHERE IST_CHIAVE = ?", new String[] {chiave})) {
            // Returns null when no CLIE row has that IST_CHIAVE.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
