/*
 * Shows one trip to the driver and moves it through its statuses: accepted, in route, at location,
 * call-out or no-show request, picked up and dropped. The trip is kept in a static field that
 * newInstance sets, and setValues writes it into the views once onCreateView has bound them.
 * onResume checks the trip again against the shared trip list and may leave the screen. Most trip
 * actions first check the distance to the pickup or drop point, then call a perform method that
 * changes the status locally and posts it through MainActivity; server answers come back through
 * callbackResponseReceived.
 */
package ralleren.driver.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import ralleren.driver.BuildConfig;
import ralleren.driver.FloatingImage;
import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.Softmeter;
import ralleren.driver.adapters.ExtrasListAdapter;
import ralleren.driver.classes.ExtrasItem;
import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.dialogs.TripReceiptAfterPaymentDialogFragment;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.Trip;
import ralleren.driver.services.MiniAVLService;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the response and exception listener for its own HttpVolleyRequests instance. It is also
 * the single click listener for the navigation, call-out, no-show and trip action views, and
 * onClick tells them apart by view id.
 */
@SuppressWarnings("ALL")
public class TripDetailsFragment extends Fragment implements CallbackResponseListener, ExceptionListener, View.OnClickListener {

    /**
     * Request code passed with the navigation intents. onActivityResult only forwards to the
     * superclass, so no result is acted on here.
     */
    private static final int GOOGLE_MAP_REQ_CODE = 100;
    /**
     * Written to StaticDeclarations.fragmentInView on resume. A payment-required response opens
     * the receipt only while fragmentInView still equals this value.
     */
    public static final String TAG = "TRIPDETAILSFRAGMENT";
    /**
     * Holds the instance that newInstance created most recently. FloatingImage and
     * meterOnClickEvent receive this static reference, not necessarily the instance that is
     * running the code.
     */
    public static TripDetailsFragment fragment;

    /**
     * Hidden while the views are bound and shown by setValues, so no half-filled details appear
     * before a trip is bound.
     */
    RelativeLayout TripDetails_ViewLayout;

    ImageView TRIPDETAIL_ITEM_PARATRANSIT_IV,
            TRIPDETAIL_ITEM_AMB_IV,
            TRIPDETAIL_ITEM_AIRPORT_IV;
    TextView TRIPDETAIL_ITEM_PARATRANSIT_TEXT,
            TRIPDETAIL_ITEM_AMB_TEXT;
    /**
     * The stand receipt button is shown only for stand trips in the IRTPU or ATLOCATION status,
     * and the call-out, no-show and at-location actions hide it again.
     */
    Button btnNoShow, btnCallOut, btnStandRecipt;
    /**
     * Its label also serves as state. The long click and the passenger icons open the passenger
     * dialog only while it reads the pick-up string.
     */
    public Button btnTripActions;
    ImageView btnPickUpNavigate, btnDropOffNavigate, tripDetail_Status;
    TextView tvConfirmationNumber,
            tvCustomerName,
            tvCustomerPhone,
            tvServiceID,
            tv_puRemarks,
            tv_doRemarks,
            tripdetail_fare,
            tripdetail_distance,
            tripdetail_pu_poi,
            tripdetail_do_poi,
            tripdetail_pu_unit,
            tripdetail_do_unit,
            tripdetail_funding_source,
            tripdetail_copay_value,
            tripdetail_payment_type;


    TextView tvDropOffAddress;
    TextView tvTripDateTime, tvPickUpAddress;
    private CoordinatorLayout coordinatorLayout;

    LinearLayout tripdetail_noshow_ll, tripdetail_callout_ll, layout_serviceID, layout_Copay, layout_fundingSource, layout_Payment_type;
    RelativeLayout tripdetail_layout;
    /**
     * Shared by every instance. onResume creates it only while it is null, and onDestroy destroys
     * it and sets it back to null.
     */
    public static FloatingImage floatingImage = null;

    /**
     * Static, so every instance shares one trip. newInstance, setValues, the trip-list lookup in
     * onResume, the fare callback and the response handlers all replace it.
     */
    static Trip tripItem;

    public static double floatingExtra = 0;

    /**
     * Created in initializeUXVariables with this fragment as both the response and the exception
     * listener. onStop cancels its tagged requests.
     */
    HttpVolleyRequests mhttpRequest;
    Messenger messenger;

    public boolean isTripUpdate = false;

    /**
     * No arguments Bundle is used. The trip lives only in the static field, so a recreated
     * fragment sees whichever trip was set last.
     */
    public static TripDetailsFragment newInstance(Trip tripItem1) {
        fragment = new TripDetailsFragment();
        tripItem = tripItem1;
        return fragment;
    }

    /**
     * Runs in two guarded stages. First it attaches the softmeter for this trip and may start the
     * floating meter. Then it reloads the trip from the shared list and may leave the screen. If
     * the trip is picked up, it also restores or records the pickup point and odometer.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Becomes true only when the trip list contains this service ID. If it stays false, the
        // screen is closed.
        boolean itemFound = false;

        try {
            // The softmeter map is keyed by the service ID as a string. When the map is empty,
            // Trip.softmeter keeps whatever value it already had.
            if (Trip.softMeterTripList.size() > 0) {
                Trip.softmeter = Trip.softMeterTripList.get(String.valueOf(tripItem.getServiceID()));
            }

            // The floating meter is considered only when a softmeter exists and the trip is not
            // NOSHOW, CANCELLED or DROPPED. These status comparisons are case-sensitive.
            if (Trip.softmeter != null &&
                    !tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.NOSHOW.toString()) &&
                    !tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.CANCELLED.toString()) &&
                    !tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.DROPPED.toString())) {
                // An empty SoftmeterAutoStartup value leaves the decision to the handshake setting
                // alone. The value "true" needs the handshake setting as well, and any other value
                // never creates the floating image.
                if (StaticDeclarations.SoftmeterAutoStartup.equalsIgnoreCase("")) {
                    if (floatingImage == null && StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup())
                        floatingImage = new FloatingImage(fragment, Trip.softmeter, tripItem, Trip.softmeter.initialExtra);
                } else if (floatingImage == null && StaticDeclarations.SoftmeterAutoStartup.equalsIgnoreCase("true")
                        && StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup()) {
                    floatingImage = new FloatingImage(fragment, Trip.softmeter, tripItem, Trip.softmeter.initialExtra);
                }
            }

            // Registers a fare callback on the softmeter each time the screen resumes. The body is
            // posted to the activity's UI thread because it changes text views.
            Trip.softmeter.setFareUpdateCallback(new Softmeter.FareUpdateCallback() {
                @Override
                public void onFareChanged(int _tripNumber, double _fare, double _tripTotalDistance, final double _tripTotalTime) {
                    StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (tripItem == null && tripItem.getServiceID().equals(_tripNumber)) {
                                    int TripIndex = StaticDeclarations.inProgressTripList.indexOf(_tripNumber);
                                    if (TripIndex > -1)
                                        tripItem = StaticDeclarations.inProgressTripList.get(TripIndex);
                                }
                                // Updates only when the callback's trip number matches this trip.
                                // The shared Distance and tripTotalTime fields and the trip's
                                // actual fare take the raw values.
                                if (tripItem != null && tripItem.getServiceID().equals(_tripNumber)) {
                                    Trip.Distance = _tripTotalDistance;
                                    Trip.tripTotalTime = _tripTotalTime;
                                    tripItem.setActualFare(_fare);
                                    // A flat-fare trip shows the flat softmeter fare string.
                                    // Otherwise the metered fare is formatted with two decimals,
                                    // so 12.347 becomes "12.35".
                                    if (tripItem.chargeFlatFare)
                                        Trip.MeterFare = Trip.flatFare_softMeter;
                                    else
                                        Trip.MeterFare = String.format(Locale.US, "%.2f", _fare);

                                    if (floatingImage != null) {
                                        // The unit setting is compared without regard to case.
                                        // "mile" or "estimated_Distance" gives a "Mi" suffix and
                                        // every other value gives "Km", so 3.456 shows as "3.46Mi"
                                        // or "3.46Km". Time is always shown in minutes.
                                        if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("estimated_Distance")
                                                ||
                                                StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile")){
                                            floatingImage.softMeterdistance.setText(String.format(Locale.US, "%.2f", _tripTotalDistance) + "Mi");
                                            floatingImage.softMetertime.setText(String.format(Locale.US, "%.2f", _tripTotalTime) + "min");


                                        }else {
                                            floatingImage.softMeterdistance.setText(String.format(Locale.US, "%.2f", _tripTotalDistance) + "Km");
                                            floatingImage.softMetertime.setText(String.format(Locale.US, "%.2f", _tripTotalTime) + "min");
                                        }

                                        // The floating meter also receives the raw, unrounded
                                        // fare, distance and time for its own display.
                                        floatingImage.updateFareInfo(_fare, _tripTotalDistance, _tripTotalTime);
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                String exception = "[Exception in TripDetailsFragment:onResume] \n[" + e1.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                return;
            }
        }

        try {
            // A false flag is consumed here. It is set back to true and the no-show button is
            // enabled again.
            if (!StaticDeclarations.IS_NOSHOW_APPROVED) {
                StaticDeclarations.IS_NOSHOW_APPROVED = true;
                btnNoShow.setEnabled(true);
            }
            // Replaces tripItem with the matching object from the shared list, so later status
            // changes go to the object the list holds. The loop does not break, so the last match
            // wins. A NOSHOW status leaves the screen at once.
            if (TripListFragment.tripArrayListOriginal != null) {
                for (int i = 0; i < TripListFragment.tripArrayListOriginal.size(); i++) {
                    if (tripItem.getServiceID().equals(TripListFragment.tripArrayListOriginal.get(i).getServiceID())) {
                        itemFound = true;
                        tripItem = TripListFragment.tripArrayListOriginal.get(i);
                        if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString())) {
                            getActivity().onBackPressed();
                            return;
                        }
                    }
                }

            }

            // Stops if the fragment has been detached, because getString and getActivity are
            // needed below.
            if (!isAdded())
                return;

            // A trip missing from the list, or one whose status is CANCELLED, closes the details
            // screen.
            if (!itemFound || tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString())) {
                getActivity().onBackPressed();
                return;
            } else {
                ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_trip_detail));
                StaticDeclarations.fragmentInView = TripDetailsFragment.TAG;
                // Keeps the pickup point fixed across resumes. If the local database already holds
                // PU_LAT for this service ID, the stored point and odometer are reused. Otherwise
                // the last stored GPS position and odometer, each 0.0 when absent, are used and
                // saved as the pickup data.
                if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                    Double lat = AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0),
                            lon = AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0),
                            odometer = AppSharedPreferences.getDouble(getActivity(), "ODOMETERVALUE", 0.0);

                    Map<String, Double> data = StaticDeclarations.dbHandler.getPUData(tripItem.getServiceID());

                    if (data.containsKey("PU_LAT")) {
                        tripItem.setReqPickupLatitude(data.get("PU_LAT"));
                        tripItem.setReqPickupLongitude(data.get("PU_LONG"));
                        tripItem.setActualPickupLatitude(data.get("PU_LAT"));
                        tripItem.setActualPickupLongitude(data.get("PU_LONG"));
                        tripItem.setPUOdometer(data.get("PU_ODO_METER"));
                        tripItem.setDOOdometer(0.0);
                    } else {
                        tripItem.setReqPickupLatitude(lat);
                        tripItem.setReqPickupLongitude(lon);
                        tripItem.setActualPickupLatitude(lat);
                        tripItem.setActualPickupLongitude(lon);
                        tripItem.setPUOdometer(odometer);
                        tripItem.setDOOdometer(0.0);
                        StaticDeclarations.dbHandler.addPUData(tripItem.getServiceID(), odometer, lat, lon, StaticDeclarations.softMeterFare);
                    }

                    // Picks the class of service whose ID matches the trip. There is no break, so
                    // the last match in the list becomes current.
                    for (int i = 0; i < StaticDeclarations.classOfServiceRates.size(); i++) {
                        if (StaticDeclarations.classOfServiceRates.get(i).getiClassofServiceID() == tripItem.getClassOfServiceID()) {
                            StaticDeclarations.currentClassOfService = StaticDeclarations.classOfServiceRates.get(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            String exception = "[Exception in TripDetailsFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }

    /**
     * The flag is cleared before the superclass call.
     */
    @Override
    public void onStart() {
        isTripUpdate = false;
        super.onStart();
        try {
            // Sets the global context that the softmeter fare callback uses to reach the UI
            // thread.
            StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT = getActivity();
            // Only when the AVL service object exists, this fragment is sent to the service's
            // messenger with code 200002. onStop sends code 200003 with the same object.
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                Message msg = Message.obtain();
                msg.what = 200002;
                msg.obj = this;
                messenger.send(msg);
            }
        } catch (Exception e) {
            String exception = "[Exception in TripDetailsFragment:onStart] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }

    /**
     * Cancels pending HTTP requests before messaging the service. Only a RemoteException from the
     * send is caught and logged.
     */
    @Override
    public void onStop() {
        try {
            mhttpRequest.cancelRequestsOfTag();
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                Message msg = Message.obtain();
                msg.what = 200003;
                msg.obj = this;
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            String exception = "[Exception in TripDetailsFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_detail, container, false);

        // Binding must happen here, because onViewCreated calls setValues right after this method
        // and setValues dereferences every view field.
        initializeUXVariables(view);

        return view;
    }

    /**
     * Fills the views from the static trip. When no trip is set, setValues returns at once and the
     * detail layout stays hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setValues(tripItem);
    }

    /**
     * Called at the end of each setValues pass. All five views share this fragment's onClick,
     * which dispatches on the view id.
     */
    private void setOnClickListeners() {
        btnPickUpNavigate.setOnClickListener(this);
        btnDropOffNavigate.setOnClickListener(this);
        btnCallOut.setOnClickListener(this);
        btnNoShow.setOnClickListener(this);
        btnTripActions.setOnClickListener(this);
    }

    /**
     * Looks up every view that setValues and the action methods later use, and creates the HTTP
     * helper.
     */
    private void initializeUXVariables(View v) {

        RelativeLayout trip_detail_rLayout = (RelativeLayout) v.findViewById(R.id.fragment_trip_detail_rLayout);
        tvConfirmationNumber = (TextView) v.findViewById(R.id.TripDetails_ConfirmationNoValue);
        tvServiceID = (TextView) v.findViewById(R.id.TripDetails_ServiceIDValue);
        tvCustomerName = (TextView) v.findViewById(R.id.TripDetails_CustomerName);
        tvCustomerPhone = (TextView) v.findViewById(R.id.TripDetails_CustomerPhone);
        tv_puRemarks = (TextView) v.findViewById(R.id.pu_remarks);
        tv_doRemarks = (TextView) v.findViewById(R.id.do_remarks);
        tvPickUpAddress = (TextView) v.findViewById(R.id.TripDetails_PickUpAddress);
        // The drop-off address view in the layout is an EditText, held here as a TextView.
        tvDropOffAddress = (EditText) v.findViewById(R.id.TripDetails_DropOffAddress);

        tripdetail_payment_type = (TextView) v.findViewById(R.id.TripDetails_PaymentType);
        tripdetail_funding_source = (TextView) v.findViewById(R.id.TripDetails_fundingSource);
        tripdetail_copay_value = (TextView) v.findViewById(R.id.TripDetail_CopayValue);

        tvTripDateTime = (TextView) v.findViewById(R.id.TripDetails_PU_time);
        tripdetail_fare = (TextView) v.findViewById(R.id.tripdetail_fare);
        tripdetail_distance = (TextView) v.findViewById(R.id.tripdetail_distance);
        tripdetail_pu_poi = (TextView) v.findViewById(R.id.tripdetail_pu_poi);
        tripdetail_pu_unit = (TextView) v.findViewById(R.id.tripdetail_pu_unit);
        tripdetail_do_unit = (TextView) v.findViewById(R.id.tripdetail_do_unit);
        tripdetail_do_poi = (TextView) v.findViewById(R.id.tripdetail_do_poi);

        TRIPDETAIL_ITEM_PARATRANSIT_TEXT = (TextView) v.findViewById(R.id.TRIPDETAIL_ITEM_PARATRANSIT_TEXT);
        TRIPDETAIL_ITEM_AMB_TEXT = (TextView) v.findViewById(R.id.TRIPDETAIL_ITEM_AMB_TEXT);

        TRIPDETAIL_ITEM_AIRPORT_IV = (ImageView) v.findViewById(R.id.TRIPDETAIL_ITEM_AIRPORT_IV);
        TRIPDETAIL_ITEM_AMB_IV = (ImageView) v.findViewById(R.id.TRIPDETAIL_ITEM_AMB_IV);
        TRIPDETAIL_ITEM_PARATRANSIT_IV = (ImageView) v.findViewById(R.id.TRIPDETAIL_ITEM_PARATRANSIT_IV);

        tripdetail_noshow_ll = (LinearLayout) v.findViewById(R.id.tripdetail_ll_nosohw);
        tripdetail_callout_ll = (LinearLayout) v.findViewById(R.id.tripdetail_ll_callout);

        layout_serviceID = (LinearLayout) v.findViewById(R.id.layout_serviceID);
        layout_Copay = (LinearLayout) v.findViewById(R.id.layout_Copay);
        layout_fundingSource = (LinearLayout) v.findViewById(R.id.layout_fundingSource);
        layout_Payment_type = (LinearLayout) v.findViewById(R.id.layout_Payment_type);

        tripdetail_layout = (RelativeLayout) v.findViewById(R.id.tripdetail_layout);

        btnPickUpNavigate = (ImageView) v.findViewById(R.id.TripDetails_PickUpNavigate_Button);
        btnDropOffNavigate = (ImageView) v.findViewById(R.id.TripDetails_DropOffNavigate_Button);
        tripDetail_Status = (ImageView) v.findViewById(R.id.TripDetails_status);

        btnCallOut = (Button) v.findViewById(R.id.TripDetails_CallOut_Button);
        btnNoShow = (Button) v.findViewById(R.id.TripDetails_NoShow_Button);
        btnStandRecipt = (Button) v.findViewById(R.id.TripDetails_Stand_Receipt_Button);
        btnTripActions = (Button) v.findViewById(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);

        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        // The coordinator is looked up in the activity, not in this view, so snackbars attach to
        // the main screen.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);

        TripDetails_ViewLayout = (RelativeLayout) v.findViewById(R.id.TripDetails_ViewLayout);
        // The details stay hidden until setValues shows them.
        TripDetails_ViewLayout.setVisibility(View.GONE);

        tvServiceID.setVisibility(View.VISIBLE);

        // The secondary app mode uses a flat colour, and the normal mode uses the list item
        // drawable.
        if (StaticDeclarations.isSecondaryAppMode)
            trip_detail_rLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_transparent_color));
        else
            trip_detail_rLayout.setBackgroundResource(R.drawable.list_item_background);
    }

    /**
     * Returns without change when given null. Every view is first made visible and then hidden
     * according to the settings and the trip. This order matters because setValues runs again
     * after the passenger dialog and after server responses, and a row hidden for an earlier state
     * must be shown again. Enabled states are not reset here; only the switch below sets them.
     */
    public void setValues(Trip _ti) {

        if (_ti == null)
            return;
        tripItem = _ti;

        tripdetail_noshow_ll.setVisibility(View.VISIBLE);
        tripdetail_pu_poi.setVisibility(View.VISIBLE);

        tvConfirmationNumber.setVisibility(View.VISIBLE);
        tvServiceID.setVisibility(View.VISIBLE);
        tvCustomerName.setVisibility(View.VISIBLE);
        tvCustomerPhone.setVisibility(View.VISIBLE);
        tvPickUpAddress.setVisibility(View.VISIBLE);
        tv_puRemarks.setVisibility(View.VISIBLE);
        tv_doRemarks.setVisibility(View.VISIBLE);
        tvDropOffAddress.setVisibility(View.VISIBLE);
        tvTripDateTime.setVisibility(View.VISIBLE);
        tripdetail_payment_type.setVisibility(View.VISIBLE);
        tripdetail_copay_value.setVisibility(View.VISIBLE);
        tripdetail_fare.setVisibility(View.VISIBLE);
        tripdetail_distance.setVisibility(View.VISIBLE);
        tripdetail_pu_poi.setVisibility(View.VISIBLE);
        tripdetail_pu_unit.setVisibility(View.VISIBLE);
        tripdetail_do_unit.setVisibility(View.VISIBLE);
        tripdetail_do_poi.setVisibility(View.VISIBLE);


        TRIPDETAIL_ITEM_PARATRANSIT_TEXT.setVisibility(View.VISIBLE);
        TRIPDETAIL_ITEM_AMB_TEXT.setVisibility(View.VISIBLE);

        TRIPDETAIL_ITEM_AIRPORT_IV.setVisibility(View.VISIBLE);
        TRIPDETAIL_ITEM_AMB_IV.setVisibility(View.VISIBLE);
        TRIPDETAIL_ITEM_PARATRANSIT_IV.setVisibility(View.VISIBLE);

        btnPickUpNavigate.setVisibility(View.VISIBLE);
        btnDropOffNavigate.setVisibility(View.VISIBLE);
        tripDetail_Status.setVisibility(View.VISIBLE);

        btnCallOut.setVisibility(View.VISIBLE);
        btnNoShow.setVisibility(View.VISIBLE);
        btnTripActions.setVisibility(View.VISIBLE);
        TripDetails_ViewLayout.setVisibility(View.VISIBLE);
        tripdetail_noshow_ll.setVisibility(View.VISIBLE);
        tripdetail_callout_ll.setVisibility(View.VISIBLE);
        layout_serviceID.setVisibility(View.VISIBLE);
        layout_Copay.setVisibility(View.VISIBLE);
        layout_fundingSource.setVisibility(View.VISIBLE);
        layout_Payment_type.setVisibility(View.VISIBLE);
        tripdetail_layout.setVisibility(View.VISIBLE);


        // The flavour check is always false in this build ("mats"), so only the server
        // address decides this. HLOT zones show an offer dialog instead of the stand receipt.
        if ((AppConstants.SDHS_IP.contains("atsleo") || BuildConfig.FLAVOR.equals("ats")) &&
                (( tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString())) ||
                        (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString())))) {
            // Reached only for IRTPU or ATLOCATION trips. An HLOT zone shows its offer dialog on
            // every pass through this method and never shows the receipt button.
            if (tripItem.getPZONE().equalsIgnoreCase("HLOT"))
                showHlotAlertDialog();
            else if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDShowDetailStandReceipt()) {
                // The stand receipt dialog opens right away as well as making the button visible.
                btnStandRecipt.setVisibility(View.VISIBLE);
                standAssignmentReceipt(tripItem);
            }

        } else
            btnStandRecipt.setVisibility(View.GONE);

        // An empty point-of-interest name hides that line, for pickup and drop alike.
        if (tripItem.getPickupPOIName().equalsIgnoreCase(""))
            tripdetail_pu_poi.setVisibility(View.GONE);

        if (tripItem.getDropPOIName().equalsIgnoreCase(""))
            tripdetail_do_poi.setVisibility(View.GONE);

        // Each handshake switch here can only hide a row made visible above. Copay visibility
        // depends on the trip, not on the settings.
        if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDShowPUDateTimeOnTripDetail()) {
            tvTripDateTime.setVisibility(View.GONE);
        }

        if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDShowServiceID()) {
            layout_serviceID.setVisibility(View.GONE);
        }

        if (!tripItem.bCopayAllowed()) {
            layout_Copay.setVisibility(View.GONE);
        }

        if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowSDFundingSourceOnTripDetail()) {
            layout_fundingSource.setVisibility(View.GONE);
        }

        if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowSDPaymentTypeOnTripDetail()) {
            layout_Payment_type.setVisibility(View.GONE);
        }

        if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowSDApartmentOnTripDetail()) {
            tripdetail_pu_unit.setVisibility(View.GONE);
            tripdetail_do_unit.setVisibility(View.GONE);
        }


        tvConfirmationNumber.setText(tripItem.getConfirmationNo());
        tvServiceID.setText(tripItem.getServiceID().toString());
        tvCustomerName.setText(tripItem.getPUPerson());
        tvCustomerPhone.setText(tripItem.getCallBackPhone());
        tv_puRemarks.setText(tripItem.getPickRemarks());
        tv_doRemarks.setText(tripItem.getDropRemarks());
        tvPickUpAddress.setText(tripItem.getPULocation());
        tvDropOffAddress.setText(tripItem.getDOLocation());

        tripdetail_funding_source.setText(String.valueOf(tripItem.getFundingSource()));
        tripdetail_copay_value.setText(String.valueOf(tripItem.getCopay()));
        // The prefix is added even when the apartment is empty, so "12" shows as "Unit#12" and an
        // empty value as "Unit#".
        tripdetail_pu_unit.setText("Unit#" + tripItem.getPickupApartmentNo());
        tripdetail_do_unit.setText("Unit#" + tripItem.getDropoffApartmentNo());
        tripdetail_pu_poi.setText(tripItem.getPickupPOIName());
        tripdetail_do_poi.setText(tripItem.getDropPOIName());

        // Opens the passenger count dialog only while the main button reads pick-up, that is for
        // CALLOUT, NOSHOWREQ, ATLOCATION, NOSHOW and CANCELLED. Returning true consumes the long
        // press, so no click follows.
        btnTripActions.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (btnTripActions.getText().toString().equalsIgnoreCase(getString(R.string.button_trip_pick_up))) {
                    showPassengerInfoDialog();
                }
                return true;
            }
        });

        // Reopens the stand receipt. An HLOT zone trip is ignored.
        btnStandRecipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tripItem.getPZONE().equalsIgnoreCase("HLOT"))
                    standAssignmentReceipt(tripItem);
            }
        });

        // Tapping either passenger icon has the same effect as the long click on the main button.
        TRIPDETAIL_ITEM_AMB_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnTripActions.getText().toString().equalsIgnoreCase(getString(R.string.button_trip_pick_up)))
                    showPassengerInfoDialog();
            }
        });

        TRIPDETAIL_ITEM_PARATRANSIT_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnTripActions.getText().toString().equalsIgnoreCase(getString(R.string.button_trip_pick_up)))
                    showPassengerInfoDialog();
            }
        });

        // A non-zero count switches to the filled icon and shows the number. A zero count leaves
        // the view's current image and text as they are.
        if (tripItem.getNoOfPassengers() != 0) {
            TRIPDETAIL_ITEM_AMB_IV.setImageResource(R.drawable.ambulatory_2);
            TRIPDETAIL_ITEM_AMB_TEXT.setText(String.format("%d", tripItem.getNoOfPassengers()));
        }
        if (tripItem.getNoOfWheelChairs() != 0) {
            TRIPDETAIL_ITEM_PARATRANSIT_IV.setImageResource(R.drawable.paratransit_2);
            TRIPDETAIL_ITEM_PARATRANSIT_TEXT.setText(String.format("%d", tripItem.getNoOfWheelChairs()));
        }
        // Matches "airport" in either address, ignoring case.
        if (tripItem.getPULocation().toLowerCase().contains("airport") || tripItem.getDOLocation().toLowerCase().contains("airport")) {
            TRIPDETAIL_ITEM_AIRPORT_IV.setImageResource(R.drawable.airport_2b);
        }

        // The unit string is appended directly to the estimated distance, so "4.2" with the unit
        // "mile" reads "4.2mile".
        String unitofDistance = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
        tripdetail_distance.setText(tripItem.getEstimatedDistance() + unitofDistance);

        tripdetail_fare.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));

        Date DateTime = tripItem.getPUDateTime();
        String puTime = StaticDeclarations.timeFormat.format(DateTime);
        tvTripDateTime.setText(puTime);

        // valueOf needs the status to match an enum constant exactly, case included. Any other
        // string throws here.
        StaticClasses.TripStatus status = StaticClasses.TripStatus.valueOf(tripItem.getTripRequestStatus());
        // In each state, the main button's label names the next action that onClick will run:
        // ACCEPTED leads to in route, IRTPU to at location, CALLOUT, NOSHOWREQ and ATLOCATION to
        // pick up, PICKEDUP to complete, and DROPPED to print receipt.
        switch (status) {
            case ACCEPTED:
                tripDetail_Status.setImageResource(R.drawable.status_waiting);
                btnTripActions.setText(R.string.button_trip_irtpu);
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                tripdetail_noshow_ll.setVisibility(View.GONE);
                break;

            case IRTPU:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                tripDetail_Status.setImageResource(R.drawable.status_irtpu);
                btnTripActions.setText(R.string.button_trip_at_location);
                tripdetail_noshow_ll.setVisibility(View.GONE);
                break;

            case CALLOUT:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                tripdetail_noshow_ll.setVisibility(View.VISIBLE);
                tripDetail_Status.setImageResource(R.drawable.status_call_out);
                btnTripActions.setText(R.string.button_trip_pick_up);
                break;

            case NOSHOWREQ:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                tripdetail_noshow_ll.setVisibility(View.VISIBLE);
                btnNoShow.setEnabled(false);
                tripDetail_Status.setImageResource(R.drawable.status_no_show_req);
                btnTripActions.setText(R.string.button_trip_pick_up);
                break;

            case PICKEDUP:
                tripdetail_callout_ll.setVisibility(View.GONE);
                tripdetail_noshow_ll.setVisibility(View.GONE);
                tripDetail_Status.setImageResource(R.drawable.status_pickedup);
                btnTripActions.setText(R.string.button_trip_complete_trip);
                // A node of type "pu" shows picked up and disables the button.
                // performPickUpCustomer also marks the trip's drop node as PICKEDUP, and the "do"
                // block below enables completion there.
                if (tripItem.getNodeType().equalsIgnoreCase("pu")) {
                    btnTripActions.setText(R.string.button_trip_picked_up);
                    btnTripActions.setEnabled(false);
                }
                break;

            case ATLOCATION:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_callout));
                tripDetail_Status.setImageResource(R.drawable.status_at_location);
                btnTripActions.setText(R.string.button_trip_pick_up);
                break;

            case DROPPED:
                tripdetail_callout_ll.setVisibility(View.GONE);
                tripdetail_noshow_ll.setVisibility(View.GONE);
                btnPickUpNavigate.setEnabled(false);
                btnTripActions.setEnabled(true);
                btnCallOut.setEnabled(false);
                btnDropOffNavigate.setEnabled(false);
                btnNoShow.setEnabled(false);
                tripDetail_Status.setImageResource(R.drawable.status_done);
                btnTripActions.setText(R.string.button_trip_print_receipt);
                break;

            case NOSHOW:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                btnNoShow.setEnabled(false);
                tripDetail_Status.setImageResource(R.drawable.status_no_show_approve);
                btnTripActions.setText(R.string.button_trip_pick_up);
                break;

            // The views are updated and then the screen is left through the back press.
            case CANCELLED:
                btnCallOut.setText(getResources().getString(R.string.trip_detail_button_noshow));
                btnNoShow.setEnabled(false);
                btnCallOut.setEnabled(false);
                tripDetail_Status.setImageResource(R.drawable.status_cancel);
                btnTripActions.setText(R.string.button_trip_pick_up);
                getActivity().onBackPressed();
                break;
        }

        // Shown again after the switch. The listeners are set on every pass, replacing the
        // previous ones.
        TripDetails_ViewLayout.setVisibility(View.VISIBLE);
        setOnClickListeners();

        // Runs after the switch and overrides its enabled states. A "do" node allows nothing
        // except completing when PICKEDUP, together with drop-off navigation, and the receipt
        // action when DROPPED.
        if (tripItem.getNodeType().equalsIgnoreCase("do")) {
            tripdetail_callout_ll.setVisibility(View.GONE);
            tripdetail_noshow_ll.setVisibility(View.GONE);
            btnPickUpNavigate.setEnabled(false);
            btnTripActions.setEnabled(false);
            btnDropOffNavigate.setEnabled(false);
            if (tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.PICKEDUP.toString())) {
                btnTripActions.setEnabled(true);
                btnDropOffNavigate.setEnabled(true);
                btnTripActions.setText(R.string.button_trip_complete_trip);
            } else if (tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.DROPPED.toString())) {
                btnTripActions.setEnabled(true);
            }
        }
    }

    /**
     * The title depends on the current AVL zone from ZoneFragment being "PLOT", and the message is
     * the trip's other detail text.
     */
    private void showHlotAlertDialog() {
        AlertDialog.Builder hlotdialog = new AlertDialog.Builder(getContext());
        hlotdialog.setIcon(R.drawable.alert);
        if (ZoneFragment.AvlZone.equalsIgnoreCase("PLOT")) {
            hlotdialog.setTitle("Pink Stand to H.Lot Offer");
        } else {
            hlotdialog.setTitle("Green Zone to H.Lot Offer");
        }

        hlotdialog.setMessage(tripItem.getOtherDetail());
        hlotdialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = hlotdialog.show();
        // The message view can be looked up only after show() has built the dialog. Its text is
        // then centred.
        TextView hlotDialogmessage = (TextView) dialog.findViewById(android.R.id.message);
        hlotDialogmessage.setGravity(Gravity.CENTER);
    }

    /**
     * Passenger and wheelchair counts are edited in the dialog's own text views and written to the
     * trip only on OK, which then calls setValues again. The buttons keep passengers at 1 to 9 and
     * wheelchairs at 0 to 9, and never let the wheelchair count go above the passenger count.
     */
    private void showPassengerInfoDialog() {

        final Dialog passengerDialog = new Dialog(getActivity());
        passengerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passengerDialog.setContentView(R.layout.dialog_passenger_count);
        LinearLayout passengersInfoLayout = (LinearLayout) passengerDialog.findViewById(R.id.passenger_info_dialog_layout);
        if (StaticDeclarations.isSecondaryAppMode)
            passengersInfoLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        else
            passengersInfoLayout.setBackgroundResource(R.drawable.settings_layout);
        final TextView tvPassengerCount = (TextView) passengerDialog.findViewById(R.id.tv_passnger_count);
        final TextView tvWheelChairCount = (TextView) passengerDialog.findViewById(R.id.tv_wheel_chair_count);
        tvPassengerCount.setText(String.valueOf(tripItem.getNoOfPassengers()));
        tvWheelChairCount.setText(tripItem.getNoOfWheelChairs().toString());
        Button btnaddPassenger = (Button) passengerDialog.findViewById(R.id.btn_add_passenger);
        Button btnRemovePassenger = (Button) passengerDialog.findViewById(R.id.btn_remove_passenger);
        Button btnAddWheelChair = (Button) passengerDialog.findViewById(R.id.btn_add_wheel_chair);
        Button btnRemoveWheelChair = (Button) passengerDialog.findViewById(R.id.btn_remove_wheel_chair);
        Button btnOk = (Button) passengerDialog.findViewById(R.id.passengerInfoBtnOk);
        Button btnCancel = (Button) passengerDialog.findViewById(R.id.passengerInfobtnBtnCancel);
        passengerDialog.show();

        btnaddPassenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a passenger while the count is below 9.
                if (Integer.parseInt(tvPassengerCount.getText().toString()) < 9) {
                    tvPassengerCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvPassengerCount.getText().toString()) + 1));
                }
            }
        });

        btnRemovePassenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When both counts are equal, a wheelchair is removed first, so wheelchairs never
                // exceed passengers. Example: 2 and 2 become 1 and 1. From 1 and 1, only the
                // wheelchair drops, giving 1 and 0, because passengers stay at least 1.
                if ((Integer.parseInt(tvPassengerCount.getText().toString()) == Integer.parseInt(tvWheelChairCount.getText().toString())) &&
                        (Integer.parseInt(tvPassengerCount.getText().toString()) > 0)) {
                    tvWheelChairCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvWheelChairCount.getText().toString()) - 1));
                }
                if (Integer.parseInt(tvPassengerCount.getText().toString()) > 1) {
                    tvPassengerCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvPassengerCount.getText().toString()) - 1));
                }
            }
        });

        btnAddWheelChair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a wheelchair when both counts are equal also adds a passenger, so 3 and 3
                // become 4 and 4. At 9 wheelchairs nothing changes.
                if (Integer.parseInt(tvWheelChairCount.getText().toString()) < 9) {
                    if (Integer.parseInt(tvPassengerCount.getText().toString()) == Integer.parseInt(tvWheelChairCount.getText().toString())) {
                        tvPassengerCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvPassengerCount.getText().toString()) + 1));
                    }
                    tvWheelChairCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvWheelChairCount.getText().toString()) + 1));
                }
            }
        });

        btnRemoveWheelChair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wheelchairs can be removed down to 0 without changing the passenger count.
                if (Integer.parseInt(tvWheelChairCount.getText().toString()) > 0) {
                    tvWheelChairCount.setText(String.format(Locale.US, "%d", Integer.parseInt(tvWheelChairCount.getText().toString()) - 1));
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passengerDialog.dismiss();
                // The parsed counts replace the trip's values, and setValues then updates the
                // icons.
                tripItem.setNoOfPassengers(Integer.parseInt(tvPassengerCount.getText().toString()));
                tripItem.setNoOfWheelChairs(Integer.parseInt(tvWheelChairCount.getText().toString()));
                setValues(tripItem);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passengerDialog.dismiss();
            }
        });

    }

    /**
     * Built on first use and then reused. Each call rewrites all of its fields.
     */
    Dialog standAssignmentReceiptDialog;

    /**
     * Fills the receipt with the trip's date, time, zone, vehicle, company, estimated fare and
     * other detail, draws the barcode and shows the dialog.
     */
    private void standAssignmentReceipt(final Trip tripDetails) {
        if (standAssignmentReceiptDialog == null) {
            standAssignmentReceiptDialog = new Dialog(getActivity());
            standAssignmentReceiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            standAssignmentReceiptDialog.setContentView(R.layout.dialog_stand_assignment_receipt);
            standAssignmentReceiptDialog.setCancelable(true);
        }

        if (standAssignmentReceiptDialog != null) {
            TextView tvDate = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tvDate);
            TextView tvTime = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tvTime);
            TextView tvStandName = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_stand_name_Value);
            TextView tvVehicle = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_vehicle_value);
            TextView tvCompany = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_company_value);
            TextView tvPayment = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_payment_value);
            TextView tvReceiptNo = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_receipt_value);
            TextView tvSerialNo = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tv_serial_no_value);
            TextView tvBarCodeNumber = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tvBarCodeNumber);
            ImageView imgCloseReceipt = (ImageView) standAssignmentReceiptDialog.findViewById(R.id.img_close);
            ImageView imgBarCode = (ImageView) standAssignmentReceiptDialog.findViewById(R.id.imgBarCode);
            TextView tvTripShortMsg = (TextView) standAssignmentReceiptDialog.findViewById(R.id.tvTripSimpleMsg);
            LinearLayout llTripDetailreceipt = (LinearLayout) standAssignmentReceiptDialog.findViewById(R.id.llTripDetailReceipt);

            // The detail setting shows the full receipt and hides the short message. Otherwise
            // only the full receipt is hidden.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDShowDetailStandReceipt()) {
                tvTripShortMsg.setVisibility(View.GONE);
                llTripDetailreceipt.setVisibility(View.VISIBLE);
            } else {
                llTripDetailreceipt.setVisibility(View.GONE);
            }

            Date DateTime = tripDetails.getPUDateTime();
            String puDate = StaticDeclarations.dateFormatForStandAssignment.format(DateTime);
            String puTime = StaticDeclarations.timeFormat.format(DateTime);
            tvDate.setText(puDate);
            tvTime.setText(puTime);
            tvStandName.setText(tripDetails.getPZONE());
            tvVehicle.setText(StaticDeclarations.driver.getVehicleNumber());
            tvCompany.setText(StaticDeclarations.handShakeResponse.getCOMPANYNAME());
            tvPayment.setText(StaticFunctions.formatCurrency(tripDetails.getEstimatedCost()));
            tvReceiptNo.setText(tripDetails.getOtherDetail());
            // The barcode text joins vehicle, zone and receipt number with dashes, so vehicle
            // "12", zone "A" and receipt "345" give "12-A-345".
            tvBarCodeNumber.setText(StaticDeclarations.driver.getVehicleNumber() + "-" + tripDetails.getPZONE() + "-" + tvReceiptNo.getText().toString());
            tvSerialNo.setText("00000000");
            drawBarCodeBitMap(imgBarCode, tvBarCodeNumber.getText().toString());

            imgCloseReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    standAssignmentReceiptDialog.dismiss();
                }
            });

            standAssignmentReceiptDialog.show();

            // If any of MainActivity's advanced message dialogs is showing, the receipt is
            // dismissed right after being shown, so those messages stay on top.
            for (Dialog advancedDialog : ((MainActivity) getActivity()).listOfAdvancedMessages) {
                if (advancedDialog.isShowing()) {
                    standAssignmentReceiptDialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Encodes the text as a CODE_128 bitmap of 800 by 150. On a WriterException the image view is
     * left unchanged.
     */
    private void drawBarCodeBitMap(ImageView ivBarCode, String barCodeNumber) {
        try {
            Bitmap bitmap = StaticFunctions.encodeAsBitmap(barCodeNumber, BarcodeFormat.CODE_128, 800, 150);
            ivBarCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Everything runs on the UI thread because it touches views. Trip-status answers are handled
     * by IsSuccess: 2 is a no-show decision, other positive values are ordinary updates, and zero
     * or less shows the server's message. Trip-detail, clear-trip and payment-required answers are
     * handled by API id.
     */
    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int IsSuccess) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (apiCalled == StaticClasses.APIs.POST_UPDATE_TRIP_STATUS) {
                        if (IsSuccess > 0) {
                            if (IsSuccess == 2) {
                                String ServiceID = jsonResponse.getString("ServiceID");
                                Boolean IsApproved = jsonResponse.getBoolean("IsApproved");
                                // Both service IDs are compared as strings, so a decision for
                                // another trip is ignored.
                                if (tripItem.getServiceID().toString().equalsIgnoreCase(ServiceID)) {

                                    // An approved no-show marks the trip NOSHOW and disables every
                                    // action, and the screen is left once the alert is confirmed.
                                    // A rejection returns the trip to CALLOUT, enables the actions
                                    // and binds the views again.
                                    if (IsApproved) {
                                        tripItem.setTripRequestStatus(StaticClasses.TripStatus.NOSHOW.toString());
                                        tripDetail_Status.setImageResource(R.drawable.status_no_show_approve);
                                        btnTripActions.setEnabled(false);
                                        btnCallOut.setEnabled(false);
                                        btnNoShow.setEnabled(false);
                                    } else {
                                        tripItem.setTripRequestStatus(StaticClasses.TripStatus.CALLOUT.toString());
                                        tripDetail_Status.setImageResource(R.drawable.status_call_out);

                                        btnTripActions.setEnabled(true);
                                        btnCallOut.setEnabled(true);
                                        btnNoShow.setEnabled(true);
                                        setValues(tripItem);
                                    }
                                    // The alert cannot be cancelled, so the driver must press OK.
                                    // That is the only route to the back press after an approval.
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle("NoShow Alert")
                                            .setMessage(jsonResponse.getString("Message") + "\nfor trip " + tripItem.getConfirmationNo())
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (IsApproved)
                                                        getActivity().onBackPressed();

                                                }
                                            })
                                            .setCancelable(false);

                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();

                                }
                            } else {

                                if (!jsonResponse.getString("TripStatus").contains(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    if (!jsonResponse.getString("TripStatus").contains(StaticClasses.TripStatus.DROPPED.toString())) {
                                        if (!jsonResponse.getString("TripStatus").contains(StaticClasses.TripStatus.ATLOCATION.toString())) {
                                            if (jsonResponse.getString("TripStatus").contains(StaticClasses.TripStatus.IRTPU.toString())) {
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed update shows the server's responseMessage in a short
                            // snackbar.
                            StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, true);
                        }
                    } else if (apiCalled == StaticClasses.APIs.GET_TRIP_DETAIL) {
                        // The response is parsed into a new Trip. The screen switches to it when
                        // the service ID matches, and also when the current trip is DROPPED, even
                        // if the parsed trip is a different one.
                        Trip tripItem1 = Trip.fromJson(jsonResponse, null, TripListFragment.tripArrayListOriginal);
                        if (tripItem.getServiceID().toString().equalsIgnoreCase(tripItem1.getServiceID().toString())) {
                            setValues(tripItem1);
                        } else if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())) {
                            setValues(tripItem1);
                        }
                    } else if (apiCalled == StaticClasses.APIs.CLEAR_TRIP) {
                        // Leaves the screen only when the cleared trip is this one. The snackbar
                        // is shown in every case.
                        String ServiceID = jsonResponse.getString("ServiceID");
                        if (tripItem.getServiceID().toString().equalsIgnoreCase(ServiceID)) {
                            getActivity().onBackPressed();
                        }
                        StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, false);
                    }

                    // Checked separately from the chain above. The payment dialog opens only for
                    // IsSuccess 2 while this screen is the one recorded as in view.
                    if (apiCalled == StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED) {
                        if (IsSuccess == 2 && (StaticDeclarations.fragmentInView.equalsIgnoreCase(TripDetailsFragment.TAG)))
                            openPaymentRecievedDialog(jsonResponse);
                    }
                } catch (JSONException e) {
                    // Only JSON errors are caught here, such as a missing key. They go to the
                    // exception logger.
                    String exception = "[Exception in TripDetailsFragment:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks the trip DROPPED and copies the payment result into it. It then posts the status with
     * true, where every other status post here passes false, adds the receipt view and binds the
     * views again so they show the DROPPED buttons.
     */
    private void openPaymentRecievedDialog(JSONObject jsonResponse) {
        try {
            tripItem.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
            tripItem.setCreditCardNumber(jsonResponse.getString("Credit_Card_Number"));
            tripItem.setCCGateway(jsonResponse.getString("CCGateway"));
            tripItem.setTransactionID(jsonResponse.getString("TransactionID"));
            tripItem.setAuthCode(jsonResponse.getString("AuthCode"));
            tripItem.setCardType(jsonResponse.getString("CardType"));
            tripItem.setGatewayReferenceNo(jsonResponse.getString("GatewayReferenceNo"));
            tripItem.setPromotionCode(jsonResponse.getString("PromoCode"));
            // An empty amount string is read as 0.00, so "Tip": "" gives 0.0 and "12.50" gives
            // 12.5. A non-numeric string throws NumberFormatException, which the broad catch below
            // logs.
            tripItem.setActualTotal(Double.parseDouble(jsonResponse.getString("ActualTotalAmount").isEmpty() ? "0.00" : jsonResponse.getString("ActualTotalAmount")));
            tripItem.setActualExtras(Double.parseDouble(jsonResponse.getString("Extra").isEmpty() ? "0.00" : jsonResponse.getString("Extra")));
            tripItem.setActualTip(Double.parseDouble(jsonResponse.getString("Tip").isEmpty() ? "0.00" : jsonResponse.getString("Tip")));
            tripItem.setActualFare(Double.parseDouble(jsonResponse.getString("Fare").isEmpty() ? "0.00" : jsonResponse.getString("Fare")));
            tripItem.setPromotionAmount(Double.parseDouble(jsonResponse.getString("Disc").isEmpty() ? "0.00" : jsonResponse.getString("Disc")));
            tripItem.setActualPayment(Double.parseDouble(jsonResponse.getString("ActualPaidAmount").isEmpty() ? "0.00" : jsonResponse.getString("ActualPaidAmount")));
            // The actual distance is taken from the estimated distance string, which must parse as
            // a number.
            tripItem.setActualDistance(Double.parseDouble(tripItem.getEstimatedDistance()));
            ((MainActivity) getActivity()).postTripStatus(tripItem, true);
            TripReceiptAfterPaymentDialogFragment dialogFragment = new TripReceiptAfterPaymentDialogFragment(getActivity(), getContext(),
                    tripItem
            );

            // The receipt is a view added on top of the detail layout, not a fragment transaction.
            tripdetail_layout.addView(dialogFragment);
            setValues(tripItem);


        } catch (Exception e) {
            String exception = "[Exception in TripDetailsFragment:openPaymentRecievedDialog] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * The priority argument is ignored. Every exception is logged through LocalExceptions with
     * false.
     */
    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON:

                // The action follows the trip's current status, matching the label that setValues
                // gave the button.
                StaticClasses.TripStatus status = StaticClasses.TripStatus.valueOf(tripItem.getTripRequestStatus());
                switch (status) {

                    case ACCEPTED:
                        inRouteToPickUp();
                        break;
                    case IRTPU:
                        atLocation();
                        break;
                    case CALLOUT:
                    case NOSHOWREQ:
                    case ATLOCATION:
                        pickUpCustomer();
                        break;
                    case PICKEDUP:
                        // When a connected meter forbids dropping from the app, a toast asks for
                        // time off instead of charging.
                        if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isRestrictSoftDropIfMeterConnected()) {
                            StaticFunctions.showToast(getActivity(), "Please Perform Time Off from Meter", Toast.LENGTH_LONG);
                        } else {
                            chargeRide();
                            // Stops the floating softmeter once the payment view is opened, not
                            // when the charge waits for the driver's answer or is refused.
                            if (floatingImage != null && toPaymentView)
                                floatingImage.timeOffBtn.performClick();
                        }
                        break;
                    case DROPPED:
                        printReceipt();
                        break;

                }
                break;
            case R.id.TripDetails_PickUpNavigate_Button:
                // Opens Google Maps turn-by-turn navigation to the requested pickup point, for
                // example "google.navigation:q=40.1,-75.2". The intent is limited to the Maps
                // package.
                double lat = tripItem.getReqPickupLatitude();
                double lon = tripItem.getReqPickupLongitude();
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivityForResult(mapIntent, GOOGLE_MAP_REQ_CODE);
                break;
            case R.id.TripDetails_DropOffNavigate_Button:
                // The same navigation, aimed at the requested drop-off point.
                lat = tripItem.getReqDropLatitude();
                lon = tripItem.getReqDropLongitude();
                gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivityForResult(mapIntent, GOOGLE_MAP_REQ_CODE);
                break;


            case R.id.TripDetails_NoShow_Button:
                // A no-show can be requested only when the trip is not PICKEDUP, NOSHOW or
                // NOSHOWREQ. The comparisons are case-sensitive.
                if (!tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.PICKEDUP.toString()) && !tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.NOSHOW.toString())) {
                    if (!tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.NOSHOWREQ.toString())) {
                        NoShowReq();
                    }
                }

                break;
            case R.id.TripDetails_CallOut_Button:
                // The button has two roles. In CALLOUT, NOSHOWREQ, ACCEPTED and IRTPU it places a
                // driver-to-customer call, which needs RECORD_AUDIO. In ATLOCATION it requests a
                // call-out. Any other status does nothing.
                if (!tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) &&
                        !tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) &&
                        !tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) &&
                        !tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString())) {
                    if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString())) {
                        callOutRequest();
                    }
                } else {
                    if (StaticFunctions.isPermissionAvailable(getContext(), Manifest.permission.RECORD_AUDIO))
                        performD2C();
                    else
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                100);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds a new receipt view over the detail layout on each press.
     */
    private void printReceipt() {
        TripReceiptAfterPaymentDialogFragment dialogFragment = new TripReceiptAfterPaymentDialogFragment(getActivity(), getContext(),
                tripItem
        );

        tripdetail_layout.addView(dialogFragment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Places the call only for request 100 with the first permission granted. A denial does
        // nothing.
        if (requestCode == 100 && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            performD2C();
    }

    /**
     * The call starts only when SIP is registered; otherwise a toast appears. In both cases the
     * status icon switches to waiting and a history record is posted with a timestamp tag, the
     * device number and the confirmation number.
     */
    private void performD2C() {
        if (StaticDeclarations.portSip.cabDispatch.isSipOnline())
            StaticDeclarations.portSip.driverToCustomerCall(this, coordinatorLayout,
                    tripItem.getCustomerPhoneForD2C(), tripItem.getMARSRefID(), tripItem.getPUPerson());
        else
            Toast.makeText(getContext(), "Sip not registered", Toast.LENGTH_SHORT).show();

        tripDetail_Status.setImageResource(R.drawable.status_waiting);

        Map<String, String> data = new HashMap<String, String>();
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
        data.put("ConfirmationNo", tripItem.getConfirmationNo());
        mhttpRequest.postHttp(StaticClasses.APIs.POST_D2C_HISTORY_OUTLOAD, data, false, AppConstants.RETRY_COUNT);
    }

    private void callOutRequest() {
        // Measures the distance in meters from the last stored GPS position, which is 0,0 when
        // none is stored, to the requested pickup.
        double distance = StaticFunctions.getDistanceMeters(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0), AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0), tripItem.getReqPickupLatitude(), tripItem.getReqPickupLongitude());
        String softSettingMsg = getResources().getString(R.string.trip_detail_location_msg);
        String hardSettingMsg = getResources().getString(R.string.trip_detail_not_at_location_hard_settings);
        // Within the allowable stand distance, the call-out proceeds at once. Otherwise position 2
        // of both setting strings decides, so each string needs at least three characters.
        if (distance < StaticDeclarations.handShakeResponse.getAllowableStandDistance())
            performCallOutRequest();
        else if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(2) == '0' || !MiniAVLService.isGPSEnabled()) {
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(2) == '1') {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                        .setMessage(softSettingMsg + "\n" + getString(R.string.trip_detail_ask_trip_action))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performCallOutRequest();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null);
                android.app.AlertDialog alert = builder.create();
                alert.show();
            } else {
                performCallOutRequest();
                StaticFunctions.showToast(getContext(), softSettingMsg, Toast.LENGTH_LONG);
            }

        } else {
            // A hard limit blocks the call-out. The driver sees only a dialog or a toast, chosen
            // by position 2 of the message type.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(2) == '1') {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                        .setMessage(hardSettingMsg)
                        .setNegativeButton(getString(R.string.ok), null);
                android.app.AlertDialog alert = builder.create();
                alert.show();
            } else {
                StaticFunctions.showToast(getContext(), hardSettingMsg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Changes the status and labels locally first, zeroes the drop odometer, then posts the
     * CALLOUT status through MainActivity.
     */
    private void performCallOutRequest() {
        tripItem.setTripRequestStatus(StaticClasses.TripStatus.CALLOUT.toString());
        tripDetail_Status.setImageResource(R.drawable.status_call_out);
        btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
        btnTripActions.setText(getString(R.string.button_trip_pick_up));
        btnStandRecipt.setVisibility(View.GONE);
        tripItem.setDOOdometer(0.0);
        ((MainActivity) getActivity()).postTripStatus(tripItem, false);
    }

    /**
     * The same distance check as the other actions, using position 1 of both setting strings. The
     * test is written inverted: a flag other than '0' with GPS enabled means a hard block, and
     * anything else is soft.
     */
    private void NoShowReq() {
        double distance = StaticFunctions.getDistanceMeters(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0), AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0), tripItem.getReqPickupLatitude(), tripItem.getReqPickupLongitude());
        if (distance < StaticDeclarations.handShakeResponse.getAllowableStandDistance()) {
            performNoShowReq();
        } else {
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(1) != '0' && MiniAVLService.isGPSEnabled()) {
                String hardSettingsMsg = getResources().getString(R.string.trip_detail_not_at_location_hard_settings);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(1) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(hardSettingsMsg)
                            .setNegativeButton(getString(R.string.ok), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else
                    StaticFunctions.showToast(getContext(), hardSettingsMsg, Toast.LENGTH_LONG);

            } else {
                String softSettingsMsg = getResources().getString(R.string.trip_detail_location_msg);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(1) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(softSettingsMsg + "\n" + getString(R.string.trip_detail_ask_trip_action))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    performNoShowReq();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    performNoShowReq();
                    StaticFunctions.showToast(getContext(), softSettingsMsg, Toast.LENGTH_LONG);
                }
            }
        }

    }

    /**
     * Marks the request locally, posts it, and disables the no-show button until the fallback
     * below or a server decision turns it on again.
     */
    private void performNoShowReq() {
        tripDetail_Status.setImageResource(R.drawable.status_no_show_req);
        tripItem.setTripRequestStatus(StaticClasses.TripStatus.NOSHOWREQ.toString());
        btnTripActions.setText(getString(R.string.button_trip_pick_up));
        btnStandRecipt.setVisibility(View.GONE);
        tripItem.setDOOdometer(0.0);
        ((MainActivity) getActivity()).postTripStatus(tripItem, false);


        StaticFunctions.showToast(getContext(), "No Show Requested", Toast.LENGTH_SHORT);
        btnNoShow.setEnabled(false);

        // Falls back to call-out if the no-show request is still pending after the delay
        Runnable noShowFallback = new Runnable() {
            @Override
            public void run() {
                // A decision handled earlier that set NOSHOW or CALLOUT makes this do nothing. The
                // trip action label is left as it was before.
                if (tripItem.getTripRequestStatus().equals(StaticClasses.TripStatus.NOSHOWREQ.toString())) {
                    try {
                        tripItem.setTripRequestStatus(StaticClasses.TripStatus.CALLOUT.toString());
                        tripDetail_Status.setImageResource(R.drawable.status_call_out);
                        btnCallOut.setText(getResources().getString(R.string.trip_detail_button_d2c));
                        tripItem.setDOOdometer(0.0);
                        btnNoShow.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        // The delay is 6000 ms times the handshake value, so a value of 5 waits 30000 ms (30 s).
        // The task runs on the UI thread, as it changes views; its exceptions are caught and
        // printed.
        new Handler(Looper.getMainLooper()).postDelayed(noShowFallback, 6000 * StaticDeclarations.handShakeResponse.getRapidActionDelayTime());
    }

    /**
     * Needs no distance check. It sets IRTPU, changes the label to at location and posts the
     * status.
     */
    public void inRouteToPickUp() {
        tripDetail_Status.setImageResource(R.drawable.status_irtpu);
        tripItem.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());

        btnTripActions.setText(getString(R.string.button_trip_at_location));
        tripItem.setDOOdometer(0.0);
        ((MainActivity) getActivity()).postTripStatus(tripItem, false);
    }

    private void pickUpCustomer() {
        // Refuses to pick up until the AVL service has a current location. The OK button only
        // closes the dialog.
        if (MainActivity.getAvlService().getCurrentLocation() == null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("GPS is calibrating")
                    .setMessage("Please Wait while GPS is under Collaboration")
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        // Checks against the pickup point, using position 0 of both setting strings, with the same
        // soft and hard handling as the call-out.
        double distance = StaticFunctions.getDistanceMeters(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0), AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0), tripItem.getReqPickupLatitude(), tripItem.getReqPickupLongitude());
        if (distance < StaticDeclarations.handShakeResponse.getAllowableStandDistance()) {
            performPickUpCustomer();
        } else {
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(0) == '0' || !MiniAVLService.isGPSEnabled()) {
                String softSettingsMsg = getResources().getString(R.string.trip_detail_location_msg);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(0) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(softSettingsMsg + "\n" + getString(R.string.trip_detail_ask_trip_action))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    performPickUpCustomer();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    performPickUpCustomer();
                    StaticFunctions.showToast(getContext(), softSettingsMsg, Toast.LENGTH_LONG);

                }
            } else {
                String hardSettingsMsg = getResources().getString(R.string.trip_detail_not_at_location_hard_settings);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(0) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(hardSettingsMsg)
                            .setNegativeButton(getString(R.string.ok), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else
                    StaticFunctions.showToast(getContext(), hardSettingsMsg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Records the pickup only once per service ID. The first pickup stores the current GPS
     * position and odometer in the local database, and later calls reuse the stored values, so
     * repeating the action never moves the pickup point.
     */
    private void performPickUpCustomer() {
        Double lat = AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0),
                lon = AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0),
                odometer = AppSharedPreferences.getDouble(getActivity(), "ODOMETERVALUE", 0.0);

        Map<String, Double> data = StaticDeclarations.dbHandler.getPUData(tripItem.getServiceID());

        if (!data.containsKey("PU_LAT")) {
            StaticDeclarations.dbHandler.addPUData(tripItem.getServiceID(), odometer, lat, lon, StaticDeclarations.softMeterFare);
            tripItem.setPUOdometer(odometer);
            tripItem.setDOOdometer(0.0);

            tripItem.setActualPickupLatitude(lat);
            tripItem.setActualPickupLongitude(lon);
        } else {
            tripItem.setActualPickupLatitude(data.get("PU_LAT"));
            tripItem.setActualPickupLongitude(data.get("PU_LONG"));
            tripItem.setPUOdometer(data.get("PU_ODO_METER"));
            tripItem.setDOOdometer(0.0);
        }

        // The local status and views change before the post, so the screen updates even while the
        // request is pending.
        tripItem.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
        tripDetail_Status.setImageResource(R.drawable.status_pickedup);
        tripdetail_callout_ll.setVisibility(View.GONE);
        tripdetail_noshow_ll.setVisibility(View.GONE);
        btnTripActions.setText(getString(R.string.button_trip_complete_trip));

        // Presses the floating meter's meter-on action, if the floating meter is showing.
        if (floatingImage != null)
            floatingImage.meterOnClickEvent(fragment);


        // For a "pu" node, every action on this screen is disabled, and the linked drop node is
        // marked PICKEDUP so its own screen can complete the trip.
        if (tripItem.getNodeType().equalsIgnoreCase("pu")) {
            btnPickUpNavigate.setEnabled(false);
            btnTripActions.setEnabled(false);
            btnCallOut.setEnabled(false);
            btnNoShow.setEnabled(false);
            tripItem.getDropNode().setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
        }

        // Selects the matching class of service, as onResume does; the last match wins.
        for (int i = 0; i < StaticDeclarations.classOfServiceRates.size(); i++) {
            if (StaticDeclarations.classOfServiceRates.get(i).getiClassofServiceID() == tripItem.getClassOfServiceID()) {
                StaticDeclarations.currentClassOfService = StaticDeclarations.classOfServiceRates.get(i);
            }
        }
        ((MainActivity) getActivity()).postTripStatus(tripItem, false);

    }

    public void chargeRide() {
        // The distance stays 0 when either requested drop coordinate is 0. Such a trip always
        // passes the check below and is charged wherever the car is.
        double dropOffDistance = 0;
        if (tripItem.getReqDropLatitude() != 0 && tripItem.getReqDropLongitude() != 0) {
            dropOffDistance = StaticFunctions.getDistanceMeters(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0), AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0), tripItem.getReqDropLatitude(), tripItem.getReqDropLongitude());
        }
        if (dropOffDistance < StaticDeclarations.handShakeResponse.getAllowableStandDistance()) {
            performChargeRide();
        } else {
            // Position 5 of both setting strings governs completion, so each string needs at least
            // six characters. The soft and hard handling matches the other actions, with its own
            // soft message.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(5) == '0' || !MiniAVLService.isGPSEnabled()) {
                String softSettings = getResources().getString(R.string.trip_detail_location_msg_complete_trip);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(5) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(softSettings + "\n" + getString(R.string.trip_detail_ask_trip_action))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    performChargeRide();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    performChargeRide();
                    StaticFunctions.showToast(getContext(), softSettings, Toast.LENGTH_LONG);
                }
            } else {
                String hardSettings = getResources().getString(R.string.trip_detail_not_at_location_hard_settings);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(5) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(hardSettings)
                            .setNegativeButton(getString(R.string.ok), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else
                    StaticFunctions.showToast(getContext(), hardSettings, Toast.LENGTH_LONG);

            }
        }
    }

    /**
     * The flag is set first because onClick reads it right after chargeRide returns, and
     * onDestroyView reads it when the replace tears down this view. The drop odometer is recorded
     * before the payment fragment replaces this one on the back stack.
     */
    public void performChargeRide() {
        tripdetail_callout_ll.setVisibility(View.GONE);
        toPaymentView = true;
        tripItem.setDOOdometer(AppSharedPreferences.getDouble(getActivity(), "ODOMETERVALUE", 0.0));
        getFragmentManager().beginTransaction()
                .replace(R.id.content, TripPaymentViewFragment.newInstance(tripItem), TripPaymentViewFragment.TAG)
                .addToBackStack(null).commit();
    }

    public void atLocation() {
        // Checks against the pickup point, using position 3 of both setting strings.
        double distance = StaticFunctions.getDistanceMeters(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0), AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0), tripItem.getReqPickupLatitude(), tripItem.getReqPickupLongitude());
        if (distance < StaticDeclarations.handShakeResponse.getAllowableStandDistance()) {
            performAtlocation();
        } else {
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(3) == '0' || !MiniAVLService.isGPSEnabled()) {
                String softSettingMsg = getResources().getString(R.string.trip_detail_location_msg);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(3) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(softSettingMsg + "\n" + getString(R.string.trip_detail_ask_trip_action))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    performAtlocation();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    performAtlocation();
                    StaticFunctions.showToast(getContext(), softSettingMsg, Toast.LENGTH_LONG);
                }
            } else {
                String hardSettingsMsg = getResources().getString(R.string.trip_detail_not_at_location_hard_settings);
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(3) == '1') {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.trip_detail_not_atlocation_dialog_title))
                            .setMessage(hardSettingsMsg)
                            .setNegativeButton(getString(R.string.ok), null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                } else
                    StaticFunctions.showToast(getContext(), hardSettingsMsg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Switches to ATLOCATION: the label becomes pick up, the no-show row appears and the call-out
     * button reads call-out. The stand receipt button is hidden and the status is posted.
     */
    private void performAtlocation() {
        tripItem.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
        btnTripActions.setText(getString(R.string.button_trip_pick_up));
        btnStandRecipt.setVisibility(View.GONE);
        tripdetail_noshow_ll.setVisibility(View.VISIBLE);
        btnCallOut.setText(getResources().getString(R.string.trip_detail_button_callout));
        tripItem.setDOOdometer(0.0);
        ((MainActivity) getActivity()).postTripStatus(tripItem, false);
    }


    /**
     * Edits the shared extras list. On Done, each item sets or clears the trip fee whose keyword
     * its name contains, checked in the order Toll, Airport, Snow, Dispatch. The floating meter's
     * extras total is adjusted by the change, then the fare breakdown is posted. The handler
     * writes to floatingImage directly, so it expects the floating meter to be showing.
     */
    public void showExtrasDialog() {

        final ExtrasListAdapter extrasListAdapter = new ExtrasListAdapter(getActivity(), tripItem, StaticDeclarations.extrasItems);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Check Required Extras")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int which) {
                        for (ExtrasItem extrasItem : StaticDeclarations.extrasItems) {
                            if (extrasItem.isChecked) {
                                if (extrasItem._name.contains("Toll")) {
                                    tripItem.tollAmount = extrasItem._price;
                                } else if (extrasItem._name.contains("Airport")) {
                                    tripItem.airportFee = extrasItem._price;
                                } else if (extrasItem._name.contains("Snow")) {
                                    tripItem.snowEmergency = extrasItem._price;
                                } else if (extrasItem._name.contains("Dispatch")) {
                                    tripItem.dispatchFee = extrasItem._price;
                                }
                                // Replaces the item's previous price with the new one. Example: a
                                // total of 5.00, with a toll moving from 2.00 to 3.00, becomes
                                // 6.00.
                                floatingImage.extrasVal.setText(
                                        String.format(Locale.US, "%.2f",
                                                Float.parseFloat(floatingImage.extrasVal.getText().toString().trim()) - extrasItem.old_price + extrasItem._price));
                                extrasItem.old_price = extrasItem._price;
                                extrasItem.isAdded = true;
                            } else {
                                if (extrasItem._name.contains("Toll")) {
                                    tripItem.tollAmount = 0;
                                } else if (extrasItem._name.contains("Airport")) {
                                    tripItem.airportFee = 0;
                                } else if (extrasItem._name.contains("Snow")) {
                                    tripItem.snowEmergency = 0;
                                } else if (extrasItem._name.contains("Dispatch")) {
                                    tripItem.dispatchFee = 0;
                                }
                                // An item unchecked after being added takes its last price off the
                                // total, so 6.00 less a 3.00 toll gives 3.00.
                                if (extrasItem.isAdded) {
                                    floatingImage.extrasVal.setText(
                                            String.format(Locale.US, "%.2f", Float.parseFloat(floatingImage.extrasVal.getText().toString().trim()) - extrasItem.old_price));

                                    extrasItem.old_price = 0;
                                    extrasItem.isAdded = false;
                                }
                            }
                            // Refreshes the floating label after each item. A meter that is on and
                            // timed off shows "Time Off", a meter that is on shows "Hired", and
                            // any other state shows "For Hire".
                            if (floatingImage != null && Trip.softmeter != null) {
                                if (Trip.softmeter.isSoftMeterMON && Trip.softmeter.isSoftMeterTimedOFF) {
                                    floatingImage.updateFloatingGUI("Time Off");
                                } else if (Trip.softmeter.isSoftMeterMON) {
                                    floatingImage.updateFloatingGUI("Hired");
                                } else
                                    floatingImage.updateFloatingGUI("For Hire");
                            }
                        }
                        sendFareBreakdown(tripItem);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setAdapter(extrasListAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();

        // Clearing these flags lets views inside the list take focus and bring up the soft
        // keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }


    /**
     * Posts each fee with two decimals in Locale.US, so 2.5 becomes "2.50". Extras come from the
     * trip's actual extras, not from the sum of the four fees.
     */
    public void sendFareBreakdown(Trip tripItem) {
        try {
            final Map<String, String> data = new HashMap<>();
            data.put("MsgTag", StaticFunctions.getDateTime());
            data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
            data.put("TripNumber", tripItem.getServiceID().toString());

            data.put("TollFee", String.format(Locale.US, "%.2f", tripItem.tollAmount));
            data.put("AirportFee", String.format(Locale.US, "%.2f", tripItem.airportFee));
            data.put("DispatchFee", String.format(Locale.US, "%.2f", tripItem.dispatchFee));
            data.put("SnowEmergencyFee", String.format(Locale.US, "%.2f", tripItem.snowEmergency));
            data.put("Extras", String.format(Locale.US, "%.2f", tripItem.getActualExtras()));
            mhttpRequest.postHttp(StaticClasses.APIs.UPDATE_FARE_BREAKDOWN, data, false, AppConstants.RETRY_COUNT);
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:SDUpdateFareBreakdown] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }

    /**
     * True only between performChargeRide and the next onDestroyView. It tells the view teardown
     * that the payment screen is opening.
     */
    private boolean toPaymentView = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * When leaving for any screen other than payment, the slider pager's adapter is refreshed. The
     * flag is cleared every time, so the next view starts at false.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!toPaymentView) {
            try {
                if (SliderFragment.mPager != null) {
                    SliderFragment.mPager.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        toPaymentView = false;
    }

    /**
     * Removes the shared floating meter and turns off the softmeter's meter-on flag before the
     * superclass call. An exception is logged instead of thrown.
     */
    @Override
    public void onDestroy() {
        try {
            if (floatingImage != null) {
                floatingImage.destroy();
                floatingImage = null;
                if (Trip.softmeter != null) {
                    Trip.softmeter.isSoftMeterMON = false;
                }
            }
            super.onDestroy();
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }

    /**
     * Passes navigation results to the superclass without acting on them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
