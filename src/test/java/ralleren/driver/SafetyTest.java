/*
 * Checks safety features end to end through the AppTestCase helpers: an emergency alert that
 * carries the driver's position, exceptions written to a cache-directory log and sent to the back
 * office, an offline banner driven by connectivity broadcasts, and a barcode receipt for a trip
 * already en route. Each test starts the app itself with launch, launchAndHandshake or
 * loginAsDriver. It then checks both what the test server received through serverGot and what the
 * screen shows.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Emergency, the exception log, the connectivity banner and the stand receipt. */
public class SafetyTest extends AppTestCase {

    @Test
    public void doubleTapOnTheEmergencyButtonAlertsTheBackOffice() {
        // The driver must be logged in for the toolbar emergency button to exist, and moveTo sets
        // the position the alert is expected to carry.
        loginAsDriver();
        moveTo(40.7484, -73.9857);
        View emergency = activity.findViewById(R.id.TOOLBAR_EMG_BUTTON);
        assertEquals(View.VISIBLE, emergency.getVisibility());
        // Two clicks in a row stand for the double tap; a single click is not exercised here.
        emergency.performClick();
        emergency.performClick();
        // The latitude from moveTo must appear in the request body as a quoted string, "40.7484",
        // not as a bare number.
        assertTrue(serverGot("http SDDriverEmergencyRequest").contains("\"LATITUDE\":\"40.7484\""));
        // The confirmation comes after the request, so it is polled with waitFor rather than
        // asserted at once.
        waitFor("the confirmation", () -> snackbars().contains("Emergency Message has been Successfully Sent."));
    }

    @Test
    public void exceptionsAreWrittenToTheLogAndSentToTheBackOffice() throws Exception {
        launchAndHandshake();
        // The text "meter cable loose" is the marker searched for in all three places: the server
        // request, the log file and the snackbar.
        activity.callBackExceptionListener("[Exception in Test] [meter cable loose]", true);
        assertTrue(serverGot("http SDLogExceptionFromDevice").contains("meter cable loose"));
        // The log lives under the app cache directory, in minidriverlogs/Exception_Logs.txt.
        File log = new File(app.getCacheDir(), "minidriverlogs/Exception_Logs.txt");
        // The file is read again on each poll until it holds the marker, because the write may
        // land after the server request is seen.
        waitFor("the log file", () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("meter cable loose"));
        assertTrue(snackbars().contains("meter cable loose"));
    }

    @Test
    public void bannerShowsWhileOffline() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored below; setting null makes the shadowed
        // ConnectivityManager report no active network.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Changing the shadow does not notify the app, so the connectivity broadcast is sent by
        // hand; idle then runs the queued main-thread work before the banner is checked.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noConnectivity).getVisibility());
        // Restoring the saved network and broadcasting again must hide the banner with GONE, not
        // INVISIBLE.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_noConnectivity).getVisibility());
    }

    @Test
    public void standReceiptShowsItsBarcode() {
        // the stand receipt belongs to the dispatch host whose name contains "atsleo"
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PRIMARYSDHSIP", "atsleo.dispatch.test").commit();
        // The host name is committed before login so it is already stored when the app starts the
        // trip flow.
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        assertEquals("In Route to Pickup", textOf(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON));
        // The press moves trip 1001 to en route, and the test waits for the IRTPU status to reach
        // the server before going back to the list.
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        serverGot("udp 11 1001^IRTPU^");
        activity.onBackPressed();
        idle();
        // Tapping the same trip again, now that it is en route, is what brings up the receipt
        // dialog, which is found by its barcode image view.
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        Dialog receipt = dialogWith(R.id.imgBarCode);
        assertNotNull(receipt);
        assertEquals("501-Midtown-R1001", ((TextView) receipt.findViewById(R.id.tvBarCodeNumber)).getText().toString());
        // The drawable is cast to BitmapDrawable, so any other drawable type fails the test with a
        // ClassCastException before the 800-pixel width check.
        BitmapDrawable barcode = (BitmapDrawable) ((ImageView) receipt.findViewById(R.id.imgBarCode)).getDrawable();
        assertEquals(800, barcode.getBitmap().getWidth());
    }
}
