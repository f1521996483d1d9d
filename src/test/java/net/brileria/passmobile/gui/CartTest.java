package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.InnerAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The DEMO app's Nuovo ordine module lists the articles with a cart (its CART event names
 * the price field); a row tap puts an article in the cart, priced by CARTQTA, which refuses one
 * out of stock; an article with sizes opens the cart form, where the sizes and the quantities are
 * entered; confirming the cart runs CARTOK with its articles and amounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Test
    public void articlesTappedIntoTheCartGetQuantitiesAndSizesInTheCartFormAndAreConfirmed() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppFixture.runModule(app, "ordini.es");
        WListComponentView articoli = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LART"));
        ListView righe = articoli.getListView();
        AppFixture.idleUntil(() -> righe.getAdapter().getCount() == 5);

        // A0001, A0002, A0004 (none in stock: CARTQTA refuses it) and A0005 (sold in sizes: the
        // cart form opens on it)
        for (int riga : new int[] {0, 1, 3}) {
            righe.performItemClick(righe.getAdapter().getView(riga, null, righe), riga, riga);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String messaggio = AppFixture.dialogTexts();
        assertTrue(messaggio, messaggio.contains("Articolo esaurito\n"));
        AppFixture.tapDialog("Ok");
        // one more A0001 from its row's stepper, priced for that row by CARTQTA
        righe.getAdapter().getView(0, null, righe).findViewById(R.id.piuDimensione).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        righe.performItemClick(righe.getAdapter().getView(4, null, righe), 4, 4);
        // the cart form scrolls to the line being edited after a moment
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Carrello (nuovo)", GuiHandler.getInstance().getCurrentFormView().getTitle());
        ListView voci = AppFixture.find(GuiHandler.getInstance().getCurrentFormView().getFormLayout(), ListView.class).get(0);
        assertEquals(3, voci.getAdapter().getCount());

        // the sizes of A0005: 2 and 3
        List<ImageButton> pulsanti = AppFixture.find(voci.getAdapter().getView(2, null, voci), ImageButton.class);
        pulsanti.get(pulsanti.size() - 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View taglie = AppFixture.visibleDialogs().get(0).getWindow().getDecorView();
        AppFixture.field(taglie, "Taglia 1").setText("2");
        AppFixture.field(taglie, "Taglia 2").setText("3");
        AppFixture.tapDialog("Conferma");
        assertEquals("5", quantita(voci, "A0005").getText().toString());

        // 3 of A0002, typed on the cart form's keypad
        EditText olio = quantita(voci, "A0002");
        long t = SystemClock.uptimeMillis();
        olio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        olio.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View schermo = app.getWindow().getDecorView();
        AppFixture.tap(schermo, "C");
        AppFixture.tap(schermo, "3");
        AppFixture.tap(schermo, "Invio");

        // confirmed: CARTOK adds up the amounts CARTQTA gave, 2 x 1.20 + 3 x 8.90 + 5 x 12.50
        ViewGroup azioni = AppFixture.find(schermo, ActionMenuView.class).get(0);
        azioni.getChildAt(azioni.getChildCount() - 1).performClick();
        AppFixture.tapDialog("Sì");
        assertEquals("Nuovo ordine", GuiHandler.getInstance().getCurrentFormView().getTitle());
        messaggio = AppFixture.dialogTexts();
        assertTrue(messaggio, messaggio.contains("Articoli: 3\nTotale: 91.6\n"));
    }

    /** The quantity field of the cart form's row that shows the article {@code codice}. */
    private static EditText quantita(ListView voci, String codice) {
        for (int i = 0; i < voci.getChildCount(); i++) {
            View riga = voci.getChildAt(i);
            if (AppFixture.texts(riga).contains("\nCodice\n" + codice + "\n")) {
                return AppFixture.find(riga, EditText.class).get(1);
            }
        }
        throw new AssertionError("no row of " + codice);
    }

}
