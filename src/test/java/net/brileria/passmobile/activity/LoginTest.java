/*
 * Walks the login cycle across activity lifecycles. The list opened with a wrong password shows
 * the 401 and is closed with back. MainActivity is then brought back to the front and logs in
 * again. The fixture's shared fields main, list and port carry the activity controllers and the
 * server's port between the steps.
 */
package net.brileria.passmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import net.brileria.passmobile.AppFixture;
import net.brileria.passmobile.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A wrong password gets the server's 401 on the app list; back on the form the right one
 * opens the list, saved at the user's choice, so that the next start goes straight to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aWrongPasswordIsRefusedTheRightOneIsSavedAndOpensTheList() throws Exception {
        MainActivity main = AppFixture.start();
        AppFixture.connect(main, "127.0.0.1", "" + AppFixture.startServer());
        AppFixture.login(main, "demo", "sbagliata");
        // The list opens even with a wrong password; the 401 only comes back when the list asks
        // the server for its apps.
        AppFixture.list = AppFixture.next(main, ListAppActivity.class);
        // Main is paused and stopped as it would be behind the list, so that it can later be
        // restarted in the proper lifecycle order.
        AppFixture.main.pause().stop();
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("401"));
        assertEquals(0, AppFixture.rows(AppFixture.list.get()));
        AppFixture.tapDialog("Ok");
        AppFixture.list.get().onBackPressed();
        // Back on the empty list finishes it.
        assertTrue(AppFixture.list.get().isFinishing());
        AppFixture.list.pause().stop().destroy();

        AppFixture.main.restart().start().resume();
        View form = main.findViewById(R.id.mainActivityScroll);
        AppFixture.tap(form, "Conferma");
        AppFixture.login(main, "demo", "demo");
        ListAppActivity list = AppFixture.next(main, ListAppActivity.class).get();
        AppFixture.idleUntil(() -> AppFixture.dialogTexts().contains("Nessuna app mobile disponibile"));

        // With the password saved, a fresh MainActivity must start ListAppActivity at once,
        // without any tap.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("the saved password connects at once", ListAppActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppFixture.texts(again.findViewById(R.id.mainActivityScroll)).contains("127.0.0.1:" + AppFixture.port));
    }
}
