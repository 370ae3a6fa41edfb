package ralleren.driver.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener {
	/**
	 * Delivers a server response with the code of the request it answers and whether it
	 * succeeded.
	 */
	void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess);
}
