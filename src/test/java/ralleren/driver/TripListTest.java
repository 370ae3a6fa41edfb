/*
 * Tests the trip list after login against the test server's trips, with server commands such as
 * apppay, unassign and update pushing changes while the screen is open. Rows are found by their
 * visible text through rowShowing and tapRow. rowShowingAfter waits for a row before returning it,
 * because the list fills only after the assigned-trips request.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;

import ralleren.driver.fragments.TripListFragment;

/** The trip list: the driver's trips, a manifest's stops, updates from dispatch, and trip details. */
public class TripListTest extends AppTestCase {

    @Test
    public void listShowsTheDriversTripsInOrder() {
        loginAsDriver();
        serverGot("http SDGetAssignedAndPendingTrips");
        // Each row must show its fare, distance with the "mi" suffix, or zone, found by the
        // passenger name in that row.
        assertTrue("fare", shows(rowShowingAfter("Alice Brown"), "$18.50"));
        assertTrue("distance", shows(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown"), "4.10mi"));
        assertTrue("zone", shows(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Bob Green"), "Airport"));
        assertNull(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Carol White")); // not the driver's trip

        server.command("apppay 1002"); // the customer paid in the app while the list shows
        // After the in-app payment, the app reports the trip as DROPPED and shows the payment
        // dialog: a fare of 52.00 plus 0.00 in extras gives a total of 52.00.
        serverGot("udp 11 1002^DROPPED^");
        waitFor("the receipt", () -> activity.findViewById(R.id.payment_dialog_layout) != null);
        assertEquals("$52.00", textOf(R.id.tvFare));
        assertEquals("$0.00", textOf(R.id.tvExtras));
        assertEquals("$52.00", textOf(R.id.tvCustomerTotal));

        server.command("apppay 5001"); // a manifest's trip: the list holds its pick-up and its drop-off
        // A manifest trip appears twice in tripArrayListOriginal, once for pick-up and once for
        // drop-off, so both entries for service 5001 must reach DROPPED, a count of 2.
        waitFor("both paid", () -> TripListFragment.tripArrayListOriginal.stream().filter(trip -> trip.getServiceID() == 5001)
                .filter(trip -> "DROPPED".equals(trip.getTripRequestStatus())).count() == 2);
    }

    @Test
    public void manifestExpandsToItsStops() {
        loginAsDriver();
        // Tapping the manifest row toggles it: the first tap shows its stops as Pick and Drop
        // rows, and the second collapses them again.
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "M500");
        assertTrue(shows(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Senior Center, 20 Pine St"), "Pick"));
        assertTrue(shows(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Library, 476 5th Ave"), "Drop"));
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "M500");
        assertNull(rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Library, 476 5th Ave"));

        server.command("unassign 5001"); // dispatch takes the manifest's trips back, one by one
        server.command("unassign 5002");
        // The manifest row goes only after both of its trips have been unassigned.
        waitFor("the manifest to go", () -> rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "M500") == null);
    }

    @Test
    public void refreshTellsWhenTheBackOfficeCannotBeReached() {
        loginAsDriver();
        serverGot("http SDGetAssignedAndPendingTrips");
        // The server is stopped after the first fetch, so the pull-to-refresh fails and must show
        // a snackbar.
        server.stop();
        pullDown((SwipeRefreshLayout) activity.findViewById(R.id.FRAGMENT_TRIP_LIST_SWIPE_REFERESH_LAYOUT));
        waitFor("the message", () -> snackbars().contains("Connection Could not be Established!!!"));
    }

    @Test
    public void detailsShowTheTripAndFollowDispatchUpdates() {
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        assertEquals("Trip Details", textOf(R.id.TOOLBAR_TITLE));
        assertEquals("C1001", textOf(R.id.TripDetails_ConfirmationNoValue));
        assertEquals("555-201-0001", textOf(R.id.TripDetails_CustomerPhone));
        assertEquals("350 5th Ave", textOf(R.id.TripDetails_PickUpAddress));
        assertEquals("1 Battery Pl", textOf(R.id.TripDetails_DropOffAddress));
        assertEquals("$18.50", textOf(R.id.tripdetail_fare));
        assertEquals("Lobby door", textOf(R.id.pu_remarks));
        // The command writes spaces as underscores, and the screen is expected to show "Ring the
        // bell twice".
        server.command("update 1001 PURemarks=Ring_the_bell_twice");
        waitFor("the update", () -> "Ring the bell twice".equals(textOf(R.id.pu_remarks)));
    }

    @Test
    public void navigationToThePickup() {
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        click(R.id.TripDetails_PickUpNavigate_Button);
        // The navigate button starts an activity whose intent carries a google.navigation URI with
        // the pickup coordinates and targets the Google Maps package.
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=40.7484,-73.9857", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    /**
     * Waits for the row to appear and then looks it up once more to return it.
     */
    private android.view.View rowShowingAfter(String text) {
        waitFor("a row with " + text, () -> rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, text) != null);
        return rowShowing(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, text);
    }
}
