/*
 * Tests Find Rate against ApiReplacementServer, started once per class as its own java process
 * unless avatax.url is already set, and named to the app through the avatax.url and geocode.url
 * properties. Each test sets location permission and last known location through Robolectric
 * shadows, presses Find Rate, then waits for the rate field or reads the toast and the ZIP dialog,
 * the DialogFragment tagged zipcode.
 */
package com.Calculator.SalesTaxCalculator;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Find Rate against the replacement of the geocoding and tax rate APIs on 127.0.0.1. */
public class RateLookupTest extends AppTestBase {

    @BeforeClass
    public static void startReplacementServer() throws IOException {
        // Only avatax.url is checked, so a run pointed at an already running server must set
        // geocode.url as well.
        if (System.getProperty("avatax.url") != null) {
            return;
        }
        // Runs the server's source file with this JDK's java launcher; the relative path needs the
        // project root as working directory, and port 0 lets the system pick a free port.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ApiReplacementServer.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String base = line.substring(line.indexOf("http://"));
        System.setProperty("avatax.url", base);
        System.setProperty("geocode.url", base);
    }

    /** Grants coarse location, with no last known location. */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
    }

    private static void grantLocation(double latitude, double longitude) {
        grantLocation();
        // Set on the network provider only; getLastLocation in the LocationServices class scans
        // all providers and takes the first with a location.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static AlertDialog zipDialog(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("zipcode");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static EditText zipField(MainActivity activity) {
        // The dialog must be showing, as its focused view is taken to be the ZIP field.
        return (EditText) zipDialog(activity).getCurrentFocus();
    }

    private static void enterZip(MainActivity activity, String zip) {
        zipField(activity).setText(zip);
        shadowOf(Looper.getMainLooper()).idle();
        zipDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog posts the click; run just that, so no answer arrives before the test goes on.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static String awaitToast() throws InterruptedException {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void findRateFillsInTheRateOfTheNearestZip() throws Exception {
        // Passes only if the server's data file has a ZIP within 50 km of this point whose rate
        // shows as 9.5.
        grantLocation(34.07, -118.40);
        MainActivity activity = start();
        activity.findViewById(R.id.findRateButton).performClick();
        idleUntil(() -> !text(activity, R.id.taxRateET).isEmpty());
        assertEquals("9.5", text(activity, R.id.taxRateET));
        assertEquals("9.5", prefs().getString("tax_rate", ""));
    }

    @Test
    public void withoutALocationTheZipDialogAsksForTheZip() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.findRateButton).performClick();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // The denial is delivered by hand with request code 0, after which the ZIP dialog must
        // appear.
        activity.onRequestPermissionsResult(0, new String[] {ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        enterZip(activity, "10001");
        idleUntil(() -> !text(activity, R.id.taxRateET).isEmpty());
        assertEquals("8.875", text(activity, R.id.taxRateET));

        // Granted, but with no last known location, a press goes straight to the ZIP dialog.
        grantLocation();
        activity.findViewById(R.id.findRateButton).performClick();
        assertTrue(zipDialog(activity).isShowing());
    }

    @Test
    public void unknownZipGivesTheRateError() throws Exception {
        grantLocation();
        MainActivity activity = start();
        activity.findViewById(R.id.findRateButton).performClick();
        // 00000 is not in the data file, so the rate endpoint answers 400 and the field stays
        // empty.
        enterZip(activity, "00000");
        assertEquals("There was an error getting the tax rate.", awaitToast());
        assertEquals("", text(activity, R.id.taxRateET));
    }

    @Test
    public void locationWithNoZipNearGivesTheZipErrorThenTheDialog() throws Exception {
        // With no ZIP in the data file within 50 km of 0, 0, the geocoder answers ZERO_RESULTS;
        // the error toast comes before the dialog.
        grantLocation(0, 0);
        MainActivity activity = start();
        activity.findViewById(R.id.findRateButton).performClick();
        assertEquals("There was an error getting the zipcode.", awaitToast());
        assertTrue(zipDialog(activity).isShowing());
    }

    @Test
    public void rotationKeepsTheTotalsAndTheTypedZip() throws Exception {
        grantLocation();
        MainActivity activity = start();
        field(activity, R.id.itemPriceET).setText("10");
        field(activity, R.id.taxRateET).setText("5");
        activity.findViewById(R.id.submitButton).performClick();
        activity.findViewById(R.id.findRateButton).performClick();
        // Typed but not submitted, the ZIP must survive recreation in the dialog's saved state.
        zipField(activity).setText("606");

        RuntimeEnvironment.setQualifiers("+land");
        MainActivity rotated = controller.recreate().get();
        assertEquals("Total Price: $10.50", text(rotated, R.id.totalTV));
        assertEquals("606", zipField(rotated).getText().toString());
        assertEquals(View.GONE, rotated.findViewById(R.id.privacyTV).getVisibility());
    }

    @Test
    public void rotationDuringAZipLookupResumesItForTheSameZip() throws Exception {
        grantLocation();
        MainActivity activity = start();
        activity.findViewById(R.id.findRateButton).performClick();
        // enterZip leaves the lookup unanswered, so it is still under way when the activity is
        // recreated.
        enterZip(activity, "98101");

        MainActivity rotated = controller.recreate().get();
        idleUntil(() -> !text(rotated, R.id.taxRateET).isEmpty());
        // The answer reaches the recreated activity while the destroyed one's field stays empty.
        assertEquals("10.35", text(rotated, R.id.taxRateET));
        assertEquals("", text(activity, R.id.taxRateET));
    }
}
