/*
 * Drives the app's file capture through Robolectric: a module is run, a device is picked with
 * AcquisisciFileTest.take, and its result is answered with AcquisisciFileTest.answer, after which
 * the copy in the Sprix temp folder and the viewer started for it are checked. The static
 * AcquisisciFileTest.app is shared state: it must be assigned before the helpers run, since both
 * read it. The same form's module then calls VISUALIZZAFILE directly with refused paths and reads
 * back the error text each leaves.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.nio.file.Files;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The other devices of a file's capture: the memory card needs the storage permission; the gallery answers with
 * a file, the card with a content URI, both copied for Sprix; a cancelled camera shows nothing.
 * VISUALIZZAFILE refuses an empty path, one leaving the temp folder, a bare name with a folder, and
 * a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class AcquisisciFileRulesTest {

    /** A picture on the device, and the copy Sprix got of it once shown. */
    private static File picture(String name) throws Exception {
        // Writes the shared PHOTO bytes under the app's external files folder, so the later byte
        // comparison has a known source.
        File f = new File(AcquisisciFileTest.app.getExternalFilesDir(null), name);
        Files.write(f.toPath(), AcquisisciFileTest.PHOTO);
        return f;
    }

    /**
     * Consumes one started activity per call, so each call checks exactly one showing and the next
     * call sees the following one.
     */
    private static void shownForSprix(String name) throws Exception {
        File copy = new File(MSxChannel.getInstance()._currentAppSprixTempDirPath, name);
        assertArrayEquals(AcquisisciFileTest.PHOTO, Files.readAllBytes(copy.toPath()));
        assertEquals(GlobalUtils.getUriFromFile(copy), shadowOf(AcquisisciFileTest.app).getNextStartedActivity().getData());
    }

    @Test
    public void cardAndGalleryNeedTheStoragePermissionAndTheirPicturesReachSprix() throws Exception {
        AcquisisciFileTest.app = AppFixture.installedApp();
        AppFixture.runModule(AcquisisciFileTest.app, "strumenti.es");
        // Without the permission, index 2 only raises the refusal dialog, which is dismissed
        // before the next capture.
        AcquisisciFileTest.take(2);
        assertTrue(AppFixture.dialogTexts().contains("Accesso a Scheda di memoria non consentito"));
        AppFixture.tapDialog("Ok");

        shadowOf(AcquisisciFileTest.app.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        IntentForResult gallery = AcquisisciFileTest.take(1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        AcquisisciFileTest.answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gita.jpg"))));
        shownForSprix("gita.jpg");

        IntentForResult card = AcquisisciFileTest.take(2);
        assertEquals(Intent.ACTION_GET_CONTENT, card.intent.getAction());
        // The card is answered with a content URI while the gallery got a file URI, so both copy
        // routes are exercised.
        Uri content = GlobalUtils.getUriFromFile(picture("scontrino.jpg"));
        AcquisisciFileTest.answer(card, Activity.RESULT_OK, new Intent().setData(content));
        shownForSprix("scontrino.jpg");

        // The first queued activity is the camera's own capture request; the following null proves
        // nothing was shown after cancelling.
        AcquisisciFileTest.answer(AcquisisciFileTest.take(0), Activity.RESULT_CANCELED, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(AcquisisciFileTest.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(AcquisisciFileTest.app).getNextStartedActivity());
        assertTrue(AppFixture.visibleDialogs().isEmpty());

        MxRuntime runtime = MxRuntime.getRuntime();
        // Handle of the current form's module, which every runtime call below needs.
        long lpm = runtime.getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
        String[][] refused = {
                {"", "File non specificato"},
                {"~../sprix/temp/gita.jpg", "File non accessibile"},
                {"cartella/gita.jpg", "File non accessibile"},
                {"nessuna.jpg", "Il file non esiste"},
        };
        for (String[] c : refused) {
            MxRuntime.ValParList par = new MxRuntime.ValParList();
            par.putDouble(0);
            par.putString(c[0]);
            runtime.VISUALIZZAFILE(lpm, par, new MxRuntime.ValVarStructList());
            MxRuntime.ValVarStructList error = new MxRuntime.ValVarStructList();
            // Variable 1050 holds the error text; the path in c[0] is the assertion message naming
            // the failing case.
            runtime.getVarStruSprixString(lpm, 1050, 0, 0, 0, error);
            assertEquals(c[0], c[1], error.getString(1050));
        }
        // No refused path may have started a viewer.
        assertNull(shadowOf(AcquisisciFileTest.app).getNextStartedActivity());
    }
}
