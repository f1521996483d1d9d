/*
 * Drives the installed app's Strumenti module through its FOTO and MAPPA actions. take opens
 * FOTO's chooser, clicks a row and returns the request the app made; the test then writes the
 * photo into that request's output uri itself, and answer hands RESULT_OK back to the activity.
 * The test then checks that the bytes were copied into the Sprix temp folder and that a viewer was
 * opened on the copy. The helpers read the static app, so installedApp must run before them.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A photo taken with the camera (ACQUISISCIFILE) lands in the Sprix temp folder and is
 * shown (VISUALIZZAFILE); the map (GEOMAPPA) opens at the address.
 */
@RunWith(RobolectricTestRunner.class)
public class AcquisisciFileTest {
    /**
     * The test writes these bytes into the camera's output and compares the copy with
     * assertArrayEquals, so a single changed, missing or extra byte fails.
     */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    static InnerAppActivity app;

    static void action(String userId) {
        // Resolves the user id to the runtime's item id and performs that action-menu item as a
        // tap would; the idle runs whatever the action posted.
        app.getActionMenu().performIdentifierAction(MxRuntime.getRuntime().getIdByUserId(userId), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps FOTO and picks the device in row {@code row} of the list it shows; returns what that device was asked. */
    static IntentForResult take(int row) {
        // Drops activities started earlier, so the request returned below is the one this tap
        // made.
        shadowOf(app).clearNextStartedActivities();
        action("FOTO");
        // Takes the first visible dialog to be FOTO's chooser and clicks the given row in every
        // list it holds.
        for (View v : AppFixture.views(AppFixture.visibleDialogs().get(0).getWindow().getDecorView())) {
            if (v instanceof ListView) {
                shadowOf((ListView) v).performItemClick(row);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivityForResult();
    }

    static void answer(IntentForResult asked, int result, Intent data) {
        // The result goes to the activity as the reply to the intent it asked with.
        shadowOf(app).receiveResult(asked.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoFromTheCameraIsCopiedForSprixAndShownThenTheMapOpens() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "strumenti.es");
        // Row 0 is the camera, as the next assertion checks.
        IntentForResult camera = take(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Must happen before answer, because the app reads the output file once the result
        // arrives.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(PHOTO);
        }
        // No data intent, since the camera's output is already in the file.
        answer(camera, Activity.RESULT_OK, null);

        File taken = new File(MSxChannel.getInstance()._currentAppSprixTempDirPath, output.getLastPathSegment());
        assertArrayEquals(PHOTO, Files.readAllBytes(taken.toPath()));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        // The viewer points at the uri built from the copied file, not at the camera's output uri.
        assertEquals(GlobalUtils.getUriFromFile(taken), viewer.getData());

        action("MAPPA");
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().contains("Via") && map.getDataString().contains("Milano"));
    }
}
