/*
 * Runs the driver app's main screen. It binds to MiniAVLService, adds the login fragment once the
 * service connects, and turns driver actions into Message objects sent through getmAVLMessenger();
 * those actions include emergency, end shift, break, trip accept or reject and message replies.
 * Results return through callbackResponseReceived, which moves to the UI thread and picks a
 * dialog, snackbar, log-off or trip offer by API id. Session state lives in
 * StaticDeclarations.driver and handShakeResponse, which logOffConfirmed and openRequiredFragment
 * clear and which setupAppAfterLogin needs before it builds the drawer, break controls, currency
 * format and the one-second odometer and fare loop. Break state is the static break_status,
 * mirrored into StaticDeclarations.breakState and the IS_BREAK_THEME preference, and toggled
 * through breakClickOperation.
 */
package ralleren.driver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;
import com.squareup.sdk.pos.ChargeRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import ralleren.driver.classes.DownloadFile;
import ralleren.driver.classes.EmergencyType;
import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.customviews.ScrimInsetsFrameLayout;
import ralleren.driver.database.DatabaseHandler;
import ralleren.driver.database.SoftMeterDataBaseHandler;
import ralleren.driver.dialogs.AboutDialogFragment;
import ralleren.driver.dialogs.ManifestDialogFragment;
import ralleren.driver.dialogs.PermissionsDialogFragment;
import ralleren.driver.dialogs.SettingsDialogFragment;
import ralleren.driver.dialogs.ShareDialogFragment;
import ralleren.driver.fragments.LoginFragment;
import ralleren.driver.fragments.MessageFragment;
import ralleren.driver.fragments.RegistrationFragment;
import ralleren.driver.fragments.SliderFragment;
import ralleren.driver.fragments.TripDetailsFragment;
import ralleren.driver.fragments.TripListFragment;
import ralleren.driver.fragments.TripPaymentViewFragment;
import ralleren.driver.fragments.ZoneFragment;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.DialogDismissListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.PaymentFragmentCommunicator;
import ralleren.driver.models.ClassOfServiceRates;
import ralleren.driver.models.ManifestOffer;
import ralleren.driver.models.SdGeneralSettings;
import ralleren.driver.models.Trip;
import ralleren.driver.services.FireBaseMessagingListenService;
import ralleren.driver.services.MiniAVLService;
import ralleren.driver.services.ServiceFloating;
import ralleren.driver.utils.UtilsDevice;
import ralleren.driver.utils.UtilsMiscellaneous;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the service, network, dialog, exception, click and message-fragment callbacks itself,
 * so one instance is handed to HttpVolleyRequests, StaticDeclarations.globalCallBack, the drawer
 * rows and the service messenger. onCreate assigns exceptionListener to this instance, and
 * onResume assigns callbackResponseListener.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, DialogDismissListener, ExceptionListener, CallbackResponseListener, View.OnClickListener, MessageFragment.OnMessageFragmentInteractionListener {

    /**
     * Toolbar emergency icon. It is made invisible in initialize, after a double press and on
     * log-off, and nothing in this class sets it visible; getEmgButton exposes it for that.
     */
    private ImageView emgButton;
    /**
     * True from onStart until onStop. It is static, so it can be read without a reference to the
     * activity.
     */
    public static boolean isActive = false;

    /**
     * Largest gap in milliseconds between two emergency-icon taps that onClick still treats as one
     * double press.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 250;
    /**
     * Time of the last emergency tap. It starts at 0, so the first tap after launch always falls
     * far outside the double-press window and only arms the next tap.
     */
    private long lastPressTime;
    private boolean mHasDoubleClicked = false;

    public static final String TAG = "MAINACTIVITY";
    public static final String INTENT_ACTION_CALL_STATE = "com.bbpos.swiper.CALL_STATE";

    private LocalExceptions exceptions;
    private CoordinatorLayout coordinatorLayout;
    private Context context;

    private HttpVolleyRequests mhttpRequest;

    //MiniAVL Service Reference Object
    public static MiniAVLService serviceObj = null;

    //Shared object for Static classes
    public static boolean TTS;
    /**
     * Shared speech engine, created once per process in setLocaleOnAppLevel with this activity as
     * its init listener. The TTS flag declared above becomes true only when onInit succeeds and
     * the chosen language is available.
     */
    public static TextToSpeech mTTS;

    private Handler callBackHandler;
    private ExceptionListener exceptionListener;
    private CallbackResponseListener callbackResponseListener;


    /**
     * Handler and runnable of the latest break reminder chain. The Available button in
     * breakNotificationDialog removes this runnable from this handler.
     */
    private Handler h;
    /**
     * 0 means working and 1 means on break. It is static, so it outlives an activity instance, and
     * onCreate sets it to 1 when IS_BREAK_THEME was saved. breakClickOperation flips it and sends
     * it to the service.
     */
    private static long break_status = 0;
    private TextView tv_noConnectivity;
    private  CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawerLayout;
    public Typeface _Jameel_Noori_Nastaleeq_Kasheeda;
    private PercentRelativeLayout mFrameLayout_AccountView;
    private FrameLayout mFrameLayout_Quit, mFrameLayout_EndShift, mFrameLayout_Settings, mFrameLayout_About, mFrameLayout_Permissions,mFrameLayout_driver_schedule;
    private FrameLayout mFrameLayout_Break, mFrameLayout_Share_App;
    private CircleImageView mDriverImageView;
    private TextView mDriverName;
    private TextView driver_number_val;
    private TextView vehicle_number_val;
    private TextView company_name_val;
    private TextView desired_zone_val;
    private TextView current_zone_val;
    private RelativeLayout navigationDrawer;
    private TextView booked_zone_val;
    private Toolbar mToolbar;
    private LinearLayout ll_desired_layout;
    private TextView toolbarTitle;
    private LinearLayout layout_main;
    private int RingerCount;
    private View divider0, divider1, divider2,divider3,divider4,divider5;
    /**
     * Language code only, for example "en". setLocaleOnAppLevel writes it on creation and on every
     * configuration change.
     */
    public static String sDefSystemLanguage;
    private Locale appLocale;
    private Dialog breakNotificationDialog;
    private Runnable runnable;
    private Button btnAvailable;
    private Button btnUnAvailable;
    /**
     * Break count from the first element of the GET_LIVE_MISC_INFO response. It stays 0 until that
     * response arrives.
     */
    private int breakCount;
    /**
     * Breaks taken as counted here. onCreate sets it to -1 so that the first breakClickOperation
     * call seeds it from breakCount.
     */
    private int totalBreaksTaken = 0;
    private Dialog loginDialogForBreak;
    private TextView tvBreakLabel,tvDriverScheduleLabel;

    /**
     * Returns the bound service, or null before onServiceConnected and after
     * onServiceDisconnected. The delayed FCM forwarder in onResume dereferences the result
     * directly.
     */
    public static MiniAVLService getAvlService() {
        return serviceObj;
    }

    /**
     * Receives the binding started in startAVLService. The binder is cast to
     * MiniAVLService.LocalBinder, so the cast throws ClassCastException unless the service hands
     * back that in-process binder type.
     */
    private ServiceConnection avlserviceConnection = new ServiceConnection() {
        public boolean isServiceConnected() {
            return false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Seeded once per process with a fixed table that maps message names to the strings
            // "true" or "false". A reconnection leaves an existing table untouched, and a JSON
            // parse failure leaves it null.
            if (AppConstants.SDApiMessageRouter == null) {
                try {
                    AppConstants.SDApiMessageRouter = new JSONObject("{\"register\":\"false\", " +
                            "\"handshake\":\"false\", " +
                            "\"heartbeat\":\"false\", " +
                            "\"avl\":\"false\", " +
                            "\"login\":\"false\", " +
                            "\"logoff\":\"false\", " +
                            "\"bid\":\"false\", " +
                            "\"callout\":\"true\", " +
                            "\"noshow\":\"true\", " +
                            "\"updatepayment\":\"true\", " +
                            "\"tripActions\":\"false\", " +
                            "\"flagger\":\"true\", " +
                            "\"AcceptManifest\":\"false\", " +
                            "\"TextMsg\":\"false\", " +
                            "\"getFareEst\":\"false\", " +
                            "\"fetchWallTrip\":\"true\", " +
                            "\"fetchWallManifest\":\"false\", " +
                            "\"exception\":\"true\", " +
                            "\"emergency\":\"true\", " +
                            "\"tripoffer\":\"false\", " +
                            "\"manifestoffer\":\"false\"}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Publishes the instance through the static serviceObj, which every later send in this
            // class goes through.
            serviceObj = ((MiniAVLService.LocalBinder) service).getServerInstance();
            if (serviceObj != null) {
                try {
                    // Shows the login fragment first, then sends message 200002 carrying
                    // callbackResponseListener. That field is assigned only in onResume, so a
                    // connection that arrives before onResume sends null.
                    openRequiredFragment(null);
                    // Register this activity for callbacks from the service
                    Message msg = Message.obtain();
                    msg.what = 200002;
                    msg.obj = callbackResponseListener;
                    serviceObj.getmAVLMessenger().send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the static reference and the bound flag together, so onDestroy skips
            // unbindService and the serviceObj null checks before later sends take effect.
            serviceObj = null;
            isAVLServiceBound = false;
        }
    };
    /**
     * Cleared in onStop and onUserLeaveHint and set in onResume. logOffConfirmed and the
     * trip-detail branch of callbackResponseReceived read it to decide whether to change the UI
     * now or defer the change.
     */
    public static boolean isAppOnFront = true;
    /**
     * Set by logOffConfirmed when a quit is requested while the activity is in front.
     */
    public static boolean isApQuitReq = false;
    final int REQUESTINGALLPERMISSIONS = 11;
    final int SYSTEM_ALERT_WINDOW = 1;
    /**
     * Advanced-message dialogs still open. Each dialog is added before its content is filled and
     * is removed when one of its buttons is pressed.
     */
    public List<Dialog> listOfAdvancedMessages = new ArrayList<Dialog>();
    /**
     * Set by logOffConfirmed when a log-off arrives while the activity is not in front. onResume
     * consumes it and shows the login screen one second later.
     */
    public boolean loggedOutWhileScreenOff = false;
    public PaymentFragmentCommunicator paymentFragmentCommunicator = null;
    /**
     * Time of the previous tap on the break row, used by the double-tap mode in onClick.
     */
    long breakButtonClickTime = 0;
    /**
     * Dialog for a dispatched trip. It is null until TripDetailResponseReceived builds one, and
     * each build replaces the earlier reference.
     */
    private Dialog tripDispatchDialog = null;

    /**
     * Opens the login fragment with the credentials and an isForceLogin flag in its arguments. It
     * is called from loginReciever and goes through openRequiredFragment, which also clears the
     * stored driver and handshake.
     */
    private void performForceLogin(String DriverNumber, String VehicleNumber, String DriverPIN) {

        Bundle bundle = new Bundle();
        bundle.putString("driverNumber", DriverNumber);
        bundle.putString("vehicleNumber", VehicleNumber);
        bundle.putString("driverPin", DriverPIN);
        bundle.putBoolean("isForceLogin", true);
        openRequiredFragment(bundle);
    }

    @Override
    public void onStart() {
        // An exception from the superclass start is reported through callBackExceptionListener
        // instead of propagating. isActive is set only when super.onStart returns normally.
        try {
            super.onStart();
            isActive = true;
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:onStart] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            if (e.getLocalizedMessage() != null)
                Log.e("CRASH", e.getLocalizedMessage());
        }
    }

    @Override
    public void onResume() {

        // The whole body runs in one try, so an exception at any step skips the later ones,
        // including setting isAppOnFront and cancelling notifications.
        try {
            super.onResume();

            //Added to retrieve UDP message inside Notification

            if (FireBaseMessagingListenService.recievedDataFromNotification != null) {
                // FireBaseMessagingListenService leaves the last notification intent in a static
                // field. It is read here and set to null at once, so each stored intent is handled
                // by one onResume only.
                Intent intent = FireBaseMessagingListenService.recievedDataFromNotification;

                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("UDPMsg"))
                        fcmNotificationUDPMsg = intent.getExtras().getString("UDPMsg");

                    // MsgType arrives as a string. A non-numeric value makes Integer.valueOf
                    // throw, and the outer catch then ends onResume.
                    if (intent.getExtras().containsKey("MsgType"))
                        fcmNotificationMessageType = Integer.valueOf(intent.getExtras().getString("MsgType"));
                }
                FireBaseMessagingListenService.recievedDataFromNotification = null;

                // Forwarding waits 1000 ms on the main thread. With no usable notification data
                // the type stays at -1, or at -5 after an earlier forward, so the check below
                // sends nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (fcmNotificationMessageType > 0) {
                                final Map<String, String> message = new HashMap<>();

                                message.put("MsgType", Integer.toString(fcmNotificationMessageType));

                                message.put("UDPMsg", fcmNotificationUDPMsg);
                                Message msg = Message.obtain();
                                // Sends the type and raw payload as a map under message code
                                // 500000, then resets both fields so the same payload is not sent
                                // twice. If getAvlService returns null the send throws, the inner
                                // catch prints the stack trace, and the fields keep their values.
                                msg.what = 500000;
                                msg.obj = message;

                                MainActivity.getAvlService().getmAVLMessenger().send(msg);

                                fcmNotificationUDPMsg = "";
                                fcmNotificationMessageType = -5;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }, 1000);
            }

            isAppOnFront = true;
            // When StaticDeclarations.isTripDispatchTreated is true, the dispatch dialog built in
            // TripDetailResponseReceived is closed on return. The accept and reject buttons of
            // that dialog reset the flag to false.
            if (StaticDeclarations.isTripDispatchTreated) {
                tripDispatchDialog.dismiss();
            }
            // Deferred half of logOffConfirmed: the reset it skipped while the activity was hidden
            // runs here one second later. The Timer runs its task on its own thread, so the work
            // is posted back with runOnUiThread, because views and fragment transactions must be
            // touched on the UI thread.
            if (loggedOutWhileScreenOff) {
                loggedOutWhileScreenOff = false;
                Timer logOffTimer = new Timer();
                TimerTask showLoginTask = new TimerTask() {
                    @Override
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StaticDeclarations.showMileage = true;
                                emgButton.setVisibility(View.INVISIBLE);
                                StaticDeclarations.driver = null;
                                StaticDeclarations.handShakeResponse = null;
                                clearNavigationDrawerItemsForLogin();
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.content, LoginFragment.newInstance(null), LoginFragment.TAG)
                                        .commit();
                            }
                        });
                    }
                };
                logOffTimer.schedule(showLoginTask, 1000);
            }
            // The only place this field is set. onServiceConnected and onDestroy pass it to the
            // service.
            callbackResponseListener = this;
            // Cancels every notification this app has posted, using the manager created in
            // onCreate.
            StaticDeclarations.mNotificationManager.cancelAll();
            // Hides the soft keyboard if a view holds focus when the screen returns.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:onResume] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            Log.e("CRASH", e.getLocalizedMessage());
        }
    }

    /**
     * Starts the floating offers service, then starts and binds the AVL service. onCreate calls it
     * only when fine-location permission is already held.
     */
    public void startAllServices() {
        startOffersService();
        startAVLService();

    }

    @Override
    public void onStop() {
        // Marks the activity as hidden before the superclass stop, so a log-off that arrives from
        // now on takes the deferred path in logOffConfirmed.
        isActive = false;
        isAppOnFront = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets up the shared statics, views, databases, sounds and server addresses in a fixed order.
     * initialize must run after setContentView because it looks up views, and the services start
     * last because the first service connection immediately adds the login fragment into
     * R.id.content.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        // Several StaticDeclarations fields hold this activity: ACTIVITY_GLOBAL_CONTEXT,
        // globalCallBack and GLOBAL_CONTEXT. Of these, onDestroy clears only GLOBAL_CONTEXT.
        StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT = this;
        exceptions = new LocalExceptions();
        StaticDeclarations.mNotificationManager = NotificationManagerCompat.from(context);
        // One break reminder dialog per activity, reused by every breakNotificationDialog call.
        // Its content view is set again each time it is shown.
        breakNotificationDialog = new Dialog(context);
        breakNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Applies the configuration's language to the base resources and creates the speech engine
        // if none exists yet. onConfigurationChanged repeats the language step.
        setLocaleOnAppLevel(getBaseContext().getResources().getConfiguration());
        exceptionListener = this;

        context = this;

        StaticDeclarations.globalCallBack = this;
        // Sentinel meaning "not yet seeded"; breakClickOperation replaces it with breakCount on
        // its first call.
        totalBreaksTaken = -1;

        layout_main = (LinearLayout) findViewById(R.id.layout_main);
        StaticDeclarations.bit_8Font = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initialize();
        StaticDeclarations.dbHandler = new DatabaseHandler(this);
        StaticDeclarations.softMeterDataBaseHandler = new SoftMeterDataBaseHandler(this);

        //Load Sound File for App
        StaticDeclarations.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // Loads four sounds into a pool of up to 10 streams. load returns a sound id at once while
        // decoding continues in the background, so an id plays only after its load has finished.
        StaticDeclarations.tripSoundMyTaxi = StaticDeclarations.soundPool.load(this, R.raw.tripoffermytaxi, 1);
        StaticDeclarations.tripSound = StaticDeclarations.soundPool.load(this, R.raw.twinkle, 1);
        StaticDeclarations.manifest = StaticDeclarations.soundPool.load(this, R.raw.manifest, 1);
        StaticDeclarations.ringer = StaticDeclarations.soundPool.load(this, R.raw.tripoffer, 1);

        StaticDeclarations.GLOBAL_CONTEXT = this;
        StaticDeclarations.isSecondaryAppMode = AppSharedPreferences.getBoolean(this, "IS_SECONDARY_APP_MODE", false);
        StaticDeclarations.SoftmeterAutoStartup = AppSharedPreferences.getString(this, "IS_SOFTMETER_AUTO_STARTUP", "");

        // In secondary mode, the stored secondary host, port and API IP replace the AppConstants
        // server values, but only when the host string is non-empty. The port must then be a
        // decimal string, because Integer.valueOf throws on anything else and onCreate has no
        // catch.
        if (StaticDeclarations.isSecondaryAppMode) {
            String secondarySDHS = AppSharedPreferences.getString(this, "SECONDARYSDHSIP", "");
            String secondaryPORT = AppSharedPreferences.getString(this, "SECONDARYSDHSPORT", "");
            String secondaryServerIP = AppSharedPreferences.getString(this, "SECONDARYSERVERIP", "");
            if (!secondarySDHS.isEmpty()) {
                AppConstants.SDHS_IP = secondarySDHS;
                AppConstants.SDHS_PORT = Integer.valueOf(secondaryPORT);
                AppConstants.SDHS_API_IP = secondaryServerIP;
                AppConstants.SDHS_API_URL = "http://" + AppConstants.SDHS_API_IP;
            }
        } else {
            // Outside secondary mode, the primary address is obtained through these two
            // AppSharedPreferences helpers. Nothing here uses a return value from them.
            AppSharedPreferences.getPrimarySDHSAPIUrl(this);
            AppSharedPreferences.getPrimarySDHSIP(this);
        }

        // Restores the on-break state saved by breakClickOperation, so a restarted activity starts
        // with break_status 1. The red theme itself is applied only when changeAppTheme runs
        // later.
        if (AppSharedPreferences.getBoolean(this, "IS_BREAK_THEME", false)) {
            break_status = 1;
            StaticDeclarations.breakState = 1;
        }
        // Message counters and date are restored from preferences, which msgRecieved writes. The
        // current static values serve as defaults.
        StaticDeclarations.messageUnreadCounter = AppSharedPreferences.getInteger(this, "UNREADMESSAGECOUNTER", StaticDeclarations.messageUnreadCounter);
        StaticDeclarations.messageCounter = AppSharedPreferences.getInteger(this, "MESSAGECOUNTER", StaticDeclarations.messageUnreadCounter);
        StaticDeclarations.messageDate = AppSharedPreferences.getString(this, "MESSAGEDATE",  StaticDeclarations.messageDate);


        // Constructed with this activity for each of its three arguments. The emergency post and
        // the driver picture load go through it.
        mhttpRequest = new HttpVolleyRequests(this, this, this);
        StaticFunctions.isRelease(this,this);

        // Without fine-location permission neither service starts here. Because
        // openRequiredFragment runs from onServiceConnected, onCreate then adds no login fragment.
        if (StaticFunctions.isPermissionAvailable(this, "android.permission.ACCESS_FINE_LOCATION")) {
            startAllServices();
        }

    }

    /**
     * Runs only for the configuration changes the activity handles itself. The locale is applied
     * again, and a toast names the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        setLocaleOnAppLevel(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only the language of the given configuration; for example, a configuration in en_US
     * becomes Locale("en"). That locale is set as the JVM default and pushed into the base
     * resources.
     */
    private void setLocaleOnAppLevel(Configuration newConfig) {
        sDefSystemLanguage = newConfig.locale.getLanguage();
        appLocale = new Locale(sDefSystemLanguage);
        Locale.setDefault(appLocale);
        Configuration config = new Configuration();
        config.locale = appLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Created only while the static engine is null, so later activity instances reuse the
        // first engine and its onInit result.
        if (mTTS == null) {
            mTTS = new TextToSpeech(getApplicationContext(), this);
        }
    }


    /**
     * Resets the login state and adds a fresh login fragment, optionally with arguments. It also
     * registers the AutoLogOff, PerformLoginRequest and ManifestOffer receivers that onDestroy
     * unregisters.
     */
    private void openRequiredFragment(Bundle bundle) {
        try {
            registerReceiver(logOffReciever, new IntentFilter("AutoLogOff"));
            registerReceiver(loginReciever, new IntentFilter("PerformLoginRequest"));
            registerReceiver(manifestReciever, new IntentFilter("ManifestOffer"));
            // Clearing handShakeResponse and driver first means the drawer code and the odometer
            // loop see a logged-out state until a new login completes.
            StaticDeclarations.handShakeResponse = null;
            StaticDeclarations.driver = null;

            Fragment fragment = LoginFragment.newInstance(null);
            if (bundle != null)
                fragment.setArguments(bundle);

            // Adds rather than replaces. commitAllowingStateLoss is used so the transaction does
            // not throw when the service connects after the activity state has been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, LoginFragment.TAG).commitAllowingStateLoss();
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:openRequiredFragment] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {

        // Each teardown step runs inside one try, so a failure stops the rest. If serviceObj is
        // already null, the first send throws and the unbind, receiver removal and service stop
        // below are skipped.
        try {
            // Unregister this activity from service callbacks
            Message msg = Message.obtain();
            msg.what = 200003;
            msg.obj = callbackResponseListener;
            serviceObj.getmAVLMessenger().send(msg);
            StaticDeclarations.GLOBAL_CONTEXT = null;
            // unbindService is called only when bindService returned true and no disconnect has
            // cleared the flag since.
            if (isAVLServiceBound) unbindService(avlserviceConnection);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which would also end this sequence.
            unregisterReceiver(manifestReciever);
            unregisterReceiver(loginReciever);
            unregisterReceiver(logOffReciever);
            unregisterReceiver(UpdateReceiver);
            // When this stored setting is true, the swiper is stopped unless idle, then deleted
            // and dropped. The call-state service is then stopped and the incoming-call receiver
            // unregistered.
            if ((AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_VANTIV_AJR_CHECKBOX",false))) {
                if (StaticDeclarations.swiperController != null) {
                    if (StaticDeclarations.swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE)
                        StaticDeclarations.swiperController.stopSwiper();

                    StaticDeclarations.swiperController.deleteSwiper();
                    StaticDeclarations.swiperController = null;
                }
                stopService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));

                if (StaticDeclarations.incomingCallServiceReceiver != null) {
                    unregisterReceiver(StaticDeclarations.incomingCallServiceReceiver);
                    StaticDeclarations.incomingCallServiceReceiver = null;
                }

            }

            // Stops the AVL service explicitly, because it was also started with startService and
            // would otherwise keep running after the unbind.
            stopService(new Intent(this, MiniAVLService.class));

            // The soft meter is finished only when a floating image exists; with no floating
            // image, Trip.softmeter is left as it is.
            if(TripDetailsFragment.floatingImage!=null){
                TripDetailsFragment.floatingImage.destroy();
                TripDetailsFragment.floatingImage=null;
                if(Trip.softmeter!=null){
                    Trip.softmeter.finish();
                    Trip.softmeter=null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Starts ServiceFloating without binding to it; nothing in this class stops it.
     */
    private void startOffersService() {
        Intent lIntent = new Intent(getApplication(), ServiceFloating.class);
        startService(lIntent);
    }

    //Starting of AVL Service

    private void startAVLService() {
        // Starting before binding keeps the service running after the binding ends, until
        // onDestroy stops it. A false return from bindService is reported through
        // callBackExceptionListener and leaves isAVLServiceBound false.
        Intent lIntent = new Intent(getApplication(), MiniAVLService.class);
        startService(lIntent);
        if (bindService(lIntent, avlserviceConnection, BIND_AUTO_CREATE)) {
            isAVLServiceBound = true;

        } else
            callBackExceptionListener("ServiceBoundFailed in MainActivity:startAVLService", false);
    }

    public ImageView getEmgButton() {
        return emgButton;
    }

    private boolean isAVLServiceBound = false;


    public void setTitle(String Title) {
        toolbarTitle.setText(Title);
    }

    /**
     * Looks up the toolbar, drawer and status views, wires each drawer row and the emergency icon
     * to onClick, registers the connectivity receiver and leaves the drawer in its logged-out
     * form. It must run after setContentView.
     */
    private void initialize() {
        mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        emgButton = (ImageView) mToolbar.findViewById(R.id.TOOLBAR_EMG_BUTTON);
        toolbarTitle = (TextView) mToolbar.findViewById(R.id.TOOLBAR_TITLE);
        tv_noConnectivity = (TextView) findViewById(R.id.tv_noConnectivity);


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        LocalExceptions._coordinatorLayout = coordinatorLayout;
        IntentFilter filters = new IntentFilter();
        filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // CONNECTIVITY_CHANGE broadcasts reach UpdateReceiver, which toggles the no-connectivity
        // banner; onDestroy unregisters it.
        super.registerReceiver(UpdateReceiver, filters);
        emgButton.setVisibility(View.INVISIBLE);

        emgButton.setOnClickListener(this);
        setSupportActionBar(mToolbar);
        setUpIcons();

        mDriverImageView = (CircleImageView) findViewById(R.id.navigation_drawer_user_account_picture_profile);

        mDriverName = (TextView) findViewById(R.id.navigation_drawer_account_information_display_name);
        driver_number_val = (TextView) findViewById(R.id.driver_number_val);
        vehicle_number_val = (TextView) findViewById(R.id.vehicle_number_val);
        company_name_val = (TextView) findViewById(R.id.company_name_val);
        desired_zone_val = (TextView) findViewById(R.id.desired_zone_val);
        ll_desired_layout = (LinearLayout) findViewById(R.id.ll_desired_zone);
        current_zone_val = (TextView) findViewById(R.id.current_zone_val);
        booked_zone_val = (TextView) findViewById(R.id.booked_zone_val);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);

        mFrameLayout_AccountView = (PercentRelativeLayout) findViewById(R.id.navigation_drawer_account_view);
        navigationDrawer = (RelativeLayout) findViewById(R.id.navigation_drawer);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);

        mFrameLayout_Quit = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_quit);
        mFrameLayout_EndShift = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_endshift);
        mFrameLayout_Settings = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_settings);
        mFrameLayout_Share_App = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_share_app);
        mFrameLayout_About = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_about);
        tvBreakLabel = (TextView) findViewById(R.id.navigation_drawer_items_textView_break);
        tvDriverScheduleLabel= (TextView) findViewById(R.id.navigation_drawer_items_textView_driver_schedule);
        mFrameLayout_Break = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_break);
        mFrameLayout_driver_schedule = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_driver_schedule);
        mFrameLayout_Permissions = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_linearLayout_persmissions);
        divider0 = findViewById(R.id.divider0);
        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        divider3=findViewById(R.id.divider3);
        divider4=findViewById(R.id.divider4);
        divider5=findViewById(R.id.divider5);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ScrimInsetsFrameLayout mScrimInsetsFrameLayout = (ScrimInsetsFrameLayout) findViewById(R.id.main_activity_navigation_drawer_rootLayout);


        // The toggle links the toolbar's drawer icon to the drawer. Opening and closing both
        // invalidate the options menu so it is rebuilt.
        ActionBarDrawerToggle mActionBarDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, 0); // this disables the animation
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        MainActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        MainActivity.this.invalidateOptionsMenu();
                    }
                };

        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Drawer width is the smaller of the screen width minus the action bar height and the
            // configured maximum. For example, a 1080 px screen, a 168 px action bar and a 960 px
            // maximum give 1080 − 168 = 912, which is below 960, so 912 is used.
            int possibleMinDrawerWidth = UtilsDevice.getScreenWidth(this) -
                    UtilsMiscellaneous.getThemeAttributeDimensionSize(this,
                            android.R.attr.actionBarSize);

            int maxDrawerWidth = getResources().getDimensionPixelSize(R.dimen.navigation_drawer_max_width);
            mScrimInsetsFrameLayout.getLayoutParams().width = Math.min(possibleMinDrawerWidth, maxDrawerWidth);
        }
        mFrameLayout_AccountView.setOnClickListener(this);
        mFrameLayout_Quit.setOnClickListener(this);
        mFrameLayout_EndShift.setOnClickListener(this);
        mFrameLayout_Settings.setOnClickListener(this);
        mFrameLayout_Share_App.setOnClickListener(this);
        mFrameLayout_About.setOnClickListener(this);
        mFrameLayout_driver_schedule.setOnClickListener(this);
        mFrameLayout_Break.setOnClickListener(this);
        mFrameLayout_Permissions.setOnClickListener(this);

        //REQUIRED PERMISSIONS FOR THIS APPLICATION
        ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE");
        ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");

        // From Build.VERSION_CODES.M on, a missing phone-state or fine-location permission opens
        // the permissions dialog at once through a simulated row click. On older versions the row
        // is hidden, since permissions there are granted at install.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!StaticFunctions.isPermissionAvailable(this, "android.permission.READ_PHONE_STATE") || !StaticFunctions.isPermissionAvailable(this, "android.permission.ACCESS_FINE_LOCATION"))
                mFrameLayout_Permissions.performClick();
        }
        else
            mFrameLayout_Permissions.setVisibility(View.GONE);


        // Starts with the logged-out drawer: driver fields empty and the end-shift, share,
        // schedule and break rows hidden.
        clearNavigationDrawerItemsForLogin();

    }

    /**
     * Fills the drawer's zone rows from ZoneFragment's static values. For example, DRZBookedZone
     * "12" with DRZRank "3" shows "12(3)", and an empty zone shows "N/A". A STANDRANK of "" or "0"
     * shows "NO", while "2" shows "YES(2)". A null value throws, and the catch leaves the later
     * rows unchanged.
     */
    public void updateStatusScreenValues() {
        try {
            if (ZoneFragment.DRZBookedZone.equalsIgnoreCase("")) {
                desired_zone_val.setText("N/A");
            } else
                desired_zone_val.setText(ZoneFragment.DRZBookedZone + "(" + ZoneFragment.DRZRank + ")");

            if (ZoneFragment.AvlZone.equalsIgnoreCase("")) {
                current_zone_val.setText("N/A");
            } else
                current_zone_val.setText(ZoneFragment.AvlZone + "(" + ZoneFragment.AVLZONERANK + ")");

            if (ZoneFragment.STANDRANK.equalsIgnoreCase("") || ZoneFragment.STANDRANK.equalsIgnoreCase("0")) {
                booked_zone_val.setText("NO");
            } else
                booked_zone_val.setText("YES(" + ZoneFragment.STANDRANK + ")");
            // The desired-zone row is shown or hidden only once a handshake exists; before that it
            // keeps its previous visibility.
            if (StaticDeclarations.handShakeResponse != null) {
                if (!StaticDeclarations.handShakeResponse.getbAllowBookinDRZ())
                    ll_desired_layout.setVisibility(View.GONE);
                else
                    ll_desired_layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends a log-off only when a driver is logged in, resets local state through
     * logOffConfirmed(true), then finishes and ends the process with System.exit(0). The log-off
     * is therefore only handed to the service messenger before the process ends.
     */
    public void quitApp(Context context) {

        try {


            if (StaticDeclarations.driver != null)
                postLogOffRequest();

            logOffConfirmed(true);
            finish();
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Emergency needs a double press. Taps at 1000 ms and 1200 ms differ by 200, which is at
        // most 250, so the second tap sends a DRIVER emergency and hides the icon. A gap of 300 ms
        // only records the new press time.
        if (view.getId() == R.id.TOOLBAR_EMG_BUTTON) {
            long pressTime = System.currentTimeMillis();
            if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                postEMGRequest(EmergencyType.DRIVER);
                mHasDoubleClicked = true;
                emgButton.setVisibility(View.INVISIBLE);
            } else {
                mHasDoubleClicked = false;
            }
            lastPressTime = pressTime;
        } else if (view == mFrameLayout_AccountView) {
            mDrawerLayout.closeDrawer(GravityCompat.START);

        } else if (view.isSelected() == false) {
            FragmentTransaction ft;
            onRowPressed((FrameLayout) view);
            // Quit asks for confirmation. Yes sends a log-off, resets local state as a quit,
            // clears the slider pager, moves the task to the back and finishes; No does nothing.
            if (view == mFrameLayout_Quit) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.alert);
                builder.setTitle(getString(R.string.quit));
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.quit_confirm));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        postLogOffRequest();

                        logOffConfirmed(true);
                        SliderFragment.mPager = null;
                        MainActivity.this.moveTaskToBack(true);
                        MainActivity.this.finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (view == mFrameLayout_EndShift) {
                // End shift only sends the log-off request. The screen changes when the
                // POST_LOG_OFF result reaches callbackResponseReceived.
                postLogOffRequest();
            } else if (view == mFrameLayout_Settings) {

                ft = getSupportFragmentManager().beginTransaction();
                SettingsDialogFragment.newInstance(null).show(ft, "Settings");

            } else if (view == mFrameLayout_About) {
                ft = getSupportFragmentManager().beginTransaction();
                AboutDialogFragment.newInstance(null).show(ft, "AboutDialog");

            } else if (view == mFrameLayout_driver_schedule) {

                startActivity(new Intent(context, DriverScheduleWebActivity.class));

            } else if (view == mFrameLayout_Permissions) {

                ft = getSupportFragmentManager().beginTransaction();
                PermissionsDialogFragment.newInstance(null).show(ft, "PermissionsDialogFragment");

            } else if (view == mFrameLayout_Share_App) {

                ft = getSupportFragmentManager().beginTransaction();
                ShareDialogFragment.newInstance(null).show(ft, "ShareAppDialog");

            } else if (view == mFrameLayout_Break) {
                // Reads the tap mode from the handshake settings, so this row relies on a
                // handshake being present; setupAppAfterLogin shows the row and
                // clearNavigationDrawerItemsForLogin hides it. In double-tap mode, a tap more than
                // 700 ms after the previous one only records its time.
                SdGeneralSettings settings = StaticDeclarations.handShakeResponse.getSDGeneralSettings();
                if (settings.isSDBreakActionOnSingleTap()) {
                    breakClickOperation();
                } else {
                    // Break toggles only on a double tap within 700 ms
                    if ((System.currentTimeMillis() - breakButtonClickTime) < 700) {

                        breakClickOperation();
                    }
                    breakButtonClickTime = System.currentTimeMillis();
                }
            }
        } else
            mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Posts the emergency through HttpVolleyRequests only when a driver is logged in and
     * phone-state permission is held; the payload includes a DeviceNum from
     * StaticFunctions.getDeviceID. Without a driver, nothing is sent and no message is shown.
     */
    private void postEMGRequest(final EmergencyType emergencyType) {
        try {

            if (StaticDeclarations.driver != null) {
                if (StaticFunctions.isPermissionAvailable(this, "android.permission.READ_PHONE_STATE")) {

                    final Map<String, String> data = new HashMap<String, String>();
                    data.put("MsgTag", StaticFunctions.getDateTime());
                    data.put("DeviceNum", StaticFunctions.getDeviceID(this));
                    data.put("DriverNumber", StaticDeclarations.driver.getDriverNumber());
                    data.put("VehicleNumber", StaticDeclarations.driver.getVehicleNumber());
                    // Position, address and speed are the last values stored in
                    // AppSharedPreferences. When nothing is stored they fall back to 0.0, "Unknown
                    // Address" and "00".
                    data.put("LATITUDE", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLAT", 0.0)));
                    data.put("LONGITUDE", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLONG", 0.0)));
                    data.put("Address", AppSharedPreferences.getString(this, "GPSADDRESS", "Unknown Address"));
                    data.put("Speed", AppSharedPreferences.getString(this, "GPSSPEED", "00"));
                    // Flag is the enum ordinal, so reordering EmergencyType changes the value sent
                    // to the server.
                    data.put("Flag", String.valueOf(emergencyType.ordinal()));

                    StaticFunctions.createSnackBar(mCoordinatorLayout, getString(R.string.emergency_request), "null", Snackbar.LENGTH_LONG, false);

                    mhttpRequest.postHttp(StaticClasses.APIs.POST_DRIVER_EMERGENCY_REQUEST, data, false, 0);

                } else
                    StaticFunctions.createSnackBar(mCoordinatorLayout, getString(R.string.logoff_phone_permission), "DISMISS", Snackbar.LENGTH_LONG, false);


            }
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:postLogOffRequest] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    private void onRowPressed(@NonNull FrameLayout pressedRow) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private void setUpIcons() {
    }


    /**
     * Fills the drawer after login and shows the rows that need a driver. It returns at once when
     * no driver is set; a null handShakeResponse throws inside the try and is logged.
     */
    public void setNavigationDrawerItemsAfterLogin() {
        try {

            if (StaticDeclarations.driver == null) return;

            // The picture is fetched only for a URL ending in .jpg or .png, matched
            // case-sensitively, so a ".JPG" URL keeps the default image.
            if (StaticDeclarations.driver.getvDriverPicture() != null && (StaticDeclarations.driver.getvDriverPicture().endsWith(".jpg") || StaticDeclarations.driver.getvDriverPicture().endsWith(".png")))
                mhttpRequest.loadImage(StaticDeclarations.driver.getvDriverPicture(), mDriverImageView);
            vehicle_number_val.setText(StaticDeclarations.driver.getVehicleNumber());
            driver_number_val.setText(StaticDeclarations.driver.getDriverNumber());
            mDriverName.setText(StaticDeclarations.driver.getDriverName());
            company_name_val.setText(StaticDeclarations.handShakeResponse.getCOMPANYNAME());
            mFrameLayout_EndShift.setVisibility(View.VISIBLE);
            mFrameLayout_Share_App.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            SdGeneralSettings sdGeneralSettings = StaticDeclarations.handShakeResponse.getSDGeneralSettings();
            // The schedule row appears only when both the title and the page URL from the
            // handshake settings are non-empty, and it takes that title as its label.
            if(!sdGeneralSettings.getSDMiscInfoTitle().isEmpty() && !sdGeneralSettings.getSDMiscInfoPage_URL().isEmpty()) {
                divider5.setVisibility(View.VISIBLE);
                mFrameLayout_driver_schedule.setVisibility(View.VISIBLE);
                tvDriverScheduleLabel.setText(sdGeneralSettings.getSDMiscInfoTitle());
            }
            else {
                divider5.setVisibility(View.GONE);
                mFrameLayout_driver_schedule.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            String exception = "[Exception in MainActivity:setNavigationDrawerItemsAfterLogin] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Prepares the session after login and does nothing when no driver is set. The steps run in
     * order inside one try, so a failure such as an unknown currency code skips the later steps,
     * including the two service messages at the end.
     */
    public void setupAppAfterLogin() {

        try {

            if (StaticDeclarations.driver != null) {

                setNavigationDrawerItemsAfterLogin();

                // Opens a new trip-data file in the cache on every login.
                openTxtFileforWriting();
                SdGeneralSettings sdGeneralSettings = StaticDeclarations.handShakeResponse.getSDGeneralSettings();

                // Restores the last stored position and odometer before the one-second loop
                // starts, so the first tick measures from the last stored fix and adds to the
                // saved odometer.
                tempLat = AppSharedPreferences.getDouble(this, "GPSLAT", 0.0);
                tempLong = AppSharedPreferences.getDouble(this, "GPSLONG", 0.0);
                totalDistanceOdometer = AppSharedPreferences.getDouble(this, "ODOMETERVALUE", 0.0);
                startOdoAndFareCalculation();
                // With breaks enabled, the drawer row is shown and the driver chooses through
                // afterLoginDialogForBreak. Otherwise break_status is forced to 1, so that
                // breakClickOperation flips it to 0 and reports 0 to the service.
                if (sdGeneralSettings.isSDEnableBreak()) {
                    mFrameLayout_Break.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    afterLoginDialogForBreak();
                } else {
                    break_status = 1;
                    breakClickOperation();
                    divider1.setVisibility(View.GONE);
                    mFrameLayout_Break.setVisibility(View.GONE);
                }

                String currency = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency();
                StaticDeclarations.currencyFormat = NumberFormat.getCurrencyInstance();
                // Only "$" is mapped, to USD. Any other unit must already be an ISO 4217 code such
                // as EUR, because Currency.getInstance throws IllegalArgumentException otherwise.
                if (currency.equalsIgnoreCase("$"))
                    currency = "USD";

                StaticDeclarations.currencyFormat.setCurrency(Currency.getInstance(currency));
                StaticDeclarations.percentFormat = NumberFormat.getPercentInstance();

                ////////////////////////////////////////////////////
                // For Device Status Update After Login
                ////////////////////////////////////////////////////
                Message msg = Message.obtain();
                final Map<String, String> data = new HashMap<>();
                data.put("MsgTag", StaticFunctions.getDateTime());
                data.put("DeviceNum", StaticFunctions.getDeviceID(this));
                // Each message gets its own Message.obtain, because a Message handed to send
                // belongs to the receiving side and must not be reused.
                msg.what = 200006;
                msg.obj = data;
                serviceObj.getmAVLMessenger().send(msg);
                ////////////////////////////////////////////////////

                // Request class of service rates
                final Map<String, String> obj = new HashMap<>();
                obj.put("MsgTag", StaticFunctions.getDateTime());
                obj.put("DriverID", "-1");
                obj.put("DriverNo", StaticDeclarations.driver.getDriverNumber());
                obj.put("ProcID", "1");
                obj.put("DeviceNum", StaticFunctions.getDeviceID(this));
                msg = Message.obtain();
                msg.what = 200015;
                msg.obj = obj;
                serviceObj.getmAVLMessenger().send(msg);
            }
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:setupAppAfterLogin] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }


    /**
     * Restores the logged-out drawer. It reverses setNavigationDrawerItemsAfterLogin and also
     * hides the break row that setupAppAfterLogin shows.
     */
    public void clearNavigationDrawerItemsForLogin() {
        try {
            mDriverImageView.setImageResource(R.drawable.driver);
            vehicle_number_val.setText("");
            driver_number_val.setText("");
            mDriverName.setText("");
            company_name_val.setText("");
            mFrameLayout_EndShift.setVisibility(View.GONE);
            mFrameLayout_Share_App.setVisibility(View.GONE);
            mFrameLayout_driver_schedule.setVisibility(View.GONE);
            mFrameLayout_Break.setVisibility(View.GONE);
            divider5.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:clearNavigationDrawerItemsForLogin] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }

    /**
     * Toggles between working and on break and reports the new break_status to the service under
     * code 105. It needs handShakeResponse, since the limit and the captions come from its
     * settings. While the count is non-negative, going on break is refused once the limit is
     * reached, and returning from a break is always allowed.
     */
    public void breakClickOperation() {
        SdGeneralSettings settings = StaticDeclarations.handShakeResponse.getSDGeneralSettings();
        boolean sendBreak = true;
        // The first call seeds the count from the server's breakCount; for example, breakCount 2
        // makes totalBreaksTaken 2. A negative breakCount keeps the count negative, and every call
        // then ends in the else-branch toast.
        if (totalBreaksTaken < 0) {
            totalBreaksTaken = breakCount;
        }
        if (totalBreaksTaken >= 0) {
            if (break_status == 0) {
                // With a limit of 3, a count of 2 goes on break and becomes 3. The next attempt
                // from working finds 3 < 3 false, shows the limit toast and sends nothing.
                if (totalBreaksTaken < settings.getSDMaxAllowedBreaksInOneDay()) {
                    break_status = 1;
                    StaticDeclarations.breakState = 1;
                    totalBreaksTaken++;
                    tvBreakLabel.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDBreakResumeButtonCaption());
                    changeAppTheme();
                    AppSharedPreferences.setBoolean(this, "IS_BREAK_THEME", true);
                    // Starts the 20-minute reminder chain for this break.
                    repeatDialogNotification(settings);
                } else {
                    sendBreak = false;
                    StaticFunctions.showToast(this, "You exceeded one day Break limit", Toast.LENGTH_LONG);
                }
            } else if (break_status == 1) {
                break_status = 0;
                StaticDeclarations.breakState = 0;
                tvBreakLabel.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDBreakButtonCaption());
                changeAppTheme();
                AppSharedPreferences.setBoolean(this, "IS_BREAK_THEME", false);
            }
            // The service hears of the change only when it is bound, and a refused break leaves
            // sendBreak false. break_status is a long, so msg.obj carries a boxed Long.
            if (sendBreak)
                if (serviceObj != null) {
                    try {
                        Message msgBreak = Message.obtain();
                        msgBreak.what = 105;
                        msgBreak.obj = break_status;
                        serviceObj.getmAVLMessenger().send(msgBreak);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
        } else {
            StaticFunctions.showToast(this, "You cann't apply  break", Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles only the Square Point of Sale charge result; any other request code just reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of a Square Point of Sale charge request
        if (requestCode == StaticClasses.RequestCode.SQUARE_CHARGE_REQUEST_CODE) {
            // A null data intent means Point of Sale returned no result. The error dialog is shown
            // and nothing reaches the payment fragment.
            if (data == null) {
                try {
                    // Square Point of Sale was uninstalled or crashed
                    StaticFunctions.showDialog("Error", "Square Point of Sale was uninstalled or crashed", null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return;
            }
            if (resultCode == RESULT_OK) {
                try {
                    ChargeRequest.Success success = StaticDeclarations.squareSdk.posClient.parseChargeSuccess(data);
                    // Only the last five characters of the client transaction id are passed on;
                    // "TX-000123456" gives "23456". An id shorter than five characters makes
                    // substring throw, which is caught. paymentFragmentCommunicator must be
                    // registered first through paymentFragmentCommunicator(...), or the call
                    // throws and is caught the same way.
                    String transactionID = success.clientTransactionId.substring(success.clientTransactionId.length() - 5);
                    paymentFragmentCommunicator.passData(transactionID, "", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    ChargeRequest.Error error = StaticDeclarations.squareSdk.posClient.parseChargeError(data);
                    // A transaction already in progress gets a dialog whose button reopens Point
                    // of Sale. Every other error code shows its code and debug text.
                    if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                        String title = "A transaction is already in progress";
                        String message = "Please complete the current transaction in Point of Sale.";
                        StaticFunctions.showDialog(title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                StaticDeclarations.squareSdk.posClient.launchPointOfSale();
                            }
                        });
                        return;
                    }

                    StaticFunctions.showDialog("Error: " + error.code, error.debugDescription, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks the toolbar and drawer colours from break_status and the app mode: red while on break
     * in either mode, and the normal or secondary palette while working. Afterwards the slider
     * tabs are refreshed when both a handshake and a slider instance exist.
     */
    public void changeAppTheme() {
        try {
            if (break_status == 0) {
                if (!StaticDeclarations.isSecondaryAppMode) {
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.black_new)));

                    navigationDrawer.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawer_bg));
                } else if (StaticDeclarations.isSecondaryAppMode) {
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.secondary_app_toolbar_color));
                    navigationDrawer.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_app_theme_color));
                }
            } else if (break_status == 1) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.btn_red)));

                navigationDrawer.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_red));

            }
            //Code added to change pager color as break status change
            if (StaticDeclarations.handShakeResponse != null && SliderFragment.getInstance() != null) {
                SliderFragment.setTabsState(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry point for callback results. The work is posted to the UI thread because it shows
     * dialogs and changes views. An isSuccess above 0 dispatches on apiCalled, and some APIs read
     * the exact value. A value of 0 or less shows the failure, except a failed handshake, which
     * goes to handShakeFailed.
     */
    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isSuccess > 0) {
                        // A request to show the offer overlay refreshes the floating service. From
                        // Build.VERSION_CODES.M on, this happens only if overlay permission is
                        // held; without it, a toast explains and the permissions dialog opens.
                        if (apiCalled == StaticClasses.APIs.SHOW_OVERLAY_OFFER_WINDOW) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.canDrawOverlays(MainActivity.this)) {
                                    StaticFunctions.refreshFloatingService(getApplicationContext());
                                } else {
                                    Toast.makeText(MainActivity.this, "Overlay Window Permission is required for Trip Offers", Toast.LENGTH_LONG).show();
                                    mFrameLayout_Permissions.performClick();
                                }
                            } else
                                StaticFunctions.refreshFloatingService(getApplicationContext());
                        } else if (apiCalled == StaticClasses.APIs.POST_LOG_OFF) {
                            // Log-off results: 3 also drops the handshake, and 2 or 3 resets to
                            // the login screen with the server's message. A value of 1 leaves the
                            // session as it is.
                            if (isSuccess == 3)
                                StaticDeclarations.handShakeResponse = null;
                            if (isSuccess >= 2) {
                                logOffConfirmed(false);
                                StaticFunctions.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, false);
                            }
                        } else if (apiCalled == StaticClasses.APIs.INACTIVITY_REQUEST) {
                            // Only the value 2 opens the inactivity confirmation.
                            if (isSuccess == 2) {
                                InActivityRequest(jsonResponse);
                                StaticFunctions.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, false);
                            }
                        } else if (apiCalled == StaticClasses.APIs.POST_DRIVER_EMERGENCY_REQUEST) {
                            // Emergency results: 1 confirms the send, and 2 posts a second
                            // emergency with the OVERSPEED flag. Other values show nothing.
                            if (isSuccess == 1)
                                StaticFunctions.createSnackBar(mCoordinatorLayout, "Emergency Message has been Successfully Sent.", "DISMISS", Snackbar.LENGTH_LONG, false);
                            else if (isSuccess == 2)
                                postEMGRequest(EmergencyType.OVERSPEED);
                        } else if (apiCalled == StaticClasses.APIs.NEW_APP_AVAILABLE) {
                            // Update offer: a link ending in .apk is downloaded by DownloadFile.
                            // Any other link opens in a viewer, and the app then quits through
                            // quitApp.
                            final String Link = jsonResponse.getString("link");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Link.endsWith(".apk")) {
                                        new DownloadFile(MainActivity.this, MainActivity.this).execute(Link);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(Link));
                                        startActivity(intent);
                                        quitApp(MainActivity.this);
                                    }
                                }
                            });
                            alertDialog.setIcon(getResources().getDrawable(R.drawable.alert));
                            alertDialog.setMessage(jsonResponse.getString("responseMessage"));
                            alertDialog.show();
                        } else if (apiCalled == StaticClasses.APIs.POP_UP_MESSAGE) {
                            createpopUp(jsonResponse);
                        } else if (apiCalled == StaticClasses.APIs.ADVANCED_MESSAGE) {
                            createAdvanceMessage(jsonResponse);
                        } else if (apiCalled == StaticClasses.APIs.GET_CLASS_OF_SERVICE_RATES) {
                            ClassOfServiceRates.fromJson(jsonResponse, MainActivity.this);
                        } else if (apiCalled == StaticClasses.APIs.RECIEVE_TEXT_MESSAGE) {
                            msgRecieved(jsonResponse);
                        } else if (apiCalled == StaticClasses.APIs.GET_LIVE_MISC_INFO) {
                            // A non-empty LiveMiscInfo array supplies the break count from its
                            // first element. An empty array resets break_status to 0 and shows the
                            // break-counts snackbar.
                            if (jsonResponse.getJSONArray("LiveMiscInfo").length() > 0) {
                                breakCount = jsonResponse.getJSONArray("LiveMiscInfo").getJSONObject(0).getInt("TotalBreakCounts");
                            } else {
                                break_status = 0;
                                StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.breakcounts), "DISMISS", Snackbar.LENGTH_LONG, true);
                            }
                        } else if (apiCalled == StaticClasses.APIs.GET_TRIP_DETAIL) {
                            Trip trip = Trip.fromJson(jsonResponse, exceptionListener, null);
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            // The dispatch dialog is built only when the activity is in front or
                            // the screen is not interactive; otherwise the parsed trip is dropped
                            // here. isTripDispatchTreated is cleared before the dialog is shown.
                            if (isAppOnFront || !pm.isInteractive()) {
                                StaticDeclarations.isTripDispatchTreated = false;
                                TripDetailResponseReceived(null, trip);
                            }
                            StaticFunctions.hideKeyboard(MainActivity.this);
                        }
                    } else if (apiCalled == StaticClasses.APIs.POST_HANDSHAKE) {
                        handShakeFailed(jsonResponse);
                    } else if (apiCalled != StaticClasses.APIs.POST_REGISTER && apiCalled != StaticClasses.APIs.GET_MESSAGE_HISTORY && apiCalled != StaticClasses.APIs.GET_CANNED_MESSAGES) {
                        StaticFunctions.createSnackBar(mCoordinatorLayout, "[" + StaticClasses.APIs.getApiName(apiCalled) + "]" + jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, true);
                    } else if (apiCalled == StaticClasses.APIs.GET_CLASS_OF_SERVICE_RATES) {
                        String exception = "[Exception in SDGetClassOfServiceRates] \n[" + jsonResponse.getString("responseMessage") + "]";
                        callBackExceptionListener(exception, false);
                    }
                } catch (JSONException e) {
                    String exception = "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Routes a failed handshake by ResponseCode. Registration required swaps in
     * RegistrationFragment, and activation required logs off a logged-in driver before alerting. A
     * response with SDAPPLINK offers the same download dialog as NEW_APP_AVAILABLE, and anything
     * else shows a snackbar that stays until dismissed.
     */
    private void handShakeFailed(JSONObject jsonResponse) throws JSONException {
        try {
            if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.REGISTRATIONREQUIRED) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content, RegistrationFragment.newInstance(null), RegistrationFragment.TAG).commit();
                StaticFunctions.createAlertDialog(this, getString(R.string.registration_required), jsonResponse.getString("responseMessage"), false);
            } else if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.ACTIVATIONREQUIRED) {
                if (StaticDeclarations.driver != null)
                    logOffConfirmed(true);
                StaticFunctions.createAlertDialog(this, getString(R.string.activation_required), jsonResponse.getString("responseMessage"), true);
            } else if (jsonResponse.has("SDAPPLINK")) {
                final String Link = jsonResponse.getString("SDAPPLINK");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Link.endsWith(".apk")) {
                            new DownloadFile(MainActivity.this, MainActivity.this).execute(Link);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(Link));
                            startActivity(intent);
                            quitApp(MainActivity.this);
                        }
                    }
                });
                alertDialog.setIcon(getResources().getDrawable(R.drawable.alert));
                alertDialog.setMessage(jsonResponse.getString("responseMessage"));
                alertDialog.show();
            } else
                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Shows the accept and reject dialog only for a trip whose status equals DISPATCHED, ignoring
     * case; any other status does nothing. The new dialog replaces the tripDispatchDialog
     * reference.
     */
    public void TripDetailResponseReceived(ViewGroup v, final Trip newTrip) {
        try {
            if (newTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DISPATCHED.toString())) {
                StaticFunctions.appTextToSpeech(getResources().getString(R.string.udp_json_trip_offer_message));
                tripDispatchDialog = new Dialog(this);
                tripDispatchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tripDispatchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tripDispatchDialog.setContentView(R.layout.dialog_trip_detail_dispatch);
                tripDispatchDialog.setCancelable(false);
                Button acceptButton = (Button) tripDispatchDialog.findViewById(R.id.btnAccept);
                Button rejectButton = (Button) tripDispatchDialog.findViewById(R.id.btnCancel);
                TextView pickZone = (TextView) tripDispatchDialog.findViewById(R.id.PICK_ZONE);
                TextView dropZone = (TextView) tripDispatchDialog.findViewById(R.id.DROP_ZONE);
                pickZone.setText(newTrip.getPZONE());
                dropZone.setText(newTrip.getDZONE());
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accepting marks the trip ACCEPTED, appends it to
                        // TripListFragment.tripArrayListOriginal and posts the status. Rejecting
                        // marks it REJECTED and posts without adding it. Both clear
                        // isTripDispatchTreated and close the dialog.
                        newTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                        TripListFragment.tripArrayListOriginal.add(newTrip);
                        postTripStatus(newTrip, false);
                        StaticDeclarations.isTripDispatchTreated = false;
                        tripDispatchDialog.dismiss();
                    }
                });
                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newTrip.setTripRequestStatus(StaticClasses.TripStatus.REJECTED.toString());
                        postTripStatus(newTrip, false);
                        StaticDeclarations.isTripDispatchTreated = false;
                        tripDispatchDialog.dismiss();
                    }
                });
                tripDispatchDialog.show();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Speaks the message when audio is enabled and counts it. When MessageFragment is not visible,
     * it also counts the message as unread, persists both counters and shows the badge. With the
     * fragment visible, messageCounter grows in memory only.
     */
    private void msgRecieved(JSONObject response) {
        try {
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isEnableAudioForMessageUtility()) {
                StaticFunctions.appTextToSpeech(getResources().getString(R.string.message_text_received)+" "+response.getString("msg"));
            }
            StaticDeclarations.messageCounter++;

            if (!MessageFragment.isVisible) {
                StaticDeclarations.messageUnreadCounter++;

                AppSharedPreferences.setInteger(this, "UNREADMESSAGECOUNTER", StaticDeclarations.messageUnreadCounter);
                AppSharedPreferences.setInteger(this, "MESSAGECOUNTER", StaticDeclarations.messageCounter);


                SliderFragment.tv_count_messages.setVisibility(View.VISIBLE);

                SliderFragment.tv_count_messages.setText(String.format("%d", StaticDeclarations.messageUnreadCounter));
            }


        } catch (Exception e) {
            String exception = "[Exception in MessageFragment:msgRecieved] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Shows a server pop-up as a long toast when showAsToast is "T". Otherwise it shows a dialog
     * titled "Broadcast" when broadcast is "B", and "Message" for any other value; both checks
     * ignore case. A missing msg, showAsToast or, for the dialog, broadcast key throws
     * JSONException, which is logged.
     */
    private void createpopUp(JSONObject response) {
        try {
            String message = response.getString("msg");
            String showAsToast = response.getString("showAsToast");
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isEnableAudioForMessageUtility()) {
                StaticFunctions.appTextToSpeech(message);
            }
            if (showAsToast.equalsIgnoreCase("T")) {
                StaticFunctions.showToast(this, message, Toast.LENGTH_LONG);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.alert);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                if (response.getString("broadcast").equalsIgnoreCase("B"))
                    builder.setTitle("Broadcast");
                else
                    builder.setTitle("Message");

                AlertDialog alert = builder.create();

                alert.show();
            }

        } catch (JSONException e) {
            String exception = "[Exception in MainActivity:createpopUp] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog with up to three reply buttons from the message JSON. Each button sends code
     * 115 with "MsgID^button text" to the service, then removes the dialog from the list and
     * dismisses it.
     */
    private void createAdvanceMessage(JSONObject response) {
       try {
        final Dialog advanceMessageDialog=new Dialog(this);
           // The dialog enters listOfAdvancedMessages before any field is read. A missing key
           // makes response.get throw, which leaves a dialog in the list that was never shown.
           listOfAdvancedMessages.add(advanceMessageDialog);

        advanceMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        advanceMessageDialog.setContentView(R.layout.dialog_advance_message);
           LinearLayout breakDialogLayoutBackground = (LinearLayout) advanceMessageDialog.findViewById(R.id.advance_message_dialog_layout);
           if (StaticDeclarations.isSecondaryAppMode)
           {
               breakDialogLayoutBackground.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
           }
           else
           {
               breakDialogLayoutBackground.setBackgroundResource(R.drawable.settings_layout);
           }

        final TextView tvAdvTitle=(TextView)advanceMessageDialog.findViewById(R.id.tv_adv_msg_title);
        final TextView tvAdvanceMsg=(TextView)advanceMessageDialog.findViewById(R.id.tv_adv_msg);
        final TextView tvAdvanceMsgID=(TextView)advanceMessageDialog.findViewById(R.id.tv_adv_msg_id);
        final Button btnAdv1=(Button) advanceMessageDialog.findViewById(R.id.btnAdv1);
        final Button btnAdv2=(Button) advanceMessageDialog.findViewById(R.id.btnAdv2);
        final Button btnAdv3=(Button) advanceMessageDialog.findViewById(R.id.btnAdv3);
           View view1 =advanceMessageDialog.findViewById(R.id.view1);
        View view2 = advanceMessageDialog.findViewById(R.id.view2);


        if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isEnableAudioForMessageUtility()) {
            StaticFunctions.appTextToSpeech(response.get("text").toString());
        }
           // An empty-string value keeps the layout's default text. JSONObject.get returns the
           // stored object, so a non-string value never equals "" and is shown through toString.
           if(!response.get("Title").equals("")){
        tvAdvTitle.setText(response.get("Title").toString());
           }
        if(!response.get("MsgID").equals("")){
            tvAdvanceMsgID.setText(response.get("MsgID").toString());
        }
        if (!response.get("text").equals("")) {
            tvAdvanceMsg.setText(response.get("text").toString());
        }
        // An empty button text hides that button. Buttons 1 and 2 also hide their divider view;
        // button 3 has none.
        if (!response.get("Btn1Text").equals("")) {
            btnAdv1.setVisibility(View.VISIBLE);
            btnAdv1.setText(response.get("Btn1Text").toString());
        }
        else{
            btnAdv1.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
        }
        if (!response.get("Btn2Text").equals("")) {
            btnAdv2.setVisibility(View.VISIBLE);
            btnAdv2.setText(response.get("Btn2Text").toString());
        }
        else {
            btnAdv2.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }
        if (!response.get("Btn3Text").equals("")) {
            btnAdv3.setVisibility(View.VISIBLE);
            btnAdv3.setText(response.get("Btn3Text").toString());
        }
        else {
            btnAdv3.setVisibility(View.GONE);
        }
        advanceMessageDialog.show();
        btnAdv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceObj != null) {

                        Message msg = Message.obtain();
                        msg.what = 115;
                        // Reply format: MsgID "42" and button text "Yes" give "42^Yes". With no
                        // service bound, nothing is sent, but the dialog still closes.
                        msg.obj = tvAdvanceMsgID.getText().toString() + "^" + btnAdv1.getText().toString();
                        serviceObj.getmAVLMessenger().send(msg);
                    }
                } catch (RemoteException ex) {
                        String exception = "[Exception in MAINACTIVITY:advanceMsgResponse 1] \n[" + ex.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                        ex.printStackTrace();

                }
                listOfAdvancedMessages.remove(advanceMessageDialog);
                advanceMessageDialog.dismiss();
            }
        });
           btnAdv2.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   try {
                       if (serviceObj != null) {
                           Message msg = Message.obtain();
                           msg.what = 115;
                           msg.obj = tvAdvanceMsgID.getText().toString() + "^" + btnAdv2.getText().toString();
                           serviceObj.getmAVLMessenger().send(msg);
                       }
                   } catch (RemoteException ex) {
                       String exception = "[Exception in MAINACTIVITY:advanceMsgResponse 2] \n[" + ex.getLocalizedMessage() + "]";
                       callBackExceptionListener(exception, false);
                       ex.printStackTrace();

                   }
                   listOfAdvancedMessages.remove(advanceMessageDialog);
                   advanceMessageDialog.dismiss();
               }
           });
           btnAdv3.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   try {
                       if (serviceObj != null) {
                           Message msg = Message.obtain();
                           msg.what = 115;
                           msg.obj = tvAdvanceMsgID.getText().toString() + "^" + btnAdv3.getText().toString();
                           serviceObj.getmAVLMessenger().send(msg);
                       }
                   } catch (RemoteException ex) {
                       String exception = "[Exception in MAINACTIVITY:advanceMsgResponse 3] \n[" + ex.getLocalizedMessage() + "]";
                       callBackExceptionListener(exception, false);
                       ex.printStackTrace();

                   }
                   listOfAdvancedMessages.remove(advanceMessageDialog);
                   advanceMessageDialog.dismiss();
               }
           });

       }
       catch (Exception ex){
           String exception = "[Exception in MainActivity:dvanceMessage Dialog] \n[" + ex.getLocalizedMessage() + "]";
           callBackExceptionListener(exception, false);
           ex.printStackTrace();

       }

    }

    /**
     * Asks the driver to confirm activity. It speaks and shows the server message and, on Yes
     * while a driver is logged in, sends "y" under code 104. If the dialog is still open after
     * delayForResponse seconds, it answers "n" itself.
     */
    private void InActivityRequest(JSONObject response) {
        try {
            String msg = response.getString("responseMessage");
            String delay = response.getJSONObject("CustomData").getString("delayForResponse");
            StaticFunctions.appTextToSpeech(msg);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.ConfirmInactive));
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(msg);
            alert.setPositiveButton(getString(R.string.yes),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            if (StaticDeclarations.driver != null) {
                                Message msg = Message.obtain();
                                msg.what = 104;
                                msg.obj = "y";
                                try {
                                    serviceObj.getmAVLMessenger().send(msg);
                                } catch (RemoteException e) {
                                    String exception = "[Exception in MainActivity:InActivityRequest] \n[" + e.getLocalizedMessage() + "]";
                                    callBackExceptionListener(exception, false);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            alert.setCancelable(false);

            final AlertDialog aDialog = alert.create();
            aDialog.show();

            // Answer "n" automatically if the driver does not respond in time
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            // Yes dismisses the dialog through the AlertDialog default, so by the deadline
            // isShowing is false and no "n" follows. For delayForResponse "30", the check runs 30
            // s later. A non-numeric delay makes Long.parseLong throw after the dialog is already
            // shown, and then no automatic answer is scheduled.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (aDialog.isShowing()) {
                                Message msg = Message.obtain();
                                msg.what = 104;
                                msg.obj = "n";
                                try {
                                    serviceObj.getmAVLMessenger().send(msg);
                                } catch (RemoteException e) {
                                    String exception = "[Exception in MainActivity:InActivityRequest] \n[" + e.getLocalizedMessage() + "]";
                                    callBackExceptionListener(exception, false);
                                    e.printStackTrace();
                                }
                                aDialog.dismiss();
                            }
                        }
                    });
                }
            }, Long.parseLong(delay), TimeUnit.SECONDS);

        } catch (Exception ex) {

            String exception = "[Exception in MainActivity:InActivityRequest] \n[" + ex.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            ex.printStackTrace();
        }
    }

    /**
     * Resets the app to the logged-out state. quit true keeps the current fragment and also drops
     * the handshake; quit false shows the login fragment. When the activity is not in front, only
     * the flag for onResume is set; APP_STATE, the SIP unregistration and the slider pager reset
     * happen in both cases.
     */
    private void logOffConfirmed(boolean quit) {
        try {


            // The log-off phrase is spoken only if a driver was still set.
            if (StaticDeclarations.driver != null) {
                StaticFunctions.appTextToSpeech(getString(R.string.logoff_message));
            }

            StaticDeclarations.APP_STATE = 0;
            if (isAppOnFront) {
                StaticDeclarations.showMileage = true;
                emgButton.setVisibility(View.INVISIBLE);
                StaticDeclarations.driver = null;
                clearNavigationDrawerItemsForLogin();
                if (!quit) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content, LoginFragment.newInstance(null), LoginFragment.TAG)
                            .commit();
                } else {
                    StaticDeclarations.handShakeResponse = null;
                    isApQuitReq = true;
                }
            } else loggedOutWhileScreenOff = true;


            if (StaticDeclarations.portSip != null)
                StaticDeclarations.portSip.unRegisterSipExtension();

            SliderFragment.mPager= null;



        } catch (Exception e) {
            String exception = "[Exception in MainActivity:logOffConfirmed] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Back behaviour depends on the visible fragment. On trip details, it clears isTripUpdate and
     * goes back. When the slider fragment exists but is hidden, back is allowed except on a
     * visible login fragment, or on a visible payment view while timeOffPressed is set. When the
     * slider is visible or absent, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(TripDetailsFragment.TAG) != null && (getSupportFragmentManager().findFragmentByTag(TripDetailsFragment.TAG).isVisible())) {
            TripDetailsFragment.fragment.isTripUpdate=false;
            super.onBackPressed();

        } else if ((getSupportFragmentManager().findFragmentByTag(SliderFragment.TAG) != null)
                && (getSupportFragmentManager().findFragmentByTag(SliderFragment.TAG) == null
                || !getSupportFragmentManager().findFragmentByTag(SliderFragment.TAG).isVisible())) {

            if (getSupportFragmentManager().findFragmentByTag(TripPaymentViewFragment.TAG) != null && (getSupportFragmentManager().findFragmentByTag(TripPaymentViewFragment.TAG).isVisible())) {
                if (!TripPaymentViewFragment.timeOffPressed) {
                    super.onBackPressed();
                }

            } else if (getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) == null || !getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).isVisible()) {

                super.onBackPressed();

            }
        }
    }

    //    Below Code Is For Running Odometer Running in Background
    private double meterValue;
    /**
     * Fare from completed distance units. It is kept between ticks and recomputed only while the
     * distance unit is positive.
     */
    private double distanceCost;
    /**
     * Fare from completed time units. It is kept between ticks and recomputed only while time is
     * counted and the time unit is positive.
     */
    private double timeCost;
    /**
     * When true, time units neither accumulate nor count toward the fare.
     */
    private boolean timeOffPressed = false;
    /**
     * Lifetime odometer shared as a static. It is restored from ODOMETERVALUE at login and written
     * back on every tick.
     */
    public static Double totalDistanceOdometer;
    /**
     * Static, so a new login or a new activity instance shuts down the previous loop before
     * starting another.
     */
    private static ScheduledExecutorService odoAndFareScheduler;

    /**
     * Runs once a second on a background thread while a driver is logged in. It adds the latest
     * distance to the odometer and the trip totals and adds one tick of trip time. Once the trip
     * passes the PuTime or PuMiles threshold of the current class of service, it charges whole
     * distance or time units into the meter.
     */
    private void startOdoAndFareCalculation() {

        final Runnable runnable = new Runnable() {
            public void run() {

                if (StaticDeclarations.driver != null) {
                    String unitOfDistance = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
                    // StaticFunctions.getDistance is given the fix saved on the previous tick. The
                    // saved fix then moves to the latest stored position, so consecutive ticks
                    // cover consecutive stretches.
                    Double deltaDistance = StaticFunctions.getDistance(context, tempLat, tempLong);

                    tempLat = AppSharedPreferences.getDouble(context, "GPSLAT", 0.0);
                    tempLong = AppSharedPreferences.getDouble(context, "GPSLONG", 0.0);
                    totalDistanceOdometer = totalDistanceOdometer + deltaDistance;
                    AppSharedPreferences.setDouble(context, "ODOMETERVALUE", totalDistanceOdometer);

                    StaticDeclarations.tripTotalDistance = StaticDeclarations.tripTotalDistance + deltaDistance;
                    // Time is counted in minutes, one tick per second
                    StaticDeclarations.tripTotalTime += 1.0 / 60.0;

                    // No charge accrues until trip time exceeds getPuTime or trip distance exceeds
                    // getPuMiles; before that, only the totals grow. currentClassOfService must be
                    // set, since it is read on every tick while a driver is logged in.
                    if (StaticDeclarations.tripTotalTime > StaticDeclarations.currentClassOfService.getPuTime() || StaticDeclarations.tripTotalDistance > StaticDeclarations.currentClassOfService.getPuMiles()) {
                        //Calculate only if distance unit >0
                        if (StaticDeclarations.currentClassOfService.getAdditionalDistanceUnit() > 0) {
                            StaticDeclarations.accumDeltaD = StaticDeclarations.accumDeltaD + deltaDistance;
                            // Only whole units are charged. With a unit of 0.2, a unit cost of 2.5
                            // and a rounded accumulator of 0.45, (int)(0.45 / 0.2) = 2, so
                            // distanceCost is 5.0. The remainder step below leaves about 0.05 for
                            // later ticks.
                            distanceCost = ((int) (StaticFunctions.round(StaticDeclarations.accumDeltaD, 3) / StaticDeclarations.currentClassOfService.getAdditionalDistanceUnit())) * StaticDeclarations.currentClassOfService.getAdditionalDistanceUnitCost();
                        }
                        if (!timeOffPressed && StaticDeclarations.currentClassOfService.getAdditionalTimeUnit() > 0) {

                            StaticDeclarations.acccumDeltaT += 1.0 / 60.0;
                            // Time works the same way: with a time unit of 1, sixty ticks add 1.0
                            // and make one unit chargeable.
                            timeCost = ((int) (StaticFunctions.round(StaticDeclarations.acccumDeltaT, 3) / StaticDeclarations.currentClassOfService.getAdditionalTimeUnit())) * StaticDeclarations.currentClassOfService.getAdditionalTimeUnitCost();
                        }
                        if (StaticDeclarations.currentClassOfService.getAdditionalDistanceUnit() > 0) {
                            // Completing at least one distance unit resets the time accumulator to
                            // 0 before the remainders are taken.
                            if (StaticFunctions.round(StaticDeclarations.accumDeltaD, 3) >= StaticDeclarations.currentClassOfService.getAdditionalDistanceUnit())
                                StaticDeclarations.acccumDeltaT = 0;

                            StaticDeclarations.accumDeltaD = StaticFunctions.round(StaticDeclarations.accumDeltaD, 3) % StaticDeclarations.currentClassOfService.getAdditionalDistanceUnit();
                        }
                        if (!timeOffPressed && StaticDeclarations.currentClassOfService.getAdditionalTimeUnit() > 0) {
                            StaticDeclarations.acccumDeltaT = StaticFunctions.round(StaticDeclarations.acccumDeltaT, 3) % StaticDeclarations.currentClassOfService.getAdditionalTimeUnit();
                        }
                        // distanceCost and timeCost are fields and keep their last values on ticks
                        // where their branch does not run. The meter adds the larger of the two,
                        // or only the distance cost while time is switched off.
                        if (timeOffPressed)
                            meterValue += distanceCost;
                        else
                            meterValue += Math.max(distanceCost, timeCost);
                    }

                    // Publishes the fare, distance and time into StaticDeclarations after every
                    // tick with a driver, whether or not a threshold was passed.
                    StaticDeclarations.softMeterFare = meterValue;
                    StaticDeclarations.softMeterDistance = StaticDeclarations.tripTotalDistance;
                    StaticDeclarations.softMeterTime = StaticDeclarations.tripTotalTime;

                }
            }
        };

        // A later login replaces the scheduler that an earlier one started
        if (odoAndFareScheduler != null)
            odoAndFareScheduler.shutdownNow();
        // If a tick throws, for example because handShakeResponse or currentClassOfService is
        // null, ScheduledExecutorService cancels every later run. The meter then stops until the
        // next login restarts it.
        odoAndFareScheduler = Executors.newSingleThreadScheduledExecutor();
        // This schedules the runnable task every second
        odoAndFareScheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                runnable.run();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Writer for the newest trip-data file; each login replaces it with a writer for a new file.
     */
    private OutputStreamWriter tripOutPutWriter;

    private void openTxtFileforWriting() {

        try {

            File tempdir;
            File myFile;
            FileOutputStream fOut;
            String tempDir = this.getCacheDir() + "/CabDispatch/";

            tempdir = new File(tempDir);
            if (!tempdir.exists())
                tempdir.mkdirs();

            // Each call creates a new file in the CabDispatch folder of the app cache. Its name is
            // lastTripData, then the current time in milliseconds, then .txt.
            myFile = new File(tempDir, "lastTripData" + System.currentTimeMillis() + ".txt");
            myFile.createNewFile();
            fOut = new FileOutputStream(myFile);
            tripOutPutWriter = new OutputStreamWriter(fOut);


        } catch (Exception ex) {
            String exception = "[Exception in MainActivity:openTxtFileforWriting] \n[" + ex.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            ex.printStackTrace();
        }
    }


    /**
     * Text-to-speech init callback. On success it applies the app locale with pitch 1.2 and rate
     * 0.9, and sets TTS true unless the language data is missing or unsupported; in that case TTS
     * keeps its previous value. On failure TTS is set false.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                int result = mTTS.setLanguage(appLocale);
                mTTS.setPitch(1.2f);
                mTTS.setSpeechRate(0.9f);

                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(getCallingPackage(), "Language is not available.");
                } else {
                    TTS = true;
                }

            } else {
                TTS = false;
                Log.e(getCallingPackage(), "Could not initialize TextToSpeech.");
            }
        } catch (Exception ex) {
            String exception = "[Exception in MainActivity:onInit(Text to Speech)] \n[" + ex.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            ex.printStackTrace();
        }

    }

    /**
     * Shows a ManifestDialogFragment for the ManifestOffer carried in the "manifestOffer" extra.
     * The transaction is put on the back stack, so Back closes the dialog by popping that entry.
     */
    private final BroadcastReceiver manifestReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ManifestOffer offer = (ManifestOffer) intent.getSerializableExtra("manifestOffer");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ManifestDialogFragment manifestDialogFragment = ManifestDialogFragment.newInstance(null);
                Bundle bundle = new Bundle();
                bundle.putSerializable("manifestOffer", offer);
                manifestDialogFragment.setArguments(bundle);
                manifestDialogFragment.show(ft, "manifestOffer");

            } catch (Exception ex) {
                String exception = "[Exception in MainActivity:manifestReciever] \n[" + ex.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                ex.printStackTrace();
            }
        }
    };


    /**
     * Forces a login with the DriverNumber, VehicleNumber and PIN extras of a PerformLoginRequest
     * broadcast. A missing extra is stored as null in the login bundle.
     */
    private final BroadcastReceiver loginReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String DriverNumber = intent.getStringExtra("DriverNumber");
            String VehicleNumber = intent.getStringExtra("VehicleNumber");
            String DriverPIN = intent.getStringExtra("PIN");
            performForceLogin(DriverNumber, VehicleNumber, DriverPIN);

        }
    };


    /**
     * Notification payload handed from onResume to its delayed forwarder. The type is -1 at start
     * and -5 after a forward, and only values above 0 are sent.
     */
    private int fcmNotificationMessageType = -1;
    private String fcmNotificationUDPMsg = "";

    /**
     * Every exception report in this class ends here and goes to LocalExceptions, with
     * isHighPriority passed through unchanged.
     */
    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        exceptions.LogException(this, exceptionMessage, isHighPriority);
    }

    /**
     * AutoLogOff broadcasts reset to the login screen without sending a log-off request.
     */
    private final BroadcastReceiver logOffReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logOffConfirmed(false);
        }
    };


    /**
     * Sends code 200001 with no payload. A null serviceObj throws inside the try and is logged.
     */
    private void updateServerAddress() {
        try {
            Message msg = Message.obtain();
            msg.what = 200001;
            serviceObj.getmAVLMessenger().send(msg);
        } catch (Exception ex) {
            String exception = "[Exception in MainActivity:updateServerAddressAndRestartApplication] \n[" + ex.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            ex.printStackTrace();
        }
    }

    /**
     * Tells the service to update its server address, drops the handshake and returns to the login
     * screen. The handshake is cleared before logOffConfirmed, so quit false shows a fresh login.
     */
    @Override
    public void updateServerAddressAndRestartApplication() {

        updateServerAddress();

        StaticDeclarations.handShakeResponse = null;

        logOffConfirmed(false);
    }

    /**
     * Last position used by the odometer loop; it is set at login and after every tick.
     */
    private Double tempLat = 0.0, tempLong = 0.0;

    /**
     * Builds the trip status map and sends it to the service under code 11; a null trip sends
     * nothing. The trip is also kept in tripToBeUsed.
     */
    public void postTripStatus(Trip trip, boolean tripCompleted) {

        if (trip != null) {


            tripToBeUsed = trip;

            Double currentLat = AppSharedPreferences.getDouble(this, "GPSLAT", 0.0);
            Double currentLong = AppSharedPreferences.getDouble(this, "GPSLONG", 0.0);
            Map<String, String> data = new HashMap<>();
            data.put("MsgTag", StaticFunctions.getDateTime());
            data.put("DeviceNum", StaticFunctions.getDeviceID(this));
            data.put("ServiceID", tripToBeUsed.getServiceID().toString());
            data.put("TripStatus", tripToBeUsed.getTripRequestStatus());
            // A PICKEDUP status reports the trip's actual pickup coordinates. Every other status
            // reports the last stored device position, which defaults to 0.0.
            if (tripToBeUsed.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                data.put("Latitude", String.valueOf(tripToBeUsed.getActualPickupLatitude()));
                data.put("Longitude", String.valueOf(tripToBeUsed.getActualPickupLongitude()));
            } else {
                data.put("Latitude", String.valueOf(currentLat));
                data.put("Longitude", String.valueOf(currentLong));
            }
            // For Distance, a completed trip sends its actual distance and a DROPPED status
            // without completion sends none. Any other status sends the
            // StaticFunctions.getDistance result for the requested pickup point.
            if (tripCompleted) {
                data.put("Distance", String.valueOf(tripToBeUsed.getActualDistance()));
            } else if (!tripToBeUsed.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()))
                data.put("Distance", StaticFunctions.getDistance(this, tripToBeUsed.getReqPickupLatitude(), tripToBeUsed.getReqPickupLongitude()).toString());
            data.put("OdometerStartValue", String.valueOf(tripToBeUsed.getPUOdometer()));
            data.put("OdometerEndValue", String.valueOf(tripToBeUsed.getDOOdometer()));
            data.put("TripPUZone", tripToBeUsed.getPZONE());
            data.put("DeviceLocation", AppSharedPreferences.getString(context, "GPSADDRESS", "Unknown Address"));
            data.put("DropPassengerCount", tripToBeUsed.getDropPassengerCount().toString());
            data.put("PassengerCount", tripToBeUsed.getNoOfPassengers().toString());
            data.put("WheelChairCount", tripToBeUsed.getNoOfWheelChairs().toString());
            data.put("IsTripOfferResponse", "false");

            try {
                Message msg = Message.obtain();
                // Only RemoteException is caught here, so the caller must make sure the service is
                // bound before posting a status.
                msg.what = 11;
                msg.obj = data;
                serviceObj.getmAVLMessenger().send(msg);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    private Trip tripToBeUsed;

    /**
     * Any touch or key event sets StaticDeclarations.isAppActive to true; nothing in this class
     * sets it back.
     */
    @Override
    public void onUserInteraction() {
        StaticDeclarations.isAppActive = true;
    }

    /**
     * A user-initiated leave, such as pressing Home, marks the activity as not in front before
     * onPause; onResume sets it back.
     */
    @Override
    public void onUserLeaveHint() {
        isAppOnFront = false;
    }

    /**
     * Registers the payment fragment that receives Square transaction ids in onActivityResult. It
     * stays set until replaced.
     */
    public void paymentFragmentCommunicator(PaymentFragmentCommunicator fragmentCommunicator) {
        paymentFragmentCommunicator = fragmentCommunicator;
    }

    public void showLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Shows the no-connectivity banner when there is no active network or the active one is
     * neither connected nor connecting. It is registered in initialize and removed in onDestroy.
     */
    BroadcastReceiver UpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            boolean isOnline = (info != null && info.isConnectedOrConnecting());

            if (isOnline) {
                tv_noConnectivity.setVisibility(View.GONE);

            } else {
               tv_noConnectivity.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * While on break, reminds the driver every 20 minutes (20 × 60 × 1000 ms). The first check
     * runs 20 minutes after going on break. Each check reposts itself only while break_status is 1
     * and the count is within the limit, so returning to work ends the chain at the next check.
     */
    public void repeatDialogNotification(final SdGeneralSettings settings) {

        h = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                // The reminder dialog is never stacked; a check that finds it already showing only
                // reschedules.
                if (totalBreaksTaken <= settings.getSDMaxAllowedBreaksInOneDay() && break_status == 1) {
                    if (!breakNotificationDialog.isShowing()) {
                        breakNotificationDialog();
                    }
                    h.postDelayed(this, 20 * 60 * 1000); //20*60*1000
                }

            }

        };
        h.postDelayed(runnable, 20 * 60 * 1000);

    }

    /**
     * Fills the shared reminder dialog with the break layout and shows it. Each call replaces the
     * button references and their listeners.
     */
    public void breakNotificationDialog() {

        breakNotificationDialog.setContentView(R.layout.dialog_break_button);
        breakNotificationDialog.setCancelable(false);
        LinearLayout breakDialogLayoutBackground = (LinearLayout) breakNotificationDialog.findViewById(R.id.break_dialog_layout);
        if (StaticDeclarations.isSecondaryAppMode) {
            breakDialogLayoutBackground.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        } else {
            breakDialogLayoutBackground.setBackgroundResource(R.drawable.settings_layout);
        }
        btnAvailable = (Button) breakNotificationDialog.findViewById(R.id.btnAvailable);
        btnUnAvailable = (Button) breakNotificationDialog.findViewById(R.id.btnUnAvailable);


        breakNotificationDialog.show();

        // Available ends the break through breakClickOperation, since break_status is 1 whenever
        // the reminder runs. It then stops the reminder chain on this handler and restores the
        // break caption.
        btnAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breakNotificationDialog.dismiss();
                breakClickOperation();
                h.removeCallbacks(runnable);
                tvBreakLabel.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDBreakButtonCaption());

            }
        });

        // Not available only closes the dialog. The post from the last check stays pending, so the
        // reminder returns 20 minutes later.
        btnUnAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View
                                        v) {
                breakNotificationDialog.dismiss();
                tvBreakLabel.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDBreakResumeButtonCaption());

            }

        });

    }

    /**
     * Sends the log-off map to the service under code 26 when phone-state permission is held. With
     * no bound service nothing is sent, although the processing snackbar still appears.
     */
    @Override
    public void postLogOffRequest() {

        try {
            if (StaticFunctions.isPermissionAvailable(this, "android.permission.READ_PHONE_STATE")) {

                Map<String, String> data = new HashMap<>();
                data.put("MsgTag", StaticFunctions.getDateTime());
                data.put("DeviceNum", StaticFunctions.getDeviceID(this));
                // isPrimaryLogin goes into the String map as returned, so handShakeResponse must
                // be set; a null handshake throws, and the outer catch logs it.
                data.put("isPrimaryLogin", StaticDeclarations.handShakeResponse.getSDGeneralSettings().isPrimaryLogin());
                data.put("LATITUDE", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLAT", 0.0)));
                data.put("LONGITUDE", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLONG", 0.0)));

                StaticFunctions.createSnackBar(mCoordinatorLayout, "Processing EndShift", "null", Snackbar.LENGTH_LONG, false);
                try

                {
                    if (serviceObj != null) {
                        Message msg = Message.obtain();
                        msg.what = 26;
                        msg.obj = data;
                        serviceObj.getmAVLMessenger().send(msg);
                    }
                } catch (RemoteException e) {
                    String exception = "[Exception in MainActivity:postLogOffRequest] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            } else
                StaticFunctions.createSnackBar(mCoordinatorLayout, "Log off requires Phone permissions", "DISMISS", Snackbar.LENGTH_LONG, false);
        } catch (Exception e) {
            String exception = "[Exception in MainActivity:postLogOffRequest] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * After login, asks whether the driver starts available or on break, and sets APP_STATE to 1
     * once the dialog is shown. Each button presets break_status to the opposite of the wanted
     * state, because breakClickOperation flips it. Available presets 1 and ends at 0. Not
     * available presets 0 and ends at 1, which also counts one break.
     */
    public void afterLoginDialogForBreak() {
        loginDialogForBreak = new Dialog(this);
        loginDialogForBreak.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialogForBreak.setContentView(R.layout.dialog_break_button);

        loginDialogForBreak.setCancelable(false);
        LinearLayout breakDialogLayoutBackground = (LinearLayout) loginDialogForBreak.findViewById(R.id.break_dialog_layout);
        if (StaticDeclarations.isSecondaryAppMode) {
            breakDialogLayoutBackground.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        } else {
            breakDialogLayoutBackground.setBackgroundResource(R.drawable.settings_layout);
        }
        btnAvailable = (Button) loginDialogForBreak.findViewById(R.id.btnAvailable);
        btnUnAvailable = (Button) loginDialogForBreak.findViewById(R.id.btnUnAvailable);

        loginDialogForBreak.show();

        StaticDeclarations.APP_STATE = 1;
        btnAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                break_status = 1;
                breakClickOperation();
                loginDialogForBreak.dismiss();
            }
        });

        btnUnAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                break_status = 0;
                breakClickOperation();
                loginDialogForBreak.dismiss();
            }
        });


    }
}
