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
 * Summary of one manifest route. The Integer fields stay null until filled by arrayListFromJSon.
 */
public class WallManifestSummary {

	String ManifestNumber;
	String PickZoneName;
	String DropZoneName;
	String RouteStartTime;
	String RouteEndTime;
	Date   stRouteStartTime;
	Date   stRouteEndTime;
	Integer MaxWC;
	Integer MaxAmbulatory;

	Integer TotalNoOfTrip;
	Integer TotalDistMile;
	Integer TotalRouteMin;
	Integer TotalCost;

	public WallManifestSummary() {
		super();
	}

	/**
	 * Replaces the list contents in place. The list is cleared first, so any failure leaves it
	 * empty or holding only the rows parsed before the error.
	 */
	public static void arrayListFromJSon(JSONObject manifestWallTripListFromClient,
			ExceptionListener ExceptionListener, List<WallManifestSummary> ManifestWallTripArrayList) {
		
		ManifestWallTripArrayList.clear();
			try {
				JSONArray ManifestWallTripList = manifestWallTripListFromClient.getJSONArray("RouteSummaryList");
				// One bad row ends the loop through the outer catch. Rows already added stay in
				// the list.
				for (int i = 0; i < ManifestWallTripList.length(); i++) {
					WallManifestSummary WallManifestSummary = new WallManifestSummary();
					JSONObject jsonManifestSummary = ManifestWallTripList.getJSONObject(i);
					WallManifestSummary.ManifestNumber = jsonManifestSummary.getString("ManifestNumber");
					
					WallManifestSummary.PickZoneName = jsonManifestSummary.getString("PickZoneName");
					WallManifestSummary.DropZoneName = jsonManifestSummary.getString("DropZoneName"); 
					WallManifestSummary.RouteStartTime = jsonManifestSummary.getString("RouteStartTime");
					WallManifestSummary.RouteEndTime = jsonManifestSummary.getString("RouteEndTime");

					WallManifestSummary.MaxWC = jsonManifestSummary.getInt("MaxWC");
					WallManifestSummary.MaxAmbulatory = jsonManifestSummary.getInt("MaxAmbulatory");
			
					WallManifestSummary.TotalNoOfTrip = jsonManifestSummary.getInt("TotalNoOfTrip");
					WallManifestSummary.TotalDistMile = jsonManifestSummary.getInt("TotalDistMile");
					WallManifestSummary.TotalRouteMin = jsonManifestSummary.getInt("TotalRouteMin");
					WallManifestSummary.TotalCost = jsonManifestSummary.getInt("TotalCost");

					String PickupDateTime = jsonManifestSummary.getString("stRouteStartTime");
					String DODateTime = jsonManifestSummary.getString("stRouteEndTime");
					// A start or end time that cannot be parsed does not drop the row. Both dates
					// get a fixed fallback value, and the error is reported.
					try {
						WallManifestSummary.stRouteStartTime = StaticDeclarations.mrmsDateTimeFormat.parse(PickupDateTime);
						WallManifestSummary.stRouteEndTime = StaticDeclarations.mrmsDateTimeFormat.parse(DODateTime);
					} catch (Exception e) {
						// The start and end times are replaced together, even if only the end time
						// failed to parse.
						WallManifestSummary.stRouteStartTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
						WallManifestSummary.stRouteEndTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
						String Exception = "[Exception in WallManifestSummary:fromJson:DATETIME-ISSUE] \n["
								+ e.getLocalizedMessage() + "]";
						// With no listener, the error goes to the local exception log using the
						// application context.
						if (ExceptionListener == null) {
							LocalExceptions logExceptions = new LocalExceptions();
							logExceptions.LogException(CabDispatch.getContext(), Exception, false);
						} else
							ExceptionListener.callBackExceptionListener(Exception, false);
					}
					
					ManifestWallTripArrayList.add(WallManifestSummary);
				}
			} catch (Exception e) {
				String Exception = "[Exception in WallManifestSummary:arrayListFromJSon] \n[" + e.getLocalizedMessage()
						+ "]";
				// With no listener, as in the date fallback, the error goes to the local log
				if (ExceptionListener == null)
					new LocalExceptions().LogException(CabDispatch.getContext(), Exception, false);
				else
					ExceptionListener.callBackExceptionListener(Exception, false);
				e.printStackTrace();
			}
	}

	/**
	 * @return the manifestNumber
	 */
	public String getManifestNumber() {
		return ManifestNumber;
	}

	/**
	 * @return the pickZoneName
	 */
	public String getPickZoneName() {
		return PickZoneName;
	}

	/**
	 * @return the dropZoneName
	 */
	public String getDropZoneName() {
		return DropZoneName;
	}

	/**
	 * @return the routeStartTime
	 */
	public String getRouteStartTime() {
		return RouteStartTime;
	}

	/**
	 * @return the routeEndTime
	 */
	public String getRouteEndTime() {
		return RouteEndTime;
	}
	
	
	/**
	 * @return the stRouteStartTime
	 */
	public Date getStRouteStartTime() {
		return stRouteStartTime;
	}

	/**
	 * @return the stRouteEndTime
	 */
	public Date getStRouteEndTime() {
		return stRouteEndTime;
	}
	/**
	 * @return the maxWC
	 */
	public Integer getMaxWC() {
		return MaxWC;
	}

	/**
	 * @return the maxAmbulatory
	 */
	public Integer getMaxAmbulatory() {
		return MaxAmbulatory;
	}


	/**
	 * @return the totalNoOfTrip
	 */
	public Integer getTotalNoOfTrip() {
		return TotalNoOfTrip;
	}

	/**
	 * @return the totalDistMile
	 */
	public Integer getTotalDistMile() {
		return TotalDistMile;
	}

	/**
	 * @return the totalRouteMin
	 */
	public Integer getTotalRouteMin() {
		return TotalRouteMin;
	}

	/**
	 * @return the totalCost
	 */
	public Integer getTotalCost() {
		return TotalCost;
	}

    
	

}
