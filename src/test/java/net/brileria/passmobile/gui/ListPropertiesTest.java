package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TableRow;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.proprietaLista.PropListButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * A list's properties: the gear menu puts two clients a row and hides a field, category
 * filters are added and one removed; all of it is saved for the list and comes back when the
 * module runs again; the list type chosen in the settings lays the list out as a grid.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPropertiesTest {

    private InnerAppActivity app;
    private WListComponentView lista;

    @Test
    public void gearFiltersAndListTypeShapeTheListAndAreSavedForIt() throws Exception {
        app = AppFixture.installedApp();
        clienti();
        wait(() -> lista.getAdapter().getCount() == 3);

        // gear: two clients a row
        gear("Elementi per riga");
        AppFixture.clickMenu(ShadowPopupMenu.getLatestPopupMenu(), "2");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lista.isListView());
        assertEquals(2, lista.getGridView().getNumColumns());

        // gear: the city hidden
        gear("Nascondi/Visualizza elementi");
        View elementi = AppFixture.visibleDialogs().get(0).getWindow().getDecorView();
        AppFixture.find(AppFixture.withText(elementi, "Citta'").getParent(), Switch.class).get(0).performClick();
        AppFixture.tap(elementi, "OK");
        wait(() -> !righe().contains("Citta'"));
        assertEquals("Codice\nC002\nRagione sociale\nBianchi Market\n", riga(0));

        // filters on the city and the code, then the city's removed
        filtro("Citta'", "Torino");
        filtro("Codice", "C002");
        assertEquals(1, lista.getAdapter().getCount());
        Button citta = (Button) AppFixture.withText(lista.getListComponentViewLayout(), "Citta'\nTorino");
        citta.performLongClick();
        AppFixture.clickMenu(ShadowPopupMenu.getLatestPopupMenu(), "Elimina");
        wait(() -> lista.getAdapter().getCount() == 1);

        // run again, the list comes back as it was left, with the filter that was kept
        clienti();
        wait(() -> lista.getAdapter().getCount() > 0);
        assertEquals(1, lista.getAdapter().getCount());
        assertFalse(lista.isListView());
        assertEquals(2, lista.getGridView().getNumColumns());
        assertEquals("Codice\nC002\nRagione sociale\nBianchi Market\n", riga(0));
        AppFixture.withText(lista.getListComponentViewLayout(), "Codice\nC002");

        // the settings' list type: Elenco, then Griglia, a table under the fields' titles
        AppFixture.tapDrawer(app, "Impostazioni");
        View impostazioni = AppFixture.visibleDialogs().get(0).getWindow().getDecorView();
        View tipo = AppFixture.withText(impostazioni, "Tipo visualizzazione lista");
        while (!(tipo instanceof TableRow)) {
            tipo = (View) tipo.getParent();
        }
        tipo.performClick();
        tipo.performClick();
        assertTrue(AppFixture.texts(tipo).contains("Griglia"));
        shadowOf(Looper.getMainLooper()).idle();
        // the grid's rows show the values only, under a row of titles; the gear's choices go
        assertTrue(lista.isListView());
        assertEquals("C002\nBianchi Market\nTorino\n", riga(0));
        assertTrue(righe().contains("Codice\nRagione sociale\nCitta'\n"));
    }

    private void clienti() {
        AppFixture.runModule(app, "clienti.es");
        lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LCLI"));
    }

    private void gear(String voce) {
        AppFixture.find(lista.getListComponentViewLayout(), PropListButton.class).get(0).performClick();
        AppFixture.clickMenu(ShadowPopupMenu.getLatestPopupMenu(), voce);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the category filter of the field with the value, from the Filtri button. */
    private void filtro(String campo, String valore) throws Exception {
        AppFixture.tap(lista.getListComponentViewLayout(), "Filtri");
        AppFixture.clickMenu(ShadowPopupMenu.getLatestPopupMenu(), campo);
        shadowOf(Looper.getMainLooper()).idle();
        View dialogo = AppFixture.visibleDialogs().get(0).getWindow().getDecorView();
        ListView valori = AppFixture.find(dialogo, ListView.class).get(0);
        View scelto = AppFixture.withText(valori, valore);
        while (scelto.getParent() != valori) {
            scelto = (View) scelto.getParent();
        }
        valori.performItemClick(scelto, valori.indexOfChild(scelto), 0);
        ImageButton applica = null;
        for (ImageButton b : AppFixture.find(dialogo, ImageButton.class)) {
            if (b.isShown() && !(b instanceof WListComponentView.DirOrderButton)) {
                applica = b;
            }
        }
        applica.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String righe() {
        return AppFixture.texts(lista.getListComponentViewLayout());
    }

    /** What the list shows of its row {@code i}. */
    private String riga(int i) {
        AbsListView vista = lista.isListView() ? lista.getListView() : lista.getGridView();
        return AppFixture.texts(vista.getChildAt(i - vista.getFirstVisiblePosition()));
    }


    /** Runs the main looper, its clock included (filters wait for the typing to stop), until done. */
    private static void wait(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

}
