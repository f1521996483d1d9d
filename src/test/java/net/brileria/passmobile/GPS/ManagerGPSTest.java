/*
 * Drives the app's GPS actions under Robolectric. open installs the app, runs the strumenti module
 * and enables the GPS provider. action fires a menu item by its user id, at feeds a fix to the
 * shadow LocationManager, and grant answers the last permission request. Each helper idles the
 * main looper so posted work runs before the next assertion. The static app and location fields
 * are shared with ManagerGPSRulesTest, so open must run first. The geocoder shadow answers every
 * coordinate with the same Milan address.
 */
package net.brileria.passmobile.GPS;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.AppFixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The position read (GETGPSDATA) and sent (SENDGPSDATA) from the device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagerGPSTest.ShadowMilanGeocoder.class)
public class ManagerGPSTest {

    /** The device's geocoder, which knows one street of Milan. */
    @Implements(Geocoder.class)
    public static class ShadowMilanGeocoder {
        /**
         * Ignores the coordinates and maxResults, so every lookup returns the one address,
         * whatever the fix.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Roma 12");
            address.setLocality("Milano");
            return Collections.singletonList(address);
        }
    }

    /**
     * Null until open runs. After that, every helper here and ManagerGPSRulesTest read it.
     */
    static InnerAppActivity app;
    static LocationManager location;

    static void open() throws Exception {
        app = AppFixture.installedApp();
        AppFixture.runModule(app, "strumenti.es");
        location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that fixes simulated for it reach the app's listeners.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void action(String userId) {
        // The item is looked up through the runtime's id for the user id, so the module run by
        // open must define it.
        app.getActionMenu().performIdentifierAction(MxRuntime.getRuntime().getIdByUserId(userId), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void at(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // simulateLocation hands the fix to the registered listeners, and idling runs whatever
        // they posted, such as the position dialog.
        shadowOf(location).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user grants what the app last asked for. */
    static void grant() {
        // This is null if nothing was asked, as after a refused consent, so grant needs a prior
        // request.
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // The permissions are granted on the application before the result callback runs, so
        // checks made inside the callback find them granted.
        shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
        // One PERMISSION_GRANTED entry per requested permission: two permissions give {0, 0}.
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A file that is missing or not yet readable reads as an empty string, so the wait below keeps
     * polling instead of failing.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void theSentPositionReachesTheServerAndTheReadOneFiresOnGetGpsData() throws Exception {
        open();
        action("GPSINVIA");
        AppFixture.tapDialog("SI");
        grant();
        at(45.4642, 9.19);
        // The server keeps each sent position as one JSON line in DEM/gps.jsonl, in the store
        // folder next to serverData.
        Path sent = Paths.get(AppFixture.serverData + "-store", "DEM", "gps.jsonl");
        // Waits for a trailing newline, so the assertions only read a complete line.
        AppFixture.idleUntil(() -> read(sent).endsWith("\n"));
        String line = read(sent);
        // The latitude is sent as text from the fix, the address comes from the geocoder shadow,
        // and the user is demo.
        assertTrue(line, line.contains("\"Latitudine\":\"45.4642\"") && line.contains("\"Indirizzo\":\"Via Roma 12\"")
                && line.contains("\"Utente\":\"demo\""));

        action("GPSLEGGI");
        // Coordinates different from the sent ones show that the dialog reports the fix it
        // received, while the address still comes from the shadow.
        at(41.9028, 12.4964);
        assertTrue(AppFixture.dialogTexts().contains("Posizione: 41.9028, 12.4964\nVia Roma 12 Milano"));
    }
}
