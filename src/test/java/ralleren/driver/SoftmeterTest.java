/*
 * Runs the software fare meter directly, without an activity, on a fresh app for each test
 * (FreshAppRunner), feeding it rate tiers and per-tick distance through static fields. The @Before
 * method seeds a database row for service 7 and installs the meter on Trip. run() starts fare
 * calculation, records each fare callback as "fare@distance", and lets a step change
 * MiniAVLService.deltaDistance and the time-off flag between ticks. The meter is finished both at
 * the end of run and in @After.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ralleren.driver.classes.ClassOfService;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.database.SoftMeterDataBaseHandler;
import ralleren.driver.models.Trip;
import ralleren.driver.services.MiniAVLService;

/** How the meter charges: the tier the distance is in, included distance, time against distance, time off. */
@RunWith(FreshAppRunner.class)
public class SoftmeterTest {
    private static final int SERVICE_ID = 7;
    private final Softmeter meter = new Softmeter(SERVICE_ID);
    private final List<String> ticks = new ArrayList<>();

    @Before
    public void meterForATrip() {
        AppSharedPreferences.getDouble(RuntimeEnvironment.getApplication(), "ODOMETERVALUE", 0.0);
        StaticDeclarations.softMeterDataBaseHandler = new SoftMeterDataBaseHandler(RuntimeEnvironment.getApplication());
        // A zeroed row for SERVICE_ID gives the meter a stored starting record for this service.
        StaticDeclarations.softMeterDataBaseHandler.addSoftMeterData(SERVICE_ID, 0, 0, 0, 0, 0, 0);
        Trip.softmeter = meter;
    }

    @After
    public void stop() {
        meter.finish();
    }

    /**
     * Registers the tier in Trip.softMeterClassOfServiceRates, keyed by its upper distance as a
     * string, so 1.0 becomes "1.0"; the returned object lets a test set further fields such as
     * _PUT.
     */
    private static ClassOfService rates(double upTo, double pickupFee, double includedDistance, double distanceUnit,
            double distanceUnitCost, double timeUnit, double timeUnitCost) {
        ClassOfService rates = new ClassOfService();
        rates._TieredRange = upTo;
        rates._APF = pickupFee;
        rates._PUM = includedDistance;
        rates._ADU = distanceUnit;
        rates._ADC = distanceUnitCost;
        rates._ATU = timeUnit;
        rates._ATC = timeUnitCost;
        Trip.softMeterClassOfServiceRates.put(String.valueOf(upTo), rates);
        return rates;
    }

    /** Runs the meter for this many ticks; before each tick after the first, the step sets what the car does. */
    private List<String> run(int count, java.util.function.IntConsumer beforeTick) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(count);
        // The callback runs once per tick. After the add, ticks.size() is the number of the tick
        // just done, so the step receives 1 to count-1 and prepares the following tick; after the
        // last tick no step runs.
        meter.setFareUpdateCallback((serviceID, fare, distance, time) -> {
            ticks.add(String.format(java.util.Locale.US, "%.2f@%.1f", fare, distance));
            if (ticks.size() < count)
                beforeTick.accept(ticks.size());
            done.countDown();
        });
        Trip trip = new Trip();
        trip.setServiceID(SERVICE_ID);
        meter.isSoftMeterMON = true;
        meter.startFareCalculation(meter, trip);
        // The wait allows count plus ten seconds; if it runs out, run returns fewer entries and
        // the list assertion fails.
        done.await(count + 10, TimeUnit.SECONDS);
        meter.finish();
        return ticks;
    }

    @Test
    public void ratesFollowTheTierTheDistanceIsIn() throws InterruptedException {
        rates(1.0, 3.00, 0.5, 0.5, 1.00, 0, 0)._PUT = 60;
        rates(9.0, 3.00, 0.5, 0.5, 2.00, 0, 0)._PUT = 60;
        MiniAVLService.deltaDistance = 0.5;
        // pick-up fee; the first half mile (or hour) is included; a dollar a half mile up to a mile; then two
        assertEquals(List.of("3.00@0.0", "3.00@0.5", "4.00@1.0", "5.00@1.5", "7.00@2.0"), run(5, tick -> { }));
    }

    @Test
    public void theLargerOfTimeAndDistanceIsChargedAndTimeOffStopsTheClock() throws InterruptedException {
        rates(100.0, 2.00, 0, 1.0, 1.00, 0.016, 0.30);
        MiniAVLService.deltaDistance = 0;
        List<String> fares = run(5, tick -> {
            // Called with 1 to 4 before ticks 2 to 5. Tick 2 waits, adding 0.30 of time. Tick 3
            // covers a mile, adding 1.00, which is larger than the time charge. Tick 4 stands
            // still with time off and adds nothing. Tick 5, still timed off, covers another mile
            // and adds 1.00.
            MiniAVLService.deltaDistance = tick == 3 ? 0 : tick >= 2 ? 1.0 : 0; // waits, drives a mile, stops, drives a mile
            meter.isSoftMeterTimedOFF = tick >= 3;
        });
        assertEquals(List.of("2.00@0.0", "2.30@0.0", "3.30@1.0", "3.30@1.0", "4.30@2.0"), fares);
    }
}
