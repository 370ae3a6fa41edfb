/*
 * Drives the driver app's zone screen and share dialog under Robolectric. It checks the text the
 * views show, the latest toast, what serverGot returns and the static fields of ZoneFragment,
 * which the tests read directly as shared state. Each test starts with openZones or loginAsDriver.
 * The stand test first books from a spot that brings up a Yes/No confirmation and declines it,
 * then moves closer and books without one. The auto-zone button is pressed only after the host has
 * the vehicle's position.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.driver.fragments.ZoneFragment;

/** Zones and stands: the zone list, booking in by hand and automatically, and inviting a customer. */
public class ZoneTest extends AppTestCase {

    /**
     * Every zone test goes through here, and the toolbar title check makes sure the tab switch has
     * landed before any row is looked up.
     */
    private void openZones() {
        loginAsDriver();
        click(R.id.zoneTab);
        assertEquals("Zones", textOf(R.id.TOOLBAR_TITLE));
    }

    private View zoneRow(String zone) {
        tapRow(R.id.ZONE_RECYCLERVIEW, zone); // a tap on the row itself does nothing
        return rowShowing(R.id.ZONE_RECYCLERVIEW, zone);
    }

    @Test
    public void zoneBookIn() {
        openZones();
        // The count reads 18/0 before booking and 18/1 afterwards, so the second number goes up by
        // one when this driver books in.
        assertTrue(shows(zoneRow("Midtown"), "18/0"));
        zoneRow("Midtown").findViewById(R.id.btn_zone).performClick();
        // serverGot is given only a prefix and the whole message is compared, so the trailing ^0
        // field is checked too.
        assertEquals("udp 3 Zone^Midtown^0", serverGot("udp 3 Zone^Midtown"));
        waitFor("the rank", () -> "Booked into Midtown, rank 1".equals(ShadowToast.getTextOfLatestToast()));
        // The desired-zone field shows the zone with the rank from the toast in brackets, here 1.
        assertEquals("Midtown(1)", textOf(R.id.desired_zone_val));
        waitFor("the taxi count", () -> shows(zoneRow("Midtown"), "18/1"));
    }

    @Test
    public void standBookIn() {
        openZones();
        moveTo(40.7484, -73.9857); // a kilometre from the stand, which asks the driver first
        waitFor("the zone the vehicle is in", () -> "Midtown".equals(ZoneFragment.AvlZone));
        zoneRow("Midtown").findViewById(R.id.btn_stand).performClick();
        // At this distance the stand button opens a confirmation instead of booking, and only its
        // button labels are checked before it is declined.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        answerLatestAlert(AlertDialog.BUTTON_NEGATIVE);

        // This second position is near enough that the stand button books straight away: the test
        // expects the Stand message without answering any dialog.
        moveTo(40.7527, -73.9772);
        // Waiting for the position report before the zone check keeps the click from running
        // against the old position.
        serverGot("udp 2 40.7527^");
        waitFor("the zone the vehicle is in", () -> "Midtown".equals(ZoneFragment.AvlZone));
        zoneRow("Midtown").findViewById(R.id.btn_stand).performClick();
        assertEquals("udp 3 Stand^Midtown^0", serverGot("udp 3 Stand"));
        // A stand booking shows YES with the rank in the booked-zone field, and the stand's name
        // lands in the static BookedStand.
        waitFor("the stand rank", () -> "YES(1)".equals(textOf(R.id.booked_zone_val)));
        assertEquals("Central Station", ZoneFragment.BookedStand);
    }

    @Test
    public void autoZoneBooksTheZoneTheVehicleIsIn() {
        openZones();
        moveTo(40.7075, -74.0113);
        serverGot("udp 2 40.7075^"); // the host knows where the vehicle is
        // Auto zone books the zone for these coordinates, which is Downtown, not the Midtown used
        // above.
        click(R.id.btn_auto_zone);
        waitFor("the booking", () -> "Booked into Downtown, rank 1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Downtown", ZoneFragment.DRZBookedZone);
    }

    @Test
    public void customerIsInvitedToTheApp() {
        loginAsDriver();
        click(R.id.navigation_drawer_items_list_linearLayout_share_app);
        android.app.Dialog share = dialogWith(R.id.et_PhoneNumber);
        // With the dashes dropped this leaves seven digits (5550099), so the invitation is
        // refused.
        text(share, R.id.et_PhoneNumber).setText("555-0099");
        share.findViewById(R.id.btnShare).performClick();
        waitFor("the refusal", () -> "5550099 is not a ten-digit phone number".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog closes on a refusal as well, which is why the second attempt opens it again
        // from the drawer.
        assertTrue(!share.isShowing());

        click(R.id.navigation_drawer_items_list_linearLayout_share_app);
        share = dialogWith(R.id.et_PhoneNumber);
        text(share, R.id.et_PhoneNumber).setText("555-201-0099");
        share.findViewById(R.id.btnShare).performClick();
        // The request body must carry the ten digits with the dashes stripped, as customerno.
        serverGotMatching("http SendAppInvitationToCustomer .*\"customerno\":\"5552010099\".*");
        waitFor("the confirmation", () -> "Invitation sent to 5552010099".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!share.isShowing());
    }
}
