/*
 * Checks SIP registration, SIP calls and push-token delivery against the test server, whose log
 * lines, prefixed "sip", "http" or "udp", are matched through serverGot and server.log.
 * Registration is shown both by a toast and by REGISTER lines with an Expires value: 90 at login
 * and 0 at end of shift. server.command changes server settings or behaviour before the step it
 * affects.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.host.StartApp;

/** The SIP extension and calls, and the push token. */
public class SipAndPushTest extends AppTestCase {

    @Test
    public void sipExtensionRegistersAtLoginAndUnregistersAtEndOfShift() {
        loginAsDriver();
        assertNotNull(StaticDeclarations.portSip);
        // The extension's credentials are kept in the private preferences file SIPPREF.
        SharedPreferences sip = app.getSharedPreferences("SIPPREF", Context.MODE_PRIVATE);
        assertEquals("00700101", sip.getString("SIP_USERNAME", ""));
        assertEquals("ab00700c", sip.getString("SIP_PASSWORD", ""));
        waitFor("the registration", () -> ShadowToast.showedToast("PortSip Registered: OK"));
        serverGot("sip REGISTER 00700101 Expires 90 -> 200 OK");

        click(R.id.navigation_drawer_items_list_linearLayout_endshift);
        // Ending the shift registers again with Expires 0, which removes the extension.
        serverGot("sip REGISTER 00700101 Expires 0 -> 200 OK");
    }

    @Test
    public void sipRegistrationFailsWhenNoServerAnswers() {
        // The setting is changed before login, so the registration goes to an address with no
        // listener and times out; the toast names the host and port 5060.
        server.command("setting SDAsteriskServer=127.0.0.99"); // nothing listens there
        loginAsDriver();
        waitFor("the failed registration", () -> ShadowToast.showedToast("Sip Registration Failed\nRequest Timeout: no SIP answer from 127.0.0.99:5060"));
    }

    @Test
    public void callToTheCustomerFromTripDetails() {
        loginAsDriver();
        // Calls need a registered extension, so the toast is awaited first.
        waitFor("the registration", () -> ShadowToast.showedToast("PortSip Registered: OK"));
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        assertEquals("Call Customer", textOf(R.id.TripDetails_CallOut_Button));
        click(R.id.TripDetails_CallOut_Button);
        serverGot("sip INVITE 00700101 to 5552010001 -> 200 OK");
        // The "Calling Alice Brown" toast and the call-history request are checked only after
        // startRequestedServices has run.
        StartApp.startRequestedServices(app);
        assertEquals("Calling Alice Brown", ShadowToast.getTextOfLatestToast());
        assertTrue(serverGot("http SDAddD2CHistoryInOutLoad").contains("\"ConfirmationNo\":\"C1001\""));

        // A second press on the same button during the call ends it with a BYE.
        click(R.id.TripDetails_CallOut_Button);
        serverGot("sip BYE 00700101 -> 200 OK");

        server.command("siprestart"); // each press tries the call again while the server refuses it
        for (int press = 1; press <= 2; press++) {
            click(R.id.TripDetails_CallOut_Button);
            assertEquals("Call failure", ShadowToast.getTextOfLatestToast());
        }
        // The server log must hold exactly two 403 answers for the customer's number, one per
        // press, so the app neither retries on its own nor skips a press.
        assertEquals(2, server.log().stream().filter(line -> line.endsWith("to 5552010001 -> 403 Forbidden")).count());
    }

    @Test
    public void pushTokenIsStoredAndSentToTheBackOffice() {
        launchAndHandshake();
        // The token from FirebaseInstanceId must match the value stored in GCMPREF and the value
        // sent both in the push registration and in the udp 1 message.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE).getString("GCM_REG_ID", ""));
        assertTrue(serverGot("http SDRegisterPushNotification").contains("\"PMRegistrationKey\":\"" + token + "\""));
        assertTrue(serverGot("udp 1 ").contains(token));
    }
}
