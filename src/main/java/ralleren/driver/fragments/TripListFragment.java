/*
 * Shows the driver's assigned and pending trips in a RecyclerView and keeps that list in step with
 * server replies, broadcasts and the AVL service. Trips land in the static tripArrayListOriginal
 * from HttpVolleyRequests replies handled in callbackResponseReceived, or from the
 * "TripDetailRequest" broadcast, and nearly every change ends in sortTripList. sortTripList orders
 * trips by status weight and time and gathers trips that share a manifest value behind one
 * aggregated "-" header row. It puts in-progress trips first, refills arrayListForAdapter (the
 * list the adapter holds) and sets the trip count badge in SliderFragment. A single static
 * instance is handed out by newInstance and getInstance, and views and the HTTP helper are built
 * in onViewCreated, which must run before any request or reply.
 */
package ralleren.driver.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.adapters.TripListItemAdapter;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import org.apache.commons.collections4.comparators.ComparatorChain;
import ralleren.driver.dialogs.TripReceiptAfterPaymentDialogFragment;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.Stand;
import ralleren.driver.models.Trip;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for two collaborators. HttpVolleyRequests reports replies and errors
 * through callbackResponseReceived and callBackExceptionListener, and TripListItemAdapter reports
 * taps through returnManifestTripClick and returnClickedTripFromTripList. The same object is also
 * handed to the AVL service in onStart and onStop.
 */
public class TripListFragment extends Fragment
        implements CallbackResponseListener, ExceptionListener, TripListItemAdapter.OnTripListItemClickListener {
    public static String TAG = "TRIPLISTFRAGMENT";
    /**
     * Maps each manifest value that formed a group in sortTripList to the group size halved with
     * integer division: a group of 4 trips stores 2, a group of 3 stores 1 and a lone manifest
     * trip stores 0. Trips whose manifest value is one character or shorter get no entry. Being
     * static, the map keeps its entries across sorts and instances, and this class only overwrites
     * them.
     */
    public static Map<String, Integer> manifestTripCounter = new HashMap<>();
    LinearLayout startFlaggerLL;
    TextView tvNoTripsToDisplay;
    /**
     * Checkbox that drives isOnlyUnperformedTrips; each toggle re-runs sortTripList so the filter
     * applies at once.
     */
    CheckBox trip_list_completed_trip_filter;
    /**
     * Messenger of the AVL service, fetched again from MainActivity in onStart and onStop rather
     * than kept between them.
     */
    Messenger messenger;
    ExceptionListener exceptionListener;
    private HttpVolleyRequests mhttpRequest;
    /**
     * Master list of every known trip, static so it outlives the fragment's views. Server replies
     * are parsed into it, status handlers edit its entries in place, and sortTripList reorders it
     * in place. The adapter never reads it directly, only the rows derived from it in
     * arrayListForAdapter.
     */
    public static ArrayList<Trip> tripArrayListOriginal = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManagerRecyclerView;
    private static int firstVisibleInListview;
    private TripListItemAdapter tripListItemAdapter;

    /**
     * Only zeroed in the no-records branch of callbackResponseReceived; sortTripList counts into a
     * local variable of the same name and writes that result straight to the badge.
     */
    Integer unperformedTripCount = 0;
    RelativeLayout triplist_layout;
    /**
     * The single instance returned by newInstance and getInstance; static, so every call yields
     * the same object.
     */
    private static TripListFragment fragment;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Per-manifest expand flag keyed by manifest value: true shows the member trips under the
     * manifest's header row, false shows the header alone. sortTripList adds a false entry the
     * first time it meets a manifest, and returnManifestTripClick flips it. The manifest-detail
     * and trip-detail replies clear the map, so every group comes back collapsed.
     */
    HashMap<String, Boolean> MFView = new HashMap<>();
    /**
     * Row list handed to TripListItemAdapter in initializeUXVariables. sortTripList clears and
     * refills this same object instead of replacing it, which keeps the adapter's reference valid;
     * assigning a new list to this field would leave the adapter showing the old one.
     */
    ArrayList<Trip> arrayListForAdapter = new ArrayList<>();
    /**
     * Working list used inside sortTripList: it holds the trips grouped by manifest first, then
     * the same trips reordered with in-progress ones ahead of the rest.
     */
    ArrayList<Trip> arrayListOfGroupedManifest = new ArrayList<>();
    private CoordinatorLayout coordinatorLayout;
    /**
     * With the value 1 the list uses a LinearLayoutManager, and above 1 a GridLayoutManager.
     * GridLayoutManager is a subclass of LinearLayoutManager, so the cast in initializeUXVariables
     * holds either way.
     */
    private int mColumnCount = 1;

    /**
     * Creates the shared instance on the first call and returns the same object afterwards. A
     * non-null bundle replaces that object's arguments, while null keeps whatever arguments an
     * earlier call set.
     */
    public static TripListFragment newInstance(Bundle bundle) {
        if (fragment == null)
            fragment = new TripListFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the same shared instance as newInstance without touching its arguments;
     * NoShowRequestUpdateFromServer uses it to check visibility.
     */
    public static TripListFragment getInstance() {
        if (fragment == null)
            fragment = new TripListFragment();
        return fragment;
    }

    /**
     * Finds the first trip whose service ID, as a string, equals ServiceID exactly
     * (case-sensitive, unlike the other lookups here), sets its status and stops. The adapter is
     * refreshed but sortTripList is not called, so row order, manifest header statuses and the
     * badge stay as last computed until the next sort. With no match nothing changes apart from
     * the refresh. The method uses the adapter, so it can only run after onViewCreated.
     */
    public void updateTripStatus(String ServiceID, String Status) {

        for (Trip trip : tripArrayListOriginal) {
            if (trip.getServiceID().toString().equals(ServiceID)) {
                trip.setTripRequestStatus(Status);
                break;
            }
        }
        tripListItemAdapter.notifyDataSetChanged();
    }

    /**
     * Handles "TripDetailRequest" broadcasts, registered in onViewCreated. A "trip" extra holding
     * JSON takes precedence: it is parsed and passed to TripDetailResponseReceived right away.
     * Otherwise a "ManifestNo" extra starts a network fetch whose reply comes back through
     * callbackResponseReceived as GET_MANIFEST_TRIP_DETAIL. Extras with neither key are ignored.
     */
    private final BroadcastReceiver tripDetailReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("trip")) {
                String json = bundle.getString("trip");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    Trip trip = Trip.fromJson(jsonObject, exceptionListener, tripArrayListOriginal);
                    TripDetailResponseReceived(trip);
                } catch (JSONException e) {
                    // A malformed payload is only logged through callBackExceptionListener; the
                    // driver sees nothing and the list is left as it was.
                    String exception = "[Exception in TripListFragment:tripDetailReciever] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            } else if (bundle.containsKey("ManifestNo")) {
                String ManifestNo = bundle.getString("ManifestNo");
                postFetchManifestTripDetails(ManifestNo);
            }
        }
    };


    /**
     * Applies a no-show decision to every trip whose service ID matches case-insensitively; the
     * loop does not stop at the first hit. An approved request switches SliderFragment to tab
     * state 1, and a refused one opens that trip's details through returnClickedTripFromTripList.
     * An alert with the server message and confirmation number follows only while the shared
     * instance is visible. The list is re-sorted afterwards even when nothing matched, so header
     * statuses and the badge follow the change.
     */
    private void NoShowRequestUpdateFromServer(String serviceID, String message, Boolean isApproved) {
        for (Trip trip : tripArrayListOriginal) {
            if (trip.getServiceID().toString().equalsIgnoreCase(serviceID)) {
                if (isApproved) {
                    SliderFragment.setTabsState(1);
                } else {
                    //update trip view
                    returnClickedTripFromTripList(trip);

                }
                // Checks the shared instance rather than this; both are the same object when the
                // fragment came from newInstance or getInstance.
                if (TripListFragment.getInstance().isVisible()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("NoShow Alert").setMessage(message + "\nfor trip " + trip.getConfirmationNo()).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);
                    // The builder was made non-cancellable, so Back or a tap outside does not
                    // close this alert; only OK does.
                    AlertDialog alert = builder.create();
                    alert.show();
                }


            }
        }
        sortTripList();
    }

    /**
     * Handles "NoShowRequest" broadcasts that carry ServiceID, Message and IsApproved extras. A
     * missing IsApproved reads as false through Bundle.getBoolean's default, which takes the
     * refused path and opens the trip's details.
     */
    private final BroadcastReceiver noShowRequestReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ServiceID = intent.getExtras().getString("ServiceID");
            String Message = intent.getExtras().getString("Message");
            Boolean IsApproved = intent.getExtras().getBoolean("IsApproved");
            NoShowRequestUpdateFromServer(ServiceID, Message, IsApproved);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Only inflates the layout; every view lookup and listener is set up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_list, container, false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


    }


    /**
     * initializeUXVariables runs first because the requests below, and the replies they trigger,
     * use the mhttpRequest, swipe layout and adapter it creates. Both receivers are registered on
     * the activity and removed again in onDetach. The trip list and zone-fare requests go out only
     * when the handshake reply and the driver are both known; otherwise the list stays empty until
     * a swipe refresh or another caller of postFetchTripListRequest fills it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        initializeUXVariables(view);
        getActivity().registerReceiver(tripDetailReciever, new IntentFilter("TripDetailRequest"));
        getActivity().registerReceiver(noShowRequestReciever, new IntentFilter("NoShowRequest"));

        if (StaticDeclarations.handShakeResponse != null && StaticDeclarations.driver != null)
            postFetchTripListRequest();
        //get standlist

        if (StaticDeclarations.handShakeResponse != null && StaticDeclarations.driver != null) {
            Map<String, String> data = new HashMap<String, String>();
            // The zone-fare request carries no fields; its reply, handled as SDGetZoneFareTable in
            // callbackResponseReceived, rebuilds StaticDeclarations.standList.
            mhttpRequest.postHttp(StaticClasses.APIs.SDGetZoneFareTable, data, false, 0);
        }


    }

    /**
     * Sets the activity title to the trip list name each time this page becomes visible to the
     * user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_trip_list));
        }

    }


    /**
     * Builds the HTTP helper with this fragment as both reply and error listener, looks up the
     * views, and wires the filter checkbox, flagger row, swipe refresh and RecyclerView. The
     * adapter is bound to arrayListForAdapter here, so sortTripList only has to refill that list
     * and notify.
     */
    private void initializeUXVariables(View myFragmentView) {

        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        //get layout view
        tvNoTripsToDisplay = (TextView) myFragmentView.findViewById(R.id.tv_noTripstoDisplay);
        // Snackbars attach to the activity's coordinator layout rather than to a view inside this
        // fragment.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        triplist_layout = (RelativeLayout) myFragmentView.findViewById(R.id.triplist_layout);
        startFlaggerLL = (LinearLayout) myFragmentView.findViewById(R.id.TRIP_LIST_START_FLAGGER_LL);
        TextView tvFlaggerRow = (TextView) myFragmentView.findViewById(R.id.trip_list_tv_startflagger);
        trip_list_completed_trip_filter = (CheckBox) myFragmentView.findViewById(R.id.trip_list_completed_trip_filter);
        trip_list_completed_trip_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                isOnlyUnperformedTrips = isChecked;
                sortTripList();
            }
        });

        startFlaggerLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flagger dialog opens only when the handshake reply enables either the manual
                // flagger or the soft-meter auto-start; otherwise a snackbar says the flagger is
                // not allowed.
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableManualFlagger() || StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup())
                    startFlaggerDialog();
                else
                    StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.flagger_not_allowed), "DISMISS", Snackbar.LENGTH_LONG, true);
            }
        });
        // The flagger label follows its own setting. INVISIBLE keeps the row's space in the
        // layout, and the click listener above stays attached either way.
        if (StaticDeclarations.handShakeResponse != null && StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDShowFlaggerButton())
            tvFlaggerRow.setVisibility(View.VISIBLE);
        else
            tvFlaggerRow.setVisibility(View.INVISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.FRAGMENT_TRIP_LIST_SWIPE_REFERESH_LAYOUT);

        // Secondary app mode gets a flat transparent colour instead of the normal list item
        // background.
        if (StaticDeclarations.isSecondaryAppMode)
            startFlaggerLL.setBackgroundColor(getResources().getColor(R.color.secondary_app_transparent_color));
        else startFlaggerLL.setBackgroundResource(R.drawable.list_item_background);


        // A pull-to-refresh starts a fresh trip list request. The spinner stops when any reply
        // arrives in callbackResponseReceived, or on the early exits of postFetchTripListRequest.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                postFetchTripListRequest();
            }
        });
        Context context = myFragmentView.getContext();

        recyclerView = (RecyclerView) myFragmentView.findViewById(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW);

        if (mColumnCount <= 1)
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        else
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));

        tripListItemAdapter = new TripListItemAdapter(context, arrayListForAdapter, this, this);
        recyclerView.setAdapter(tripListItemAdapter);
        linearLayoutManagerRecyclerView = (LinearLayoutManager) recyclerView.getLayoutManager();
        firstVisibleInListview = linearLayoutManagerRecyclerView.findFirstVisibleItemPosition();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private static final int HIDE_THRESHOLD = 50;
            private int scrolledDistance = 0;
            private boolean layoutVisible = true;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    /**
     * Asks for a passenger count, prefilled with 1, and on confirmation posts a locally built trip
     * straight to PICKEDUP through MainActivity.postTripStatus. AlertDialog closes on either
     * button, so an entry refused by the check below also closes the dialog after the snackbar
     * shows.
     */
    private void startFlaggerDialog() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.flagger_start));
        alert.setMessage(getString(R.string.flagger_passenger_count));
        // Set an EditText view to get user input
        View dialogView = View.inflate(getActivity(), R.layout.alert_dialog_flagger, null);
        final EditText passengerCount = (EditText) dialogView.findViewById(R.id.FLAGGER_COUNT);
        passengerCount.setText("1");
        alert.setView(dialogView);

        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Blank, "0" and "00" after trimming are refused; anything else goes to
                // Integer.parseInt.
                if (passengerCount.getText().toString().trim().equalsIgnoreCase("") || passengerCount.getText().toString().trim().equalsIgnoreCase("0") || passengerCount.getText().toString().trim().equalsIgnoreCase("00"))
                    StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.flagger_passenger_invalid), "DISMISS", Snackbar.LENGTH_LONG, true);
                else {
                    // The trip is built locally with a fixed service ID. Both pickup and drop use
                    // the last stored GPS position, or 0.0 when none is stored; pickup takes the
                    // stored odometer reading and drop takes 0.0.
                    Trip trip = new Trip();
                    trip.setServiceID(9999);
                    trip.setReqPickupLatitude(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0));
                    trip.setReqDropLatitude(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0));
                    trip.setReqPickupLongitude(AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0));
                    trip.setReqDropLongitude(AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0));
                    trip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                    trip.setNoOfPassengers(Integer.parseInt(passengerCount.getText().toString()));
                    trip.setPUOdometer(AppSharedPreferences.getDouble(getContext(), "ODOMETERVALUE", 0.0));
                    trip.setDOOdometer(0.0);
                    ((MainActivity) getActivity()).postTripStatus(trip, false);
                    // The keyboard raised for the EditText is hidden only after a valid entry has
                    // been posted.
                    StaticFunctions.hideKeyboard(getActivity());
                }

            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Removes both receivers registered in onViewCreated. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the catch prints that
     * exception and otherwise ignores it.
     */
    @Override
    public void onDetach() {
        try {
            getActivity().unregisterReceiver(tripDetailReciever);
            getActivity().unregisterReceiver(noShowRequestReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Stores the activity in StaticDeclarations.GLOBAL_CONTEXT and hands this fragment object to
     * the AVL service through its Messenger. Nothing is sent when the service object or its
     * messenger is missing, and a RemoteException is logged, not rethrown.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            StaticDeclarations.GLOBAL_CONTEXT = getActivity();
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.serviceObj.getmAVLMessenger();
                if (messenger != null) {
                    Message msg = Message.obtain();
                    // register this fragment with the AVL service
                    msg.what = 200002;
                    msg.obj = this;
                    messenger.send(msg);
                }
            }
        } catch (RemoteException e) {
            String exception = "[Exception in TripListFragment:onStart] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }


    /**
     * Mirrors onStart. The HTTP helper first cancels its requests by tag, then the fragment is
     * handed to the AVL service again with the unregister message, the messenger here coming from
     * MainActivity.getAvlService(). super.onStop runs last, after this cleanup.
     */
    @Override
    public void onStop() {
        try {
            mhttpRequest.cancelRequestsOfTag();
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                Message msg = Message.obtain();
                // unregister this fragment from the AVL service
                msg.what = 200003;
                msg.obj = this;
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            String exception = "[Exception in TripListFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Redraws the rows on every resume so that changes made to the shared trip objects while the
     * fragment was paused show up; a failure is logged rather than thrown.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            tripListItemAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }

    /**
     * Asks the server for all trips of one manifest, sending a timestamp tag, the device ID and
     * the manifest number; the reply is handled as GET_MANIFEST_TRIP_DETAIL. Without
     * READ_PHONE_STATE nothing is sent and nothing is reported.
     */
    private void postFetchManifestTripDetails(String manifestNo) {
        try {

            if (StaticFunctions.isPermissionAvailable(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("MsgTag", StaticFunctions.getDateTime());
                data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                data.put("manifestNo", manifestNo);
                mhttpRequest.postHttp(StaticClasses.APIs.GET_MANIFEST_TRIP_DETAIL, data, false, 0);
            }

        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:postFetchManifestTripDetails] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Requests the driver's assigned and pending trips with the driver number, vehicle number, a
     * timestamp tag and the device ID. It reads StaticDeclarations.driver directly, so a missing
     * driver raises an exception that the catch logs. Every path that sends no request stops the
     * swipe spinner itself, since no reply will come to stop it.
     */
    public void postFetchTripListRequest() {
        try {
            if (StaticFunctions.isPermissionAvailable(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                Map<String, String> data = new HashMap<>();
                data.put("DriverNumber", StaticDeclarations.driver.getDriverNumber());
                data.put("VehicleNumber", StaticDeclarations.driver.getVehicleNumber());
                data.put("MsgTag", StaticFunctions.getDateTime());
                data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                mhttpRequest.postHttp(StaticClasses.APIs.GET_ASSIGNED_AND_PENDING_TRIPS, data, false, 0);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:postFetchTripListRequest] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Every error message, whatever its priority flag, is written through LocalExceptions with
     * false; nothing is shown to the driver here.
     */
    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }

    /**
     * Reply entry point from HttpVolleyRequests. The work is posted to the UI thread because it
     * touches views, and the swipe spinner stops first for every reply. An isSuccess above 0 with
     * ResponseCode SUCCESS dispatches on the API code, and the status-update and payment branches
     * also need isSuccess to be exactly 2. Any other reply shows its responseMessage, if present,
     * in a snackbar. An isSuccess of 0 or less with NORECORDFOUND for the trip list empties the
     * list.
     */
    @Override
    public void callbackResponseReceived(final int apiNameCallCode, final JSONObject jsonResponse, final int isSuccess) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (isSuccess > 0) {
                        if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.SUCCESS) {
                            if (apiNameCallCode == StaticClasses.APIs.GET_ASSIGNED_AND_PENDING_TRIPS)//trip list
                            {
                                // The parsed trips go into the master list and the rows are
                                // rebuilt; the "no trips" text is hidden because this reply had
                                // records.
                                Trip.tripArrayFromJSon(jsonResponse, exceptionListener, tripArrayListOriginal);
                                sortTripList();
                                tvNoTripsToDisplay.setVisibility(View.GONE);
                            } else if (apiNameCallCode == StaticClasses.APIs.GET_MANIFEST_TRIP_DETAIL)//manifest trip details
                            {
                                // MFView is cleared before the sort, so every manifest group,
                                // including the one just fetched, is rebuilt collapsed.
                                Trip.tripArrayFromJSon(jsonResponse, exceptionListener, tripArrayListOriginal);
                                MFView.clear();
                                tvNoTripsToDisplay.setVisibility(View.GONE);
                                sortTripList();
                            } else if (apiNameCallCode == StaticClasses.APIs.GET_TRIP_DETAIL)//TRIPDETAILS
                            {
                                // Ignored entirely while TripDetailsFragment is the fragment in
                                // view. Otherwise the trip is parsed, the groups are collapsed,
                                // and the detail page may open through TripDetailResponseReceived.
                                if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripDetailsFragment.TAG)) {
                                    Trip trip = Trip.fromJson(jsonResponse, exceptionListener, tripArrayListOriginal);
                                    MFView.clear();
                                    TripDetailResponseReceived(trip);
                                    sortTripList();
                                }
                            } else if (apiNameCallCode == StaticClasses.APIs.POST_UPDATE_TRIP_STATUS && isSuccess == 2) {
                                // Same handling as the "NoShowRequest" broadcast, but the three
                                // fields come from the reply body.
                                String ServiceID = jsonResponse.getString("ServiceID");
                                String Message = jsonResponse.getString("Message");
                                Boolean IsApproved = jsonResponse.getBoolean("IsApproved");
                                NoShowRequestUpdateFromServer(ServiceID, Message, IsApproved);

                            } else if (apiNameCallCode == StaticClasses.APIs.CLEAR_TRIP) {
                                // Action "C" cancels the trip in place and "U" removes it, both
                                // through clearTripFromList; the reply's own responseMessage then
                                // appears in a short snackbar.
                                String ServiceID = jsonResponse.getString("ServiceID");
                                String Message = jsonResponse.getString("Message");
                                String Action = jsonResponse.getString("Action");
                                clearTripFromList(ServiceID, Message, Action);
                                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, false);
                            } else if (apiNameCallCode == StaticClasses.APIs.SDGetZoneFareTable)//stand list
                            {
                                // Rebuilds the shared stand list from SDZonesList. The old list is
                                // cleared only when the new array has at least one entry, so an
                                // empty array leaves the previous stands in place. Coordinates
                                // arrive as strings and are parsed to doubles.
                                try {
                                    if (jsonResponse.getJSONArray("SDZonesList").length() > 0) {
                                        StaticDeclarations.standList.clear();
                                        for (int i = 0; i < jsonResponse.getJSONArray("SDZonesList").length(); i++) {
                                            Stand stand = new Stand();
                                            stand.setStandName(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand"));
                                            stand.setStandLat(Double.parseDouble(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand_Latitude")));
                                            stand.setStandLong(Double.parseDouble(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand_Longitude")));
                                            StaticDeclarations.standList.add(stand);
                                        }
                                    }
                                } catch (JSONException e) {
                                    String exception = "[Exception in TripListFragment:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                                    callBackExceptionListener(exception, false);
                                    e.printStackTrace();
                                }
                            }
                            // Sits outside the else-if chain above, yet it can only fire for its
                            // own API code; the receipt opens only while SliderFragment is the
                            // fragment in view.
                            if (apiNameCallCode == StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED && isSuccess == 2) {
                                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(SliderFragment.TAG))
                                    openPaymentRecievedDialog(jsonResponse);
                            }
                        } else if (!jsonResponse.isNull("responseMessage"))
                            StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, true);

                    } else {
                        // NORECORDFOUND for the trip list means the driver has no trips. The
                        // master list and row list are emptied, the "no trips" text is shown, and
                        // the badge is hidden with 0 written to it.
                        if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.NORECORDFOUND) {
                            if (apiNameCallCode == StaticClasses.APIs.GET_ASSIGNED_AND_PENDING_TRIPS) {
                                tripArrayListOriginal.clear();
                                arrayListForAdapter.clear();
                                tripListItemAdapter.notifyDataSetChanged();
                                tvNoTripsToDisplay.setVisibility(View.VISIBLE);
                                unperformedTripCount = 0;
                                // SliderFragment.tv_count_trips is a static view, so this fragment
                                // updates the badge of that other fragment directly.
                                SliderFragment.tv_count_trips.setVisibility(View.INVISIBLE);
                                SliderFragment.tv_count_trips.setText(unperformedTripCount.toString());
                            }
                        } else if (!jsonResponse.isNull("responseMessage"))
                            StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, true);

                    }
                } catch (JSONException e) {
                    String exception = "[Exception in TripListFragment:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For each trip matching iServiceID, marks the trip DROPPED, copies the card, gateway, remark
     * and promo fields from the payload, parses the amounts from strings and sets the actual
     * distance to the trip's own estimated distance. It then posts the status, re-sorts and adds a
     * TripReceiptAfterPaymentDialogFragment view. A missing key raises JSONException, which is
     * logged, and fields set before the missing key stay set.
     */
    private void openPaymentRecievedDialog(JSONObject jsonObject) {
        try {
            // A copy is walked, as sortTripList reorders the list itself
            for (Trip trip : new ArrayList<>(tripArrayListOriginal)) {
                if (trip.getServiceID().toString().equalsIgnoreCase(jsonObject.getString("iServiceID"))) {
                    trip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                    trip.setCreditCardNumber(jsonObject.getString("Credit_Card_Number"));
                    trip.setCCGateway(jsonObject.getString("CCGateway"));
                    trip.setTransactionID(jsonObject.getString("TransactionID"));
                    trip.setAuthCode(jsonObject.getString("AuthCode"));
                    trip.setCardType(jsonObject.getString("CardType"));
                    trip.setGatewayReferenceNo(jsonObject.getString("GatewayReferenceNo"));
                    trip.setPromotionCode(jsonObject.getString("PromoCode"));
                    trip.setDropRemarks(jsonObject.getString("DORemarks"));
                    trip.setPickRemarks(jsonObject.getString("PURemarks"));
                    trip.setActualTotal(Double.parseDouble(jsonObject.getString("ActualTotalAmount")));
                    trip.setActualExtras(Double.parseDouble(jsonObject.getString("Extra")));
                    trip.setActualTip(Double.parseDouble(jsonObject.getString("Tip")));
                    trip.setActualFare(Double.parseDouble(jsonObject.getString("Fare")));
                    trip.setPromotionAmount(Double.parseDouble(jsonObject.getString("Disc")));
                    trip.setActualPayment(Double.parseDouble(jsonObject.getString("ActualPaidAmount")));
                    trip.setActualDistance(Double.parseDouble(trip.getEstimatedDistance()));
                    ((MainActivity) getActivity()).postTripStatus(trip,true);
                    // Re-sorting moves the now DROPPED trip out of the in-progress rows and, with
                    // the filter on, off the list entirely.
                    sortTripList();
                    TripReceiptAfterPaymentDialogFragment dialogFragment = new TripReceiptAfterPaymentDialogFragment(getActivity(), getContext(), trip);
                    // The receipt is a view added into this fragment's own layout, not a
                    // separately shown dialog.
                    triplist_layout.addView(dialogFragment);
                }
            }

        } catch (JSONException e) {
            String exception = "[Exception in TripListFragment:openPaymentRecievedDialog] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }


    }

    /**
     * Applies a cancel ("C") or unassign ("U") action, compared case-insensitively, to trips with
     * the given service ID, then shows a non-cancellable alert with the message and confirmation
     * number. Any other action leaves the trip unchanged but still shows the alert, with no title.
     * The list is re-sorted once at the end.
     */
    private void clearTripFromList(String serviceID, String message, String action) {
        for (int i = 0; i < tripArrayListOriginal.size(); i++) {
            if (tripArrayListOriginal.get(i).getServiceID().toString().equalsIgnoreCase(serviceID)) {
                Trip trip = tripArrayListOriginal.get(i);
                // A trip already CANCELLED, DROPPED or NOSHOW is left alone and produces no alert.
                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString())) {
                    String tripTitle = null;
                    if (action.equalsIgnoreCase("C")) {
                        tripTitle = getResources().getString(R.string.TripCanceled);
                        trip.setTripRequestStatus(StaticClasses.TripStatus.CANCELLED.toString());

                        // A cancelled trip stays in the list; this refresh shows its new status
                        // before the final sort.
                        tripListItemAdapter.notifyDataSetChanged();
                    } else if (action.equalsIgnoreCase("U")) {
                        tripTitle = getResources().getString(R.string.TripUnAssiged);
                        tripArrayListOriginal.remove(i--); // the next entry moves up to i
                    }
                    // The message is split at its last colon, and reason keeps the colon: "A:B:C"
                    // gives message "A:B" and reason ":C". Without a colon reason stays empty and
                    // the message is used whole.
                    String reason = "";
                    if (message.contains(":")) {
                        reason = message.substring(message.lastIndexOf(":"));
                        message = message.substring(0, message.lastIndexOf(":"));

                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(tripTitle).setMessage(message + reason + "\nConfirmation #:  " + trip.getConfirmationNo()).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
        sortTripList();
    }

    /**
     * Reacts to a single trip's details. In every case it hides the keyboard and switches
     * SliderFragment to tab state 1. Only a trip that is not DISPATCHED hides the "no trips" text.
     * Only PICKEDUP or IRTPU trips open the detail page, and only when a SliderFragment is found
     * by its tag in this fragment manager. Other statuses stop after these steps.
     */
    private void TripDetailResponseReceived(Trip newTrip) {

        StaticFunctions.hideKeyboard(getActivity());
        SliderFragment.setTabsState(1);
        if (!newTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DISPATCHED.toString())) {

            tvNoTripsToDisplay.setVisibility(View.GONE);

            Fragment prev = getFragmentManager().findFragmentByTag(SliderFragment.TAG);

            if (newTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                if (prev != null) {
                    returnClickedTripFromTripList(newTrip);
                }
                return;
            } else if (newTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString())) {
                if (prev != null) {
                    returnClickedTripFromTripList(newTrip);
                }
                return;
            }
        }

    }

    /**
     * Toggles the expand flag of the tapped manifest, then rebuilds the rows, which adds or
     * removes the member trips and the ";" rows around them under its header.
     */
    @Override
    public void returnManifestTripClick(String manifestNum) {
        if (MFView.get(manifestNum)) {
            MFView.remove(manifestNum);
            MFView.put(manifestNum, false);
        } else {
            MFView.remove(manifestNum);
            MFView.put(manifestNum, true);
        }
        sortTripList();
    }

    /**
     * Opens the detail page for a tapped trip by replacing R.id.content with a new
     * TripDetailsFragment, tagged with its TAG and added to the back stack so that Back returns
     * here. Nothing happens without a logged-in driver. The transaction goes through
     * runOnUiThread, which runs it at once when the caller is already on the UI thread.
     */
    @Override
    public void returnClickedTripFromTripList(final Trip mTripItem) {
        try {
            if (StaticDeclarations.driver != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().beginTransaction().replace(R.id.content, TripDetailsFragment.newInstance(mTripItem), TripDetailsFragment.TAG).addToBackStack(null).commit();
                    }
                });

            }
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:returnClickedTripFromTripList] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }

    /**
     * Set by the completed-trip checkbox; true makes sortTripList leave CANCELLED, DROPPED and
     * NOSHOW trips out of the rows.
     */
    private boolean isOnlyUnperformedTrips = false;

    /**
     * Rebuilds everything the list shows from the master list in four passes: sort, group by
     * manifest, split in-progress trips from the rest, then emit rows into arrayListForAdapter,
     * followed by the badge and one adapter refresh. Both emit branches share the same row logic.
     * The filtered branch skips CANCELLED, DROPPED and NOSHOW trips entirely, while the full
     * branch keeps them but leaves them out of the count. Any exception is logged and the rest of
     * the rebuild is skipped.
     */
    public void sortTripList() {
        try {

            Comparator<Trip> comparatorTime = new Comparator<Trip>() {
                @Override
                public int compare(Trip trip1, Trip trip2) {
                    return trip1.getNodeTime().compareTo(trip2.getNodeTime());
                }
            };

            // Lower weight sorts first; the weights come from StaticClasses.TripStatus.getWeight.
            Comparator<Trip> comparatorStatus = new Comparator<Trip>() {
                @Override
                public int compare(Trip trip1, Trip trip2) {
                    Integer w = StaticClasses.TripStatus.getWeight(trip1.getTripRequestStatus());
                    int w2 = StaticClasses.TripStatus.getWeight(trip2.getTripRequestStatus());
                    return w.compareTo(w2);
                }
            };

            arrayListForAdapter.clear();


            // Status weight decides first and node time breaks ties: two trips of equal weight at
            // 09:30 and 10:00 come out 09:30 first, and a lower-weight trip still precedes both
            // regardless of time.
            ComparatorChain chain = new ComparatorChain();


            chain.addComparator(comparatorStatus);
            chain.addComparator(comparatorTime);

            // Sorts the shared master list itself, so its order changes for every holder of that
            // list.
            Collections.sort(tripArrayListOriginal, chain);


            // The alreadyChecked flags are reset so that the grouping pass below takes each trip
            // exactly once.
            arrayListOfGroupedManifest = new ArrayList<>();
            for (Trip t : tripArrayListOriginal) {
                t.setAlreadyChecked(false);
            }
            Trip t;
            Integer unperformedTripCount = 0;
            // Grouping pass: each trip not yet taken starts a group, and later untaken trips with
            // the same manifest value (case-insensitive) join it. Each group is re-sorted by node
            // time with scheduled trips before will-call ones, and the group sits where its first
            // member fell in the status order. Example: the sorted list [A in manifest m1, B with
            // no manifest, C in m1 and will-call] becomes [A, C, B].
            for (int x = 0; x < tripArrayListOriginal.size(); x++) {
                t = tripArrayListOriginal.get(x);
                if (!t.isAlreadyChecked()) {
                    ArrayList<Trip> scheduledTrips = new ArrayList<>();
                    ArrayList<Trip> willCallTrips = new ArrayList<>();
                    t.setAlreadyChecked(true);
                    if (t.isWillCallRequest())
                        willCallTrips.add(t);
                    else
                        scheduledTrips.add(t);
                    Trip t1;
                    int counter = 1;
                    // A manifest value of one character or less means no manifest, so the trip
                    // forms a group of one.
                    if (t.getMFST().length() > 1) {
                        for (int y = x + 1; y < tripArrayListOriginal.size(); y++) {
                            t1 = tripArrayListOriginal.get(y);
                            if (!t1.isAlreadyChecked() && t.getMFST().equalsIgnoreCase(t1.getMFST())) {
                                counter++;
                                t1.setAlreadyChecked(true);

                                if (t1.isWillCallRequest())
                                    willCallTrips.add(t1);
                                else
                                    scheduledTrips.add(t1);
                            }
                        }
                        // Re-sorting by node time alone replaces the status order inside the
                        // group, so member rows read in time sequence.
                        ComparatorChain chain1 = new ComparatorChain();
                        chain1.addComparator(comparatorTime);
                        Collections.sort(scheduledTrips, chain1);
                        Collections.sort(willCallTrips, chain1);
                        manifestTripCounter.put(t.getMFST(), counter / 2);
                    }
                    // Within each group, scheduled members precede will-call members.
                    arrayListOfGroupedManifest.addAll(scheduledTrips);
                    arrayListOfGroupedManifest.addAll(willCallTrips);
                }
            }
            // In-progress means ACCEPTED, ATLOCATION, IRTPU, PICKEDUP, NOSHOWREQ or CALLOUT, and
            // every other trip goes to the second list. The walk runs from the end, so each list
            // holds its trips in the reverse of the grouped order: grouped [A, B, C], all in
            // progress, becomes [C, B, A].
            ArrayList<Trip> completedTripList = new ArrayList<>();
            ArrayList<Trip> inProgressTripList = new ArrayList<>();
            // APP_STATE starts at 1 and becomes 2 as soon as any in-progress trip is past
            // ACCEPTED.
            StaticDeclarations.APP_STATE = 1;
            for (int x = arrayListOfGroupedManifest.size() - 1; x >= 0; x--) {
                t = arrayListOfGroupedManifest.get(x);
                if (t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) || t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString()) || t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) || t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString())) {
                    inProgressTripList.add(arrayListOfGroupedManifest.get(x));
                    if (!t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                        StaticDeclarations.APP_STATE = 2;
                } else
                    completedTripList.add(arrayListOfGroupedManifest.get(x));
            }


            // Final order: in-progress trips first, then all the rest.
            arrayListOfGroupedManifest.clear();
            arrayListOfGroupedManifest.addAll(inProgressTripList);
            arrayListOfGroupedManifest.addAll(completedTripList);

            // A copy of the in-progress trips is published to other classes through
            // StaticDeclarations.
            StaticDeclarations.inProgressTripList.clear();
            StaticDeclarations.inProgressTripList.addAll(inProgressTripList);
            // Filtered branch: only trips that are not CANCELLED, DROPPED or NOSHOW produce rows
            // or count. lastMF holds the manifest value of the previous processed trip, and number
            // is a running index given to each synthetic row. MFTrip is the header row of the
            // manifest being read, or null while standalone trips are being read.
            if (isOnlyUnperformedTrips) {

                String lastMF = null;
                int number = 0;
                Trip MFTrip = null;
                for (Trip trip : arrayListOfGroupedManifest) {

                    if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString())) {
                        // First processed trip: a manifest trip produces its "-" header, followed
                        // by an opening ";" row and the trip itself only when that manifest is
                        // expanded; a standalone trip is added directly.
                        if (lastMF == null) {
                            if (trip.getMFST().length() > 1) {
                                Trip temp = new Trip("-", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());

                                if (!MFView.containsKey(trip.getMFST()))
                                    MFView.put(trip.getMFST(), false);
                                number++;
                                arrayListForAdapter.add(temp);

                                if (MFView.get(trip.getMFST())) {
                                    Trip temp1 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                    arrayListForAdapter.add(temp1);

                                }
                                if (MFView.get(trip.getMFST()))
                                    arrayListForAdapter.add(trip);
                                lastMF = trip.getMFST();

                                // The header starts as DROPPED and is folded with each member:
                                // non-"DO" nodes add their estimated distance, and the drop time
                                // and zone follow the latest member.
                                MFTrip = temp;
                                MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                    MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));

                                MFTrip.setDODateTime(trip.getDODateTime());
                                MFTrip.setDZONE(trip.getDZONE());


                                // The status fold keeps the most advanced state seen, ranked
                                // PICKEDUP, IRTPU, ATLOCATION, ACCEPTED, then DROPPED. Because &&
                                // binds tighter than ||, the outer test is true unless the trip is
                                // ACCEPTED, NOSHOWREQ or CALLOUT while the header is below
                                // ATLOCATION, and that case sets ACCEPTED. Examples: members
                                // PICKEDUP then ACCEPTED keep PICKEDUP, DROPPED then ACCEPTED end
                                // as ACCEPTED, and ACCEPTED then DROPPED stay ACCEPTED.
                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                    } else {
                                        if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())||trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString())) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                    }

                                } else {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                                }

                                // TripPayStatus starts at 1 when the first member's node type is
                                // not "DO", and at 0 otherwise. Later members add 1 for each
                                // further non-"DO" node, so PU, PU, DO gives 2. In this branch
                                // every non-"DO" member also adds to the count.
                                if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                    unperformedTripCount++;
                                    MFTrip.setTripPayStatus(1);
                                } else
                                    MFTrip.setTripPayStatus(0);
                            } else {
                                // A standalone first trip is shown and counted directly.
                                arrayListForAdapter.add(trip);
                                unperformedTripCount++;
                                lastMF = trip.getMFST();

                            }
                        } else {
                            // Manifest changed: a new manifest builds and folds a fresh header,
                            // while a standalone trip gets a ";" row in temp and clears MFTrip.
                            if (!trip.getMFST().equalsIgnoreCase(lastMF)) {
                                Trip temp = null;
                                if (trip.getMFST().length() > 1) {
                                    temp = new Trip("-", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                    if (!MFView.containsKey(trip.getMFST()))
                                        MFView.put(trip.getMFST(), false);

                                    MFTrip = temp;
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                    if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                        MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));
                                    MFTrip.setDODateTime(trip.getDODateTime());
                                    MFTrip.setDZONE(trip.getDZONE());


                                    if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                        } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                        } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                        } else {
                                            if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())||(trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString())) ) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                                MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                        }

                                    } else {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                                    }

                                    if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                        unperformedTripCount++;
                                        MFTrip.setTripPayStatus(1);
                                    } else
                                        MFTrip.setTripPayStatus(0);
                                } else {
                                    temp = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                    MFTrip = null;
                                }

                                number++;
                                // Separator rows: leaving an expanded manifest emits a closing ";"
                                // row, then a new header, then an opening ";" if the new manifest
                                // is expanded. Example with M1 expanded holding A and B, then
                                // standalone C: the rows are "-"M1, ";", A, B, ";", C. With M1
                                // collapsed they are just "-"M1, C.
                                if (MFTrip != null || MFView.get(lastMF)) {
                                    if (MFTrip != null) {
                                        if (lastMF != null && !lastMF.equalsIgnoreCase("") && MFView.get(lastMF)) {
                                            Trip temp2 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                            arrayListForAdapter.add(temp2);
                                        }
                                        arrayListForAdapter.add(temp);

                                        if (MFView.get(trip.getMFST())) {
                                            Trip temp1 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());

                                            arrayListForAdapter.add(temp1);

                                        }
                                    } else
                                        arrayListForAdapter.add(temp);
                                }
                                // The trip itself appears only if it is standalone or its manifest
                                // is expanded. Standalone trips are counted here, and manifest
                                // members through their header fold.
                                if (trip.getMFST().length() > 1) {
                                    if (MFView.get(trip.getMFST()))
                                        arrayListForAdapter.add(trip);
                                } else {
                                    arrayListForAdapter.add(trip);
                                    unperformedTripCount++;

                                }
                                lastMF = trip.getMFST();


                            } else {
                                // Same manifest value as the previous trip: the trip is added if
                                // visible, then folded into the header when one exists.
                                if (trip.getMFST().length() > 1) {
                                    if (MFView.get(trip.getMFST()))
                                        arrayListForAdapter.add(trip);
                                } else {
                                    arrayListForAdapter.add(trip);
                                    unperformedTripCount++;
                                }
                                lastMF = trip.getMFST();
                                if (MFTrip != null) {
                                    if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                        MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));
                                    MFTrip.setDODateTime(trip.getDODateTime());
                                    MFTrip.setDZONE(trip.getDZONE());


                                    if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                        } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                        } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                        } else {
                                            if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())||(trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()))) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())&& !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                                MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                        }

                                    } else {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                                    }


                                    if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                        unperformedTripCount++;
                                        MFTrip.setTripPayStatus(MFTrip.getTripPayStatus() + 1);
                                    }

                                    // Scheduled members only: an earlier pickup moves the header's
                                    // pickup time and zone back, and a pickup later than the
                                    // header's drop time moves the drop time and zone forward.
                                    // Will-call members leave these times as they are.
                                    if (!trip.isWillCallRequest()) {
                                        if (trip.getPUDateTime().before(MFTrip.getPUDateTime())) {
                                            MFTrip.setPUDateTime(trip.getPUDateTime());
                                            MFTrip.setPZONE(trip.getPZONE());
                                        }
                                        if (MFTrip.getDODateTime().before(trip.getPUDateTime())) {
                                            MFTrip.setDODateTime(trip.getPUDateTime());
                                            MFTrip.setDZONE(trip.getDZONE());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A final ";" row closes the last manifest when it is expanded; it carries the
                // index 50 and empty fields.
                if (lastMF != null && !lastMF.equalsIgnoreCase("") && MFView.get(lastMF)) {
                    Trip temp = new Trip(";", 50, "", new Date(), "", "", 0, 0);
                    arrayListForAdapter.add(temp);
                }
            } else {

                // Full branch: the same row logic as the filtered branch, but CANCELLED, DROPPED
                // and NOSHOW trips stay in the rows and are only left out of the count.
                String lastMF = null;
                int number = 0;
                Trip MFTrip = null;
                for (Trip trip : arrayListOfGroupedManifest) {


                    if (lastMF == null) {
                        if (trip.getMFST().length() > 1) {
                            Trip temp = new Trip("-", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());

                            if (!MFView.containsKey(trip.getMFST()))
                                MFView.put(trip.getMFST(), false);
                            number++;
                            arrayListForAdapter.add(temp);

                            if (MFView.get(trip.getMFST())) {
                                Trip temp1 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                arrayListForAdapter.add(temp1);

                            }
                            if (MFView.get(trip.getMFST()))
                                arrayListForAdapter.add(trip);
                            lastMF = trip.getMFST();

                            MFTrip = temp;
                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());

                            if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));
                            MFTrip.setDODateTime(trip.getDODateTime());
                            MFTrip.setDZONE(trip.getDZONE());

                            if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                } else {
                                    if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())||(trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()))) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                }

                            } else {
                                MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                            }

                            // Unlike the filtered branch, a non-"DO" header member is counted only
                            // when its own status is not terminal.
                            if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                    unperformedTripCount++;
                                MFTrip.setTripPayStatus(1);
                            } else
                                MFTrip.setTripPayStatus(0);
                        } else {
                            arrayListForAdapter.add(trip);
                            if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                unperformedTripCount++;
                            lastMF = trip.getMFST();

                        }
                    } else {
                        // A manifest met for the first time is registered collapsed in MFView, so
                        // its members stay hidden until its header is tapped.
                        if (!trip.getMFST().equalsIgnoreCase(lastMF)) {
                            Trip temp = null;
                            if (trip.getMFST().length() > 1) {
                                temp = new Trip("-", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                if (!MFView.containsKey(trip.getMFST()))
                                    MFView.put(trip.getMFST(), false);

                                MFTrip = temp;
                                MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                    MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));
                                MFTrip.setDODateTime(trip.getDODateTime());
                                MFTrip.setDZONE(trip.getDZONE());

                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                    } else {
                                        if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())||(trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()))) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                    }

                                } else {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                                }

                                if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                    if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                        unperformedTripCount++;
                                    MFTrip.setTripPayStatus(1);
                                } else
                                    MFTrip.setTripPayStatus(0);
                            } else {
                                temp = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                MFTrip = null;
                            }

                            number++;
                            // With M1 expanded followed by a collapsed M2, this emits "-"M1, ";",
                            // A, ";", "-"M2. The closing row for M1 comes before the new header,
                            // and no opening row follows a collapsed header.
                            if (MFTrip != null || MFView.get(lastMF)) {
                                if (MFTrip != null) {
                                    if (lastMF != null && !lastMF.equalsIgnoreCase("") && MFView.get(lastMF)) {
                                        Trip temp2 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());
                                        arrayListForAdapter.add(temp2);
                                    }
                                    arrayListForAdapter.add(temp);

                                    if (MFView.get(trip.getMFST())) {
                                        Trip temp1 = new Trip(";", number, trip.getMFST(), trip.getPUDateTime(), trip.getPZONE(), trip.getDZONE(), trip.getMaxAmbulatorySeats(), trip.getMaxWheelChairSeats());

                                        arrayListForAdapter.add(temp1);

                                    }
                                } else
                                    arrayListForAdapter.add(temp);
                            }
                            if (trip.getMFST().length() > 1) {
                                if (MFView.get(trip.getMFST()))
                                    arrayListForAdapter.add(trip);
                            } else {
                                arrayListForAdapter.add(trip);
                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                    unperformedTripCount++;
                            }
                            lastMF = trip.getMFST();


                        } else {
                            if (trip.getMFST().length() > 1) {
                                if (MFView.get(trip.getMFST()))
                                    arrayListForAdapter.add(trip);
                            } else {
                                arrayListForAdapter.add(trip);
                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                    unperformedTripCount++;
                            }
                            lastMF = trip.getMFST();
                            // MFTrip is null after a standalone trip, so a run of trips sharing
                            // the same short manifest value skips the header fold.
                            if (MFTrip != null) {
                                if (!trip.getNodeType().equalsIgnoreCase("DO"))
                                    MFTrip.setEstimatedDistance(String.valueOf(Double.parseDouble(MFTrip.getEstimatedDistance()) + Double.parseDouble(trip.getEstimatedDistance())));
                                MFTrip.setDODateTime(trip.getDODateTime());
                                MFTrip.setDZONE(trip.getDZONE());

                                if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOWREQ.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CALLOUT.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) || MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                    if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ATLOCATION.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.IRTPU.toString());
                                    } else if (trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                                        MFTrip.setTripRequestStatus(StaticClasses.TripStatus.PICKEDUP.toString());
                                    } else {
                                        if ((trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()) || trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) ||(trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString())))&& !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString()) && !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())&& !MFTrip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString()))
                                            MFTrip.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                    }

                                } else {
                                    MFTrip.setTripRequestStatus(StaticClasses.TripStatus.ACCEPTED.toString());
                                }


                                if (!trip.getNodeType().equalsIgnoreCase("DO")) {
                                    if (!trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !trip.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString()))
                                        unperformedTripCount++;
                                    MFTrip.setTripPayStatus(MFTrip.getTripPayStatus() + 1);
                                }

                                if (!trip.isWillCallRequest()) {
                                    if (trip.getPUDateTime().before(MFTrip.getPUDateTime())) {
                                        MFTrip.setPUDateTime(trip.getPUDateTime());
                                        MFTrip.setPZONE(trip.getPZONE());
                                    }
                                    if (MFTrip.getDODateTime().before(trip.getPUDateTime())) {
                                        MFTrip.setDODateTime(trip.getPUDateTime());
                                        MFTrip.setDZONE(trip.getDZONE());
                                    }
                                }
                            }
                        }
                    }
                }
                // Closes an expanded last manifest with the same trailing ";" row as the filtered
                // branch.
                if (lastMF != null && !lastMF.equalsIgnoreCase("") && MFView.get(lastMF)) {
                    Trip temp = new Trip(";", 50, "", new Date(), "", "", 0, 0);
                    arrayListForAdapter.add(temp);
                }


            }

            // The badge is hidden at 0 but still receives the number as its text.
            if (unperformedTripCount < 1)
                SliderFragment.tv_count_trips.setVisibility(View.INVISIBLE);
            else
                SliderFragment.tv_count_trips.setVisibility(View.VISIBLE);
            SliderFragment.tv_count_trips.setText(unperformedTripCount.toString());

            // A single adapter refresh, made only after all rows have been rebuilt.
            tripListItemAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:sortTripList] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }

    /**
     * Any exception from the superclass teardown is logged instead of thrown.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            String exception = "[Exception in TripListFragment:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
        }
    }
}
