/*
 * Runs the statistics module until the chart page has a WebView, then parses the data file the
 * module wrote and checks the page that WebView loaded. The file is a JavaScript assignment, so
 * its JSON object is cut out before the chart and series values are read.
 */
package net.brileria.passmobile.grafici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.ShadowAssetFolders;
import net.brileria.passmobile.net.MSxChannel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GRAFICI turns the chart variables into the chart page's data and opens the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetFolders.class)
public class GraficiTest {

    @Test
    public void theChartsOfTheSyncedOrdersAndStockAreWrittenForThePageItOpens() throws Exception {
        AppFixture.runModule(AppFixture.installedApp(), "statistiche.es");
        AppFixture.idleUntil(() -> Grafici.getInstance().getWebview() != null);

        File chart = new File(MSxChannel.getInstance()._rootDirPath, "mxchart_html");
        String js = new String(Files.readAllBytes(new File(chart, "data/mxchartsdata.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(js, js.startsWith("var mxchartsdata = {") && js.endsWith("};"));
        // Drops the assignment prefix and the final semicolon; the substring ends at length minus
        // one, so the closing brace is kept.
        JSONObject data = new JSONObject(js.substring("var mxchartsdata = ".length(), js.length() - 1));
        assertEquals("DEM", data.getString("CodiceAzienda"));
        JSONArray grafici = data.getJSONArray("Grafici");
        assertEquals(2, grafici.length());
        JSONArray perCliente = grafici.getJSONObject(0).getJSONArray("Serie").getJSONObject(0).getJSONArray("Valori");
        assertEquals("C001", perCliente.getJSONObject(0).getString("Nome"));
        // 340.8 is the sum of the two C001 orders, 128.5 + 212.3.
        assertEquals(340.8, perCliente.getJSONObject(0).getDouble("Valore"), 1e-9);
        assertEquals(64, perCliente.getJSONObject(1).getDouble("Valore"), 1e-9);
        JSONObject torta = grafici.getJSONObject(1);
        assertEquals("T", torta.getString("Tipo"));
        assertEquals(300, torta.getJSONArray("Serie").getJSONObject(0).getJSONArray("Valori").getJSONObject(0).getDouble("Valore"), 1e-9);

        // The page's own script must exist in the same folder as the data it reads.
        assertTrue(new File(chart, "mxchart.js").isFile());
        // The WebView must have loaded the HTML page from that same folder, whose URL is built
        // from the folder's path.
        assertEquals("file:///" + chart + "/mxchart.html", shadowOf(Grafici.getInstance().getWebview()).getLastLoadedUrl());
    }
}
