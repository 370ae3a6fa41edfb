/*
 * Picks the shortest route from a directions-style JSON routes array and converts its distance
 * into the configured unit. The first leg of each route is compared by its "distance.value". The
 * winner's text distance is shown in a long Toast. Its duration, in whole minutes, goes into the
 * static minutes field. The unit setting comes from the shared handshake response.
 */
package ralleren.driver.parsers;

import android.widget.Toast;

import ralleren.driver.CabDispatch;
import ralleren.driver.common.StaticDeclarations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDistanceParser {

	public static double minutes;
	
	/**
	 * Returns 0.0 on a JSONException, for example an empty array whose index 0 is missing. minutes
	 * then keeps its earlier value unless the failure happens after it is set.
	 */
	public static Double getDistance(JSONArray routeArray){
		
		int minDistance = 0;
		Double finalDistance = 0.0;
		
		try {
			
			JSONObject routes = routeArray.getJSONObject(0);
			
			minDistance = routes.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
			
			JSONObject legsObject = routes.getJSONArray("legs").getJSONObject(0).getJSONObject("duration");
			
			for (int i = 1; i < routeArray.length(); i++) {
				
				int distance = routeArray.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
				
				// A strict comparison keeps the earliest route when two routes have equal
				// distances.
				if(minDistance > distance){
					minDistance = distance;
					routes = routeArray.getJSONObject(i);
					legsObject = routeArray.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONObject("duration");
				}
			}
			
			Toast.makeText(CabDispatch.getContext(), 
					routes.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text"), Toast.LENGTH_LONG).show();
			
			// The division is on ints, so the value is truncated before it widens to double: a
			// duration of 150 seconds gives 2.0, not 2.5.
			minutes = legsObject.getInt("value")/60;
			
			String unit = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
			
			// Both "mile" and "miles" are accepted, in any case. Any other unit falls through to
			// kilometres: 5000 metres gives 5.0, or about 3.11 in miles.
			if(unit.equalsIgnoreCase("miles") || unit.equalsIgnoreCase("mile")) {
				
				finalDistance = minDistance / 1609.0;
				
			}else {
				
				finalDistance = minDistance / 1000.0;
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		} 

		return finalDistance;
	}
}
