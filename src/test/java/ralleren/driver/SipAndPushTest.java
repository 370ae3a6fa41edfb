package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.portsip.PortSipSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ralleren.driver.common.StaticDeclarations;

/** The SIP extension and calls, and the push token. */
public class SipAndPushTest extends AppTestCase {

    @Test
    public void sipExtensionRegistersAtLoginAndUnregistersAtEndOfShift() {
        loginAsDriver();
        assertNotNull(StaticDeclarations.portSip);
        SharedPreferences sip = app.getSharedPreferences("SIPPREF", Context.MODE_PRIVATE);
        assertEquals("00700101", sip.getString("SIP_USERNAME", ""));
        assertEquals("ab00700c", sip.getString("SIP_PASSWORD", ""));
        assertTrue(ShadowToast.showedToast("Sip Registration Failed\nRequest Timeout: no SIP answer from 127.0.0.1:5060"));
        PortSipSdk sdk = ((CabDispatch) app).portSipSdk;

        click(R.id.navigation_drawer_items_list_linearLayout_endshift);
        waitFor("the end of the shift", () -> StaticDeclarations.driver == null);
        assertEquals(PortSipSdk.ECoreUserNotSet, sdk.registerServer(90, 0));
    }

    @Test
    public void callToTheCustomerFromTripDetails() {
        loginAsDriver();
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, "Alice Brown");
        assertEquals("Call Customer", textOf(R.id.TripDetails_CallOut_Button));
        click(R.id.TripDetails_CallOut_Button);
        assertEquals("Sip not registered", ShadowToast.getTextOfLatestToast());
        assertTrue(serverGot("http SDAddD2CHistoryInOutLoad").contains("\"ConfirmationNo\":\"C1001\""));
    }

    @Test
    public void pushTokenIsStoredAndSentToTheBackOffice() {
        launchAndHandshake();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE).getString("GCM_REG_ID", ""));
        assertTrue(serverGot("http SDRegisterPushNotification").contains("\"PMRegistrationKey\":\"" + token + "\""));
        assertTrue(serverGot("udp 1 ").contains(token));
    }
}
