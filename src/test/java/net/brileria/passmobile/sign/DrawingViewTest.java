/*
 * Draws one horizontal stroke on the signature pad from the sign layout, saves it, and checks the
 * result: a JPEG 200 pixels wide, dark along the stroke and light above it, found at the returned
 * path taken relative to the temp folder set on MSxChannel.
 */
package net.brileria.passmobile.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.net.MSxChannel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics, so that the strokes are really drawn into the bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the saved JPEG does
     * not outlive the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void strokesAreSavedAsAJpegAtTheReturnedPath() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppManager.getInstance().setMainActivity(activity);
        File sprixTemp = tmp.newFolder("temp");
        // The saved file is looked up under this folder below, so the test only passes if save
        // writes beneath it.
        MSxChannel.getInstance()._currentAppSprixTempDirPath = sprixTemp.getPath();

        // As SignActivity finds it in its layout.
        View layout = LayoutInflater.from(activity).inflate(R.layout.activity_getsign, null);
        DrawingView pad = (DrawingView) layout.findViewById(R.id.viewDrawsign);
        // Without a layout the view keeps a zero size; 200 by 100 gives it the width that the
        // image check expects.
        pad.layout(0, 0, 200, 100);
        // One stroke across the middle: down at (20, 50), a move to (180, 50) 10 ms later, then up
        // there at 20 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 180, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 180, 50, 0));
        String path = pad.save("firma_1_.jpg", false);

        File saved = new File(sprixTemp, path);
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // Every JPEG starts with the start-of-image marker FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, image.getWidth());
        // (100, 50) lies on the stroke, which runs along y = 50 from x = 20 to x = 180; (100, 10)
        // is 40 pixels above it, on the background.
        assertTrue(Color.red(image.getPixel(100, 50)) < 100);
        assertTrue(Color.red(image.getPixel(100, 10)) > 200);
    }
}
