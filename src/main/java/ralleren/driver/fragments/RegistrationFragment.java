/*
 * Registration screen where a driver types an id and PIN that are sent, together with phone and
 * SIM details, to a background service through a Messenger. onStart looks up the service's
 * messenger, stores it in a field and sends message 200002 carrying this fragment, so the service
 * can call back through CallbackResponseListener. onStop sends 200003 through the same field. The
 * register button builds a string map and sends it as message 38. The service's reply arrives in
 * callbackResponseReceived, which moves to the UI thread and shows an alert dialog or a snackbar.
 * Caught exceptions go to LocalExceptions.
 */
package ralleren.driver.fragments;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment passes itself as msg.obj in its service messages, so the listener interfaces it
 * implements are how the service's replies and errors come back to it.
 */
public class RegistrationFragment extends Fragment implements View.OnClickListener,
        CallbackResponseListener, ExceptionListener {
    public static final String TAG = "REGISTRATIONFRAGMENT";
    private CoordinatorLayout mCoordinatorLayout;
    private EditText mDriverId, mPin;
    private Button mRegisterButton;
    /**
     * Set only in onStart, from the service, and it may stay null; onStop and
     * postRegistrationRequest both skip sending when it is null.
     */
    Messenger messenger;
    /**
     * Comes from the activity's view tree rather than from this fragment's layout, so it is only
     * usable while the activity holds that view.
     */
    private LinearLayout privateLogo;

    public static RegistrationFragment newInstance(Bundle bundle) {
        RegistrationFragment mRegistrationFragment = new RegistrationFragment();
        // With a null bundle no arguments are set at all, rather than an empty bundle being
        // attached.
        if (bundle != null)
            mRegistrationFragment.setArguments(bundle);
        return mRegistrationFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the explicit exposed and hidden states change the logo; any other value, such as
        // undefined, leaves its visibility as it was.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            //Hardware keyboard exposed
            privateLogo.setVisibility(View.GONE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            //Keyboard Hidden
            privateLogo.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_registration, container, false);
        initializeUXVariables(myFragmentView);
        setOnClickListeners();
        return myFragmentView;
    }


    // Set the click listeners
    private void setOnClickListeners() {
        mRegisterButton.setOnClickListener(this);
    }


    // initialize user experience variables
    private void initializeUXVariables(View myFragmentView) {
        RelativeLayout rlRegistrationFragment = (RelativeLayout) myFragmentView.findViewById(R.id.register_fragment_layout);
        // In secondary app mode the whole registration layout gets the secondary theme colour in
        // place of the layout's own background.
        if (StaticDeclarations.isSecondaryAppMode)
            rlRegistrationFragment.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        mDriverId = (EditText) myFragmentView.findViewById(R.id.REGISTRATION_VIEW_EDT_DRIVER_ID);
        mPin = (EditText) myFragmentView.findViewById(R.id.REGISTRATION_VIEW_EDT_PIN);
        mRegisterButton = (Button) myFragmentView.findViewById(R.id.REGISTRATION_VIEW_BTN_REGISTER);
        // Both lookups go through getActivity(), so these ids must exist in the host activity's
        // layout, and the title cast below requires the host to be MainActivity.
        privateLogo = (LinearLayout) getActivity().findViewById(R.id.REGISTRATION_VIEW_LOGO);
        mCoordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_registration));
    }

    @Override
    public void onStop() {
        try {
            // Pairs with the 200002 message sent in onStart, so the service stops delivering
            // callbacks to this fragment once it is no longer visible. It goes through the
            // messenger onStart found, and only when onStart found one.
            Message msg = Message.obtain();
            msg.what = 200003;
            msg.obj = this;
            if (messenger != null)
                messenger.send(msg);
        } catch (RemoteException e) {
            String exception = "[Exception in LoginFragment:onStop] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
        // The unregister message goes out before the superclass stops the fragment.
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Only the register button is handled; clicks from any other view id fall through the
        // switch and are ignored.
        switch (view.getId()) {
            case R.id.REGISTRATION_VIEW_BTN_REGISTER:
                // The keyboard is hidden before the request is built, so the user's view is clear
                // for the snackbar or dialog that follows.
                StaticFunctions.hideKeyboard(getActivity());
                postRegistrationRequest();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Nothing is sent unless the activity already holds the service object. When it does,
            // the field is overwritten with whatever messenger the service returns, which may be
            // null.
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                if (messenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 200002;
                    msg.obj = this;
                    messenger.send(msg);
                }
            }
        } catch (RemoteException e) {
            String exception = "[Exception in RegistrationFragment:onStart] \n["+e.getLocalizedMessage()+"]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    // post Registration Request
    private void postRegistrationRequest() {
        // The permission is checked before any device, phone number, operator or SIM value is
        // read. Without it no request is built and only a long snackbar is shown.
        if (StaticFunctions.isPermissionAvailable(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            Map<String, String> data = new HashMap<String, String>();
            // Both fields are sent as typed, with no trimming or validation, so empty input goes
            // to the service as empty strings.
            data.put("DriverNumber", mDriverId.getText().toString());
            data.put("PIN", mPin.getText().toString());
            data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
            data.put("Vendor", StaticFunctions.getDeviceManufacturer());
            data.put("Model", StaticFunctions.getDeviceModel());
            data.put("PhoneNumber", StaticFunctions.getTelephoneNumber(getActivity()));
            data.put("ServiceProvider", StaticFunctions.getNetworkOperatorName(getActivity()));
            data.put("SimSerialNumber", StaticFunctions.getSimSerialNumber(getActivity()));
            // The current date-time string from the helper is sent as the message tag.
            data.put("MsgTag",StaticFunctions.getDateTime());

            try {
                // If no messenger was found in onStart, the map is built and then discarded with
                // no message to the user.
                if(messenger!=null) {
                    Message msg = Message.obtain();
                    msg.what = 38;
                    msg.obj = data;
                    messenger.send(msg);
                }
            } catch (RemoteException e) {
                String exception = "[Exception in RegistrationFragment:onStart] \n["+e.getLocalizedMessage()+"]";
                callBackExceptionListener(exception, false);
                e.printStackTrace();
            }
        } else {
            StaticFunctions.createSnackBar(mCoordinatorLayout, "Cannot Process Registration without phone permissions", "DISMISS", Snackbar.LENGTH_LONG, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the fragment is attached, so the title is set only when it
        // becomes visible.
        if(isVisibleToUser)
            ((MainActivity)getActivity()).setTitle(getString(R.string.fragment_registration));
    }

    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int isSuccess) {
        // The reply is posted to the main thread because every branch touches views or shows
        // dialogs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replies for any other API are ignored.
                    if (apiCalled == StaticClasses.APIs.POST_REGISTER) {
                        // isSuccess above zero is treated as a success. It first clears the shared
                        // handshake response, then checks ResponseCode. For example, a reply with
                        // ResponseCode equal to SUCCESS shows the activation-required dialog,
                        // while any other code shows the server message in an indefinite snackbar.
                        if (isSuccess > 0) {
                            StaticDeclarations.handShakeResponse = null;
                            if(jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.SUCCESS){
                                StaticFunctions.createAlertDialog(getActivity(), getString(R.string.activation_required), jsonResponse.getString("responseMessage"), true);
                            }else {
                                StaticFunctions.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, false);
                            }
                        } else {
                            // When the call failed, the server message still goes to an indefinite
                            // snackbar, but the helper's last flag is passed as true instead of
                            // false.
                            StaticFunctions.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                        }

                    }
                } catch (JSONException e) {
                    // A reply missing responseMessage or holding a non-integer ResponseCode lands
                    // here, and the user sees nothing.
                    String exception = "[Exception in RegistrationFragment:callbackResponseReceived] \n["+e.getLocalizedMessage()+"]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        // isHighPriority is never used; every message is logged with the priority flag set to
        // false.
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
