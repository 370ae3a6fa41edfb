/*
 * Wraps one process-wide Volley request queue to send JSON GET and POST calls to server APIs
 * chosen by integer call codes, and to load images into views. An instance must be constructed
 * before any request is sent, because the constructor creates the shared queue on first use. Each
 * JSON request carries its call code into successResponse or errorResponse. These turn the outcome
 * into a JSONObject and hand it to the CallbackResponseListener with a status flag of 1 or 0,
 * while internal failures go to the ExceptionListener. JSON requests are tagged with the
 * instance's context so that cancelRequestsOfTag can drop them.
 */
package ralleren.driver.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ralleren.driver.common.StaticClasses;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolleyRequests {

	/**
	 * Static, so one queue serves every instance in the process. It is built from the context of
	 * the first instance constructed, and clearCache on any instance empties the cache that all of
	 * them share.
	 */
	private static RequestQueue mRequestQueue = null;

	private final CallbackResponseListener currentCallBackListener;
	private final ExceptionListener currentexceptionListener;
	/**
	 * Used to build the queue and as the tag on JSON requests, so instances sharing a context also
	 * share cancellation.
	 */
	Context context;

	public HttpVolleyRequests(Context context, CallbackResponseListener callBackListener,
			ExceptionListener exceptionListener) {
		this.currentCallBackListener = callBackListener;
		this.currentexceptionListener = exceptionListener;
		this.context = context;
		try {

			// Only the first construction creates the queue; later ones reuse it whatever their
			// own context is.
			if (mRequestQueue == null) {
				mRequestQueue = Volley.newRequestQueue(context);
			}

		} catch (Exception e) {
			String exception = "[Exception in HttpVolleyRequests:HttpVolleyRequests] \n["
					+ e.getLocalizedMessage() + "]";
			if (this.currentexceptionListener != null)
				this.currentexceptionListener.callBackExceptionListener(
						exception, false);
			e.printStackTrace();
		}
	}

	/**
	 * Sends a GET. The URL is the call code's base URI with otherDetails appended as given, and no
	 * encoding is applied here. Because the body is null, Volley's JsonObjectRequest uses GET. The
	 * call code is captured so the shared handlers can route the reply.
	 */
	public void getHttpResponse(int apiNameCallCode, String otherDetails) {
		String URL = StaticClasses.APIs.GetURIFor(apiNameCallCode)
				+ otherDetails;

		JsonObjectRequest jsonRequest = new JsonObjectRequest(URL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						successResponse(response, apiNameCallCode);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						errorResponse(error, apiNameCallCode);
					}
				});

		// The tag lets cancelRequestsOfTag find this request.
		jsonRequest.setTag(context);
		mRequestQueue.add(jsonRequest);
	}

	public void clearCache() {
		// Clears the shared queue's cache, so cached responses are gone for every instance, not
		// only this one.
		mRequestQueue.getCache().clear();
	}

	public void cancelRequestsOfTag() {
		// Cancel requests which have this context as tag
		try {
			// Cancels only requests tagged with this context, meaning the GET and POST calls made
			// here. Image loads carry no tag and are not cancelled.
			mRequestQueue.cancelAll(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the bitmap at path and sets it on the view when the response is delivered. A max
	 * width and height of 0 decode the image with no size limit. On error the listener does
	 * nothing, so the view keeps its current image.
	 */
	public void loadImage(String path, final ImageView image) {
		ImageRequest request = new ImageRequest(path,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						image.setImageBitmap(bitmap);
					}
				}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mRequestQueue.add(request);
	}

	/**
	 * Sends keyValuePair as a JSON object body; because the body is non-null, JsonObjectRequest
	 * uses POST. shouldRequestCache controls whether Volley may cache the response, and
	 * requestRetries is the retry count given to the policy below.
	 */
	public void postHttp(final int apiNameCallCode,
			final Map<String, String> keyValuePair, boolean shouldRequestCache,
			int requestRetries) {
		String url = StaticClasses.APIs.GetURIFor(apiNameCallCode);
		Log.d("url", url);
		try {
			JSONObject jsonBody = new JSONObject(keyValuePair);
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonBody,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							successResponse(response, apiNameCallCode);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							errorResponse(error, apiNameCallCode);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {

					Map<String, String> newmap = new HashMap<String, String>();
					try {

						for (Map.Entry<String, String> pair : keyValuePair.entrySet()){

							// Both key and value are encoded; for example, "a b&c" becomes
							// "a+b%26c".
							newmap.put(URLEncoder.encode(pair.getKey(),"UTF-8"),
									URLEncoder.encode(pair.getValue(),"UTF-8"));
						}

					} catch (UnsupportedEncodingException e) {
						String exception = "[Exception in HttpVolleyRequests:postHttp] \n["
								+ e.getLocalizedMessage() + "]";
						currentexceptionListener.callBackExceptionListener(exception, false);
						e.printStackTrace();
						return keyValuePair;
					}
					return newmap;
				}
			};
			jsonRequest.setShouldCache(shouldRequestCache);
			// The initial timeout is 20000 ms. With the default backoff multiplier of 1, each
			// retry doubles the timeout, so requestRetries of 2 allows attempts with 20, 40 and 80
			// second timeouts.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, requestRetries,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			jsonRequest.setTag(context);
			// Adding request to volley request queue
			mRequestQueue.add(jsonRequest);
		} catch (Exception e) {
			// Any failure while building or queuing the request is reported to the exception
			// listener, and no callback follows.
			String exception = "[Exception in HttpVolleyRequests:postHttp] \n["
					+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}

	/**
	 * Converts a Volley failure into a JSONObject with responseMessage and ResponseCode and passes
	 * it to the callback listener with status 0. If there is an HTTP response body, the status
	 * code picks the message; if not, the error's class does. A JSONException anywhere, such as a
	 * 400 body that is not JSON, goes only to the exception listener and no callback is made.
	 */
	private void errorResponse(VolleyError error, int apiNameCallCode) {
		try {
			Log.d("JSON Fault", StaticClasses.APIs.getApiName(apiNameCallCode));
			NetworkResponse response = error.networkResponse;

			// A response with no body is handled like a connection failure in the else branch.
			if (response != null && response.data != null) {

				String json = new String(response.data);
				JSONObject JSONResp;

				switch (response.statusCode) {

					// These statuses ignore the body and use a fixed message.
					case 401:
					case 403:
					case 405:
					case 406:
					case 407:

						JSONResp = new JSONObject();
						JSONResp.put("responseMessage",
								"Your request was not authorized by back Office");

						break;

					case 404:
					case 501:

						JSONResp = new JSONObject();
						JSONResp.put("responseMessage",
								StaticClasses.APIs.getApiName(apiNameCallCode)
										+ " API is not yet implemented in back Office.");

						break;

					// A 400 keeps the server's JSON as it is, so its own fields, including any
					// ResponseCode, reach the listener. A body that is not JSON throws and ends in
					// the catch at the bottom.
					case 400:

						JSONResp = new JSONObject(new String(response.data));
						if (!JSONResp.has("responseMessage"))
							JSONResp.put("responseMessage", "Unknown Reason");
						break;

					case 500:
					case 502:
					case 503:
					case 504:
					case 505:

						JSONResp = new JSONObject();

						// Example: a 503 with body {"Message":"Busy"} yields responseMessage
						// "Busy". If the body is not JSON or lacks Message, trimMessage reports
						// that and returns null, and the not-implemented text is used instead.
						json = trimMessage(json, "Message");

						if (json != null)
							JSONResp.put("responseMessage", json);
						else
							JSONResp.put("responseMessage",
									StaticClasses.APIs.getApiName(apiNameCallCode)
											+ " API is not yet implemented in back Office.");
						break;

					default:
						JSONResp = new JSONObject();
						// Any other status, for example 409, looks for MessageDetail instead of
						// Message.
						json = trimMessage(json, "MessageDetail");
						if (json != null) {
							JSONResp.put("responseMessage", json);
						} else {
							JSONResp.put("responseMessage",
									StaticClasses.APIs.getApiName(apiNameCallCode)
											+ " API is not yet implemented in back Office.");
						}
						break;
				}

				// Only the 400 branch can already carry ResponseCode; every other branch built a
				// fresh object, so it gets FAILURE here.
				if (!JSONResp.has("ResponseCode"))
					JSONResp.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);

				currentCallBackListener.callbackResponseReceived(apiNameCallCode,
						JSONResp, 0);

			} else {
				JSONObject JSONResp = new JSONObject();
				// Matches the exact class, so a subclass of TimeoutError or NoConnectionError
				// falls to the unknown-error branch.
				if (error.getClass().equals(TimeoutError.class)) {
					JSONResp.put("responseMessage", "Connection Timeout!!!");
					String exception = "[Exception in HttpVolleyRequests:errorResponse:Connection Timeout!!!] \n[Connection Timeout!!!]";
					currentexceptionListener.callBackExceptionListener(exception,
							false);
				} else if (error.getClass().equals(NoConnectionError.class)) {
					JSONResp.put("responseMessage", "Connection Could not be Established!!!");
					String exception = "[Exception in HttpVolleyRequests:errorResponse:Connection Could Not Be Established!!!] \n[Connection Timeout!!!]";
					currentexceptionListener.callBackExceptionListener(exception,
							false);
				} else {
					JSONResp.put("responseMessage", "Unknown Error!!!");
					String exception = "[Exception in HttpVolleyRequests:errorResponse:Unknown Error!!!] \n[Connection Timeout!!!]";
					currentexceptionListener.callBackExceptionListener(exception,
							false);
				}
				// Each branch above sets responseMessage, so the callback always follows the
				// exception report.
				if (JSONResp.has("responseMessage")) {

					if (!JSONResp.has("ResponseCode"))
						JSONResp.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);

					currentCallBackListener.callbackResponseReceived(apiNameCallCode,
							JSONResp, 0);
				}
			}
		} catch (JSONException e) {
			String exception = "[Exception in HttpVolleyRequests:errorResponse] \n["
					+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}

	/**
	 * Routes a parsed reply to the callback listener. It checks, in order, for the distance call
	 * code, a ResponseCode below SUCCESS, a ResponseType key and an InvitationSent key. Status 1
	 * is passed for accepted replies and 0 otherwise. A non-numeric ResponseCode or any other
	 * JSONException goes only to the exception listener.
	 */
	private void successResponse(JSONObject response, int apiNameCallCode) {
		try {
			Log.d("resp", "" + apiNameCallCode);
			// This call code skips all checks, and its reply is forwarded untouched with status 1.
			if (apiNameCallCode == StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE)
				currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE,
						response, 1);
			else if (response.has("ResponseCode")
					&& response.getInt("ResponseCode") < StaticClasses.ResponseCode.SUCCESS) {
				// A low ResponseCode takes precedence over any ResponseType, so the reply goes
				// back under the request's own code with status 0.
				currentCallBackListener.callbackResponseReceived(apiNameCallCode,
						response, 0);
				Log.d("JSON Fault",
						StaticClasses.APIs.getApiName(apiNameCallCode));
			} else if (response.has("ResponseType")) {
				// For listed types the listener receives the code mapped from the server's
				// ResponseType, not apiNameCallCode. A reply that names a different API is
				// therefore reported under that API.
				switch (StaticClasses.APIs.GetApiCalled(response
						.getString("ResponseType"))) {

					// GetApiCalled returns -1 for a ResponseType it does not recognise; the
					// response is passed on with that message and status 0.
					case StaticClasses.APIs.ERROR:
						// Unrecognised response type
						response.put("responseMessage", "Unknown Response Received");
						currentCallBackListener.callbackResponseReceived(
								apiNameCallCode, response, 0);
						break;

					case StaticClasses.APIs.POST_HANDSHAKE:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_HANDSHAKE, response, 1);
						break;

					case StaticClasses.APIs.POST_REGISTER:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_REGISTER, response, 1);
						break;

					// A POST_LOGIN response type reaches no listener; only the success log after
					// the switch runs.
					case StaticClasses.APIs.POST_LOGIN:
						break;

					case StaticClasses.APIs.GET_ASSIGNED_AND_PENDING_TRIPS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_ASSIGNED_AND_PENDING_TRIPS, response, 1);
						break;

					case StaticClasses.APIs.GET_SPECIALIZED_WALL_TRIPS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_SPECIALIZED_WALL_TRIPS, response, 1);
						break;

					case StaticClasses.APIs.POST_UPDATE_TRIP_STATUS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, response, 1);
						break;

					case StaticClasses.APIs.GET_TRIP_DETAIL:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_TRIP_DETAIL, response, 1);
						break;

					case StaticClasses.APIs.POST_LOG_OFF:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_LOG_OFF, response, 1);
						break;

					case StaticClasses.APIs.POST_PERFORM_PAYMENT:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_PERFORM_PAYMENT, response, 1);
						break;

					case StaticClasses.APIs.POST_BID_OFFER:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_BID_OFFER, response, 1);
						break;

					case StaticClasses.APIs.POST_D2C_HISTORY_OUTLOAD:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_D2C_HISTORY_OUTLOAD, response, 1);
						break;

					case StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS, response, 1);
						break;

					case StaticClasses.APIs.GET_MANIFEST_TRIP_DETAIL:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_MANIFEST_TRIP_DETAIL, response, 1);
						break;

					case StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS, response, 1);
						break;

					case StaticClasses.APIs.POST_DRIVER_EMERGENCY_REQUEST:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_DRIVER_EMERGENCY_REQUEST, response, 1);
						break;

					case StaticClasses.APIs.POST_LOG_EXCEPTION_FROM_DEVICE:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_LOG_EXCEPTION_FROM_DEVICE, response, 1);
						break;

					case StaticClasses.APIs.POST_GCM_REGISTERATION_KEY:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_GCM_REGISTERATION_KEY, response, 1);
						break;

					case StaticClasses.APIs.GET_CANNED_MESSAGES:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_CANNED_MESSAGES, response, 1);
						break;

					case StaticClasses.APIs.GET_MESSAGE_HISTORY:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_MESSAGE_HISTORY, response, 1);
						break;

					case StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED, response, 1);
						break;

					case StaticClasses.APIs.CHECK_PROMOTION_VALIDITY:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.CHECK_PROMOTION_VALIDITY, response, 1);
						break;

					case StaticClasses.APIs.GET_CLASS_OF_SERVICE_RATES:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_CLASS_OF_SERVICE_RATES, response, 1);
						break;

					case StaticClasses.APIs.UPDATE_VEHICLE_MILEAGE:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.UPDATE_VEHICLE_MILEAGE, response, 1);
						break;

					case StaticClasses.APIs.GET_MANIFEST_SUMMARY_INFO:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_MANIFEST_SUMMARY_INFO, response, 1);
						break;

					case StaticClasses.APIs.GET_ADDRESS_BY_LAT_LONG:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_ADDRESS_BY_LAT_LONG, response, 1);
						break;

					case StaticClasses.APIs.GET_CREDIT_CARD_PROCESSING_COMPANY:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_CREDIT_CARD_PROCESSING_COMPANY, response, 1);
						break;

					case StaticClasses.APIs.GET_CREDIT_CARD_MAPPINGS:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_CREDIT_CARD_MAPPINGS, response, 1);
						break;

					case StaticClasses.APIs.GET_LIVE_MISC_INFO:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.GET_LIVE_MISC_INFO, response, 1);
						break;

					case StaticClasses.APIs.SDGetZoneFareTable:
						currentCallBackListener.callbackResponseReceived(StaticClasses.APIs.SDGetZoneFareTable, response, 1);
						break;

					// A code from GetApiCalled that is not listed above goes back under the
					// request's code with status 0.
					default:
						currentCallBackListener.callbackResponseReceived(
								apiNameCallCode, response, 0);
				}
				Log.d("JSON Success",
						StaticClasses.APIs.getApiName(apiNameCallCode));
			} else if (response.has("InvitationSent"))
				currentCallBackListener.callbackResponseReceived(apiNameCallCode,
						response, 1);
			else {
				// When none of the markers is present, the reply is given the message Unknown
				// Reason and returned with status 0.
				response.put("responseMessage", "Unknown Reason");
				currentCallBackListener.callbackResponseReceived(apiNameCallCode,
						response, 0);
			}
		} catch (JSONException e) {
			String exception = "[Exception in HttpVolleyRequests:successResponse] \n["
					+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
		}
	}

	/**
	 * Parses json and returns the string stored under key. If the text is not JSON or the key is
	 * missing, it reports to the exception listener and returns null, which callers use to fall
	 * back to a default message.
	 */
	private String trimMessage(String json, String key) {
		String trimmedString;
		try {
			JSONObject obj = new JSONObject(json);
			trimmedString = obj.getString(key);
		} catch (JSONException e) {
			String exception = "[Exception in HttpVolleyRequests:trimMessage] \n["
					+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exception, false);
			e.printStackTrace();
			return null;
		}
		return trimmedString;
	}

}
