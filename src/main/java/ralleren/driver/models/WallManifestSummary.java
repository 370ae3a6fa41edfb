/*
 * Rebuilds a caller-owned list of route summaries from a JSON object whose RouteSummaryList array
 * holds one object per manifest. For each element it copies the text fields and the integer counts
 * and totals. It parses stRouteStartTime and stRouteEndTime with the shared
 * StaticDeclarations.mrmsDateTimeFormat. Errors go to the given ExceptionListener, or to
 * LocalExceptions with the application context when the listener is null. The list is cleared and
 * then filled in place, so anything holding the same list sees the new contents.
 */
package ralleren.driver.models;

import ralleren.driver.CabDispatch;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
	 * One bad element ends the whole loop in the outer catch, so the list keeps only the summaries
	 * added before it. If the array itself is missing, the list is left empty.
	 */
	public static void arrayListFromJSon(JSONObject manifestWallTripListFromClient,
			ExceptionListener exceptionListener, List<WallManifestSummary> ManifestWallTripArrayList) {
		
		// Cleared before parsing starts, so even a failed parse empties the caller's list.
		ManifestWallTripArrayList.clear();
			try {
				JSONArray ManifestWallTripList = manifestWallTripListFromClient.getJSONArray("RouteSummaryList");
				for (int i = 0; i < ManifestWallTripList.length(); i++) {
					WallManifestSummary summary = new WallManifestSummary();
					JSONObject jsonManifestSummary = ManifestWallTripList.getJSONObject(i);
					summary.ManifestNumber = jsonManifestSummary.getString("ManifestNumber");
					
					summary.PickZoneName = jsonManifestSummary.getString("PickZoneName");
					summary.DropZoneName = jsonManifestSummary.getString("DropZoneName"); 
					summary.RouteStartTime = jsonManifestSummary.getString("RouteStartTime");
					summary.RouteEndTime = jsonManifestSummary.getString("RouteEndTime");

					// getInt throws when a key is missing or not numeric. That skips to the outer
					// catch and drops this element and every one after it.
					summary.MaxWC = jsonManifestSummary.getInt("MaxWC");
					summary.MaxAmbulatory = jsonManifestSummary.getInt("MaxAmbulatory");
			
					summary.TotalNoOfTrip = jsonManifestSummary.getInt("TotalNoOfTrip");
					summary.TotalDistMile = jsonManifestSummary.getInt("TotalDistMile");
					summary.TotalRouteMin = jsonManifestSummary.getInt("TotalRouteMin");
					summary.TotalCost = jsonManifestSummary.getInt("TotalCost");

					// Both strings are read outside the inner try. A missing key therefore fails
					// the whole parse, with no date fallback.
					String PickupDateTime = jsonManifestSummary.getString("stRouteStartTime");
					String DODateTime = jsonManifestSummary.getString("stRouteEndTime");
					try {
						summary.stRouteStartTime = StaticDeclarations.mrmsDateTimeFormat.parse(PickupDateTime);
						summary.stRouteEndTime = StaticDeclarations.mrmsDateTimeFormat.parse(DODateTime);
					} catch (Exception e) {
						// If either date fails, both are set to the same fallback parsed with the
						// same format, which overwrites a start time that had parsed. If this
						// fallback parse throws, the outer catch handles it.
						summary.stRouteStartTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
						summary.stRouteEndTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
						String exception = "[Exception in WallManifestSummary:fromJson:DATETIME-ISSUE] \n["
								+ e.getLocalizedMessage() + "]";
						// With no listener, the date error goes to the local log using the
						// application context.
						if (exceptionListener == null) {
							LocalExceptions logExceptions = new LocalExceptions();
							logExceptions.LogException(CabDispatch.getContext(), exception, false);
						} else
							exceptionListener.callBackExceptionListener(exception, false);
					}
					
					// Reached after a date fallback too, so such summaries stay in the list with
					// fallback dates.
					ManifestWallTripArrayList.add(summary);
				}
			} catch (Exception e) {
				String exception = "[Exception in WallManifestSummary:arrayListFromJSon] \n[" + e.getLocalizedMessage()
						+ "]";
				// With no listener, as in the date fallback, the error goes to the local log
				if (exceptionListener == null)
					new LocalExceptions().LogException(CabDispatch.getContext(), exception, false);
				else
					exceptionListener.callBackExceptionListener(exception, false);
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
		// Non-null for any summary added by arrayListFromJSon, since it holds either the parsed
		// time or the fallback date.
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
		// Boxed Integer, null only for an instance made by the bare constructor, because
		// arrayListFromJSon sets every count from getInt.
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
