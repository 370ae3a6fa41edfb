/*
 * Tests for messages the dispatch server sends on its own after login: a dispatched trip, a
 * cancellation, and a manifest offer that is either accepted or rejected. The server is driven by
 * text commands, and each test then checks the dialog it produces, the reply line the server logs,
 * and the trips in TripListFragment.tripArrayListOriginal, a static list in the app.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;

import java.util.Locale;

import ralleren.driver.fragments.TripListFragment;

/** What dispatch sends on its own: a dispatched trip, a cancellation and manifest offers. */
public class DispatchTest extends AppTestCase {

    /**
     * Reads the text shown by a TextView inside a dialog that isn't the activity's own view tree.
     */
    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dispatchedTripIsAcceptedFromItsPopUp() {
        loginAsDriver();
        server.command("dispatch 2001");
        waitFor("the dispatch pop-up", () -> dialogWith(R.id.PICK_ZONE) != null);
        Dialog popUp = dialogWith(R.id.PICK_ZONE);
        assertEquals("Downtown", dialogText(popUp, R.id.PICK_ZONE));
        assertEquals("Midtown", dialogText(popUp, R.id.DROP_ZONE));
        popUp.findViewById(R.id.btnAccept).performClick();
        // The trailing space in the prefix keeps other message codes that merely begin with 11
        // from matching.
        assertTrue(serverGot("udp 11 ").startsWith("udp 11 2001^ACCEPTED^"));
        boolean inList = false;
        for (ralleren.driver.models.Trip trip : TripListFragment.tripArrayListOriginal)
            inList |= trip.getServiceID() == 2001 && trip.getTripRequestStatus().equals("ACCEPTED");
        assertTrue(inList);
        // Accepting the trip closes the pop-up.
        assertTrue(!popUp.isShowing());
    }

    @Test
    public void tripCancelledByDispatch() {
        loginAsDriver();
        // The trip is opened and left again before the cancellation arrives, so dispatch cancels a
        // trip the driver has already looked at.
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        activity.onBackPressed();
        idle();
        server.command("cancel 1001");
        waitFor("the cancellation", () -> latestAlertMessage().contains("Trip C1001 was cancelled by dispatch"));
        boolean cancelled = false;
        for (ralleren.driver.models.Trip trip : TripListFragment.tripArrayListOriginal)
            cancelled |= trip.getServiceID() == 1001 && trip.getTripRequestStatus().equals("CANCELLED");
        // The cancelled trip stays in the list with its status set to CANCELLED.
        assertTrue(cancelled);
    }

    @Test
    public void manifestOfferAccepted() {
        loginAsDriver();
        server.command("manifest M400 60");
        waitFor("the manifest offer", () -> dialogWith(R.id.MANIFEST_ACCEPT_BTN) != null);
        Dialog offer = dialogWith(R.id.MANIFEST_ACCEPT_BTN);
        assertEquals("Downtown", dialogText(offer, R.id.MANIFEST_PICKUP_ZONE));
        assertEquals("2", dialogText(offer, R.id.MANIFEST_TRIP_COUNT));
        offer.findViewById(R.id.MANIFEST_ACCEPT_BTN).performClick();
        assertTrue(serverGot("udp 33 ").startsWith("udp 33 M400^ACCEPTED^"));
        // After accepting, the app requests the manifest details over HTTP, and the manifest's
        // trips only show up in the list after that request.
        assertTrue(serverGot("http SDGetManifestDetail").contains("M400"));
        waitFor("the manifest's trips", () -> {
            int stops = 0;
            for (ralleren.driver.models.Trip trip : TripListFragment.tripArrayListOriginal)
                stops += "M400".equals(trip.getMFST()) ? 1 : 0;
            return stops == 4; // each trip of a manifest is a pick-up and a drop-off stop
        });
    }

    @Test
    public void manifestOfferRejected() {
        loginAsDriver();
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN); // a phone whose AM and PM are not in English
        try {
            server.command("manifest M400 60");
            waitFor("the manifest offer", () -> dialogWith(R.id.MANIFEST_REJECT_BTN) != null);
        } finally {
            // The default locale is restored in finally, so a timeout can't leave Japanese as the
            // locale for the rest of the suite.
            Locale.setDefault(phone);
        }
        assertEquals("2", dialogText(dialogWith(R.id.MANIFEST_REJECT_BTN), R.id.MANIFEST_TRIP_COUNT));
        dialogWith(R.id.MANIFEST_REJECT_BTN).findViewById(R.id.MANIFEST_REJECT_BTN).performClick();
        assertTrue(serverGot("udp 33 ").startsWith("udp 33 M400^REJECTED^"));
        // Lets the dismissal run before checking that the offer dialog is gone.
        idle();
        assertTrue(dialogWith(R.id.MANIFEST_REJECT_BTN) == null);
    }
}
