/*
 * Runs a per-trip fare meter on a single background thread that ticks once a second. Each tick
 * that is metered reloads its counters from the soft-meter database and picks rates from the
 * class-of-service table by trip distance. It then either sets the pickup fee or adds a time or
 * distance charge, notifies the callback and writes its state back. startFareCalculation begins
 * the ticking and finish stops it. The database row, not this object, carries state from one tick
 * to the next.
 */
package ralleren.driver;

import android.util.Log;

import ralleren.driver.classes.ClassOfService;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.models.Trip;
import ralleren.driver.services.MiniAVLService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Softmeter {
	/**
	 * Distance carried toward the next additional distance unit; after each charge step it holds
	 * only the remainder below one unit.
	 */
	public double accumDeltaD = 0.0;
	/**
	 * Time carried toward the next additional time unit; it holds only the remainder below one
	 * unit, and it is reset whenever a distance unit is charged.
	 */
	public double acccumDeltaT = 0.0;
	/**
	 * Tick counter: zero means the next metered tick only sets the pickup fee. It is restored from
	 * stored data on each tick and incremented after every metered tick.
	 */
	public int K = 0;
	public double tripTotalDistance = 0.0;
	public double tripTotalTime = 0.0;

	/**
	 * Gates all fare work in the tick; while false, a tick only persists data.
	 */
	public boolean isSoftMeterMON = false;
	/**
	 * When true, no time is accumulated and only distance charges are added to the fare.
	 */
	public boolean isSoftMeterTimedOFF = false;
	public double fare = 0.0;
	public double extrasJump = 0.25;
	public double initialExtra = 0.0;
	private double ambPickupFee = 0.0;
	private double puMiles = 0.0;
	private double puTime = 0.0;
	private double additionalPassengerFee = 1.00;
	private double additionalDistanceUnit = 0.20;
	private double additionalDistanceUnitCost = 0.40;
	private double additionalTimeUnit = 1.07;
	private double additionalTimeUnitCost = 0.50;
	/**
	 * Time added on each tick; with one-second ticks, 60 ticks add 1.0 to the trip time.
	 */
	private double deltaTime = 1 / 60.;
	private double distanceFare = 0.0;
	private double timeFare = 0.0;


	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private Future<?> future;
	private int serviceID;
	public FareUpdateCallback fare_callback;

	public Softmeter(int currentServiceID) {
		serviceID = currentServiceID;
	}

	public Softmeter(int currentServiceID, double ambPickupFee, double puMiles, double puTime, double additionalPassengerFee, double additionalDistanceUnit,
			double additionalDistanceUnitCost, double additionalTimeUnit, double additionalTimeUnitCost, double initialExtra, double extrasJump) {
		this.serviceID = currentServiceID;
		this.ambPickupFee = ambPickupFee;
		this.puMiles = puMiles;
		this.puTime = puTime;
		this.additionalPassengerFee = additionalPassengerFee;
		this.additionalDistanceUnit = additionalDistanceUnit;
		this.additionalDistanceUnitCost = additionalDistanceUnitCost;
		this.additionalTimeUnit = additionalTimeUnit;
		this.additionalTimeUnitCost = additionalTimeUnitCost;
		this.initialExtra = initialExtra;
		this.extrasJump = extrasJump;
	}

	
	
	public void setFareUpdateCallback(FareUpdateCallback callback){
		this.fare_callback = callback;
	}	
	/**
	 * Schedules only when no task exists or the last one is done, so repeated calls do not stack
	 * tickers. The first tick runs at once, and each later one runs a second after the previous
	 * one ends.
	 */
	public void startFareCalculation(final Softmeter softmeter, final Trip trip) {

		if (future == null || future.isDone()){
			
			future = scheduler.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					try {
						serviceID = trip.getServiceID();						
						if (AppSharedPreferences.cabDispatchSharedPreferences != null) {

							if (isSoftMeterMON) {

								// Stored values overwrite the in-memory counters on every tick; an
								// empty map leaves the fields as they are.
								Map<String, Double> softMeterDataMap = StaticDeclarations.softMeterDataBaseHandler.getSoftMeterData(serviceID);
								if(softMeterDataMap.size()>0){
									K =(int) Double.parseDouble(String.valueOf(softMeterDataMap.get("K")));
									tripTotalTime = softMeterDataMap.get("TRIP_TOTAL_TIME");
									tripTotalDistance = softMeterDataMap.get("TRIP_TOTAL_DISTANCE");
									acccumDeltaT = softMeterDataMap.get("ACCUMULATE_DELTA_TIME");
									accumDeltaD = softMeterDataMap.get("ACCUMULATE_DELTA_DISTANCE");
									fare = softMeterDataMap.get("SOFT_METER_VALUE");
								}

								// Takes its rates from the first class of service, in the map's
								// key order, whose tiered range is at least the current distance.
								// If none matches, the previous rates stay in force.
								for (int i = 0; i < Trip.softMeterClassOfServiceRates.size(); i++) {
									ClassOfService classOfService = Trip.softMeterClassOfServiceRates
											.get(Trip.softMeterClassOfServiceRates.keySet().toArray()[i]);
									if (classOfService != null) {
										if (tripTotalDistance <= classOfService.get_TieredRange()) {
											ambPickupFee = classOfService.get_APF();
											puMiles = classOfService.get_PUM();
											puTime = classOfService.get_PUT();
											additionalDistanceUnit = classOfService.get_ADU();
											additionalDistanceUnitCost = classOfService.get_ADC();
											additionalTimeUnit = classOfService.get_ATU();
											additionalTimeUnitCost = classOfService.get_ATC();
											initialExtra = classOfService.get_InitialExtra();
											extrasJump = classOfService.get_ExtrasJump();
											break;
										}
									}
								}

								// The first metered tick sets the fare to the pickup fee without
								// adding any time or distance.
								if (K == 0) {
									fare = ambPickupFee;
								} else {

									tripTotalTime += deltaTime;
									tripTotalDistance += MiniAVLService.deltaDistance;

									// Nothing is charged until either the pickup time or the
									// pickup distance is exceeded.
									if (tripTotalTime > puTime || tripTotalDistance > puMiles) {
										if (additionalTimeUnit > 0 && !isSoftMeterTimedOFF) {
											acccumDeltaT += deltaTime;
											// Only whole time units are charged and the remainder
											// is kept. With a unit of 1.07 and a cost of 0.50, 65
											// ticks give 1.083, which charges 0.50 and leaves
											// 0.013.
											timeFare = (int) ((StaticFunctions.round(acccumDeltaT, 3) / additionalTimeUnit))
													* additionalTimeUnitCost;

											acccumDeltaT = StaticFunctions.round(acccumDeltaT, 3) % additionalTimeUnit;
										}

										if (additionalDistanceUnit > 0) {
											accumDeltaD += MiniAVLService.deltaDistance;
											// Distance follows the same rule: with a unit of 0.20
											// and a cost of 0.40, an accumulation of 0.215 charges
											// 0.40 and leaves 0.015.
											distanceFare = (int) ((StaticFunctions.round(accumDeltaD, 3) / additionalDistanceUnit))
													* additionalDistanceUnitCost;

											// Charging a distance unit restarts the time
											// accumulation, so the time toward the next unit
											// starts over.
											if (StaticFunctions.round(accumDeltaD, 3) >= additionalDistanceUnit) {
												acccumDeltaT = 0;
											}

											accumDeltaD = StaticFunctions.round(accumDeltaD, 3) % additionalDistanceUnit;
										}
										if (isSoftMeterTimedOFF) {
											fare += distanceFare;
										} else {
											// Only the larger of the two charges is added on a
											// tick, never both.
											fare += (Double.compare(distanceFare, timeFare) > 0) ? distanceFare : timeFare;
										}
									}
								}

								if(fare_callback != null){
									fare_callback.onFareChanged(serviceID, fare, tripTotalDistance, tripTotalTime);
								}
								Log.d("Softmeter", "Fare Update: " + String.valueOf(serviceID) + " | " + String.format(Locale.US, "%.2f", fare)  + " | " + String.format(Locale.US, "%.2f", tripTotalDistance) + " | " + String.format(Locale.US, "%.2f", tripTotalTime));
								K = K + 1;
							}

							// Persists state even while the meter is off; this stored state is
							// what the next tick reads back.
							if (softmeter != null) {
								StaticDeclarations.softMeterDataBaseHandler.updateSoftmeterData(softmeter, serviceID);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, 0, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Cancels the task with interruption and shuts the executor down, so this instance cannot
	 * schedule again. The flags reset here are those of Trip.softmeter.
	 */
	public void finish(){
		try {
			if (Trip.softmeter != null && future!=null){
				future.cancel(true);
				K = 0;
				Trip.softmeter.isSoftMeterMON = false;
				Trip.softmeter.isSoftMeterTimedOFF = false;
			}
			scheduler.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface FareUpdateCallback {
		void onFareChanged(int serviceID, double fareValue, double totalDistance, double totalTime);
	}
	
	
}
