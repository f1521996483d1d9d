package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * An archive list: the DEMO app's Clienti module lists the clients' archive (CLIE, rows
 * from the app's SQLite database, synced from the server) in its form; the header's search, sort
 * and category filter narrow and order the rows; a row tap fires PRESS with the row's record.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListTest {

    private WListComponentView lista;

    @Test
    public void clientsListFromTheArchiveIsSearchedSortedFilteredAndPressed() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppFixture.runModule(app, "clienti.es");
        lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LCLI"));
        AppFixture.idleUntil(() -> rows().size() == 3);
        assertEquals("Clienti", GuiHandler.getInstance().getCurrentFormView().getTitle());
        // sorted by the module's first sort field (2, the name) ascending
        assertEquals(List.of("C002", "C001", "C003"), rows());

        // the search ignores accents: it reads the archive's accent-free columns
        SearchView search = find(lista.getListComponentViewLayout(), SearchView.class);
        search.setQuery("VERDÌ", false);
        wait(() -> rows().size() == 1);
        assertEquals(List.of("C003"), rows());
        search.setQuery("", false);
        wait(() -> rows().size() == 3);

        // sorting by the city, then the other way round
        Spinner sort = find(lista.getListComponentViewLayout(), Spinner.class);
        sort.setSelection(3);
        wait(() -> rows().get(0).equals("C003"));
        assertEquals(List.of("C003", "C001", "C002"), rows());
        find(lista.getListComponentViewLayout(), WListComponentView.DirOrderButton.class).performClick();
        wait(() -> rows().get(0).equals("C002"));
        assertEquals(List.of("C002", "C001", "C003"), rows());

        // a category filter on the city: its values come from the rows, Milano is chosen and applied
        AppFixture.tap(lista.getListComponentViewLayout(), "Filtri");
        AppFixture.clickMenu(ShadowPopupMenu.getLatestPopupMenu(), "Citta'");
        shadowOf(Looper.getMainLooper()).idle();
        View filtro = AppFixture.visibleDialogs().get(0).getWindow().getDecorView();
        ListView valori = find(filtro, ListView.class);
        assertEquals("Firenze\nMilano\nTorino\n", AppFixture.texts(valori));
        valori.performItemClick(valori.getChildAt(1), 1, 1);
        List<View> buttons = new ArrayList<>();
        collect(filtro, android.widget.ImageButton.class, buttons);
        View applica = null;
        for (View b : buttons) {
            if (b.isShown() && !(b instanceof WListComponentView.DirOrderButton)) {
                applica = b;
            }
        }
        applica.performClick();
        wait(() -> rows().size() == 1);
        assertEquals(List.of("C001"), rows());

        // a tap on the row runs ON_PRESS_LCLI with the row's record: the client's card
        ListView righe = lista.getListView();
        righe.performItemClick(righe.getAdapter().getView(0, null, righe), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cliente C001", GuiHandler.getInstance().getCurrentFormView().getTitle());
        assertEquals("Rossi Alimentari srl", input("NOME").getSprixValue());
        assertEquals("Via Roma 12\nMilano", input("INDIRIZZO").getSprixValue());
    }

    private static WInputView input(String userId) {
        return (WInputView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId(userId));
    }


    /** The codes of the rows the list shows. */
    private List<String> rows() {
        List<String> codes = new ArrayList<>();
        ListView rows = lista.getListView();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            codes.add(((WListComponentView.Riga) rows.getAdapter().getItem(i)).getCampiRiga().get(0));
        }
        return codes;
    }

    /** Runs the main looper, its clock included (the search waits for the typing to stop), until done. */
    private static void wait(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(true, done.getAsBoolean());
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
