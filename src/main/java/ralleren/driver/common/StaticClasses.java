/*
 * Holds the app's shared constants: notification and response codes, preference file names and
 * keys, settings keys, a trip-status enum, and the API request codes. The APIs class links these
 * codes to server endpoints in three directions: getApiName turns a code into a method name,
 * GetURIFor turns it into a full URL, and GetApiCalled turns a response element name back into the
 * code. GetURIFor also edits the shared base URL in AppConstants and reads
 * StaticDeclarations.handShakeResponse, so its result depends on global state. A code added to one
 * of these mappings has to be added to the others to round-trip.
 */
package ralleren.driver.common;

public class StaticClasses {
	/**
	 * Notification ids run from 1 to 6, one per kind, so each kind of notification has its own id.
	 */
	public static class NotificationConstants {
		public static final int TRIP_DETAILS = 0x0001;
		public static final int CLEAR_TRIP = 0x0002;
		public static final int TRIP_DETAILS_UPDATE = 0x0003;
		public static final int TEXT_MESSAGE = 0x0004;
		public static final int INACTIVITY_REQUEST = 0x0005;
		public static final int FOREGROUND_SERVICE = 0x0006;

	}

	/**
	 * SUCCESS is the only positive code. Written as hex, the failure codes are negative ints:
	 * 0xffffffff is -1, 0xfffffffe is -2, and so on down to 0xfffffffa, which is -6.
	 */
	public static class ResponseCode {
		public static final int SUCCESS = 0x0001;
		public static final int FAILURE = 0xffffffff;
		public static final int EXCEPTION = 0xfffffffe;
		public static final int MISSINGPARAMETERS = 0xfffffffd;
		public static final int NORECORDFOUND = 0xfffffffc;
		public static final int REGISTRATIONREQUIRED = 0xfffffffb;
		public static final int ACTIVATIONREQUIRED = 0xfffffffa;
	}

	public static class RequestCode {
		public static final int SQUARE_CHARGE_REQUEST_CODE = 100;
	}

	/**
	 * These are the names of the preference files themselves. The keys stored inside those files
	 * are in the classes below.
	 */
	public static class SharedPreferenceNames {
		public static final String GCM_PREF = "GCMPREF";
		public static final String SETTINGS_PREF = "SETTINGSPREF";
		public static final String DRIVER_PREF = "DRIVERPREF";
		public static final String APP_MODE_PREFS = "APPMODEPREFS";

	}

	/**
	 * Each value matches its constant's name, so the string written to storage is the name shown
	 * here. Changing a value moves a setting to a new key, and values already saved under the old
	 * string are no longer found.
	 */
	public static class SharedPreferenceKeys {
		public static final String IS_FIRST_LOGIN = "IS_FIRST_LOGIN";
		public static final String IS_SOFTMETER_AUTO_STARTUP = "IS_SOFTMETER_AUTO_STARTUP";
		public static final String IS_BREAK_THEME = "IS_BREAK_THEME";
		public static final String IS_SECONDARY_APP_MODE = "IS_SECONDARY_APP_MODE";

		public static final String mVehicleMilage = "mVehicleMilage";
		public static final String PRIMARYSERVERIP = "PRIMARYSERVERIP";
		public static final String PRIMARYSDHSIP = "PRIMARYSDHSIP";
		public static final String SECONDARYSERVERIP = "SECONDARYSERVERIP";
		public static final String SECONDARYSDHSIP = "SECONDARYSDHSIP";
		public static final String PRIMARYSDHSPORT = "PRIMARYSDHSPORT";
		public static final String SECONDARYSDHSPORT = "SECONDARYSDHSPORT";

		public static final String SECONDARYCOMPANYNAME = "SECONDARYCOMPANYNAME";
		public static final String ODOMETERVALUE = "ODOMETERVALUE";
		public static final String GPSLAT = "GPSLAT";
		public static final String GPSLONG = "GPSLONG";
		public static final String GPSATLEAST = "GPSATLEAST";
		public static final String GPSACCURACY = "GPSACCURACY";
		public static final String GPSDIRECTION = "GPSDIRECTION";
		public static final String GPSSPEED = "GPSSPEED";
		public static final String GPSAT = "GPSAT";
		public static final String GPSADDRESS = "GPSADDRESS";
		public static final String GPSALTITUDE = "GPSALTITUDE";
		public static final String MESSAGECOUNTER = "MESSAGECOUNTER";

		public static final String UNREADMESSAGECOUNTER = "UNREADMESSAGECOUNTER";
		public static final String MESSAGEDATE = "MESSAGEDATE";
		public static final String DEVICEID = "DEVICEID";
		public static final String BATTERYLEVEL = "BATTERYLEVEL";
		public static final String TIME = "TIME";
		public static final String DISTANCE = "DISTANCE";
	}

	/**
	 * Checkbox setting keys follow the same rule: each value equals its constant's name and is the
	 * key the setting is stored under.
	 */
	public static class Settings {
		public static final String SETTINGS_AUDIO_COMMANDS_CHECKBOX = "SETTINGS_AUDIO_COMMANDS_CHECKBOX";
		public static final String SETTINGS_SOUND_ALERTS_CHECKBOX = "SETTINGS_SOUND_ALERTS_CHECKBOX";
		public static final String SETTINGS_BLUETOOTH_DEVICE_CHECKBOX = "SETTINGS_BLUETOOTH_DEVICE_CHECKBOX";
		public static final String SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX = "SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX";
		public static final String SETTINGS_SOFTMETER_CHECKBOX = "SETTINGS_SOFTMETER_CHECKBOX";
		public static final String SETTINGS_IDTECH_CHECKBOX = "SETTINGS_IDTECH_CHECKBOX";
		public static final String SETTINGS_SQUARE_CHECKBOX = "SETTINGS_SQUARE_CHECKBOX";
		public static final String SETTINGS_VANTIV_AJR_CHECKBOX = "SETTINGS_VANTIV_AJR_CHECKBOX";
		public static final String SETTINGS_ENABLE_SECONDARY_LOGIN = "SETTINGS_ENABLE_SECONDARY_LOGIN";

	}

	/**
	 * The value numbers are not unique. ACCEPTED and REJECTED share 3, and DROPPED, NOSHOW and
	 * CANCELLED share 9, so a value cannot be turned back into a single status.
	 */
	public enum TripStatus {
		VACANT("VACANT", 0), ASSIGNED("ASSIGNED", 1), DISPATCHED("DISPATCHED",
				2), ACCEPTED("ACCEPTED", 3), REJECTED("REJECTED", 3), IRTPU(
				"IRTPU", 4), NOSHOWREQ("NOSHOWREQ", 5), CALLOUT("CALLOUT", 6), ATLOCATION(
				"ATLOCATION", 7), PICKEDUP("PICKEDUP", 8), DROPPED("DROPPED", 9), NOSHOW(
				"NOSHOW", 9), CANCELLED("CANCELLED", 9);
		String status;
		int value;

		private TripStatus(String status, int value) {
			this.status = status;
			this.value = value;
		}

		/**
		 * Returns the status string, which matches the constant's name in every case. This is why
		 * getWeight can compare incoming text against toString() of each constant.
		 */
		@Override
		public String toString() {
			return this.status;
		}

		/**
		 * Matching is case-insensitive. VACANT, NOSHOW, CANCELLED, DROPPED and REJECTED give 6,
		 * and every other string gives 1, including ASSIGNED, DISPATCHED, ATLOCATION and unknown
		 * text. For example, "dropped" returns 6 and "AtLocation" returns 1. A null status throws
		 * NullPointerException on the first comparison.
		 */
		public static int getWeight(String status) {
			if (status.equalsIgnoreCase(VACANT.toString())) {
				return 6;
			} else if (status.equalsIgnoreCase(NOSHOW.toString())) {
				return 6;
			} else if (status.equalsIgnoreCase(NOSHOWREQ.toString())) {
				return 1;
			} else if (status.equalsIgnoreCase(CANCELLED.toString())) {
				return 6;
			} else if (status.equalsIgnoreCase(DROPPED.toString())) {
				return 6;
			} else if (status.equalsIgnoreCase(REJECTED.toString())) {
				return 6;
			} else if (status.equalsIgnoreCase(ACCEPTED.toString())) {
				return 1;
			} else if (status.equalsIgnoreCase(CALLOUT.toString())) {
				return 1;
			} else if (status.equalsIgnoreCase(IRTPU.toString())) {
				return 1;
			} else if (status.equalsIgnoreCase(PICKEDUP.toString())) {
				return 1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Request codes 0 to 30, plus 33, name server calls; 31 and 32 are not assigned here. The
	 * 20000 and 200000 ranges are other message codes, and ERROR (-1) is what GetApiCalled returns
	 * for an unknown name. Codes used as case labels in the switches below must stay distinct,
	 * because duplicate labels do not compile.
	 */
	public static class APIs {
		public static final int ERROR = -1;
		public static final int ENABLE_DISABLE_MESSAGING = 200014;
		public static final int SHOW_OVERLAY_OFFER_WINDOW = 200015;
		public static final int ADVANCED_MESSAGE = 200013;
		public static final int CALCULATE_DISTANCE_FROM_GOOGLE = 300000;
		public static final int POST_HANDSHAKE = 0;
		public static final int POST_REGISTER = 1;
		public static final int POST_LOGIN = 2;
		public static final int GET_ASSIGNED_AND_PENDING_TRIPS = 3;
		public static final int GET_SPECIALIZED_WALL_TRIPS = 4;
		public static final int POST_UPDATE_TRIP_STATUS = 5;
		public static final int GET_TRIP_DETAIL = 6;
		public static final int POST_LOG_OFF = 7;
		public static final int POST_PERFORM_PAYMENT = 8;
		public static final int POST_BID_OFFER = 9;
		public static final int POST_D2C_HISTORY_OUTLOAD = 10;
		public static final int POST_MANIFEST_OFFER_STATUS = 11;
		public static final int GET_MANIFEST_TRIP_DETAIL = 12;
		public static final int GET_FETCH_GENERAL_SETTINGS = 13;
		public static final int POST_DRIVER_EMERGENCY_REQUEST = 14;
		public static final int POST_LOG_EXCEPTION_FROM_DEVICE = 15;
		public static final int POST_GCM_REGISTERATION_KEY = 16;
		public static final int GET_CANNED_MESSAGES = 17;
		public static final int GET_MESSAGE_HISTORY = 18;
		public static final int POST_UPDATE_PAYMENT_REQUIRED = 19;
		public static final int CHECK_PROMOTION_VALIDITY = 20;
		public static final int GET_CLASS_OF_SERVICE_RATES = 21;
		public static final int UPDATE_VEHICLE_MILEAGE = 22;
		public static final int GET_MANIFEST_SUMMARY_INFO = 23;
		public static final int SEND_APP_INVITATION = 24;
		public static final int GET_ADDRESS_BY_LAT_LONG = 25;
		public static final int GET_CREDIT_CARD_PROCESSING_COMPANY = 26;
		public static final int GET_CREDIT_CARD_MAPPINGS = 27;
		public static final int GET_LIVE_MISC_INFO = 28;
		public static final int SDGetStandList = 29;
		public static final int SDGetZoneFareTable = 30;
		public static final int UPDATE_FARE_BREAKDOWN = 33;

		public static final int CLEAR_TRIP = 20000;
		public static final int INACTIVITY_REQUEST = 20001;
		public static final int NEW_APP_AVAILABLE = 20002;
		public static final int EST_TRIP_RESP = 20004;
		public static final int TRIP_FARE = 20003;
		public static final int POP_UP_MESSAGE = 20005;
		public static final int SEND_TEXT_MESSAGE = 20006;
		public static final int RECIEVE_TEXT_MESSAGE = 20007;
		public static final int ITC_BACKSEAT_DATA_RECEIVE = 200009;
		public static final int ITC_BACKSEAT_DATA_SEND = 200010;
		public static final int UPDATE_ZONE_LIST = 200011;
		public static final int ZONE_BOOKIN_RESPONSE = 200012;

		public static String getApiName(int value) {
			switch (value) {
			case POST_HANDSHAKE:
				return "SDHandshake";
			case POST_REGISTER:
				return "SDRegister";
			case POST_LOGIN:
				return "SDLogin";
			case GET_ASSIGNED_AND_PENDING_TRIPS:
				return "SDGetAssignedAndPendingTrips";
			case GET_SPECIALIZED_WALL_TRIPS:
				return "SDGetSpecializedWallTrips";
			case POST_UPDATE_TRIP_STATUS:
				return "SDUpdateTripStatus";
			case GET_TRIP_DETAIL:
				return "SDGetTripDetail";
			case POST_LOG_OFF:
				return "Common/SDLogoff";
			case POST_PERFORM_PAYMENT:
				return "SDPerformPayment";
			case POST_BID_OFFER:
				return "SDBidAcceptOrReject";
			case POST_D2C_HISTORY_OUTLOAD:
				return "SDAddD2CHistoryInOutLoad";
			case POST_MANIFEST_OFFER_STATUS:
				return "SDManifestAcceptOrReject";
			case GET_MANIFEST_TRIP_DETAIL:
				return "SDGetManifestDetail";
			case GET_FETCH_GENERAL_SETTINGS:
				return "SDFetchGeneralSettings";
			case POST_DRIVER_EMERGENCY_REQUEST:
				return "SDDriverEmergencyRequest";
			case POST_LOG_EXCEPTION_FROM_DEVICE:
				return "SDLogExceptionFromDevice";
			case POST_GCM_REGISTERATION_KEY:
				return "SDRegisterPushNotification";
			case GET_CANNED_MESSAGES:
				return "SDGetCannedMessages";
			case GET_MESSAGE_HISTORY:
				return "SDGetMessageHistory";
			case POST_UPDATE_PAYMENT_REQUIRED:
				return "SDUpdatePaymentRequired";
			case CHECK_PROMOTION_VALIDITY:
				return "CheckPromotionValidity";
			case GET_CLASS_OF_SERVICE_RATES:
				return "SDGetClassOfServiceRates";
			case UPDATE_VEHICLE_MILEAGE:
				return "SDUpdateVehicleMileage";
			case GET_MANIFEST_SUMMARY_INFO:
				return "SDGetManifestSummaryInfo";
			case GET_ADDRESS_BY_LAT_LONG:
				return "SDReverseGeoCodeByLatLong";
			case GET_CREDIT_CARD_PROCESSING_COMPANY:
				return "SDGetCreditCardProcessingCompany";
			case GET_CREDIT_CARD_MAPPINGS:
				return "SDGetCreditCardMappings";
			case GET_LIVE_MISC_INFO:
				return "SDGetLiveMiscInfo";
			case SDGetStandList:
				return "SDGetStandList";
			case SDGetZoneFareTable:
				return "SDGetZoneFareTable";
			case UPDATE_FARE_BREAKDOWN:
				return "SDUpdateFareBreakdown";
			default:
				return "http://";
			}

		}

		/**
		 * Builds the full endpoint URL for a request code from the shared base URL plus a
		 * controller path, either Common or Trips. Only the handshake, register and login URLs end
		 * with a slash. For example, with a base of B, the first call turns the base into B/api,
		 * and POST_LOGIN then yields B/api/Common/SDLogin/.
		 */
		public static String GetURIFor(int value) {
			// This rewrites the shared static base, so every later reader of SDHS_API_URL sees the
			// "/api" suffix. Because of the endsWith check, repeated calls add it only once. The
			// check is exact: a base ending in "/api/" does not match and gets "/api" appended
			// again.
			if (!AppConstants.SDHS_API_URL.endsWith("/api")) {
				AppConstants.SDHS_API_URL = AppConstants.SDHS_API_URL + "/api";
			}
			// Every case and the default assign url, so the empty starting value is never
			// returned.
			String url = "";

			switch (value) {

			case POST_HANDSHAKE:
				url = AppConstants.SDHS_API_URL + "/Common/SDHandshake/";
				break;
			case POST_REGISTER:
				url = AppConstants.SDHS_API_URL + "/Common/SDRegister/";
				break;
			case POST_LOGIN:
				url = AppConstants.SDHS_API_URL + "/Common/SDLogin/";
				break;
			case GET_ASSIGNED_AND_PENDING_TRIPS:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetAssignedAndPendingTrips";
				break;
			case GET_SPECIALIZED_WALL_TRIPS:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetSpecializedWallTrips";
				break;
			case POST_UPDATE_TRIP_STATUS:
				url = AppConstants.SDHS_API_URL + "/Trips/SDUpdateTripStatus";
				break;
			case GET_TRIP_DETAIL:
				url = AppConstants.SDHS_API_URL + "/Trips/SDGetTripDetail";
				break;
			case POST_LOG_OFF:
				url = AppConstants.SDHS_API_URL + "/Common/SDLogoff";
				break;
			case POST_PERFORM_PAYMENT:
				url = AppConstants.SDHS_API_URL + "/Trips/SDPerformPayment";
				break;
			case POST_BID_OFFER:
				url = AppConstants.SDHS_API_URL + "/Trips/SDBidAcceptOrReject";
				break;
			case POST_D2C_HISTORY_OUTLOAD:
				url = AppConstants.SDHS_API_URL
						+ "/Trips/SDAddD2CHistoryInOutLoad";
				break;
			case POST_MANIFEST_OFFER_STATUS:
				url = AppConstants.SDHS_API_URL
						+ "/Trips/SDManifestAcceptOrReject";
				break;
			case GET_MANIFEST_TRIP_DETAIL:
				url = AppConstants.SDHS_API_URL + "/Trips/SDGetManifestDetail";
				break;
			case GET_FETCH_GENERAL_SETTINGS:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDFetchGeneralSettings";
				break;
			case POST_DRIVER_EMERGENCY_REQUEST:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDDriverEmergencyRequest";
				break;
			case POST_LOG_EXCEPTION_FROM_DEVICE:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDLogExceptionFromDevice";
				break;
			case POST_GCM_REGISTERATION_KEY:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDRegisterPushNotification";
				break;
			case GET_CANNED_MESSAGES:
				url = AppConstants.SDHS_API_URL + "/Common/SDGetCannedMessages";
				break;
			case GET_MESSAGE_HISTORY:
				url = AppConstants.SDHS_API_URL + "/Common/SDGetMessageHistory";
				break;
			case POST_UPDATE_PAYMENT_REQUIRED:
				url = AppConstants.SDHS_API_URL
						+ "/Trips/SDUpdatePaymentRequired";
				break;
			case CHECK_PROMOTION_VALIDITY:
				url = AppConstants.SDHS_API_URL
						+ "/Trips/CheckPromotionValidity";
				break;
			case GET_CLASS_OF_SERVICE_RATES:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetClassOfServiceRates";
				break;
			case UPDATE_VEHICLE_MILEAGE:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDUpdateVehicleMileage";
				break;
			case GET_MANIFEST_SUMMARY_INFO:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetManifestSummaryInfo";
				break;
			case GET_ADDRESS_BY_LAT_LONG:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDReverseGeoCodeByLatLong";
				break;
			case UPDATE_FARE_BREAKDOWN:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDUpdateFareBreakdown";
				break;
			case GET_CREDIT_CARD_MAPPINGS:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetCreditCardMappings";
				break;
			case GET_CREDIT_CARD_PROCESSING_COMPANY:
				url = AppConstants.SDHS_API_URL
						+ "/Common/SDGetCreditCardProcessingCompany";
				break;
			// This is the one endpoint whose base comes from the handshake's general settings
			// (InLoadAPI_URL) rather than SDHS_API_URL. It can only be built after a handshake
			// response has been stored.
			case SEND_APP_INVITATION:
				if (StaticDeclarations.handShakeResponse != null) {
					url = StaticDeclarations.handShakeResponse
							.getSDGeneralSettings().getInLoadAPI_URL()
							+ "/TripReservation/SendAppInvitationToCustomer";
					break;
				}
				// without a handshake response, falls through to the directions URL
			case CALCULATE_DISTANCE_FROM_GOOGLE:
				// The directions URL ends with "?", so a caller appends the query parameters
				// directly after it.
				url = "http://maps.googleapis.com/maps/api/directions/json?";
				break;
			case GET_LIVE_MISC_INFO:
				url = AppConstants.SDHS_API_URL + "/Common/SDGetLiveMiscInfo";
				break;
			case SDGetStandList:
				url = AppConstants.SDHS_API_URL + "/Common/SDGetStandList";
				break;
			case SDGetZoneFareTable:
				url = AppConstants.SDHS_API_URL + "/Common/SDGetZoneFareTable";
				break;

			// Codes without their own case, such as CLEAR_TRIP (20000), get the base URL with its
			// "/api" suffix and no method path.
			default:
				url = AppConstants.SDHS_API_URL;
				break;
			}
			return url;
		}

		/**
		 * The reverse of getApiName. It matches a response element name, which is the method name
		 * plus "Response", without regard to case, and returns the request code. For example,
		 * "sdloginresponse" gives POST_LOGIN (2). Unmatched text gives ERROR (-1); POST_HANDSHAKE
		 * is 0, so 0 is a valid result. A null value throws NullPointerException.
		 */
		public static int GetApiCalled(String value) {

			if (value.equalsIgnoreCase("SDHandshakeResponse")) {
				return POST_HANDSHAKE;
			} else if (value.equalsIgnoreCase("SDRegisterResponse")) {
				return POST_REGISTER;
			} else if (value.equalsIgnoreCase("SDLoginResponse")) {
				return POST_LOGIN;
			} else if (value
					.equalsIgnoreCase("SDGetAssignedAndPendingTripsResponse")) {
				return GET_ASSIGNED_AND_PENDING_TRIPS;
			} else if (value
					.equalsIgnoreCase("SDGetSpecializedWallTripsResponse")) {
				return GET_SPECIALIZED_WALL_TRIPS;
			} else if (value.equalsIgnoreCase("SDUpdateTripStatusResponse")) {
				return POST_UPDATE_TRIP_STATUS;
			} else if (value.equalsIgnoreCase("SDGetTripDetailResponse")) {
				return GET_TRIP_DETAIL;
			} else if (value.equalsIgnoreCase("SDPerformPaymentResponse")) {
				return POST_PERFORM_PAYMENT;
			} else if (value.equalsIgnoreCase("SDLogoffResponse")) {
				return POST_LOG_OFF;
			} else if (value.equalsIgnoreCase("SDBidAcceptOrRejectResponse")) {
				return POST_BID_OFFER;
			} else if (value
					.equalsIgnoreCase("SDAddD2CHistoryInOutLoadResponse")) {
				return POST_D2C_HISTORY_OUTLOAD;
			} else if (value.equalsIgnoreCase("SDManifestAcceptOrRejectResponse")) {
				return POST_MANIFEST_OFFER_STATUS;
			} else if (value.equalsIgnoreCase("SDGetManifestDetailResponse")) {
				return GET_MANIFEST_TRIP_DETAIL;
			} else if (value.equalsIgnoreCase("SDFetchGeneralSettingsResponse")) {
				return GET_FETCH_GENERAL_SETTINGS;
			} else if (value
					.equalsIgnoreCase("SDDriverEmergencyRequestResponse")) {
				return POST_DRIVER_EMERGENCY_REQUEST;
			} else if (value
					.equalsIgnoreCase("SDLogExceptionFromDeviceResponse")) {
				return POST_LOG_EXCEPTION_FROM_DEVICE;
			} else if (value
					.equalsIgnoreCase("SDRegisterPushNotificationResponse")) {
				return POST_GCM_REGISTERATION_KEY;
			} else if (value.equalsIgnoreCase("SDGetCannedMessagesResponse")) {
				return GET_CANNED_MESSAGES;
			} else if (value.equalsIgnoreCase("SDGetMessageHistoryResponse")) {
				return GET_MESSAGE_HISTORY;
			} else if (value
					.equalsIgnoreCase("SDUpdatePaymentRequiredResponse")) {
				return POST_UPDATE_PAYMENT_REQUIRED;
			} else if (value.equalsIgnoreCase("CheckPromotionValidityResponse")) {
				return CHECK_PROMOTION_VALIDITY;
			} else if (value
					.equalsIgnoreCase("SDGetClassOfServiceRatesResponse")) {
				return GET_CLASS_OF_SERVICE_RATES;
			} else if (value.equalsIgnoreCase("SDUpdateVehicleMileageResponse")) {
				return UPDATE_VEHICLE_MILEAGE;
			} else if (value
					.equalsIgnoreCase("SDGetManifestSummaryInfoResponse")) {
				return GET_MANIFEST_SUMMARY_INFO;
			} else if (value
					.equalsIgnoreCase("SDReverseGeoCodeByLatLongResponse")) {
				return GET_ADDRESS_BY_LAT_LONG;
			} else if (value
					.equalsIgnoreCase("SDGetCreditCardProcessingCompanyResponse")) {
				return GET_CREDIT_CARD_PROCESSING_COMPANY;
			} else if (value
					.equalsIgnoreCase("SDGetCreditCardMappingsResponse")) {
				return GET_CREDIT_CARD_MAPPINGS;
			} else if (value.equalsIgnoreCase("SDGetLiveMiscInfoResponse")) {
				return GET_LIVE_MISC_INFO;
			} else if (value.equalsIgnoreCase("SDGetStandListResponse")) {
				return SDGetStandList;
			} else if (value.equalsIgnoreCase("SDGetZoneFareTableResponse")) {
				return SDGetZoneFareTable;
			} else if (value.equalsIgnoreCase("SDUpdateFareBreakdownResponse")) {
				return UPDATE_FARE_BREAKDOWN;
			} else {
				return ERROR;
			}
		}

	}
}
