/*
 * Drives the installed app's settings dialog from the drawer and checks what it shows and what it
 * writes to disk. One test reads rows by their label and changes each preference through its row
 * or control. It then cancels the dialog so the preferences file is written, and reopens the
 * settings for the credentials flow. Values are read back from the JSON file rather than from
 * memory, which shows what reached storage. The font size is checked in the file before closing;
 * the other preferences are checked only after.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalSettings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings inside the installed app: the drawer's settings show the app's info and licence rows
 * (the stand-in server grants none), change the label position, the list type, the font size and
 * the log switch and keep them in the app's preferences, and change the credentials (the update
 * check is UpdateTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

    /**
     * Set only at the start of the test; openSettings uses it, so it must not run before
     * installedApp.
     */
    private InnerAppActivity app;

    /**
     * Taps the drawer item and treats the newest visible dialog as the settings window; with no
     * dialog shown, get(-1) throws.
     */
    private View openSettings() {
        AppFixture.tapDrawer(app, "Impostazioni");
        List<Dialog> shown = AppFixture.visibleDialogs();
        return shown.get(shown.size() - 1).getWindow().getDecorView();
    }

    /** The view that follows {@code label} in its row. */
    private static View after(View settings, String label) {
        // The value is the label's next sibling in the same parent, so a view placed between them
        // would be read instead.
        View l = AppFixture.withText(settings, label);
        ViewGroup row = (ViewGroup) l.getParent();
        return row.getChildAt(row.indexOfChild(l) + 1);
    }

    private static CharSequence value(View settings, String label) {
        // Returns the CharSequence as is, so callers can inspect spans such as the expiry date's
        // coloured dot.
        return ((TextView) after(settings, label)).getText();
    }

    private static JSONObject savedPreferences() throws Exception {
        // Parses the file on disk as UTF-8 JSON; every value is compared as a string, e.g. the
        // font size as "110".
        return new JSONObject(new String(Files.readAllBytes(Paths.get(GlobalSettings.INNERAPP_PREFERENCES_PATH)), StandardCharsets.UTF_8));
    }

    @Test
    public void innerSettingsShowTheLicenceAndKeepTheChangedPreferences() throws Exception {
        app = AppFixture.installedApp();
        View settings = openSettings();

        assertEquals("Demo vendite", value(settings, "Nome").toString());
        assertEquals("000001DEMO", value(settings, "Codice").toString());
        assertEquals("0", value(settings, "Livello licenza").toString());
        Spanned scadenza = (Spanned) value(settings, "Data scadenza");
        // The expiry shows the epoch date, a negative day count and a trailing dot; the day count
        // depends on today, hence \d+.
        assertTrue(scadenza.toString(), scadenza.toString().matches("01/01/1970 \\(-\\d+ gg\\)   ●"));
        ForegroundColorSpan dot = scadenza.getSpans(0, scadenza.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, dot.getForegroundColor());
        // A span starting at length - 1 covers only the last character, the dot.
        assertEquals(scadenza.length() - 1, scadenza.getSpanStart(dot));

        ((View) AppFixture.withText(settings, "Posizione etichette form").getParent().getParent()).performClick();
        // A click on the row (the label's grandparent) changes the value; the file later keeps it
        // as LEFT.
        assertEquals("A sinistra del campo", value(settings, "Posizione etichette form").toString());
        ((View) AppFixture.withText(settings, "Tipo visualizzazione lista").getParent().getParent()).performClick();
        assertEquals("Elenco", value(settings, "Tipo visualizzazione lista").toString());
        // One press of the plus control gives 110%, and the file already holds it before the
        // dialog is closed.
        settings.findViewById(R.id.piuDimensione).performClick();
        assertEquals("110%", value(settings, "Dimensione carattere").toString());
        assertEquals("110", savedPreferences().getString("dimensionecarattere"));
        ((CompoundButton) after(settings, "Log")).toggle();
        // The toggle reaches the Preferences singleton at once, before any save.
        assertTrue(Preferences.getInstance().getLogEnabled());

        // Closing the settings saves the app's preferences.
        AppFixture.visibleDialogs().get(0).cancel();
        // Waits until the dismissal has run on the main looper; reading the file earlier could
        // miss the save.
        AppFixture.idleUntil(() -> AppFixture.visibleDialogs().isEmpty());
        JSONObject saved = savedPreferences();
        // The stored keys and values differ from the labels shown: ELENCO for "Elenco", and the
        // log as the string "true".
        assertEquals("LEFT", saved.getString("desc_input"));
        assertEquals("ELENCO", saved.getString("show_type_list"));
        assertEquals("true", saved.getString("log"));

        // The first window was cancelled, so the credentials row is taken from a new one.
        settings = openSettings();
        // Credentials: the password is required; a new one goes to the login.
        AppFixture.tap(settings, "Credenziali");
        List<Dialog> shown = AppFixture.visibleDialogs();
        // The login form is the newest dialog, on top of the settings.
        View login = shown.get(shown.size() - 1).getWindow().getDecorView();
        AppFixture.field(login, "Password").setText("");
        AppFixture.tap(login, "Conferma");
        shown = AppFixture.visibleDialogs();
        // The required-field error is a further dialog; it is cancelled so the next taps reach the
        // login form again.
        assertTrue(AppFixture.dialogTexts().contains("Password è un campo obbligatorio"));
        shown.get(shown.size() - 1).cancel();
        AppFixture.field(login, "Password").setText("nuova");
        AppFixture.tap(login, "Conferma");
        // A non-empty password closes the login form and becomes the current login's password.
        assertFalse(login.isShown());
        assertEquals("nuova", AppManager.getInstance().getCurrentLogin().getPasswordPass());
    }
}
