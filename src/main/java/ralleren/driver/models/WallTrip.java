package ralleren.driver.models;

import ralleren.driver.CabDispatch;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One trip shown on the wall. Coordinates, miles, fare and passenger counts are kept as the raw
 * strings received.
 */
public class WallTrip {

	String ServiceID;
	String ConfNumb;
	Date PUDateTime;
	String PickupAddress;
	String PickupZone;
	String PickupLat;
	String PickupLong;
	String DropZone;
	String EstMiles;
	String EstFare;
	String PhoneNumber;
	String CustomerName;
	String AMBPassengers;
	String WheelChairPassengers;
	String LOS;

	public WallTrip() {
		super();
	}

	/**
	 * Fills the caller's list in place. If "WallTrips" is missing, the error is reported and the
	 * existing list is left untouched.
	 */
	public static void arrayListFromJSon(JSONObject wallTripListFromClient,
			ExceptionListener exceptionListener, List<WallTrip> wallTripArrayList) {
		JSONArray wallTripList = null;
		try {
			wallTripList = wallTripListFromClient.getJSONArray("WallTrips");
		} catch (Exception e) {
			String exception = "[Exception in WallTrip:arrayListFromJSon] \n["
					+ e.getLocalizedMessage() + "]";
			// With no listener, as in the date fallback, the error goes to the local log
			if (exceptionListener == null)
				new LocalExceptions().LogException(CabDispatch.getContext(), exception, false);
			else
				exceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
		if (wallTripList != null) {
			// The list is cleared only once the array is known to exist, so stale trips survive a
			// response without it.
			wallTripArrayList.clear();
			for (int i = 0; i < wallTripList.length(); i++) {
				// Each trip has its own try block. A trip with a missing key is reported and
				// skipped, and the rest still load.
				try {
					WallTrip wallTrip = new WallTrip();
					JSONObject jsonWallTrip = wallTripList.getJSONObject(i);
					wallTrip.ServiceID = jsonWallTrip.getString("ServiceID");
					wallTrip.ConfNumb = jsonWallTrip.getString("ConfNumb");
					String PickupDateTime = jsonWallTrip.getString("PickupDateTime");
					// A pickup time that cannot be parsed does not drop the trip. A fixed fallback
					// date is stored instead, and the error is reported.
					try {
						wallTrip.PUDateTime = StaticDeclarations.mrmsDateTimeFormat.parse(PickupDateTime);
					} catch (Exception e) {
						wallTrip.PUDateTime = StaticDeclarations.mrmsDateTimeFormat
								.parse("000001 01011900");
						String exception = "[Exception in WallTrip:fromJson:DATETIME-ISSUE] \n["
								+ e.getLocalizedMessage() + "]";
						// With no listener, the error goes to the local exception log using the
						// application context.
						if (exceptionListener == null) {
							LocalExceptions logExceptions = new LocalExceptions();
							logExceptions.LogException(CabDispatch.getContext(), exception, false);
						} else
							exceptionListener.callBackExceptionListener(exception, false);
					}
					wallTrip.PickupAddress = jsonWallTrip.getString("PickupAddress");
					wallTrip.PickupZone = jsonWallTrip.getString("PickupZone");
					wallTrip.PickupLat = jsonWallTrip.getString("PickupLat");
					wallTrip.PickupLong = jsonWallTrip.getString("PickupLong");
                    wallTrip.DropZone = jsonWallTrip.getString("DropZone");
					wallTrip.EstMiles = jsonWallTrip.getString("EstMiles");
					wallTrip.EstFare = jsonWallTrip.getString("EstFare");
					wallTrip.PhoneNumber = jsonWallTrip.getString("PhoneNumber");
					wallTrip.CustomerName = jsonWallTrip.getString("CustomerName");
					wallTrip.AMBPassengers = jsonWallTrip.getString("AMBPassengers");
					wallTrip.WheelChairPassengers = jsonWallTrip.getString("WheelChairPassengers");
					wallTrip.LOS = jsonWallTrip.getString("LOS");
					
					// A trip is added only after every field has been read, so no half-filled trip
					// enters the list.
					wallTripArrayList.add(wallTrip);
				} catch (Exception e) {
					String exception = "[Exception in WallTrip:arrayListFromJSon] \n["
							+ e.getLocalizedMessage() + "]";
					if (exceptionListener == null)
						new LocalExceptions().LogException(CabDispatch.getContext(), exception, false);
					else
						exceptionListener.callBackExceptionListener(exception, false);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @return the serviceID
	 */
	public String getServiceID() {
		return ServiceID;
	}

	/**
	 * @param serviceID the serviceID to set
	 */
	public void setServiceID(String serviceID) {
		ServiceID = serviceID;
	}

	/**
	 * @return the confNumb
	 */
	public String getConfNumb() {
		return ConfNumb;
	}

	/**
	 * @param confNumb the confNumb to set
	 */
	public void setConfNumb(String confNumb) {
		ConfNumb = confNumb;
	}

	/**
	 * @return the pickupDateTime
	 */
	public Date getPUDateTime() {
		return PUDateTime;
	}

	/**
	 * @return the pickupAddress
	 */
	public String getPickupAddress() {
		return PickupAddress;
	}

	/**
	 * @param pickupAddress the pickupAddress to set
	 */
	public void setPickupAddress(String pickupAddress) {
		PickupAddress = pickupAddress;
	}

	/**
	 * @return the pickupZone
	 */
	public String getPickupZone() {
		return PickupZone;
	}

	/**
	 * @param pickupZone the pickupZone to set
	 */
	public void setPickupZone(String pickupZone) {
		PickupZone = pickupZone;
	}

	/**
	 * @return the pickupLat
	 */
	public String getPickupLat() {
		return PickupLat;
	}

	/**
	 * @param pickupLat the pickupLat to set
	 */
	public void setPickupLat(String pickupLat) {
		PickupLat = pickupLat;
	}

	/**
	 * @return the pickupLong
	 */
	public String getPickupLong() {
		return PickupLong;
	}

	/**
	 * @param pickupLong the pickupLong to set
	 */
	public void setPickupLong(String pickupLong) {
		PickupLong = pickupLong;
	}

	/**
	 * @return the dropZone
	 */
	public String getDropZone() {
		return DropZone;
	}

	/**
	 * @param dropZone the dropZone to set
	 */
	public void setDropZone(String dropZone) {
		DropZone = dropZone;
	}

	/**
	 * @return the estMiles
	 */
	public String getEstMiles() {
		return EstMiles;
	}

	/**
	 * @param estMiles the estMiles to set
	 */
	public void setEstMiles(String estMiles) {
		EstMiles = estMiles;
	}

	/**
	 * @return the estFare
	 */
	public String getEstFare() {
		return EstFare;
	}

	/**
	 * @param estFare the estFare to set
	 */
	public void setEstFare(String estFare) {
		EstFare = estFare;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return PhoneNumber;
	}

	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return CustomerName;
	}

	/**
	 * @param customerName the customerName to set
	 */
	public void setCustomerName(String customerName) {
		CustomerName = customerName;
	}

	/**
	 * @return the aMBPassengers
	 */
	public String getAMBPassengers() {
		return AMBPassengers;
	}

	/**
	 * @param aMBPassengers the aMBPassengers to set
	 */
	public void setAMBPassengers(String aMBPassengers) {
		AMBPassengers = aMBPassengers;
	}

	/**
	 * @return the wheelChairPassengers
	 */
	public String getWheelChairPassengers() {
		return WheelChairPassengers;
	}

	/**
	 * @param wheelChairPassengers the wheelChairPassengers to set
	 */
	public void setWheelChairPassengers(String wheelChairPassengers) {
		WheelChairPassengers = wheelChairPassengers;
	}

	/**
	 * @return the lOS
	 */
	public String getLOS() {
		return LOS;
	}

	/**
	 * @param lOS the lOS to set
	 */
	public void setLOS(String lOS) {
		LOS = lOS;
	}

	@Override
	public String toString() {
		return "WallTrip{ServiceID='" + ServiceID + "', ConfNumb='" + ConfNumb + "', PUDateTime=" + PUDateTime
				+ ", PickupAddress='" + PickupAddress + "', PickupZone='" + PickupZone
				+ "', PickupLat='" + PickupLat + "', PickupLong='" + PickupLong
				+ "', DropZone='" + DropZone + "', EstMiles='" + EstMiles
				+ "', EstFare='" + EstFare + "', PhoneNumber='" + PhoneNumber
				+ "', CustomerName='" + CustomerName + "', AMBPassengers='" + AMBPassengers
				+ "', WheelChairPassengers='" + WheelChairPassengers
				+ "', LOS='" + LOS + "'}";
	}

}
