/*
 * Collects a customer phone number and sends a share request for the signed-in driver through a
 * Messenger taken from the running service held by MainActivity. In onStart the fragment fetches
 * that messenger and sends itself in a message with code 200002, and in onStop it sends itself
 * again with code 200003; between the two, the Share button sends the request data with code
 * 200008. The reply arrives through callbackResponseReceived, which shows the response text and
 * closes the dialog, while messenger failures are logged through LocalExceptions.
 */
package ralleren.driver.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {

    Button btn_cancel, btn_Share;

    // Declaration Messenger
    Messenger messenger;

    // Coordinator Layout
    private CoordinatorLayout coordinatorLayout;


    EditText et_PhoneNumber;

    public static ShareDialogFragment newInstance(Bundle bundle) {

        ShareDialogFragment f = new ShareDialogFragment();

        if (bundle != null) {

            f.setArguments(bundle);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_app, container, false);
    }


    /*
     * View Created
      */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // Drops the title and makes the window transparent so only the inflated layout shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Initialize User Interface Variables
        initializeUXVariables(v);

        // Set on click listeners for button clicks
        setOnClickListeners();
    }


    /*
     * Set button on click listeners
     */
    private void setOnClickListeners() {

        btn_Share.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }


    /*
     * Initialize User Interface Variables
     */
    private void initializeUXVariables(View rootView) {
        et_PhoneNumber = (EditText) rootView.findViewById(R.id.et_PhoneNumber);

        // Looked up in the activity's view tree rather than the dialog's, so it is null when the
        // activity layout lacks that id.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        btn_cancel = (Button) rootView.findViewById(R.id.btnCancel);
        btn_Share = (Button) rootView.findViewById(R.id.btnShare);


    }


    /*
     * On button clicked
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnCancel:
                cancelButtonClicked();
                break;

            case R.id.btnShare:
                doneButtonClicked();
                break;

        }
    }


    /*
     * On Stop
     */
    @Override
    public void onStop() {

        // Sends this fragment with code 200003 before the normal stop, only if a messenger was
        // obtained; a RemoteException is logged and the stop still completes.
        try {

            if (messenger != null) {
                Message msg = Message.obtain();
                msg.what = 200003;
                msg.obj = this;

                messenger.send(msg);
            }

        } catch (RemoteException e) {
            String exception = "[Exception in ShareDialogFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

        super.onStop();
    }


    /*
     * On Start
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps the keyboard visible and lets the activity window resize, so the phone field is
        // ready for typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Without a service object the messenger is not fetched, and with no messenger the Share
        // button sends nothing.
        if (MainActivity.serviceObj != null) {

            try {

                messenger = MainActivity.serviceObj.getmAVLMessenger();

                if (messenger != null) {

                    Message msg2 = Message.obtain();
                    msg2.what = 200002;
                    msg2.obj = this;

                    messenger.send(msg2);
                }

            } catch (RemoteException e) {
                String exception = "[Exception in ShareDialogFragment:onStart] \n[" + e.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                e.printStackTrace();
            }
        }
    }


    /*
     * Done button clicked
     */
    private void doneButtonClicked() {
        // Dashes are stripped before the check, so "555-0100" becomes "5550100"; empty input and a
        // string of nine zeros get a field error instead.
        String custPhone = et_PhoneNumber.getText().toString().replace("-","");
        if (!custPhone.equalsIgnoreCase("") && !custPhone.equalsIgnoreCase("000000000")) {
            Map<String, String> data = new HashMap<>();
            // StaticDeclarations.driver must be non-null here, because its driver number is read
            // without a check.
            data.put("promotornumber", StaticDeclarations.driver.getDriverNumber());
            data.put("customerno", custPhone);
            data.put("promotortype", "1");


            try {

                if (messenger != null) {

                    Message msg2 = Message.obtain();
                    msg2.what = 200008;
                    msg2.obj = data;
                    // Share is disabled before sending so that repeated taps cannot send again,
                    // and it is re-enabled only if the send throws; with a null messenger nothing
                    // is sent and the button stays enabled.
                    btn_Share.setEnabled(false);
                    messenger.send(msg2);

                }

            } catch (RemoteException e) {
                btn_Share.setEnabled(true);
                String exception = "[Exception in ShareDialogFragment:doneButtonClicked] \n[" + e.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                e.printStackTrace();
            }

        } else {
            et_PhoneNumber.setError("Please Input Phone Number");
        }

    }


    /*
     * Cancel button clicked
     */

    private void cancelButtonClicked() {

        getDialog().dismiss();
    }

    /*
    * CallBack Response Listener
    */
    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {

        try {

            // An error reply has no InvitationSent and carries its text as responseMessage
            String message = jsonResponse.has("ResponseMessage") ? jsonResponse.getString("ResponseMessage") : jsonResponse.getString("responseMessage");


            // If neither key spelling holds a message, getString throws JSONException, which is
            // caught and leaves the dialog open. A positive isSuccess shows the toast only when
            // InvitationSent is present, while a failure always shows it; every reply that parses
            // ends with the dialog dismissed.
            if (isSuccess > 0) {

                if (jsonResponse.has("InvitationSent")) {
                    StaticFunctions.showToast(getContext(), message, Toast.LENGTH_LONG);
                    getDialog().dismiss();
                }
            } else {


                StaticFunctions.showToast(getContext(), message, Toast.LENGTH_LONG);

            }


            getDialog().dismiss();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the text through LocalExceptions, always passing false as the last argument whatever
     * isHighPriority is.
     */
    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);

    }


}
