/*
 * Presents a trip manifest offer for the driver to accept or reject, and reports the answer to the
 * location service. onCreate reads the ManifestOffer from the arguments. onCreateView binds the
 * views, fills them from the offer and starts a timer that presses reject when the offer's
 * response window ends. Either button posts the chosen TripStatus through postManifestStatus as
 * message 33 on the service messenger, then closes the dialog. onDestroyView cancels the timer, so
 * a pending auto-reject lives only as long as the view.
 */
package ralleren.driver.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import ralleren.driver.models.ManifestOffer;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ManifestDialogFragment extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {

    ImageView iv_paratransit, iv_amb;
    Button btn_accept, btn_reject;
    TextView tv_manifestMsg, tv_pickUPZone, tv_dropOFFZone, tv_pickUPTime, tv_pickUPDate, tv_dropOFFTime, tv_dropOFFDate, tv_tripCount, tv_distance, tv_paratransit, tv_amb;
    CoordinatorLayout coordinatorLayout;
    private HttpVolleyRequests mhttpRequest;
    /**
     * Background timer that drives the auto-reject. It is created per view in onCreateView and
     * cancelled in onDestroyView.
     */
    private Timer autoRejectTimer;

    /**
     * The offer being shown and answered; its manifest number goes into every status post.
     */
    ManifestOffer offer;

    public static ManifestDialogFragment newInstance(Bundle bundle) {
        ManifestDialogFragment f = new ManifestDialogFragment();
        if (bundle != null) {
            f.setArguments(bundle);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a serializable ManifestOffer under "manifestOffer"; any other
        // stored type makes this cast throw ClassCastException.
        offer = (ManifestOffer) getArguments().getSerializable("manifestOffer");
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_manifest, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Touching outside dismisses the dialog without posting a status; the timer scheduled
        // below is cancelled with the view.
        getDialog().setCanceledOnTouchOutside(true);
        initializeUXVariables(rootView);
        setOnClickListeners();

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setValues();

        /****   Reject the offer automatically once its response time has run out  ***/
        autoRejectTimer = new Timer();
        // This task runs on the Timer's background thread. It returns early if the fragment is no
        // longer attached, and otherwise switches to the UI thread before touching any views.
        TimerTask autoRejectTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // performClick goes through onClick, so a timeout posts REJECTED exactly
                        // as a driver's tap would, and only then dismisses.
                        btn_reject.performClick();
                        ManifestDialogFragment.this.dismiss();
                    }
                });

            }
        };
        // getTCRThreadTimer is in seconds, e.g. 30 gives a 30000 ms delay. The timer is cancelled
        // when the dialog's view goes, so it cannot fire after the driver has answered.
        autoRejectTimer.schedule(autoRejectTask, offer.getTCRThreadTimer().longValue() * 1000L);


        return rootView;
    }

    /**
     * When the offer is null nothing is filled in, and the views keep their layout text.
     */
    private void setValues() {
        if(offer != null){
            tv_manifestMsg.setText(offer.getMessage());
            tv_pickUPZone.setText(offer.getPickUpZone());
            tv_dropOFFZone.setText(offer.getDropOffZone());

            // Dates show as a month abbreviation and day in the device's default locale, for
            // example "Mar 05". Times use the shared timeFormat instead.
            SimpleDateFormat date = new SimpleDateFormat("MMM dd");

            tv_pickUPTime.setText(StaticDeclarations.timeFormat.format(offer.getPickupDate()));
            tv_pickUPDate.setText(date.format(offer.getPickupDate()));
            tv_dropOFFTime.setText(StaticDeclarations.timeFormat.format(offer.getDropoffDate()));
            tv_dropOFFDate.setText(date.format(offer.getDropoffDate()));
            // The %d conversion needs an integer-typed value, so these getters must return whole
            // numbers; for example, 12 trips shows as "12".
            tv_tripCount.setText(String.format("%d", offer.getTotalNoOfTrip()));
            tv_distance.setText(String.format("%d",offer.getTotalDistMile()));
            tv_paratransit.setText(String.format("%d", offer.getMaxWC()));
            tv_amb.setText(String.format("%d", offer.getMaxAmbulatory()));
            // A non-zero capacity switches to the highlighted icon and a white count. Zero leaves
            // the layout's default icon and text color.
            if(offer.getMaxAmbulatory() != 0){
                iv_amb.setImageResource(R.drawable.ambulatory_2);
                tv_amb.setTextColor(Color.WHITE);
            }
            if(offer.getMaxWC() != 0){
                iv_paratransit.setImageResource(R.drawable.paratransit_2);
                tv_paratransit.setTextColor(Color.WHITE);
            }
        }
    }

    private void setOnClickListeners() {
        btn_accept.setOnClickListener(this);
        btn_reject.setOnClickListener(this);
    }

    private void initializeUXVariables(View rootView) {
        tv_manifestMsg = (TextView) rootView.findViewById(R.id.MANIFEST_MESSAGE_TXT);
        tv_pickUPZone = (TextView) rootView.findViewById(R.id.MANIFEST_PICKUP_ZONE);
        tv_dropOFFZone = (TextView) rootView.findViewById(R.id.MANIFEST_DROPOFF_ZONE);
        tv_pickUPTime = (TextView) rootView.findViewById(R.id.MANIFEST_PICKUP_TIME);
        tv_pickUPDate = (TextView) rootView.findViewById(R.id.MANIFEST_PICKUP_DATE);
        tv_dropOFFTime = (TextView) rootView.findViewById(R.id.MANIFEST_DROPOFF_TIME);
        tv_dropOFFDate = (TextView) rootView.findViewById(R.id.MANIFEST_DROPOFF_DATE);
        tv_tripCount = (TextView) rootView.findViewById(R.id.MANIFEST_TRIP_COUNT);
        tv_distance = (TextView) rootView.findViewById(R.id.MANIFEST_DISTANCE);
        tv_paratransit = (TextView) rootView.findViewById(R.id.MANIFEST_PARATRANSIT_TEXT);
        tv_amb = (TextView) rootView.findViewById(R.id.MANIFEST_AMB_TEXT);
        iv_amb = (ImageView) rootView.findViewById(R.id.MANIFEST_AMB_IV);
        iv_paratransit = (ImageView) rootView.findViewById(R.id.MANIFEST_PARATRANSIT_IV);
        btn_accept = (Button) rootView.findViewById(R.id.MANIFEST_ACCEPT_BTN);
        btn_reject = (Button) rootView.findViewById(R.id.MANIFEST_REJECT_BTN);

        // This lookup goes through the host activity rather than the dialog, because the
        // coordinator layout belongs to the activity's view tree.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops any pending auto-reject. Without it, the task could later click
        // the reject button of a discarded view and post a second status after the driver has
        // already answered.
        autoRejectTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {

        // Each branch posts its status before dismissing, because the post reads getActivity() and
        // getContext() for the device id and the stored GPS position.
        switch (v.getId()) {
            case R.id.MANIFEST_REJECT_BTN:
                postManifestStatus(StaticClasses.TripStatus.REJECTED.toString());
                getDialog().dismiss();
                break;

            case R.id.MANIFEST_ACCEPT_BTN:
                postManifestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                getDialog().dismiss();

                break;
        }
    }


    /**
     * Builds the status payload: a timestamp tag, the device id, the manifest number, the status
     * and the last stored GPS position. Latitude or longitude that was never saved is sent as 0.0.
     * The payload goes to the service messenger as message 33 only when MainActivity.serviceObj
     * exists; otherwise nothing is sent.
     */
    private void postManifestStatus(String tripStatus) {
        Map<String, String> data = new HashMap<>();
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
        data.put("ManifestNo", offer.getManifestNumber());
        data.put("TripStatus", tripStatus);
        data.put("Latitude", AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0).toString());
        data.put("Longitude", AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0).toString());
        if (MainActivity.serviceObj != null) {
            try {
                Message msg = Message.obtain();
                msg.what = 33;
                msg.obj = data;
                MainActivity.serviceObj.getmAVLMessenger().send(msg);
            } catch (Exception e) {
                // Send failures are logged as low priority through callBackExceptionListener
                // instead of being rethrown, so the caller still goes on to dismiss the dialog.
                String exception = "[Exception in ManifestDialogFragment:postManifestStatus] \n[" + e.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {

    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        // Hands the message and its priority to LocalExceptions, which logs it against the host
        // activity.
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, isHighPriority);
    }
}
