/*
 * Covers the login flows against the test server: a successful driver login, a PIN the server
 * refuses, a login pushed by the dispatcher, and switching the app to the second company. Results
 * are read from the screen, from the server's log and from the app's static driver state.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import org.junit.Test;

import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;

/** Logging in: the driver's own login, a refused one, the dispatcher's, and the second company. */
public class LoginTest extends AppTestCase {

    @Test
    public void driverLogsInAndSeesTheMainTabs() {
        loginAsDriver();
        assertEquals("Sam Carter", textOf(R.id.navigation_drawer_account_information_display_name));
        assertEquals("Harbor City Taxi", textOf(R.id.company_name_val));
        // The login message lists driver, vehicle and PIN separated by ^, then a true flag; the
        // fields after that are not checked.
        assertTrue(serverGot("udp 5 ").startsWith("udp 5 101^501^1234^true^"));
    }

    @Test
    public void wrongPinIsRefusedWithTheServersReason() {
        launchAndHandshake();
        enterLogin("101", "501", "9999");
        waitFor("the refusal", () -> snackbars().contains("Driver number or PIN is not valid"));
        // A refused login leaves the static driver unset.
        assertEquals(null, StaticDeclarations.driver);
    }

    @Test
    public void dispatcherCanLogTheDriverIn() {
        launchAndHandshake();
        AppSharedPreferences.setBoolean(app, "IS_FIRST_LOGIN", false);
        // The server's reply ends with the number of devices it reached, and 1 means the app is
        // connected.
        assertTrue(server.command("forcelogin 101 501 1234").endsWith("1 device(s)"));
        waitFor("the login", () -> StaticDeclarations.driver != null && "101".equals(StaticDeclarations.driver.getDriverNumber()));
        assertEquals("501", StaticDeclarations.driver.getVehicleNumber());
    }

    @Test
    public void switchToTheSecondCompany() {
        launchAndHandshake();
        SwitchCompat modeSwitch = (SwitchCompat) activity.findViewById(R.id.SWITCH_APP_MODE);
        assertTrue(modeSwitch.isShown());
        // Turning the switch on enables secondary mode and points the port at the test server's
        // UDP port before the new handshake.
        modeSwitch.setChecked(true);
        idle();
        assertTrue(StaticDeclarations.isSecondaryAppMode);
        assertEquals(server.udpPort(), (int) AppConstants.SDHS_PORT);
        // The switch's label changes to the second company's name once that company's handshake
        // completes.
        waitFor("the handshake with the second company", () -> "Login".equals(button(R.id.LOGIN_VIEW_BTN_LOGIN).getText().toString())
                && "Bay Cabs".equals(((SwitchCompat) activity.findViewById(R.id.SWITCH_APP_MODE)).getText().toString()));
    }
}
