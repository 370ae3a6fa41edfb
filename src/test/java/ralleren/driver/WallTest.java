/*
 * Tests the wall tab: taking an open trip from the wall, taking a manifest from the manifest wall,
 * and sorting the zone list by fare, including refreshes. Taking a trip or a manifest goes through
 * a confirmation alert whose positive button sends the request to the test server.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/** The open-trip wall, the manifest wall, and the zone list by fare. */
public class WallTest extends AppTestCase {

    @Test
    public void tripIsTakenFromTheWall() {
        loginAsDriver();
        click(R.id.wallTab);
        assertEquals("Wall", textOf(R.id.TOOLBAR_TITLE));
        // The row is tapped first; the click on its inner layout is what brings up the
        // confirmation alert.
        tapRow(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW, "Dan Black");
        assertTrue(shows(rowShowing(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW, "Dan Black"), "$34.00"));
        rowShowing(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW, "Dan Black").findViewById(R.id.wall_list_item_rlayout).performClick();
        idle();
        assertEquals("Do you want to continue?", latestAlertMessage());
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        String accept = serverGot("http SDUpdateTripStatus");
        // The accept request names service 3001 and marks it as a wall acceptance, and the
        // server's answer arrives later as a snackbar.
        assertTrue(accept.contains("\"ServiceID\":\"3001\"") && accept.contains("\"IsWallAcceptance\":\"true\""));
        waitFor("the answer", () -> snackbars().contains("Trip 3001 is ACCEPTED"));
    }

    @Test
    public void manifestIsTakenFromTheManifestWall() {
        loginAsDriver();
        click(R.id.wallTab);
        click(R.id.buttonManifest);
        assertEquals("Manifest Wall", textOf(R.id.TOOLBAR_TITLE));
        tapRow(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW, "M400");
        rowShowing(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW, "M400").findViewById(R.id.manifes_wall_list_item_rLayout).performClick();
        idle();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // The manifest is accepted over udp 33, and its details are then requested over HTTP.
        assertTrue(serverGot("udp 33 ").startsWith("udp 33 M400^ACCEPTED^"));
        assertTrue(serverGot("http SDGetManifestDetail").contains("M400"));
    }

    @Test
    public void zonesAreSortedByFare() {
        loginAsDriver();
        click(R.id.zoneTab);
        tapRow(R.id.ZONE_RECYCLERVIEW, "Airport");
        click(R.id.btn_fare_vehicle);
        // After the press the caption starts with an up arrow (U+2191), and Airport must be the
        // first child with Downtown the third.
        assertEquals("\u2191Fare/Vehicle", textOf(R.id.btn_fare_vehicle));
        RecyclerView zones = (RecyclerView) activity.findViewById(R.id.ZONE_RECYCLERVIEW);
        rowShowing(R.id.ZONE_RECYCLERVIEW, "Airport");
        assertTrue(shows(zones.getChildAt(0), "Airport"));
        assertTrue(shows(zones.getChildAt(2), "Downtown"));

        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.FRAGMENT_ZONE_LIST_SWIPE_REFERESH_LAYOUT);
        pullDown(pull);
        waitFor("the fresh list", () -> !pull.isRefreshing());
        rowShowing(R.id.ZONE_RECYCLERVIEW, "Airport");
        assertTrue(shows(zones.getChildAt(0), "Airport")); // still by fare

        server.stop(); // and the back office cannot be reached
        pullDown(pull);
        // With the server stopped, the test checks only that the refresh indicator stops.
        waitFor("the failed refresh to end", () -> !pull.isRefreshing());
    }
}
