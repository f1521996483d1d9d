/*
 * Checks two rules of the GPS read through the helpers and shared static fields of ManagerGPSTest.
 * Declining the consent dialog requests no permission and registers no location listener, and the
 * next read shows the dialog again. Once consent and permission are given, a fix with latitude 0
 * opens no position dialog.
 */
package net.brileria.passmobile.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.brileria.passmobile.AppFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The GPS rules: no consent, nothing asked and the next call asks again; a fix at latitude 0 is no position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagerGPSTest.ShadowMilanGeocoder.class)
public class ManagerGPSRulesTest {

    @Test
    public void refusedConsentAsksNothingAndAZeroFixIsNoPosition() throws Exception {
        ManagerGPSTest.open();
        ManagerGPSTest.action("GPSLEGGI");
        AppFixture.tapDialog("NO");
        // A refusal must leave both the permission request and the location listeners untouched.
        assertNull(shadowOf(ManagerGPSTest.app).getLastRequestedPermission());
        assertTrue(shadowOf(ManagerGPSTest.location).getLocationUpdateListeners().isEmpty());

        // The same action after a refusal shows the consent dialog again, so SI can be tapped.
        ManagerGPSTest.action("GPSLEGGI");
        AppFixture.tapDialog("SI");
        ManagerGPSTest.grant();
        // Exactly one listener shows that the second read got past both consent and permission.
        assertEquals(1, shadowOf(ManagerGPSTest.location).getLocationUpdateListeners().size());
        // Latitude 0 is the case the rule treats as no position, even with a valid longitude of
        // 9.19.
        ManagerGPSTest.at(0, 9.19);
        assertFalse(AppFixture.dialogTexts().contains("Posizione"));
    }
}
