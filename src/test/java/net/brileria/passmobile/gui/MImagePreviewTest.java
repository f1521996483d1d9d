/*
 * Opens the orders module, builds the first article row of its list, and finds and taps the
 * picture inside it. It then looks in the newest dialog for an MImagePreview. The helper all walks
 * a view tree depth first, so the same search serves both rows and dialogs.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image preview: a tap on an article's picture in a list opens it, synced from the server, in MImagePreview. */
@RunWith(RobolectricTestRunner.class)
public class MImagePreviewTest {

    /**
     * Adds root itself when it matches, then each descendant in child order. The loop condition
     * rechecks for a ViewGroup, so a leaf adds nothing more.
     */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void anArticlesPictureOpensInThePreview() throws Exception {
        InnerAppActivity app = AppFixture.installedApp();
        AppFixture.runModule(app, "ordini.es");
        MxRuntime runtime = MxRuntime.getRuntime();
        ListView articles = ((WListComponentView) runtime.getObjectById(runtime.getIdByUserId("LART"))).getListView();
        AppFixture.idleUntil(() -> articles.getCount() > 0);

        // A null convertView makes the adapter build a fresh row for position 0, whether or not
        // the list has laid it out.
        View pasta = articles.getAdapter().getView(0, null, articles);
        boolean described = false;
        for (android.widget.TextView text : all(pasta, android.widget.TextView.class, new ArrayList<>())) {
            described |= text.getText().toString().equals("Pasta di semola 500 g");
        }
        assertTrue(described);
        for (View picture : all(pasta, android.widget.ImageView.class, new ArrayList<>())) {
            // Only an instance of a nested class of OutputView counts as the picture; the first
            // match is clicked and the search stops.
            if (picture.getClass().getName().startsWith(OutputView.class.getName() + "$")) {
                picture.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The newest visible dialog is the last one in the list.
        Dialog shown = AppFixture.visibleDialogs().get(AppFixture.visibleDialogs().size() - 1);
        assertTrue(AppFixture.texts(shown.getWindow().getDecorView()).contains("Immagine"));
        MImagePreview preview = all(shown.getWindow().getDecorView(), MImagePreview.class, new ArrayList<>()).get(0);
        assertEquals(32, preview.getBitmapWidth());
        assertEquals(32, preview.getBitmapHeight());
    }
}
