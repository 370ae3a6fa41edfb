/*
 * Checks that distances come out in the unit named in the handshake's general settings. It covers
 * a route read from a directions-style JSON reply and the straight-line distance from the last
 * stored GPS fix. companyUnit swaps the unit by replacing the shared static handshake, so each
 * result depends on the companyUnit call made just before it.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.models.SdGeneralSettings;
import ralleren.driver.parsers.GoogleDistanceParser;

/** Distances in the company's unit: the route to the drop-off, and the way from the last GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class DistanceUnitsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a handshake whose only setting is the distance unit, replacing the static handshake
     * that the code under test reads.
     */
    private static void companyUnit(String unit) throws Exception {
        HandShakeResponse handshake = new HandShakeResponse();
        handshake.setSDGeneralSettings(new SdGeneralSettings(new JSONObject().put("SDUnitOfDistance", unit), null));
        StaticDeclarations.handShakeResponse = handshake;
    }

    /**
     * Builds one route with a single leg, in the shape of a directions reply: distance in metres
     * and duration in seconds.
     */
    private static JSONObject route(int meters, int seconds) throws Exception {
        JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", meters).put("text", meters + " m"))
                .put("duration", new JSONObject().put("value", seconds));
        return new JSONObject().put("legs", new JSONArray().put(leg));
    }

    @Test
    public void routeIsTheShortestOneInTheCompanysUnit() throws Exception {
        // Two routes tie at 8045 m, and the expected minutes show that the first of them, at 150
        // s, is the one picked; the 9000 m route loses on length.
        JSONArray routes = new JSONArray().put(route(9000, 700)).put(route(8045, 150)).put(route(8045, 900));
        companyUnit("mile");
        // 8045 m is 8.045 km, and 8.045 / 1.609 gives about 5.0 miles.
        assertEquals(5.0, GoogleDistanceParser.getDistance(routes), 1e-9);
        // minutes is a static field set as a side effect of getDistance; 150 s is 2.5 minutes and
        // is stored as 2.
        assertEquals(2.0, GoogleDistanceParser.minutes, 0);
        companyUnit("km");
        assertEquals(8.045, GoogleDistanceParser.getDistance(routes), 1e-9);
    }

    @Test
    public void wayFromTheLastFixIsInTheCompanysUnit() throws Exception {
        // The last fix is read from preferences, one degree of latitude north of the point passed
        // below.
        AppSharedPreferences.setDouble(app, "GPSLAT", 41.0);
        AppSharedPreferences.setDouble(app, "GPSLONG", -74.0);
        companyUnit("mile");
        assertEquals(69.1, StaticFunctions.getDistance(app, 40.0, -74.0), 0.05); // a degree of latitude
        companyUnit("km");
        assertEquals(111.2, StaticFunctions.getDistance(app, 40.0, -74.0), 0.05);
        // A point at 0,0 counts as having no position and gives 0, not the distance to the
        // equator.
        assertEquals(0.0, StaticFunctions.getDistance(app, 0.0, 0.0), 0); // no position yet
        // a zone's distance allows for the fix's accuracy
        assertEquals(111195 - 150, StaticFunctions.calculateDistance(41.0, -74.0, 40.0, -74.0, "150"), 1);
        // For the same point, 0 minus 150 would be negative, but the result stays at 0.
        assertEquals(0, StaticFunctions.calculateDistance(41.0, -74.0, 41.0, -74.0, "150"), 0);
    }
}
