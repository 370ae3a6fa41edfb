/*
 * Exercises how the logged-in app reacts to commands the test server sends as the dispatcher. Each
 * test logs in as the driver, sends one server command, waits for the dialog or activity that
 * results, and then checks the screen or the reply the server recorded. Replies are read back with
 * serverGot under a message prefix, and each assertion compares the whole line that begins with
 * that prefix. The last test skips the server and delivers a message through the push service
 * instead.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ralleren.driver.services.FireBaseMessagingListenService;

/** The dispatcher's messages: inactivity checks, pop-ups, questions with answers and app updates. */
public class DispatcherMessageTest extends AppTestCase {

    @Test
    public void inactivityCheckAnswered() {
        loginAsDriver();
        // Against the timeout test's value of 1, 60 keeps the question open long enough for it to
        // be answered.
        server.command("inactivity 60");
        waitFor("the inactivity question", () -> latestAlertMessage().equals("Are you still working?"));
        // The positive button is the Yes answer, which the app reports as y under message 104.
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("udp 104 y", serverGot("udp 104 "));
    }

    @Test
    public void inactivityCheckTimesOut() {
        loginAsDriver();
        server.command("inactivity 1");
        waitFor("the inactivity question", () -> latestAlertMessage().equals("Are you still working?"));
        // The dialog is captured while it is still showing, so its visibility can be checked after
        // the question lapses.
        Dialog question = ShadowDialog.getLatestDialog();
        // No button is pressed, so this n reply can only come from the question running out of
        // time.
        assertEquals("udp 104 n", serverGot("udp 104 "));
        // Pending main-thread work runs first, so the dialog's dismissal is applied before
        // isShowing is read.
        idle();
        assertFalse(question.isShowing());
    }

    @Test
    public void newAppIsDownloadedAndInstalled() {
        loginAsDriver();
        server.command("newapp");
        waitFor("the new app offer", () -> latestAlertMessage().equals("A new version of the app is available"));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda keep the started intent, because a lambda may only
        // capture effectively final locals.
        Intent[] install = new Intent[1];
        // Each poll takes the next started intent from the activity's shadow and keeps the first
        // one that is not null.
        waitFor("the installer", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        // Only the end of the data URI is compared, so the file's directory is left free.
        assertTrue(install[0].getData().toString().endsWith("/driver.apk"));
    }

    @Test
    public void popUpMessageIsShown() {
        loginAsDriver();
        server.command("broadcast Road closed on 5th Ave");
        waitFor("the pop-up", () -> latestAlertMessage().equals("Road closed on 5th Ave"));
        // The title is read from appcompat's alertTitle view, so this lookup only finds it when
        // the pop-up is an appcompat alert dialog.
        assertEquals("Broadcast", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void advancedMessageIsAnswered() {
        loginAsDriver();
        // The fields are separated by |. The second field shows as the message and the last labels
        // btnAdv2, while clicking btnAdv1 sends the third field, Yes.
        server.command("advanced Shift swap|Can you take the 6pm shift?|Yes|No");
        waitFor("the question", () -> dialogWith(R.id.btnAdv1) != null);
        Dialog question = dialogWith(R.id.btnAdv1);
        assertEquals("Can you take the 6pm shift?", ((TextView) question.findViewById(R.id.tv_adv_msg)).getText().toString());
        assertEquals("No", ((Button) question.findViewById(R.id.btnAdv2)).getText().toString());
        question.findViewById(R.id.btnAdv1).performClick();
        // The reply is a number, then ^, then the label of the chosen button; only the label is
        // fixed.
        assertTrue(serverGot("udp 115 ").matches("udp 115 \\d+\\^Yes"));
        assertFalse(question.isShowing());
    }

    @Test
    public void messagePushedThroughThePushServiceReachesTheScreen() {
        loginAsDriver();
        Intent push = new Intent(app, FireBaseMessagingListenService.class)
                .putExtra("from", "dispatch").putExtra("MsgType", "59").putExtra("UDPMsg", "Meet at gate 4^P");
        // The service is created and started directly with the push intent, using flags 0 and
        // start id 1.
        Robolectric.buildService(FireBaseMessagingListenService.class, push).create().startCommand(0, 1);
        // The pop-up shows the part of UDPMsg that comes before the ^.
        waitFor("the pop-up", () -> latestAlertMessage().equals("Meet at gate 4"));
    }
}
