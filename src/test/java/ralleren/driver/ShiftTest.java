/*
 * Drives a logged-in shift through the navigation drawer and dialogs. It covers the mileage
 * prompt, whose entries the back office accepts or refuses, ending a shift and logging in again,
 * and quitting. It also covers taking and resuming breaks up to a daily limit, break reminders on
 * a twenty-minute clock, and storing and reporting the GPS position. App state is read through
 * StaticDeclarations static fields, AppSharedPreferences and reflection on the activity, so each
 * assertion relies on the app having updated those values before the check runs.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;

/** The shift: mileage, breaks, position reports, end of shift and quitting. */
public class ShiftTest extends AppTestCase {

    @Test
    public void mileageIsCheckedByTheBackOffice() {
        loginAsDriver();
        // The prompt appears after login rather than during it, so it is waited for; the same
        // Dialog object is then reused for all three entries below.
        waitFor("the mileage prompt", () -> dialogWith(R.id.ed_new_mileage) != null);
        Dialog prompt = dialogWith(R.id.ed_new_mileage);
        // The previous reading shown is 12000; the entries that follow are a lone dot, then 19000,
        // then 12040.
        assertEquals("12000", ((TextView) prompt.findViewById(R.id.ed_previous_mileage)).getText().toString());
        ((TextView) prompt.findViewById(R.id.ed_new_mileage)).setText(".");
        // A lone "." is not a number, so the app asks for a numeric value and keeps the prompt
        // open for the next try.
        prompt.findViewById(R.id.btn_mileage_ok).performClick();
        waitFor("the request for a number", () -> snackbars().contains("Please Enter Some Numeric Value"));
        ((TextView) prompt.findViewById(R.id.ed_new_mileage)).setText("19000");
        // 19000 is 7000 above the previous 12000 and brings the failure dialog; 12040, only 40
        // above, is accepted, closes the prompt and is saved under mVehicleMilage.
        prompt.findViewById(R.id.btn_mileage_ok).performClick();
        waitFor("the refusal", () -> dialogWith(R.id.tv_vehicle_mileage_failure_message) != null);
        ((TextView) prompt.findViewById(R.id.ed_new_mileage)).setText("12040");
        prompt.findViewById(R.id.btn_mileage_ok).performClick();
        waitFor("the prompt to close", () -> !prompt.isShowing());
        assertEquals("12040", AppSharedPreferences.getString(app, "mVehicleMilage", ""));
    }

    @Test
    public void endShiftReturnsToLoginAndTheNextShiftMetersOnce() throws InterruptedException {
        loginAsDriver();
        click(R.id.navigation_drawer_items_list_linearLayout_endshift);
        // The shift counts as ended only when the driver is cleared and the login fragment is
        // present; either alone is not enough.
        waitFor("the login screen", () -> StaticDeclarations.driver == null
                && activity.getSupportFragmentManager().findFragmentByTag("LOGINFRAGMENT") != null);
        assertTrue(snackbars().contains("Shift ended, goodbye Sam Carter"));

        enterLogin("101", "501", "1234");
        waitFor("the second shift", () -> StaticDeclarations.driver != null);
        // The trip time is sampled after the second login and again three seconds later. The
        // expected gain is 3/60, or 0.05, with a tolerance of 1.4/60, about 0.023. One tick more
        // or less still passes, but a doubled meter adding two ticks a second, 0.1, fails.
        double minutes = StaticDeclarations.tripTotalTime;
        Thread.sleep(3000); // the odometer and fare clock ticks once a second
        assertEquals(3 / 60.0, StaticDeclarations.tripTotalTime - minutes, 1.4 / 60);
    }

    @Test
    public void quitLogsOffAndCloses() {
        loginAsDriver();
        click(R.id.navigation_drawer_items_list_linearLayout_quit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The "udp 26 " message must reach the server after the activity starts finishing.
        serverGot("udp 26 ");
    }

    @Test
    public void breakIsTakenAndEnded() {
        loginAsDriver();
        // breakCount is private, so it is read by reflection; it must reach 1, one break already
        // taken today, before this test's breaks are counted.
        waitFor("the breaks taken today", () -> ReflectionHelpers.getField(activity, "breakCount").equals(1));
        click(R.id.navigation_drawer_items_list_linearLayout_break);
        assertEquals("Resume Work", textOf(R.id.navigation_drawer_items_textView_break));
        assertEquals(1, StaticDeclarations.breakState);
        // Starting a break must switch the caption, set breakState to 1 and send "udp 105 1".
        serverGot("udp 105 1");
        click(R.id.navigation_drawer_items_list_linearLayout_break);
        assertEquals("Take a Break", textOf(R.id.navigation_drawer_items_textView_break));
        // The read defaults to true, so false proves the app wrote the flag when work resumed.
        assertFalse(AppSharedPreferences.getBoolean(app, "IS_BREAK_THEME", true));

        click(R.id.navigation_drawer_items_list_linearLayout_break); // the third of the day, the limit
        click(R.id.navigation_drawer_items_list_linearLayout_break);
        // With one earlier break, the presses above start and end the third, so this press would
        // be a fourth and is refused with a toast, leaving the caption on "Take a Break".
        click(R.id.navigation_drawer_items_list_linearLayout_break);
        assertEquals("You exceeded one day Break limit", ShadowToast.getTextOfLatestToast());
        assertEquals("Take a Break", textOf(R.id.navigation_drawer_items_textView_break));
    }

    @Test
    public void breakReminderComesBackWhileTheDriverStaysOnBreak() {
        loginAsDriver();
        click(R.id.navigation_drawer_items_list_linearLayout_break);
        for (int reminder = 1; reminder <= 2; reminder++) {
            // Each pass advances the main looper's clock by 20 minutes to raise the reminder, then
            // dismisses it with the unavailable button; two passes show that it comes back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
            Dialog dialog = dialogWith(R.id.btnUnAvailable);
            dialog.findViewById(R.id.btnUnAvailable).performClick();
            assertFalse(dialog.isShowing());
        }
        // After both reminders are dismissed the driver is still on break.
        assertEquals("Resume Work", textOf(R.id.navigation_drawer_items_textView_break));
    }

    @Test
    public void positionIsStoredAndReported() {
        loginAsDriver();
        moveTo(40.7549, -73.9840);
        // The stored latitude is a double and is compared within 1e-9.
        assertEquals(40.7549, AppSharedPreferences.getDouble(app, "GPSLAT", 0.0), 1e-9);
        // The position message carries latitude then longitude, and -73.9840 is written as
        // -73.984.
        serverGot("udp 2 40.7549^-73.984^");
        // The address lookup finishes later than the position is stored, so it is polled.
        waitFor("the address of the position", () -> AppSharedPreferences.getString(app, "GPSADDRESS", "").contains("Midtown"));
    }
}
