/*
 * Checks the messages tab against the test server. It covers sending a canned message, a
 * dispatcher message that arrives while the tab is open, and one that arrives elsewhere. A message
 * arriving elsewhere raises the unread counter, which is kept both in preferences and in a static
 * field. Each conversation test starts with openMessages, which logs in, opens the tab and waits
 * for the history to load.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;

/** The messages tab: the conversation with the dispatcher and the unread count. */
public class MessagingTest extends AppTestCase {

    private void openMessages() {
        loginAsDriver();
        click(R.id.messagesTab);
        assertEquals("Messages", textOf(R.id.TOOLBAR_TITLE));
        waitFor("the history", () -> rowShowing(R.id.MESSAGE_LIST, "Good morning, roads are icy") != null);
    }

    @Test
    public void driverSendsAMessage() {
        openMessages();
        click(R.id.MESSAGE_CANNED_BUTTON);
        // Picks the second canned entry, at index 1, which fills the text field.
        answerLatestItem(1);
        assertEquals("Stuck in traffic", textOf(R.id.MESSAGE_TEXT));
        click(R.id.MESSAGE_SEND_BUTTON);
        // The message goes out as udp 17 followed by the text exactly as typed.
        assertEquals("udp 17 Stuck in traffic", serverGot("udp 17 "));
        assertTrue(shows(rowShowing(R.id.MESSAGE_LIST, "Stuck in traffic"), "Me"));
        // Sending clears the input field.
        assertEquals("", textOf(R.id.MESSAGE_TEXT));
    }

    @Test
    public void dispatcherMessageArrivesWhileTheTabIsOpen() {
        openMessages();
        server.command("text Pick up at the north entrance");
        waitFor("the message", () -> rowShowing(R.id.MESSAGE_LIST, "Pick up at the north entrance") != null);
        assertTrue(shows(rowShowing(R.id.MESSAGE_LIST, "Pick up at the north entrance"), "Dispatch"));
        // With the default set to -1, this check fails if the counter was never written; a message
        // that arrives while the tab is open leaves it at 0.
        assertEquals(0, (int) AppSharedPreferences.getInteger(app, "UNREADMESSAGECOUNTER", -1));
    }

    @Test
    public void dispatcherMessageArrivingElsewhereIsCountedUnread() {
        loginAsDriver();
        server.command("text Call the office");
        // Away from the tab, the count badge reads 1.
        waitFor("the unread count", () -> "1".equals(textOf(R.id.tv_count_messages)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_count_messages).getVisibility());
        assertEquals(1, (int) AppSharedPreferences.getInteger(app, "UNREADMESSAGECOUNTER", 0));
        click(R.id.messagesTab);
        waitFor("the message", () -> rowShowing(R.id.MESSAGE_LIST, "Call the office") != null);
        // Opening the tab sets the static counter back to zero and hides the badge.
        assertEquals(0, StaticDeclarations.messageUnreadCounter);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_count_messages).getVisibility());
    }
}
