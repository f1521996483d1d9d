package net.brileria.passmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import net.brileria.passmobile.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program the way this host runs it (README, "Start"): the stand-in company server on
 * loopback, then the manifest's launcher activity under Robolectric with the stand-in engine. The
 * connection form gets 127.0.0.1 and the stand-in's port; the first screen is left as a picture in
 * target/start-screen.png and its visible texts are printed. Not a test: surefire's default
 * includes don't pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        int port = AppFixture.startServer();
        AppFixture.host();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        AppFixture.fillConnection(main, "127.0.0.1", "" + port);

        View screen = main.getWindow().getDecorView();
        screen.jumpDrawablesToCurrentState(); // ends the check boxes' state animations, as a settled screen shows them
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- " + main.getTitle() + " (picture: target/start-screen.png, "
                + screen.getWidth() + "x" + screen.getHeight() + ")");
        System.out.print(AppFixture.texts(screen));
        for (Dialog d : AppFixture.visibleDialogs()) {
            System.out.print("---- dialog\n" + AppFixture.texts(d.getWindow().getDecorView()));
        }
        System.out.println("---- stand-in company server on 127.0.0.1:" + port);
    }
}
