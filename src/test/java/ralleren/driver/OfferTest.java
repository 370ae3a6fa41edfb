/*
 * Sends trip offers and bids from the test server into the overlay window and checks the app's
 * answers in the server log. The overlay for each offer is found by its pick-up zone text. The
 * timeout tests advance the main looper's clock with idleFor, so an offer's countdown runs out
 * without real waiting.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import ralleren.driver.common.StaticDeclarations;

/** Trip and bid offers in the window over other apps. */
public class OfferTest extends AppTestCase {

    @Test
    public void acceptedOfferBecomesTheDriversTrip() {
        loginAsDriver();
        // The command gives the trip id and then a number; in the later tests, an offer sent with
        // 5 lapses after 6 s of looper time.
        assertTrue(server.command("offer 2001 30").endsWith("1 device(s)"));
        waitFor("the offer", () -> overlayWith("PU Zone: Downtown") != null);
        assertTrue(shows(overlayWith("PU Zone: Downtown"), "Pickup: 89 South St"));
        clickInOverlay("PU Zone: Downtown", R.id.acceptBtn);
        // Accepting answers with message 112 for trip 2001.
        assertTrue(serverGot("udp 112 ").startsWith("udp 112 2001^ACCEPTED^"));
        // The accepted offer appears in the trip list under its passenger, and the list of pending
        // offers is emptied.
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Carol White");
        assertEquals("C2001", textOf(R.id.TripDetails_ConfirmationNoValue));
        assertTrue(StaticDeclarations.tripOfferArrayList.isEmpty());
    }

    @Test
    public void rejectedOfferGoesBackToDispatch() {
        loginAsDriver();
        server.command("offer 2001 30");
        clickInOverlay("PU Zone: Downtown", R.id.rejectBtn);
        assertTrue(serverGot("udp 112 ").startsWith("udp 112 2001^REJECTED^"));
        waitFor("the offer window to close", () -> overlayWith("PU Zone: Downtown") == null);
    }

    @Test
    public void offerNotAnsweredInTimeIsRejected() {
        loginAsDriver();
        server.command("offer 2001 5");
        waitFor("the offer", () -> overlayWith("PU Zone: Downtown") != null);
        // Advancing the main looper's clock by 6 s passes the 5 s window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String answer = serverGot("udp 112 ");
        assertTrue(answer.startsWith("udp 112 2001^REJECTED^"));
        // A lapsed offer's rejection ends with IMPLICIT.
        assertTrue(answer.endsWith("^IMPLICIT"));
    }

    @Test
    public void eachOfferExpiresOnceBesideAnother() {
        loginAsDriver();
        server.command("offer 2001 5");
        waitFor("the first offer", () -> overlayWith("PU Zone: Downtown") != null);
        server.command("offer 3001 30");
        waitFor("the second offer", () -> overlayWith("PU Zone: Midtown") != null);
        // Six seconds only expire the first offer; the second, sent with 30, stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        serverGot("udp 112 2001^REJECTED^");
        clickInOverlay("PU Zone: Midtown", R.id.acceptBtn);
        serverGot("udp 112 3001^ACCEPTED^");
        // Going past 31 s lets the accepted offer's window run out, and the count below shows it
        // sends no rejection; only the first offer's lapse was rejected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, server.log().stream().filter(line -> line.startsWith("udp 112 ")).filter(line -> line.contains("^REJECTED^")).count());
    }

    @Test
    public void bidAndNoBid() {
        loginAsDriver();
        server.command("bid Airport 30");
        waitFor("the bid offer", () -> overlayWith("PU Zone: Airport") != null);
        // For a bid, the accept button is labelled Bid.
        assertEquals("Bid", ((android.widget.Button) overlayWith("PU Zone: Airport").findViewById(R.id.acceptBtn)).getText().toString());
        clickInOverlay("PU Zone: Airport", R.id.acceptBtn);
        // A bid answers with message 9: a number, then B and 1; refusing sends N in place of B.
        serverGotMatching("udp 9 \\d+\\^B\\^1");
        server.command("bid Midtown 30");
        clickInOverlay("PU Zone: Midtown", R.id.rejectBtn);
        serverGotMatching("udp 9 \\d+\\^N\\^1");
        assertNull(overlayWith("PU Zone: Midtown"));
    }
}
