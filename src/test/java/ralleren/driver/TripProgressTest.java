/*
 * Walks trip 1001 from en route to picked up, plus a street hail. atThePickup logs in, opens Alice
 * Brown's trip and presses the action button to go en route. It then moves to the pickup
 * coordinates and presses again to arrive, which leaves the button on "Pick Up"; four of the five
 * tests start from that point. Each step is checked both on screen and in the status messages the
 * test server receives.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import ralleren.driver.common.StaticDeclarations;

/** A trip from en route to picked up: call-out, no-show, passengers, and a street hail. */
public class TripProgressTest extends AppTestCase {
    private static final double[] EMPIRE_STATE = {40.7484, -73.9857};

    private void atThePickup() {
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        // The move comes between the two presses, so the driver is at the pickup when the second
        // press marks arrival.
        moveTo(EMPIRE_STATE[0], EMPIRE_STATE[1]);
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        assertEquals("Pick Up", textOf(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON));
    }

    @Test
    public void tripGoesEnRouteAtLocationAndPickedUp() {
        atThePickup();
        serverGot("udp 11 1001^IRTPU^");
        serverGot("udp 11 1001^ATLOCATION^");
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        assertEquals("Complete Trip", textOf(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON));
        // The PICKEDUP message carries the position as latitude then longitude, and the same
        // latitude is saved locally under PU_LAT for trip 1001.
        assertTrue(serverGot("udp 11 1001^PICKEDUP^").startsWith("udp 11 1001^PICKEDUP^40.7484^-73.9857^"));
        Map<String, Double> pickup = StaticDeclarations.dbHandler.getPUData(1001);
        assertEquals(40.7484, pickup.get("PU_LAT"), 1e-9);
    }

    @Test
    public void callOutTellsTheCustomerTheDriverIsOutside() {
        atThePickup();
        assertEquals("Call Out", textOf(R.id.TripDetails_CallOut_Button));
        click(R.id.TripDetails_CallOut_Button);
        // Call Out sends a CALLOUT status, after which the same button turns into Call Customer.
        assertTrue(serverGot("http SDUpdateTripStatus").contains("\"TripStatus\":\"CALLOUT\""));
        assertEquals("Call Customer", textOf(R.id.TripDetails_CallOut_Button));
    }

    @Test
    public void noShowIsRequestedAndApproved() {
        atThePickup();
        click(R.id.TripDetails_NoShow_Button);
        assertEquals("No Show Requested", ShadowToast.getTextOfLatestToast());
        assertTrue(serverGot("http SDUpdateTripStatus").contains("\"TripStatus\":\"NOSHOWREQ\""));
        // The No Show button stays disabled while the request awaits an answer; 61 seconds of
        // looper time without an answer enables it again.
        assertFalse(activity.findViewById(R.id.TripDetails_NoShow_Button).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // no answer in ten rapid-action delays
        assertTrue(activity.findViewById(R.id.TripDetails_NoShow_Button).isEnabled());
        assertEquals("Call Customer", textOf(R.id.TripDetails_CallOut_Button));

        click(R.id.TripDetails_NoShow_Button);
        // This time the server approves, which disables the trip action button until the alert is
        // answered.
        server.command("noshow 1001 yes");
        waitFor("the decision", () -> latestAlertMessage().startsWith("No-show approved"));
        assertFalse(activity.findViewById(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON).isEnabled());
        answerLatestAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        // A null action button shows that trip details have closed.
        assertTrue(activity.findViewById(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON) == null); // back on the trip list
    }

    @Test
    public void passengerCountsAreSetAtPickup() {
        atThePickup();
        click(R.id.TRIPDETAIL_ITEM_AMB_IV);
        Dialog counts = dialogWith(R.id.tv_passnger_count);
        counts.findViewById(R.id.btn_add_passenger).performClick();
        counts.findViewById(R.id.btn_add_wheel_chair).performClick();
        counts.findViewById(R.id.passengerInfoBtnOk).performClick();
        idle();
        assertFalse(counts.isShowing());
        // After one passenger and one wheelchair are added, the ambulatory count shows 2 and the
        // paratransit count shows 1.
        assertEquals("2", textOf(R.id.TRIPDETAIL_ITEM_AMB_TEXT));
        assertEquals("1", textOf(R.id.TRIPDETAIL_ITEM_PARATRANSIT_TEXT));
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        // The counts go at the end of the PICKEDUP message, with the last field staying 0.
        assertTrue(serverGot("udp 11 1001^PICKEDUP^").endsWith("^2^1^0"));
    }

    @Test
    public void streetHailStartsAFlaggerTrip() {
        loginAsDriver();
        moveTo(40.7549, -73.9840);
        click(R.id.TRIP_LIST_START_FLAGGER_LL);
        // Confirming the hail sends PICKEDUP at once for service 9999, with no en route or arrival
        // step.
        answerLatestAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        String hail = serverGot("http SDUpdateTripStatus");
        assertTrue(hail.contains("\"ServiceID\":\"9999\"") && hail.contains("\"TripStatus\":\"PICKEDUP\""));
    }
}
