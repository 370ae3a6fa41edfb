package ralleren.driver.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener {
	/**
	 * Delivers a server response with its error code and the identifier of the request it answers.
	 */
	void callbackResponseReceived(int errorCode, JSONObject jsonResponse, int currentRequest);
}
