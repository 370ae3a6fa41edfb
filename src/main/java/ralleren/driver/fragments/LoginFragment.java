/*
 * Drives the driver login screen in two stages: a device handshake, then the driver login itself.
 * onResume sends a handshake through the AVL service messenger if none is cached. The GCM token is
 * fetched first, and if it is missing, registered in the background. Service and HTTP replies come
 * back through callbackResponseReceived, which sends them by API code to handshake parsing, GCM
 * key posting or login handling. A successful login saves the driver and replaces this fragment
 * with SliderFragment. State is shared with the rest of the app through static fields in
 * StaticDeclarations and AppConstants and through AppSharedPreferences.
 */
package ralleren.driver.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ralleren.driver.BuildConfig;
import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.classes.DownloadFile;
import ralleren.driver.classes.PortSip;
import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.RegisterGCMListener;
import ralleren.driver.models.Driver;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces all point back at this same instance, so HTTP replies, service
 * replies, logged exceptions and GCM registration completion all end up in the methods below.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener,RegisterGCMListener {

    Context context = null;
    /**
     * Holds the instance most recently built by newInstance; each call overwrites it.
     */
    static LoginFragment loginFragment;
    public static final String TAG = "LOGINFRAGMENT";
    Messenger messenger;
    private EditText mDriverId, mCarId, mPin;
    private Button mLoginBtn;
    boolean isWatchingKeyboard;
    RelativeLayout rlLoginFragment;
    private LinearLayout privateLogo;

    /**
     * Built in initializeUXVariables with this fragment as both the response listener and the
     * exception listener. onStop cancels its pending requests.
     */
    HttpVolleyRequests mhttpRequest;
    private CoordinatorLayout coordinatorLayout;
    private ExceptionListener exceptionListener;
    /**
     * driverNumber, vehicleNumber and driverPin are read from the arguments in onViewCreated. They
     * are used only by ProceedToLogin when isForceLogin is true.
     */
    private String driverNumber;
    private String vehicleNumber;
    private String driverPin;
    /**
     * Cleared by ProceedToLogin after the forced login has been started, so an automatic login
     * from the arguments runs at most once per instance.
     */
    private boolean isForceLogin = false;

    private int viewPrevBottom = 0;
    private SwitchCompat switchAppMode ;

    /**
     * A null bundle leaves the arguments unset, so onViewCreated skips reading them and
     * isForceLogin stays false.
     */
    public static LoginFragment newInstance(Bundle bundle)
    {
        loginFragment = new LoginFragment();
        if(bundle != null)
        {
            loginFragment.setArguments(bundle);
        }
        return loginFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for StaticFunctions.zoneBookIn in loginResponseRecieved, which receives this field
        // rather than calling getActivity().
        context = getActivity();
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    private void initializeUXVariables(View myFragmentView) {
        rlLoginFragment = (RelativeLayout) myFragmentView.findViewById(R.id.login_fragment_layout);
        mDriverId = (EditText)myFragmentView.findViewById(R.id.LOGIN_VIEW_EDT_DRIVER_ID);
        // Combining the number class with the visible-password variation gives a numeric keypad
        // while keeping the text shown in plain form.
        mDriverId.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mCarId= (EditText)myFragmentView.findViewById(R.id.LOGIN_VIEW_EDT_CAR_ID);
        mCarId.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mPin = (EditText)myFragmentView.findViewById(R.id.LOGIN_VIEW_EDT_PIN);
        mLoginBtn = (Button)myFragmentView.findViewById(R.id.LOGIN_VIEW_BTN_LOGIN);
        switchAppMode = (SwitchCompat) myFragmentView.findViewById(R.id.SWITCH_APP_MODE);
        mLoginBtn.setText(getResources().getString(R.string.login_view_handshake));
        // The coordinator layout and the logo are looked up in the hosting activity, not in this
        // fragment's view. Every snackbar in this class is anchored to that coordinator layout.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        privateLogo = (LinearLayout) getActivity().findViewById(R.id.LOGIN_VIEW_LOGO);

        // This runs before setListeners attaches the change listener. Because of that, the
        // setChecked calls inside the two switch methods do not trigger the listener, which would
        // save the mode and restart the app.
        if(StaticDeclarations.isSecondaryAppMode){
            switchToSecondaryMode();
        }else {
            switchToPrimaryMode();
        }

        mhttpRequest = new HttpVolleyRequests(getActivity(),this,this);
    }

    private void setListeners()
    {
        mLoginBtn.setOnClickListener(this);
        switchAppMode.setOnCheckedChangeListener(getAppModeChangeListener());
    }

    /**
     * Saves the new mode under IS_SECONDARY_APP_MODE before asking MainActivity to update the
     * server address and restart. The switch methods call setChecked with the state the switch
     * already has, so the listener is not triggered a second time.
     */
    private CompoundButton.OnCheckedChangeListener getAppModeChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    StaticDeclarations.isSecondaryAppMode = true;
                    switchToSecondaryMode();
                }else{
                    StaticDeclarations.isSecondaryAppMode = false;
                    switchToPrimaryMode();
                }

                AppSharedPreferences.setBoolean(getContext(),"IS_SECONDARY_APP_MODE",StaticDeclarations.isSecondaryAppMode);
                ((MainActivity)getActivity()).updateServerAddressAndRestartApplication();
            }
        };
    }

    /**
     * Primary mode hides and unchecks the switch, restores the template background and asks
     * MainActivity to reapply the theme.
     */
    private void switchToPrimaryMode(){
        AppSharedPreferences.getPrimarySDHSAPIUrl(getContext());
        AppSharedPreferences.getPrimarySDHSIP(getContext());

        switchAppMode.setVisibility(View.GONE);
        switchAppMode.setChecked(false);
        switchAppMode.setText(getResources().getString(R.string.app_name));
        rlLoginFragment.setBackgroundResource(R.drawable.template);
        ((MainActivity)getActivity()).changeAppTheme();
    }

    private void switchToSecondaryMode(){
        String SDHS_IP = AppSharedPreferences.getString(getContext(),"SECONDARYSDHSIP","");
        String SDHS_PORT = AppSharedPreferences.getString(getContext(),"SECONDARYSDHSPORT","");
        String SDHS_API_IP = AppSharedPreferences.getString(getContext(),"SECONDARYSERVERIP","");
        String SECONDARY_COMP_NAME = AppSharedPreferences.getString(getContext(),"SECONDARYCOMPANYNAME","");

        if(!SDHS_IP.isEmpty()){
            AppConstants.SDHS_IP = SDHS_IP;
            AppConstants.SDHS_PORT = Integer.valueOf(SDHS_PORT);

            AppConstants.SDHS_API_IP = SDHS_API_IP;
            AppConstants.SDHS_API_URL = "http://"+SDHS_API_IP;
        }

        // The switch label shows the saved secondary company name. It is empty if no secondary
        // endpoint has been stored yet.
        switchAppMode.setText(SECONDARY_COMP_NAME);
        switchAppMode.setVisibility(View.VISIBLE);
        switchAppMode.setChecked(true);

        rlLoginFragment.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        ((MainActivity)getActivity()).changeAppTheme();
    }

    @Override
    public void onClick(View view) {
        // Only the login button is handled. The keyboard is hidden before the handshake or login
        // flow starts.
        switch (view.getId())
        {
            case R.id.LOGIN_VIEW_BTN_LOGIN:
                StaticFunctions.hideKeyboard(getActivity());
                mLoginButtonClicked();
                break;

            default:
                break;
        }
    }

    /**
     * Accepting clears IS_FIRST_LOGIN, so mLoginButtonClicked skips this dialog from then on, and
     * then posts the login. Rejecting only closes the dialog and leaves the flag true, so the
     * dialog comes back on the next tap.
     */
    private void showTermsAndConditionDialog() {

        final Dialog appDialog = new Dialog(getContext());
        appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appDialog.setContentView(R.layout.dialog_terms_conditions);

        LinearLayout termsLayout =  (LinearLayout)appDialog.findViewById(R.id.terms_dialog_layout);
        // The dialog background follows the current app mode, the same way the login layout does
        // in the two switch methods.
        if(StaticDeclarations.isSecondaryAppMode){
            termsLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        }else{
            termsLayout.setBackgroundResource(R.drawable.settings_layout);
        }

        Button btnAccept = (Button)appDialog.findViewById(R.id.btnAccept);
        Button btnRecject = (Button)appDialog.findViewById(R.id.btnReject);
        appDialog.show();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSharedPreferences.setBoolean(getContext(),"IS_FIRST_LOGIN",false);
                appDialog.dismiss();
                postLoginRequest();
            }
        });

        btnRecject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appDialog.dismiss();
            }
        });
    }

    /**
     * The button is disabled, and a 20-second timer re-enables it, before anything else runs. If
     * Google Play services is unavailable, nothing more happens and the button stays disabled
     * until the timer fires. An empty token starts background registration, whose completion calls
     * GCMRegistrationResponseReceived, which runs this method again.
     */
    private void checkGCMAndPostHandShakeRequest()
    {
        mLoginBtn.setEnabled(false);
        enableLoginButtonAfter();

        if(StaticFunctions.isGooglePlayServicesAvailable(getActivity()))
        {
            StaticDeclarations.GCM_REG_ID  = StaticFunctions.getRegisteredGCMToken(getActivity());
            // StaticDeclarations.GCM_REG_ID is refreshed on every call, so postHandShakeRequest
            // sends the token that was just read.
            if(StaticDeclarations.GCM_REG_ID.isEmpty())
            {
                AppSharedPreferences.registerGCMInBackground(getResources().getString(R.string.google_app_id),getActivity(), this,this);
            }
            else{
                Log.d("PushMsgsToken", StaticDeclarations.GCM_REG_ID);
                postHandShakeRequest();
            }
        }
    }


    // Subscribe this fragment to the AVL service messenger.
    @Override
    public void onStart() {
        super.onStart();
        // Resize mode makes the layout shrink when the keyboard opens, and the visible state makes
        // the keyboard show when the screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        try
        {
            // If the service object is null, messenger keeps its old value, which may be null. The
            // later sends in postHandShakeRequest and postLoginRequest check for null and skip
            // sending.
            if (MainActivity.serviceObj!= null ) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                if (messenger != null) {
                    Message msg = Message.obtain();
                    // Code 200002 carries this fragment as obj. onStop sends code 200003 with the
                    // same obj, so the two messages bracket the time the fragment is started.
                    msg.what = 200002;
                    msg.obj = this;
                    messenger.send(msg);
                }
            }
        }
        catch (RemoteException e)
        {
            String exception = "[Exception in LoginFragment:onStart] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The title is set only when the fragment becomes visible. onResume sets it again
        // unconditionally.
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_login));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_login));
            // A cached handshake without general settings is thrown away so a fresh handshake is
            // requested below. initializeAppMode and loginResponseRecieved call
            // getSDGeneralSettings() without checking it for null.
            if(StaticDeclarations.handShakeResponse !=null && StaticDeclarations.handShakeResponse.getSDGeneralSettings()==null){
                StaticDeclarations.handShakeResponse = null;
            }
            // The fields are filled from the saved driver and the mounted vehicle before deciding
            // whether the button means handshake or login.
            checkPreviousLoginAndProceedToStartFragment();
            if(StaticDeclarations.handShakeResponse == null)
                checkGCMAndPostHandShakeRequest();
            else
                mLoginBtn.setText(getResources().getString(R.string.login_view_login));
        }catch (Exception e){
            String exception = "[Exception in LoginFragment:onResume] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try
        {
            // Cancelling the tagged HTTP requests stops late responses from reaching this fragment
            // after it stops.
            mhttpRequest.cancelRequestsOfTag();

            if(MainActivity.serviceObj!= null ) {
                Message msg = Message.obtain();
                msg.what = 200003;
                msg.obj = this;
                // Sends through the service object's messenger directly, not through the cached
                // messenger field. super.onStop runs last, after this unsubscribe step.
                MainActivity.serviceObj.getmAVLMessenger().send(msg);
            }
        }
        catch (RemoteException e)
        {
            String exception = "[Exception in LoginFragment:onStop] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Runs only while no handshake is cached. The READ_PHONE_STATE permission is required. If the
     * device ID comes back as the string "null", no request is sent and no snackbar is shown, and
     * the button stays disabled until the timer fires. The map is sent to the service as code 1.
     * Its reply is handled in callbackResponseReceived under POST_HANDSHAKE.
     */
    private void postHandShakeRequest()
    {
        if(StaticDeclarations.handShakeResponse==null) {
            mLoginBtn.setText(getResources().getString(R.string.login_view_handshake));

            if (StaticFunctions.isPermissionAvailable(getActivity(), android.Manifest.permission.READ_PHONE_STATE)){
                if (!StaticFunctions.getDeviceID(getActivity()).equals("null")) {
                    Map<String, String> data = new HashMap<>();
                    // MsgTag is the current date-time string, so each handshake message carries a
                    // fresh tag.
                    data.put("MsgTag", StaticFunctions.getDateTime());
                    data.put("SDAPPVersion", StaticFunctions.getAppVersion());
                    data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                    data.put("PMRegistrationKey", StaticDeclarations.GCM_REG_ID);
                    data.put("PhoneNumber", StaticFunctions.getPhoneNumber(getContext()));

                    try {
                        if(messenger!= null)
                        {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = data;
                            messenger.send(msg);
                        }
                    } catch (RemoteException e) {
                        String exception = "[Exception in LoginFragment:postHandShakeRequest] \n["+e.getLocalizedMessage()+"]";
                        callBackExceptionListener(exception,false);
                        e.printStackTrace();
                    }
                    // The processing snackbar is shown even when messenger was null and nothing
                    // was sent.
                    StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.login_processing_handshake), "null", Snackbar.LENGTH_LONG, false);
                }
            }else{
                mLoginBtn.setEnabled(true);
                StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.phone_permission), "DISMISS", Snackbar.LENGTH_LONG, false);
            }
        }else{
            mLoginBtn.setEnabled(true); // Handshake already done, so no new handshake request is sent.
            mLoginBtn.setText(getResources().getString(R.string.login_view_login));

            // A mounted vehicle of "0" or a blank value means none is mounted. Any other value
            // fills the car field and locks it.
            String mountedVehicle = StaticDeclarations.handShakeResponse.getMountedVehicleNo();
            if (!mountedVehicle.equalsIgnoreCase("0") && !mountedVehicle.trim().equalsIgnoreCase("")) {
                mCarId.setText(StaticDeclarations.handShakeResponse.getMountedVehicleNo());
                mCarId.setEnabled(false);
            } else {
                mCarId.setText("");
            }
        }
    }

    /**
     * Counts down 20000 ms with 1000 ms ticks. The ticks do nothing, and only onFinish re-enables
     * the button. Each call starts its own timer, so repeated calls can leave several timers
     * running. Any exception from a late setEnabled is caught and printed.
     */
    private void enableLoginButtonAfter() {

        //creating a timer for button to enable again after 20 seconds
        CountDownTimer timer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try {
                    mLoginBtn.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // start the timer
        timer.start();
    }

    /**
     * Without a cached handshake, a tap repeats the handshake path instead of logging in. With
     * one, the first login goes through the terms dialog.
     */
    private void mLoginButtonClicked() {
        if(StaticDeclarations.handShakeResponse!=null) {

            if(AppSharedPreferences.getBoolean(getContext(),"IS_FIRST_LOGIN",true)){
                showTermsAndConditionDialog();
            }else{
                postLoginRequest();
            }

        }else{
            checkGCMAndPostHandShakeRequest();
        }
    }

    /**
     * The caller must make sure StaticDeclarations.handShakeResponse is not null, because it is
     * read below without a check. The only callers are mLoginButtonClicked and the accept button
     * of the terms dialog, and both are reached only after that check.
     */
    private void postLoginRequest()
    {
        mLoginBtn.setEnabled(false);
        enableLoginButtonAfter();

        if (StaticFunctions.isPermissionAvailable(getActivity(), android.Manifest.permission.READ_PHONE_STATE))
        {
                // The entered driver and car numbers are stored as temporary details before the
                // request is sent.
                AppSharedPreferences.setTemporaryDriverDetails(getActivity(), mDriverId.getText().toString(), mCarId.getText().toString(), this);

                Map<String, String> loginData = new HashMap<>();
                loginData.put("DriverNumber", mDriverId.getText().toString());
                loginData.put("VehicleNumber", mCarId.getText().toString());
                loginData.put("PIN", mPin.getText().toString());
                loginData.put("MsgTag", StaticFunctions.getDateTime());
                loginData.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                // isPrimaryLogin is the opposite of the secondary flag. For example, in secondary
                // mode it is sent as "false".
                loginData.put("isPrimaryLogin",String.valueOf(!StaticDeclarations.isSecondaryAppMode));

                //Location
                Double lat=AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0);
                Double lon=AppSharedPreferences.getDouble(getContext(),"GPSLONG", 0.0);
                loginData.put("LATITUDE", lat.toString());
                loginData.put("LONGITUDE", lon.toString());

                // isOnBreak defaults to false when the handshake has no general settings.
                // Otherwise it takes the break setting from the handshake.
                boolean isOnBreak = false;
                if(StaticDeclarations.handShakeResponse.getSDGeneralSettings() != null){
                    isOnBreak = StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableBreak();
                }
                loginData.put("isOnBreak",Boolean.toString(isOnBreak));

                StaticFunctions.createSnackBar(coordinatorLayout, "Processing Login", "null", Snackbar.LENGTH_INDEFINITE, false);
                try {
                    if(messenger!= null)
                    {
                        Message msg = Message.obtain();
                        // The login map is sent to the service as code 5. The reply is handled
                        // under POST_LOGIN in callbackResponseReceived.
                        msg.what = 5;
                        msg.obj = loginData;
                        messenger.send(msg);
                    }
                } catch (RemoteException e) {
                    String exception = "[Exception in LoginFragment:postLoginRequest] \n["+e.getLocalizedMessage()+"]";
                    callBackExceptionListener(exception,false);
                    e.printStackTrace();
                }
            } else {
                mLoginBtn.setEnabled(true);
                StaticFunctions.createSnackBar(coordinatorLayout, "Cannot Process Login without phone permissions", "DISMISS", Snackbar.LENGTH_LONG, false);
            }
    }

    /**
     * Responses can arrive off the UI thread, so all handling is posted to runOnUiThread. If the
     * fragment is detached, getActivity() returns null and the resulting exception is printed by
     * the outer catch. Each branch re-enables the button that its request disabled.
     */
    @Override
    public void callbackResponseReceived(final int apiNameCallCode, final JSONObject jsonResponse, final int isSuccess)
    {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if(apiNameCallCode == StaticClasses.APIs.POST_LOGIN)
                        {
                            mLoginBtn.setEnabled(true);
                            loginResponseRecieved(jsonResponse, isSuccess);
                        }
                        else if(apiNameCallCode == StaticClasses.APIs.POST_HANDSHAKE)
                        {
                            // For a handshake, any positive result switches the button label to
                            // login, including code 2.
                            if(isSuccess>0){
                                mLoginBtn.setText(getResources().getString(R.string.login_view_login));
                            }

                            mLoginBtn.setEnabled(true);

                            // Code 2 skips parsing the response. In that case the app mode is set
                            // again and the GCM key is posted only when no driver is logged in.
                            if(isSuccess!=2) {
                                handShakeResponseWebReceived(jsonResponse, isSuccess);
                            }else{
                                if(StaticDeclarations.driver == null){
                                    initializeAppMode();
                                    postGCMKeyToServerAfterHandShake();
                                }
                            }


                        }
                        else if(apiNameCallCode == StaticClasses.APIs.POST_GCM_REGISTERATION_KEY)
                        {
                            mLoginBtn.setEnabled(true);
                            if (isSuccess > 0)
                            {
                                // A successful GCM key post moves on to ProceedToLogin only when a
                                // handshake is cached and it reports CC enabled.
                                if(StaticDeclarations.handShakeResponse != null && StaticDeclarations.handShakeResponse.getIsCCEnabled())
                                {
                                    ProceedToLogin();
                                }
                            }
                            else
                            {
                                // A failed GCM key post clears the handshake, so the next resume
                                // or button tap performs a new handshake.
                                StaticDeclarations.handShakeResponse = null;
                                StaticFunctions.createSnackBar(coordinatorLayout,"POST GCM KEY FAILED", "DISMISS", Snackbar.LENGTH_LONG, false);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        String exception = "[Exception in LoginFragment:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                        callBackExceptionListener(exception,false);
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In a forced login, the fields are filled from the arguments and performClick goes through
     * onClick to mLoginButtonClicked. Since a handshake is cached by then, that leads to the terms
     * dialog or postLoginRequest. Otherwise an empty version message only fills the fields again,
     * and a non-empty one offers the update dialog.
     */
    private void ProceedToLogin() {
        mLoginBtn.setText(getResources().getString(R.string.login_view_login));

        if(isForceLogin){
            mDriverId.setText(driverNumber);
            mCarId.setText(vehicleNumber);
            mPin.setText(driverPin);
            mLoginBtn.performClick();
            mLoginBtn.setEnabled(false);
            enableLoginButtonAfter();
            isForceLogin =false;
        }else {
            if (StaticDeclarations.handShakeResponse.getApplicationVersionMessage().equalsIgnoreCase("")) {
                checkPreviousLoginAndProceedToStartFragment();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // if app update available, then user will get cancel as well as download option
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the update still fills the login fields so the driver can
                        // continue with the installed version.
                        checkPreviousLoginAndProceedToStartFragment();
                    }
                });
                alertDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        proceedToDownloadNewVersionOfApp(StaticDeclarations.handShakeResponse.getSDAPPLINK());
                    }
                });

                alertDialog.setIcon(getResources().getDrawable(R.drawable.alert));
                alertDialog.setMessage(StaticDeclarations.handShakeResponse.getApplicationVersionMessage());
                try {
                    // The dialog is shown only if the server version is numerically higher than
                    // the installed one. For example, "2.5" against "2.4" shows it. A version that
                    // does not parse as a float throws, the exception is printed, and no dialog
                    // appears.
                    if (Float.parseFloat(StaticDeclarations.handShakeResponse.getSDAPPVersion()) > Float.parseFloat(BuildConfig.VERSION_NAME))
                        alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a positive result is processed. The order matters: fromJSon must fill the cached
     * handshake first, because initializeAppMode reads StaticDeclarations.handShakeResponse right
     * after. postGCMKeyToServerAfterHandShake runs last.
     */
    private void handShakeResponseWebReceived(JSONObject jsonResponse, int isSuccess)
    {
        if (isSuccess > 0)
        {
            try
            {
                HandShakeResponse.fromJSon(jsonResponse,exceptionListener);
                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, false);
                initializeAppMode();
                postGCMKeyToServerAfterHandShake();

            }
            catch (Exception e)
            {
                String exception = "[Exception in LoginFragment:handShakeResponseWebReceived] \n["+e.getLocalizedMessage()+"]";
                callBackExceptionListener(exception,false);
                e.printStackTrace();
            }
        }
    }

    /**
     * In secondary mode the switch is simply shown. In primary mode the switch is shown, and the
     * secondary endpoint is saved, only when both secondary hosts are non-blank. The port goes
     * through parseInt and then toString, so "05060" is stored as "5060". Those saved values are
     * what switchToSecondaryMode reads.
     */
    private void initializeAppMode() {
         if(StaticDeclarations.isSecondaryAppMode){
             switchAppMode.setVisibility(View.VISIBLE);
        }else {
             if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondarySDHS().trim().isEmpty() || StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondaryWebSDHS().trim().isEmpty()) {
                 switchAppMode.setVisibility(View.GONE);
             } else {
                 switchAppMode.setVisibility(View.VISIBLE);

                 String SDHS_IP = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondarySDHS();
                 String SDHS_API_IP = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondaryWebSDHS();
                 Integer SDHS_PORT = Integer.parseInt(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondaryPort());
                 String SECONDARY_COMP_NAME = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSecondaryCompanyName();

                 AppSharedPreferences.setString(getContext(),"SECONDARYSDHSIP",SDHS_IP);
                 AppSharedPreferences.setString(getContext(),"SECONDARYSDHSPORT",Integer.toString(SDHS_PORT));
                 AppSharedPreferences.setString(getContext(),"SECONDARYSERVERIP",SDHS_API_IP);
                 AppSharedPreferences.setString(getContext(),"SECONDARYCOMPANYNAME",SECONDARY_COMP_NAME);

             }
         }


    }

    /**
     * Sends service code 7 with a Long zero and then code 68 with no obj. If the first send
     * throws, the second is skipped, but the HTTP post below still runs. The post sends the device
     * ID and the current token, and its result returns as POST_GCM_REGISTERATION_KEY.
     */
    private void postGCMKeyToServerAfterHandShake(){

        try {
            Message msg1 = Message.obtain();
            msg1.what = 7;
            msg1.obj = Long.valueOf(0);
            messenger.send(msg1);

            Message msg = Message.obtain();
            msg.what = 68;
            messenger.send(msg);
        } catch (RemoteException e) {
            String exception= "[Exception in LoginFragment:initializeAppMode] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }

        // The button is disabled again, with a new 20-second timer, until the GCM key reply
        // re-enables it.
        mLoginBtn.setEnabled(false);
        enableLoginButtonAfter();
        Map<String, String> data = new HashMap<>();
        data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
        data.put("PMRegistrationKey", StaticFunctions.getRegisteredGCMToken(getActivity()));
        mhttpRequest.postHttp(StaticClasses.APIs.POST_GCM_REGISTERATION_KEY, data, false,AppConstants.RETRY_COUNT);
    }

    /**
     * A link ending in ".apk" (case-sensitive) is downloaded with DownloadFile. Any other link is
     * opened with ACTION_VIEW, and then the app quits.
     */
    private void proceedToDownloadNewVersionOfApp(String sdapplink) {
        if(sdapplink.endsWith(".apk"))
            new DownloadFile(getActivity(), this).execute(sdapplink);
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(sdapplink));
            startActivity(intent);
            ((MainActivity) getActivity()).quitApp(getContext());
        }
    }

    /**
     * On success, Driver.fromJson must fill StaticDeclarations.driver, which is read further down.
     * On failure, the server message stays in an indefinite snackbar, and its final argument is
     * set to true.
     */
    private void loginResponseRecieved(JSONObject jsonResponse, int isSuccess)
    {
        try
        {
            if (isSuccess > 0)
            {
                Driver.fromJson(jsonResponse,this);

                MainActivity.serviceObj.fetchCCProcessorsList();

                // The zone fields are assigned in order. A missing key throws at that point, so
                // the earlier fields keep their new values while the later ones do not. Auto zone
                // booking and zoneBookIn run only when all five keys are present. The
                // JSONException is caught here, so the login still completes.
                try {
                ZoneFragment.DRZBookedZone = jsonResponse.getString("DRZBOOKEDZONE");
                ZoneFragment.BookedStand = jsonResponse.getString("BOOKEDSTAND");
                ZoneFragment.AvlZone = jsonResponse.getString("AVLZONE");
                ZoneFragment.AVLZONERANK = jsonResponse.getInt("AVLZONERANK");
                ZoneFragment.STANDRANK = jsonResponse.getString("STANDRANK");
                ZoneFragment.isAutoZoneBooking = true;

                    StaticFunctions.zoneBookIn(context,messenger,"Zone","998","1");
                }catch (JSONException e){
                    String exception = "[Exception in LoginFragment:loginResponseRecieved:Intitialize Zone Parameters] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception,false);
                    e.printStackTrace();
                }


                Driver previousDriver = AppSharedPreferences.getDriverFromSharedPreferences(getContext(), this);
                if (previousDriver != null && previousDriver.getDriverNumber().equals(StaticDeclarations.driver.getDriverNumber()) && previousDriver.getVehicleNumber().equals(StaticDeclarations.driver.getVehicleNumber()))
                {
                }

                // The driver is saved together with the entered PIN.
                // checkPreviousLoginAndProceedToStartFragment later reads this saved driver to
                // fill the fields.
                AppSharedPreferences.setDriverToSharedPreferences(getActivity(), StaticDeclarations.driver,this, mPin.getText().toString());
                ((MainActivity)getActivity()).setupAppAfterLogin();
                ((MainActivity)getActivity()).getEmgButton().setVisibility(View.VISIBLE);

                StaticFunctions.appTextToSpeech(getString(R.string.login_Welcome) + " " + StaticDeclarations.handShakeResponse.getCOMPANYNAME());
                // A PortSip instance is created only when the handshake enables the asterisk
                // extension.
                if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableAsteriskExtension()) {
                    StaticDeclarations.portSip = new PortSip(getContext(),this, coordinatorLayout);
                }
                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, false);




                // Called last, because replacing this fragment ends its use for the rest of the
                // login flow.
                openSliderFragment();

            }
            else
            {
                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
            }
        }
        catch (Exception e)
        {
            String exception = "[Exception in LoginFragment:loginResponseRecieved] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever is in R.id.content with a new SliderFragment under its own tag, which
     * removes this login fragment.
     */
    private void openSliderFragment() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, SliderFragment.newInstance(null, false), SliderFragment.TAG)
                .commit();
    }

    /**
     * A saved driver fills the driver and car fields and moves focus to the PIN field. A mounted
     * vehicle from the handshake then overrides the car field and locks it. Otherwise the car
     * field gets the saved vehicle, or is blank, and is unlocked. Without a handshake, the car
     * field is left as the saved driver set it.
     */
    private void checkPreviousLoginAndProceedToStartFragment() {

        try {
            Driver d = AppSharedPreferences.getDriverFromSharedPreferences(getContext(), this);

            //Set Driver Number and carID
            if (null != d) {
                mPin.requestFocus();
                mDriverId.setText(d.getDriverNumber());
                mCarId.setText(d.getVehicleNumber());
            }

            // Setting mounted vehicle number to carID field.
            if (StaticDeclarations.handShakeResponse != null) {
                String mountedVehicle = StaticDeclarations.handShakeResponse.getMountedVehicleNo();
                if (!mountedVehicle.equalsIgnoreCase("0") && !mountedVehicle.trim().equalsIgnoreCase("")) {
                    mCarId.setText(mountedVehicle);
                    mCarId.setEnabled(false);
                } else {
                    mCarId.setText((d != null) ? d.getVehicleNumber() : "");
                    mCarId.setEnabled(true);
                }
            }
        }catch (Exception e){
            String exception = "[Exception in LoginFragment:checkPreviousLoginAndProceedToStartFragment] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // exceptionListener must be set before initializeUXVariables, because
        // handShakeResponseWebReceived passes it to HandShakeResponse.fromJSon.
        exceptionListener = this;
        initializeUXVariables(view);
        setListeners();
        try
        {
            // The arguments are read after the views exist. ProceedToLogin is reached only later,
            // through callbacks, so the forced login values are ready by then.
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                driverNumber = bundle.getString("driverNumber");
                vehicleNumber = bundle.getString("vehicleNumber");
                driverPin = bundle.getString("driverPin");
                isForceLogin = bundle.getBoolean("isForceLogin");
            }
        } catch(Exception e)
        {
            String exception = "[Exception in  LoginFragment:onViewCreated]\n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception,false);
            StaticFunctions.createSnackBar(coordinatorLayout, e.getLocalizedMessage(), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
            e.printStackTrace();
        }
    }

    /**
     * Every catch block in this class calls this with isHighPriority false. A new LocalExceptions
     * is created for each call.
     */
    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(),exceptionMessage,isHighPriority);
    }

    @Override
    public void GCMRegistrationResponseReceived() {
        // Runs the GCM check again once background registration finishes. This disables the button
        // and starts another 20-second timer.
        checkGCMAndPostHandShakeRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
