/*
 * Covers app launch and the handshake with the dispatch host. It checks that the app binds its
 * service and shows the login screen, that a successful handshake fills
 * StaticDeclarations.handShakeResponse, and which outcome follows from the IMEI that Robolectric's
 * TelephonyManager reports. useDevice must run before launch so the handshake uses that id, and
 * alertMessage reads the message view of the most recent dialog.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ralleren.driver.common.StaticDeclarations;

/** App start and the device's handshake with the dispatch host: refusals and registration. */
public class StartTest extends AppTestCase {

    private String alertMessage() {
        // This relies on the latest dialog being an alert with android.R.id.message; with no
        // dialog shown, the call chain throws a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void useDevice(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @Test
    public void appStartsBoundToTheServiceOnTheLoginScreen() {
        launch();
        assertNotNull(MainActivity.serviceObj);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LOGINFRAGMENT"));
        assertEquals("Login", textOf(R.id.TOOLBAR_TITLE));
    }

    @Test
    public void handshakeTurnsTheButtonToLogin() {
        launchAndHandshake();
        // Only the prefix "udp 1 7.01^" of the handshake message is checked.
        assertTrue(serverGot("udp 1 ").startsWith("udp 1 7.01^"));
        assertEquals("Harbor City Taxi", StaticDeclarations.handShakeResponse.getCOMPANYNAME());
        assertEquals("Take a Break", StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDBreakButtonCaption());
        // The push registration request is also expected once the handshake is done.
        serverGot("http SDRegisterPushNotification");
    }

    @Test
    public void unknownDeviceIsSentToRegistration() {
        useDevice("356938035640000");
        launch();
        waitFor("the registration screen", () -> activity.getSupportFragmentManager().findFragmentByTag("REGISTRATIONFRAGMENT") != null);
        // For this IMEI, the registration fragment opens together with an alert saying the device
        // is not registered.
        assertEquals("This device is not registered", alertMessage());
    }

    @Test
    public void deviceAwaitingActivationIsTold() {
        useDevice("356938035643810");
        launch();
        waitFor("the activation alert", () -> alertMessage().contains("waiting for activation"));
        // For a device awaiting activation, only an alert appears and the title stays on Login.
        assertEquals("Login", textOf(R.id.TOOLBAR_TITLE));
    }

    @Test
    public void newDeviceIsRegisteredForTheDriver() {
        useDevice("356938035640000");
        launch();
        waitFor("the registration screen", () -> activity.findViewById(R.id.REGISTRATION_VIEW_BTN_REGISTER) != null);
        text(R.id.REGISTRATION_VIEW_EDT_DRIVER_ID).setText("101");
        text(R.id.REGISTRATION_VIEW_EDT_PIN).setText("1234");
        click(R.id.REGISTRATION_VIEW_BTN_REGISTER);
        waitFor("the activation alert", () -> alertMessage().contains("registered for driver 101"));
        // The registration message starts with the driver id and then the PIN, each followed by
        // "^".
        assertTrue(serverGot("udp 38 ").startsWith("udp 38 101^1234^"));
    }
}
