/*
 * Runs the statistics module until its chart page is open, then calls WCREATEGRAFICI twice with
 * the same module handle and parameter list, rereading the chart data file after each call. The
 * first call has an over-long label, so it must leave the file as the module wrote it and put a
 * message into its input list. The second call must rewrite the file and replace the open WebView.
 */
package net.brileria.passmobile.grafici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.ShadowAssetFolders;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The chart's rules: a label over its length is refused with its message; GRAFICI on an open chart page refreshes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetFolders.class)
public class GraficiRulesTest {

    /**
     * Builds a fresh chart input on each call, because the refusal message comes back in the same
     * list. Only the label varies, and it shares its three trailing indexes with the value 12.5.
     */
    private static MxRuntime.ValVarStructList chart(String label) {
        MxRuntime.ValVarStructList vars = new MxRuntime.ValVarStructList();
        vars.putString(2158, 1, 0, 0, "B");
        vars.putString(2157, 1, 0, 0, "Ordini");
        vars.putString(2160, 1, 1, 0, "Totale");
        vars.putString(2162, 1, 1, 1, label);
        vars.putDouble(2164, 1, 1, 1, 12.5);
        return vars;
    }

    private static String data() throws Exception {
        // Rereads the file on every call, so each assertion sees what the last WCREATEGRAFICI left
        // there.
        File js = new File(MSxChannel.getInstance()._rootDirPath, "mxchart_html/data/mxchartsdata.js");
        return new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aTooLongLabelIsRefusedAndANewChartRefreshesTheOpenPage() throws Exception {
        AppFixture.runModule(AppFixture.installedApp(), "statistiche.es");
        AppFixture.idleUntil(() -> Grafici.getInstance().getWebview() != null);
        WebView page = Grafici.getInstance().getWebview();
        MxRuntime runtime = MxRuntime.getRuntime();
        // WCREATEGRAFICI takes a module handle, found here from the handle id of the form the
        // module is showing.
        long lpm = runtime.getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
        MxRuntime.ValParList par = new MxRuntime.ValParList();
        par.putString("G2");
        par.putString("Di nuovo");

        // 129 characters, one over the maximum of 128 that the refusal message names.
        StringBuilder longLabel = new StringBuilder();
        for (int i = 0; i < 129; i++) {
            longLabel.append('x');
        }
        MxRuntime.ValVarStructList refused = chart(longLabel.toString());
        runtime.WCREATEGRAFICI(lpm, par, refused);
        assertTrue(refused.getString(2171), refused.getString(2171).contains("di lunghezza eccessiva : 129. Lunghezza massima: 128"));
        // NumeroGrafici is still 2, so the refused call left the data the module wrote untouched.
        assertTrue(data().contains("\"NumeroGrafici\":2"));

        MxRuntime.ValVarStructList shown = chart("C009");
        runtime.WCREATEGRAFICI(lpm, par, shown);
        assertEquals("", shown.getString(2171));
        assertTrue(data(), data().contains("\"Nome\":\"G2\"") && data().contains("\"NumeroGrafici\":1") && data().contains("\"Nome\":\"C009\""));
        // A refresh swaps in a new WebView, so the test compares object identity rather than
        // content.
        assertNotSame(page, Grafici.getInstance().getWebview());
    }
}
