/*
 * Shows the driver a list of wall trips from the server and lets them accept one. The list is
 * fetched when the page becomes visible, on resume, on a swipe, and periodically by a
 * single-thread scheduler. A static instance reference connects the static refresh task to
 * whichever instance last created its view: onViewCreated sets it, initializeUXVariables wires the
 * list and starts autoRefresh, and onDestroyView shuts the scheduler down. Replies arrive in
 * callbackResponseReceived, which refills the list, shows the empty-wall text or shows a snackbar.
 * Tapping a trip asks for confirmation and then posts an acceptance whose reply message appears as
 * a snackbar.
 */
package ralleren.driver.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralleren.driver.R;
import ralleren.driver.adapters.WallTripItemAdapter;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.WallTrip;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends Fragment implements CallbackResponseListener
        , ExceptionListener,  WallTripItemAdapter.OnWallTripItemClickListner {


    public static final String TAG = "WALLFRAGMENT";
    /**
     * The instance that the refresh task and getInstance work through. newInstance and
     * onViewCreated set it, and onDestroy clears it only while it still points to the instance
     * being destroyed.
     */
    private static WallFragment fragment;
    /**
     * Cancelled before each reschedule so that only one periodic fetch is alive at a time.
     */
    private static ScheduledFuture<?> futureTask;//REFERENCE TO STOP THE RUNNING TASK
    /**
     * Runs on the scheduler's worker thread, not the UI thread. That is why
     * postFetchWallTripListRequest changes the spinner through a posted runnable.
     */
    private static Runnable fetchWallTrips = new Runnable() {


        @Override
        public void run() {
            // The static reference is read on every run, so once onViewCreated replaces it, the
            // next run fetches for the new instance.
            WallFragment.fragment.postFetchWallTripListRequest();
        }
    };

    /**
     * Shared by every instance and created lazily in autoRefresh. Between reschedules only the
     * scheduled future is cancelled; it is shut down when the shown view goes.
     */
    private static ScheduledExecutorService scheduler = null;


    /**
     * Stays null until initializeUXVariables runs. postFetchWallTripListRequest checks it, so
     * fetches asked for before the view exists do nothing.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Mandatory Empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WallFragment() {
    }


    /**
     * Creates a new instance of the fragment.
     *
     * @param args Pass any value to pass to the fragment.
     * @return A new instance of the fragment.
     */
    public static WallFragment newInstance(Bundle args) {
        // Overwrites the static reference before this instance has a view; onViewCreated sets it
        // again when the view is shown.
        fragment = new WallFragment();

        // Assign passed values to the fragment.
        if (null != args) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Returns the static reference, which is null before any instance exists and after onDestroy
     * has cleared it.
     */
    public static WallFragment getInstance() {
        if (null != fragment) {
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Handed to the adapter and to arrayListFromJSon with each successful reply, and cleared on an
     * empty wall; the adapter is notified after each change.
     */
    ArrayList<WallTrip> wallTripArrayList = new ArrayList<>();
    WallTripItemAdapter wallTripItemAdapter;
    TextView tvnoTripsToDisplay;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Nothing in this class changes it, so initializeUXVariables always chooses the linear layout
     * manager.
     */
    private int mColumnCount = 1;
    HttpVolleyRequests mhttpRequest;


    /**
     * Example: a wall refresh timer of "30" gives a fetch straight away (initial delay 0), then a
     * new fetch 30 seconds after each one finishes.
     */
    public static void autoRefresh() {//Schedules the periodic wall refresh using the wall refresh timer from the handshake settings
        try {
            if (null == fragment) {
                fragment = new WallFragment();
            }
            // Doing the scheduler work on the UI thread keeps every read and write of the static
            // scheduler and futureTask on one thread, the same thread where onDestroyView clears
            // them.
            fragment.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {

                            // Creates a ScheduledExecutorService that runs the
                            // task repeatedly with a fixed delay
                            if (null == scheduler) {
                                scheduler = Executors
                                        .newSingleThreadScheduledExecutor();
                            }

                            if (null != scheduler) {
                                //stop the previous calls
                                if (null != futureTask) {
                                    // Passing true interrupts a run in progress. Repeated calls
                                    // from onViewCreated therefore replace the periodic task
                                    // instead of stacking a second one.
                                    futureTask.cancel(true);
                                }
                                futureTask = scheduler
                                        .scheduleWithFixedDelay(
                                                fetchWallTrips,
                                                0,
                                                Integer.valueOf(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getWallRefreshTimer()), TimeUnit.SECONDS);

                            }

                        }
                    });

        } catch (Exception e) {
            // A failure is only printed, and no periodic fetch is scheduled by this call.
            e.printStackTrace();
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initializeUXVariables replaces this helper with a new one once the view exists.
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wall, container, false);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The refresh task works through the static instance: it is the one shown, also when
        // the system made it with the empty constructor.
        fragment = this;
        initializeUXVariables(view);
    }

    private void initializeUXVariables(View myFragmentView) {
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        tvnoTripsToDisplay = (TextView) myFragmentView.findViewById(R.id.tv_noTripsToDisplay);
        // Taken from the host activity rather than this fragment's view, so the snackbars in this
        // class appear in the activity's layout.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        mSwipeRefreshLayout = (SwipeRefreshLayout)
                myFragmentView.findViewById(R.id.FRAGMENT_WALL_TRIP_LIST_SWIPE_REFERESH_LAYOUT);

        // A swipe runs the same fetch as the timer; the reply handler turns the spinner off.
        mSwipeRefreshLayout.setOnRefreshListener(

                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {

                        postFetchWallTripListRequest();

                    }
                }
        );


        // Set the adapter
        Context context = myFragmentView.getContext();
        RecyclerView recyclerView = (RecyclerView) myFragmentView.findViewById(R.id.FRAGMENT_WALL_TRIP_LIST_LIST_VIEW);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The fragment is passed as the trip-click listener, so taps come back to
        // returnClickedWallTripFromTripList.
        wallTripItemAdapter = new WallTripItemAdapter(wallTripArrayList, this, this);
        recyclerView.setAdapter(wallTripItemAdapter);


        //=====FOR THE SECONDARY APP MODE
        if (StaticDeclarations.isSecondaryAppMode) {
            // In secondary app mode the empty-wall text gets the transparent colour; otherwise it
            // gets the list item background.
            tvnoTripsToDisplay.setBackgroundColor(context.getResources().getColor(R.color.secondary_app_transparent_color));
        } else {
            tvnoTripsToDisplay.setBackgroundResource(R.drawable.list_item_background);

        }

        // Called last because its first run starts immediately and calls
        // postFetchWallTripListRequest, which does nothing until mSwipeRefreshLayout is set.
        autoRefresh();
    }


    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {//IN THIS METHOD GETTING THE RESPONSE FROM WALL API AND PARSING THEM BY
        //CREATING THEM INTO AN ARRAY LIST


        if (apiCalled == StaticClasses.APIs.GET_SPECIALIZED_WALL_TRIPS) {
            try {
                // Stops the spinner for every reply to the wall fetch, whatever the outcome,
                // before the outcome is checked.
                this.mSwipeRefreshLayout.setRefreshing(false);

                if (isSuccess > 0) {
                    tvnoTripsToDisplay.setVisibility(View.GONE);
                    // On success the list is rebuilt from the reply and the empty-wall text is
                    // hidden.
                    WallTrip.arrayListFromJSon(jsonResponse, this, wallTripArrayList);
                    wallTripItemAdapter.notifyDataSetChanged();
                } else if (jsonResponse.has("ResponseCode")
                        && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.NORECORDFOUND) {//=========== NORECORDFOUND INDICATES THAT THERE IS NO TRIPS IN THIS WALL
                    tvnoTripsToDisplay.setVisibility(View.VISIBLE);//IF NO WALL TRIPS IS AVAILABLE THEN DISPLAY THE NO TRIP IS AVAILABLE TO DISPLAY TO DRIVER
                    wallTripArrayList.clear();
                    wallTripItemAdapter.notifyDataSetChanged();
                } else {
                    // Any other failure leaves the current list untouched and shows the server's
                    // message. If responseMessage is missing, the JSONException is logged instead.
                    StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, true);
                }
            } catch (JSONException exp) {
                String exception = "[Exception in WallFragment:callbackResponseReceived]" + " \n["
                        + exp.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                exp.printStackTrace();
            }
        } else if (apiCalled == StaticClasses.APIs.POST_UPDATE_TRIP_STATUS) {
            // The reply to the driver's acceptance of a wall trip: its message says whether the
            // trip is the driver's now.
            try {
                // The last flag is true when ResponseCode is absent or below SUCCESS. For example,
                // a reply with no code passes true, and a reply at SUCCESS passes false.
                StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT,
                        !jsonResponse.has("ResponseCode") || jsonResponse.getInt("ResponseCode") < StaticClasses.ResponseCode.SUCCESS);
            } catch (JSONException exp) {
                String exception = "[Exception in WallFragment:callbackResponseReceived]" + " \n["
                        + exp.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                exp.printStackTrace();
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fetches each time the page becomes visible to the user.
        if (isVisibleToUser) {
            postFetchWallTripListRequest();
        }
    }

    @Override
    public void callBackExceptionListener(String ExceptionMessage, boolean isHighPriorityException) {
        LocalExceptions localExceptions = new LocalExceptions();
        // Always logged with a false priority, whatever isHighPriorityException says.
        localExceptions.LogException(getActivity(), ExceptionMessage, false);

    }

    public void postFetchWallTripListRequest() {//THIS METHOD IS POSTING API CALL ON WALL API AT THE TIME OF REFRESHING
        // Works on the static instance's layout and needs a signed-in driver because the vehicle
        // number is sent. If either is missing, nothing is sent and the spinner is left as it is.
        if (null != fragment.mSwipeRefreshLayout && null != StaticDeclarations.driver) {
            try {
                // Posting to the view's queue lets the spinner change run on the UI thread even
                // when the scheduler thread makes the call.
                fragment.mSwipeRefreshLayout.post(new Runnable() {
                    public void run() {
                        if (null != fragment.mSwipeRefreshLayout) {
                            fragment.mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }
                });

                Map<String, String> mParams = new HashMap<String, String>();
                mParams.put("VehicleNumber", StaticDeclarations.driver.getVehicleNumber());
                mParams.put("MsgTag", StaticFunctions.getDateTime());
                mParams.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                // The last stored position. When none is stored, the default 0 is used, so "0.0"
                // is sent.
                Double mLatitude = AppSharedPreferences.getDouble(this.getContext(), "GPSLAT", 0d);
                Double mLongitude = AppSharedPreferences.getDouble(this.getContext(), "GPSLONG", 0d);
                mParams.put("Latitude", mLatitude.toString());
                mParams.put("Longitude", mLongitude.toString());
                // The reply comes back through callbackResponseReceived under
                // GET_SPECIALIZED_WALL_TRIPS.
                mhttpRequest.postHttp(StaticClasses.APIs.GET_SPECIALIZED_WALL_TRIPS, mParams, false, 0);

            } catch (Exception exp) {
                String exception = "[Exception in WallFragment:postFetchWallTripListRequest]" + " \n["
                        + exp.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Fetches before the superclass resumes, so the list is refreshed each time the fragment
        // returns to the foreground.
        postFetchWallTripListRequest();
        super.onResume();
    }

    @Override
    public void returnClickedWallTripFromTripList(final WallTrip mTripItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle(getString(R.string.wall_alert_title));  //"Accepting a trip from Wall"
        alert.setMessage(getString(R.string.wall_alert_message)); //"Do you want to continue?"
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {     //"YES"
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The acceptance, which carries the device number, is sent only when a driver is
                // set and READ_PHONE_STATE is granted. Otherwise pressing yes closes the dialog
                // and nothing is sent.
                if (null != StaticDeclarations.driver) {
                    if (StaticFunctions.isPermissionAvailable(WallFragment.this.getActivity(),
                            "android.permission.READ_PHONE_STATE")) {
                        Map<String, String> mParams = new HashMap<String, String>();
                        mParams.put("MsgTag", StaticFunctions.getDateTime());
                        mParams.put("DeviceNum", StaticFunctions.getDeviceID(WallFragment.this.getActivity()));
                        mParams.put("ServiceID", mTripItem.getServiceID());
                        mParams.put("TripStatus", StaticClasses.TripStatus.ACCEPTED.toString());
                        Double mLatitude = AppSharedPreferences.getDouble(WallFragment.this.getContext(), "GPSLAT", 0d);
                        Double mLongitude = AppSharedPreferences.getDouble(WallFragment.this.getContext(), "GPSLONG", 0d);
                        mParams.put("Latitude", mLatitude.toString());
                        mParams.put("Longitude", mLongitude.toString());
                        // The distance is computed from the same stored coordinates that are sent
                        // above.
                        mParams.put("Distance", StaticFunctions.getDistance(WallFragment.this.getActivity(), mLatitude, mLongitude).toString());
                        // Odometer values are sent as the fixed text "000" for a wall acceptance.
                        mParams.put("OdometerStartValue", "000");
                        mParams.put("OdometerEndValue", "000");
                        mParams.put("IsTripOfferResponse", "false");
                        // Together with IsTripOfferResponse set to false, this marks the status
                        // update as an acceptance from the wall rather than a reply to an offer.
                        mParams.put("IsWallAcceptance", "true");
                        // The reply reaches the POST_UPDATE_TRIP_STATUS branch of
                        // callbackResponseReceived.
                        mhttpRequest.postHttp(StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, mParams, false, 0);
                    }
                }
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {      //"NO"
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onDestroyView() {
        // The periodic refresh and its thread stop with the shown view; onViewCreated starts
        // them again.
        if (fragment == this && null != scheduler) {
            // Runs only when this instance is the static one, so an older instance torn down after
            // a newer one took over leaves the newer one's refresh running. shutdownNow interrupts
            // a fetch in progress, and nulling both fields lets autoRefresh build a fresh
            // scheduler.
            scheduler.shutdownNow();
            scheduler = null;
            futureTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance's reference survives this
        // one's destruction.
        if (fragment == this)
            fragment = null;
        super.onDestroy();
    }


}
