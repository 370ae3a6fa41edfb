package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import ralleren.driver.fragments.LoginFragment;

public class SessionTest extends AppTestCase {

    @Test
    public void appStartsOnTheLoginScreenAndShakesHands() {
        launchAndHandshake();
        assertNotNull(MainActivity.serviceObj);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LOGINFRAGMENT"));
        assertEquals("Login", textOf(R.id.TOOLBAR_TITLE));
        serverGot("udp 1 7.01^");
        serverGot("http SDFetchGeneralSettings");
    }
}
