/*
 * Checks how UdpToJson parses caret-separated host replies into JSONObjects, using Robolectric's
 * application as its context. A full handshake reply gives ResponseCode 1 and takes the company
 * name from its third field, while a reply that starts with Registration required gives -5. In a
 * login reply the driver number comes from the passed list (101 here), not from the reply, and a
 * reply of one field yields no ResponseCode at all.
 */
package ralleren.driver.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpToJsonTest {

    private final UdpToJson udpToJson = new UdpToJson(RuntimeEnvironment.getApplication());

    @Test
    public void handshakeAndLoginReplies() throws Exception {
        JSONObject handshake = udpToJson.translateHandShakeResponse(
                "30000^500^Taxi Co^200^0^false^true^^false^true^false^true^true^150^true^false^true^true^10000^10^NTEP 1^url^^^7.01");
        assertEquals(1, handshake.getInt("ResponseCode"));
        assertEquals("Taxi Co", handshake.getString("COMPANYNAME"));
        assertEquals(-5, udpToJson.translateHandShakeResponse("Registration required^x").getInt("ResponseCode"));

        JSONObject login = udpToJson.translateLoginResponse("1^Welcome^Z1^2^S1^1^Z1^M1^1000^4^Ann^1^^8^40^^^Taxi Co",
                new java.util.ArrayList<>(Arrays.asList("101", "501")));
        assertEquals(1, login.getInt("ResponseCode"));
        assertEquals("101", login.getString("DriverNumber"));
        assertFalse(udpToJson.translateLoginResponse("1", null).has("ResponseCode"));
    }
}
