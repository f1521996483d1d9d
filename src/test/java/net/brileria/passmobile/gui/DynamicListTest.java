package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A dynamic list: the DEMO app's Statistiche module walks the orders' archive
 * (ITERARC: ITER per record, then ITEREND), and ITEREND fills a dynamic list, one ROW event a row,
 * with each client's total; a row tap fires PRESS with the row's values in the Sprix variables.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicListTest {

    @Test
    public void ordersWalkedRecordByRecordFillTheDynamicListWhoseRowPressReadsItsValues() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppFixture.runModule(app, "statistiche.es");
        AppFixture.idleUntil(() -> MxRuntime.getRuntime().getIdByUserId("LTOT") > 0);
        WListComponentView lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(MxRuntime.getRuntime().getIdByUserId("LTOT"));
        assertEquals("Statistiche", GuiHandler.getInstance().getCurrentFormView().getTitle());

        // ORDI holds two orders of C001 (128.5 and 212.3) and one of C002 (64)
        ListView righe = lista.getListView();
        List<String> totali = new ArrayList<>();
        for (int i = 0; i < righe.getAdapter().getCount(); i++) {
            List<String> riga = ((WListComponentView.Riga) righe.getAdapter().getItem(i)).getCampiRiga();
            totali.add(riga.get(0) + " " + riga.get(1));
        }
        assertEquals(List.of("C001 340.8", "C002 64", "C003 0"), totali);

        righe.performItemClick(righe.getAdapter().getView(1, null, righe), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String messaggio = AppFixture.dialogTexts();
        assertTrue(messaggio, messaggio.contains("Cliente C002: 64\n"));
    }
}
