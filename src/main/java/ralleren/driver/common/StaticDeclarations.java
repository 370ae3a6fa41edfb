/*
 * Process-wide mutable state held in public static fields: the logged-in driver and handshake
 * result, trip and offer lists, soft meter running totals, device and SDK handles, shared
 * contexts, and formatters. Any class can read or replace these fields, and there is no locking,
 * so a reader sees whatever was last assigned. Most object fields start null or empty and hold
 * nothing useful until some code assigns them. StaticClasses.APIs.GetURIFor reads
 * handShakeResponse to decide which URL to build for the app-invitation call.
 */
package ralleren.driver.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.support.v4.app.NotificationManagerCompat;

import com.bbpos.swiper.SwiperController;

import ralleren.driver.classes.ExtrasItem;
import ralleren.driver.classes.IncomingCallServiceReceiver;
import ralleren.driver.classes.PortSip;
import ralleren.driver.classes.SquareSdk;
import ralleren.driver.database.DatabaseHandler;
import ralleren.driver.database.SoftMeterDataBaseHandler;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.models.CCMapKey;
import ralleren.driver.models.CCMappings;
import ralleren.driver.models.CCProcessingCompany;
import ralleren.driver.models.ClassOfServiceRates;
import ralleren.driver.models.Driver;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.models.Stand;
import ralleren.driver.models.Trip;
import ralleren.driver.models.TripOffer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StaticDeclarations {
	public static boolean IS_NOSHOW_APPROVED;
	public static boolean showMileage = true;
	public static Driver driver = null;
	/**
	 * GetURIFor tests this for null before building the app-invitation URL; while it is still
	 * null, that request code yields the directions URL instead.
	 */
	public static HandShakeResponse handShakeResponse = null;

	/**
	 * Starts as an empty object rather than null, so reads before any service class is chosen do
	 * not fail on null.
	 */
	public static ClassOfServiceRates currentClassOfService = new ClassOfServiceRates();
	public static ArrayList<ClassOfServiceRates> classOfServiceRates = new ArrayList<ClassOfServiceRates>();
	public static ArrayList<ExtrasItem> extrasItems = new ArrayList<>();
	public static int manifest;
	public static int breakState;
	public static SoundPool soundPool = null;
	public static int ringer;
	public static int tripSound;
	public static int tripSoundMyTaxi;
	public static ArrayList<TripOffer> tripOfferArrayList = new ArrayList<TripOffer>();
	public static ArrayList<Trip> inProgressTripList = new ArrayList<Trip>();
	public static ArrayList<Stand> standList = new ArrayList<Stand>();
	/**
	 * Empty until a push registration id is stored.
	 */
	public static String GCM_REG_ID = "";
	public static Context GLOBAL_CONTEXT = null;
	public static Activity ACTIVITY_GLOBAL_CONTEXT = null;
	public static PortSip portSip = null;
	public static SquareSdk squareSdk = null;
	public static CallbackResponseListener globalCallBack = null;
	public static ArrayList<String> cannedMessages = new ArrayList<String>();
	public static NumberFormat currencyFormat;
	public static NumberFormat percentFormat;

	public static double tripTotalDistance = 0;
	public static double tripTotalTime = 0;
	public static double accumDeltaD = 0;
	public static double acccumDeltaT = 0;
	public static Double softMeterFare = 0.0;
	public static double softMeterDistance = 0;
	public static double softMeterTime = 0;
	public static String SoftmeterAutoStartup = "";
	/**
	 * These call-type numbers (1, 2, 3) are not final, so any code can reassign them.
	 */
	public static int PTT_CALL = 1;
	public static int D2C_CALL = 2;
	public static int INCOMMING_CALL = 3;

	public static int APP_STATE = 0;
	public static NotificationManagerCompat mNotificationManager = null;
	public static Typeface bit_8Font = null;
	public static String fragmentInView = "";
	public static int messageUnreadCounter = 0;
	public static int messageCounter = 0;
	public static String messageDate = "";
	public static int swiperState = 0;
	// Valid pattern for an IPv4 address
	public static final String ValidIpAddressRegex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
	public static boolean isSecondaryAppMode = false;

	public static boolean isAppActive = false;
	public static boolean isMeterConnected = false;
	public static boolean isTripDispatchTreated = false;
	public static SwiperController swiperController;
	public static SwiperController.SwiperStateChangedListener stateChangedListener;

	/**
	 * Both maps are null until assigned; nothing here creates them.
	 */
	public static Map<CCMapKey, CCProcessingCompany> CCProcessorList;

	public static Map<CCMapKey, CCMappings> CardMappings;

	public static DatabaseHandler dbHandler;
	public static SoftMeterDataBaseHandler softMeterDataBaseHandler;
	public static IncomingCallServiceReceiver incomingCallServiceReceiver;

	/**
	 * SimpleDateFormat keeps internal parsing state, so these shared instances must not be used by
	 * two threads at the same time.
	 */
	public static SimpleDateFormat dateFormatForStandAssignment = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

	// Date-time format for mrms communication
	public static final SimpleDateFormat mrmsDateTimeFormat = new SimpleDateFormat("HHmmss MMddyyyy");
	/**
	 * With Locale.US, the month is written as a three-letter English abbreviation.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
	/**
	 * Twelve-hour clock with an AM/PM marker, in US locale.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
	/**
	 * Shows only minutes and seconds; any hour part of the time is dropped from the output.
	 */
	public static SimpleDateFormat mm_ss_Formatter = new SimpleDateFormat("mm:ss", Locale.US);
}
