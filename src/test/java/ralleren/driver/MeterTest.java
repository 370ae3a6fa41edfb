/*
 * Runs the floating taximeter over a trip and checks its states, fares and extras, the fare
 * breakdown sent to the server, and the odometer kept in preferences. meterForAlice turns on
 * auto-start with a server setting that takes effect from the next handshake, so the setting is
 * sent before login. Fares are read from the meter's text views, and moveTo simulates movement so
 * that distance charges and the odometer build up.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import ralleren.driver.common.AppSharedPreferences;

/** The soft taximeter over the trip details, its extras, and the odometer. */
public class MeterTest extends AppTestCase {
    /**
     * Start point of the simulated drive, as latitude and longitude in degrees.
     */
    private static final double[] EMPIRE_STATE = {40.7484, -73.9857};

    private View meterForAlice() {
        assertTrue(server.command("setting SoftmeterAutoStartup=true").endsWith("from the next handshake"));
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        // Opening the trip shows the meter overlay in its For Hire state.
        waitFor("the meter", () -> overlayWith("For Hire") != null);
        return overlayWith("For Hire");
    }

    private double fare(View meter) {
        // Reads the fare as shown on screen; parseDouble throws if the text uses a decimal or
        // grouping comma.
        return Double.parseDouble(((TextView) meter.findViewById(R.id.fareValue)).getText().toString());
    }

    @Test
    public void meterRunsFromPickUpToTimeOff() {
        View meter = meterForAlice();
        // A fix is set before hiring, so the pick-up has a position.
        moveTo(EMPIRE_STATE[0], EMPIRE_STATE[1]);
        meter.findViewById(R.id.hiredButton_Floating).performClick();
        idle();
        assertEquals("Hired", ((TextView) meter.findViewById(R.id.meterState_Floating)).getText().toString());
        // Hiring reports PICKEDUP for trip 1001.
        serverGot("udp 11 1001^PICKEDUP^");
        // 3.5 is the pick-up fee, which is charged before any distance.
        waitFor("the pick-up fee", () -> fare(meter) >= 3.5);
        for (int block = 1; block <= 6; block++) // about 2 km south along the avenue
            moveTo(EMPIRE_STATE[0] - 0.003 * block, EMPIRE_STATE[1] + 0.001 * block);
        // The fare rising above 3.5 shows that distance is now being charged.
        waitFor("the distance charge", () -> fare(meter) > 3.5);

        // One tap on add charges 0.50 in extras and sends the updated breakdown to the server.
        meter.findViewById(R.id.add).performClick();
        assertEquals("0.50", ((TextView) meter.findViewById(R.id.extrasValue)).getText().toString());
        assertTrue(serverGot("http SDUpdateFareBreakdown").contains("\"Extras\":\"0.50\""));

        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON); // Complete, two kilometres from the drop-off
        // Completing the trip while far from the drop-off first asks for confirmation, and the
        // message ends with the trip-action question.
        assertTrue(latestAlertMessage().endsWith(app.getString(R.string.trip_detail_ask_trip_action)));
        // Declining keeps the trip, and the meter, running.
        answerLatestAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Hired", ((TextView) meter.findViewById(R.id.meterState_Floating)).getText().toString());

        // The metered fare is kept so that the payment screen's fare can be compared with it.
        double metered = fare(meter);
        meter.findViewById(R.id.timeOffButton_Floating).performClick();
        // Time off stops the metering and opens the payment screen.
        waitFor("the payment screen", () -> activity.findViewById(R.id.TRIP_PAYMENT_NEXT_BUTTON) != null);
        assertEquals("Time Off", ((TextView) meter.findViewById(R.id.meterState_Floating)).getText().toString());
        // The fare offered for payment is at least the metered fare.
        assertTrue(Double.parseDouble(textOf(R.id.et_fare_first)) >= metered);

        meter.findViewById(R.id.hiredButton_Floating).performClick(); // the meter off again
        assertEquals("For Hire", ((TextView) meter.findViewById(R.id.meterState_Floating)).getText().toString());
    }

    @Test
    public void extrasPickedFromTheListAreCharged() {
        View meter = meterForAlice();
        meter.findViewById(R.id.custom_extras_ll).performClick();
        idle();
        // The extras picker is a framework AlertDialog with a list, not the appcompat kind.
        ListView extras = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View airport = null, toll = null;
        for (int i = 0; i < extras.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter and are found by their label text.
            View row = extras.getAdapter().getView(i, null, extras);
            if (shows(row, "Airport Fee"))
                airport = row;
            if (shows(row, "Toll"))
                toll = row;
        }
        ((CheckBox) airport.findViewById(R.id.checkBox)).performClick();
        EditText tollPrice = (EditText) toll.findViewById(R.id.tv_price);
        // The price is typed in two steps, . and then 75, which gives .75.
        tollPrice.setText("."); // the driver types the toll's price
        tollPrice.append("75");
        ((CheckBox) toll.findViewById(R.id.checkBox)).performClick();
        Locale phone = Locale.getDefault();
        // Confirming under a German default locale checks that 0.75 and 5.00 are still parsed and
        // printed with a decimal point.
        Locale.setDefault(Locale.GERMANY); // a phone whose numbers have a decimal comma
        try {
            answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        } finally {
            Locale.setDefault(phone);
        }
        // The 5.00 airport fee plus the 0.75 toll gives 5.75.
        assertEquals("5.75", ((TextView) meter.findViewById(R.id.extrasValue)).getText().toString());
        String breakdown = serverGot("http SDUpdateFareBreakdown");
        assertTrue(breakdown.contains("\"AirportFee\":\"5.00\""));
        assertTrue(breakdown.contains("\"TollFee\":\"0.75\""));
    }

    @Test
    public void odometerCountsTheDistanceDriven() {
        loginAsDriver();
        moveTo(40.7484, -73.9857);
        moveTo(40.7340, -73.9857); // 1.6 km, a mile, south
        waitFor("the odometer", () -> AppSharedPreferences.getDouble(app, "ODOMETERVALUE", 0.0) > 0.9);
        // 0.0144 degrees of latitude is about 1.601 km, or 0.995 mile, so the odometer counts
        // miles here.
        assertEquals(1.0, AppSharedPreferences.getDouble(app, "ODOMETERVALUE", 0.0), 0.05);
    }
}
