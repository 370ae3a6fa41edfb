/*
 * Prompts the driver for the vehicle's new odometer reading and submits it through the location
 * service. When the view is created, the dialog becomes non-cancelable, both fields are prefilled
 * with the driver's stored mileage, and the fragment registers itself with the service messenger
 * as message 200002. Pressing OK validates the new reading, requires it to exceed the previous one
 * and sends it as message 200007. The result comes back through callbackResponseReceived: on
 * success it saves the mileage and closes the dialog; on failure it shows the server's message and
 * can adopt the mileage the server has on file.
 */
package ralleren.driver.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MileagePromptDialog extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {

    public static String TAG = "MILAGE_DIALOG";

    EditText ed_previous_mileage, ed_new_mileage;
    Button btn_mileage_ok;
    CoordinatorLayout coordinatorLayout;
    /**
     * Service messenger captured in onViewCreated. The OK handler reuses it, so registration and
     * submission go to the same target.
     */
    Messenger messenger;

    public static MileagePromptDialog newInstance(Bundle bundle) {
        MileagePromptDialog f = new MileagePromptDialog();
        if (bundle != null) {
            f.setArguments(bundle);
        }
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_milage, container, false);

        LinearLayout mileageDialogLayout = (LinearLayout) view.findViewById(R.id.mileage_dialog_layout);

        // Secondary app mode uses a flat theme color as the background; otherwise the manifest
        // item drawable is used.
        if (StaticDeclarations.isSecondaryAppMode) {
            mileageDialogLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        } else {
            mileageDialogLayout.setBackgroundResource(R.drawable.manifest_item_background);
        }
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable means back presses and outside touches do nothing. Within this class, the
        // dialog closes only after a successful update response.
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initializeUXVariables(v);
        if (MainActivity.serviceObj != null) {
            try {
                messenger = MainActivity.serviceObj.getmAVLMessenger();
                if (messenger != null) {
                    Message msg = Message.obtain();
                    // Message 200002 passes this fragment as msg.obj so the service can call back
                    // into it. messenger stays null if the service object is absent, and the OK
                    // handler then sends nothing.
                    msg.what = 200002;
                    msg.obj = this;
                    messenger.send(msg);
                }
            } catch (RemoteException e) {
                String exception = "[Exception in MileagePromptDialog:onViewCreated(Remote Exception)] \n[" + e.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                e.printStackTrace();
            }
        }
    }

    private void initializeUXVariables(View rootView) {
        ed_previous_mileage = (EditText) rootView.findViewById(R.id.ed_previous_mileage);
        ed_new_mileage = (EditText) rootView.findViewById(R.id.ed_new_mileage);

        /*Set MileageDetails*/
        ed_new_mileage.setText(StaticDeclarations.driver.getVehicleMilage());
        ed_previous_mileage.setText(StaticDeclarations.driver.getVehicleMilage());
        // Moves the cursor to the end of the prefilled value so the driver can edit from there.
        ed_new_mileage.setSelection(ed_new_mileage.getText().length());

        ed_new_mileage.setTypeface(StaticDeclarations.bit_8Font);
        ed_previous_mileage.setTypeface(StaticDeclarations.bit_8Font);

        //Set On Screen Keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the OK handler
        // does.
        imm.showSoftInput(ed_previous_mileage, InputMethodManager.SHOW_FORCED);
        /*Set OK Button*/

        btn_mileage_ok = (Button) rootView.findViewById(R.id.btn_mileage_ok);
        btn_mileage_ok.setOnClickListener(this);

        /*Set Coordinator Layout*/
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mileage_ok:


                //Hide Keyboard
                if (getActivity() != null && getView() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                // An empty field is caught here, and non-numeric text, such as a lone decimal
                // point, below.
                if (ed_new_mileage.getText().toString().equalsIgnoreCase("")) {
                    StaticFunctions.createSnackBar(coordinatorLayout, "Please Enter Some Numeric Value", "DISMISS", Snackbar.LENGTH_LONG, true);
                } else {
                    double newMileage, previousMileage;
                    try {
                        // Double.valueOf also accepts forms such as "1e3" and trims surrounding
                        // spaces, so " 12 " parses as 12.0.
                        newMileage = Double.valueOf(ed_new_mileage.getText().toString());
                        previousMileage = Double.valueOf(ed_previous_mileage.getText().toString());
                    } catch (NumberFormatException e) {
                        StaticFunctions.createSnackBar(coordinatorLayout, "Please Enter Some Numeric Value", "DISMISS", Snackbar.LENGTH_LONG, true);
                        return;
                    }
                    // Only a strictly higher reading is submitted: 1200.5 over 1200 is sent, but
                    // an equal or lower value does nothing and shows no message.
                    if (newMileage > previousMileage) {
                        // Disables OK for 2 seconds to block duplicate submissions. The executor
                        // shuts down once that has run; getActivity() can be null if the dialog
                        // has closed by then.
                        btn_mileage_ok.setEnabled(false);
                        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btn_mileage_ok.setEnabled(true);
                                    }
                                });

                            }
                        }, 2, TimeUnit.SECONDS);
                        scheduler.shutdown();
                        // EndMilage carries the text exactly as typed, not the parsed double, so
                        // "01250" is sent with its leading zero.
                        Map<String, String> data = new HashMap<>();
                        data.put("MsgTag", StaticFunctions.getDateTime());
                        data.put("DeviceNum", StaticFunctions.getDeviceID(getContext()));
                        data.put("EndMilage", ed_new_mileage.getText().toString());
                        try {
                            Message msg = Message.obtain();
                            msg.what = 200007;
                            msg.obj = data;
                            // With no messenger the message is skipped, yet the button is still
                            // locked for 2 seconds.
                            if (messenger != null)
                                messenger.send(msg);
                        } catch (RemoteException e) {
                            String exception = "[Exception in MileagePromptDialog:onClick(Remote Exception)] \n[" + e.getLocalizedMessage() + "]";
                            callBackExceptionListener(exception, false);
                            e.printStackTrace();
                        }
                    }
                }
        }
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
        try {
            // Only the mileage-update API is handled; responses for any other api id are ignored.
            // An isSuccess value above zero means the update succeeded.
            if (apiCalled == StaticClasses.APIs.UPDATE_VEHICLE_MILEAGE) {
                if (isSuccess > 0) {

                    // On success the entered text becomes both the saved "mVehicleMilage"
                    // preference and MainActivity.totalDistanceOdometer, so "1250" becomes 1250.0.
                    getDialog().dismiss();
                    AppSharedPreferences.setString(getContext(), "mVehicleMilage", ed_new_mileage.getText().toString());
                    MainActivity.totalDistanceOdometer = Double.valueOf(ed_new_mileage.getText().toString());

                } else {

                    // A FAILURE response code opens a separate plain dialog showing the server's
                    // responseMessage. Any other failure code only shows a snackbar with that
                    // message.
                    if (jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.FAILURE) {

                        final Dialog mileageFailureDialog = new Dialog(getActivity());
                        mileageFailureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mileageFailureDialog.setContentView(R.layout.alert_dialog_mileage_fail);

                        LinearLayout mileageFailureDialogLayoutBackground = (LinearLayout) mileageFailureDialog.findViewById(R.id.mileage_failed_dialog_layout);

                        if (StaticDeclarations.isSecondaryAppMode) {
                            mileageFailureDialogLayoutBackground.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
                        } else {
                            mileageFailureDialogLayoutBackground.setBackgroundResource(R.drawable.settings_layout);
                        }

                        Button btnOk = (Button) mileageFailureDialog.findViewById(R.id.btn_mileage_failed_ok);
                        TextView tvMileageErrorMsg = (TextView) mileageFailureDialog.findViewById(R.id.tv_vehicle_mileage_failure_message);

                        tvMileageErrorMsg.setText(jsonResponse.getString("responseMessage"));

                        mileageFailureDialog.show();

                        // The listener is attached after show(), which still works because taps
                        // come later. Pressing OK replaces the local mileage with the server's
                        // FileMileage, in both the preference and the odometer total, and this
                        // prompt stays open.
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    mileageFailureDialog.dismiss();
                                    AppSharedPreferences.setString(getContext(), "mVehicleMilage", jsonResponse.getString("FileMileage"));
                                    MainActivity.totalDistanceOdometer = Double.valueOf(jsonResponse.getString("FileMileage"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, true);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        // Logs the message through LocalExceptions against the host activity, with the priority
        // passed as false.
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }
}
