/*
 * Shows a list of manifest summaries from the server and lets the driver take one. The list is
 * refreshed when the page becomes visible, on resume, on a swipe, and periodically by a
 * single-thread scheduler. A static instance reference, set in onViewCreated, connects the static
 * refresh task to the shown instance. initializeUXVariables wires the list and then starts
 * autoRefresh, and onDestroyView shuts the scheduler down. Replies arrive in
 * callbackResponseReceived. Confirming a tapped summary sends its manifest number to the AVL
 * service's messenger rather than posting to the server.
 */
package ralleren.driver.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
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

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.adapters.ManifestWallTripItemAdapter;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.WallManifestSummary;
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

public class WallManifestFragment extends Fragment implements CallbackResponseListener
        , ExceptionListener, ManifestWallTripItemAdapter.OnManifestWallSummaryItemClickListner {


    public static final String TAG = "WALLMANIFESTFRAGMENT";
    /**
     * The instance that the refresh task and getInstance use. newInstance and onViewCreated set
     * it, and onDestroy clears it only while it still points to the instance being destroyed.
     */
    private static WallManifestFragment fragment;
    private static ScheduledFuture<?> futureTask;//REFERENCE TO STOP THE RUNNING TASK
    /**
     * Shared by every instance and created lazily in autoRefresh. Between reschedules only the
     * future is cancelled; the scheduler itself is shut down in onDestroyView.
     */
    private static ScheduledExecutorService scheduler = null;
    /**
     * Dereferences the static instance without a null check. The task is only scheduled from
     * autoRefresh, which already needs the instance to have an activity, and is stopped before
     * the instance is cleared.
     */
    private static Runnable fetchManifestSummaries = new Runnable() {
        @Override
        public void run() {
            // Runs on the scheduler's worker thread. ManifestWallSummaryList changes the spinner
            // through a runnable posted to the view.
            fragment.ManifestWallSummaryList();
        }
    };


    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Mandatory Empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WallManifestFragment() {
    }


    /**
     * Creates a new instance of the fragment.
     *
     * @param args Pass any value to pass to the fragment.
     * @return A new instance of the fragment.
     */
    public static WallManifestFragment newInstance(Bundle args) {
        // Overwrites the static reference before this instance has a view; onViewCreated sets it
        // again when the view is shown.
        fragment = new WallManifestFragment();

        // Assign passed values to the fragment.
        if (null != args) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Null before any instance exists and after onDestroy has cleared the reference.
     */
    public static WallManifestFragment getInstance() {
        if (null != fragment) {
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Handed to the adapter and to arrayListFromJSon with each successful reply, and cleared when
     * no summaries exist; the adapter is notified after each change.
     */
    ArrayList<WallManifestSummary> wallTripArrayList = new ArrayList<>();
    ManifestWallTripItemAdapter wallTripItemAdapter;
    TextView tvnoTripsToDisplay;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Nothing in this class changes it, so the linear layout manager is always the one chosen.
     */
    private int mColumnCount = 1;
    HttpVolleyRequests mhttpRequest;


    public static void autoRefresh() {//Schedules the periodic manifest wall refresh using the wall refresh timer from the handshake settings
        try {
            // Unlike the trip wall, no instance is created here, so this call relies on the static
            // instance already having an activity. The scheduler work runs on the UI thread, the
            // same thread where onDestroyView clears the static fields.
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
                                    // Interrupts a run in progress and removes the old periodic
                                    // task, so repeated calls from onViewCreated leave only one
                                    // task alive.
                                    futureTask.cancel(true);
                                }
                                // Example: a wall refresh timer of "45" gives a fetch straight
                                // away, then a new fetch 45 seconds after each one finishes.
                                futureTask = scheduler
                                        .scheduleWithFixedDelay(
                                                fetchManifestSummaries,
                                                0,
                                                Integer.valueOf(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getWallRefreshTimer()), TimeUnit.SECONDS);

                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initializeUXVariables replaces this helper with a new one once the view exists.
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wall_manifest, container, false);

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
        // Taken from the host activity, so the snackbars appear in the activity's layout.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        tvnoTripsToDisplay = (TextView) myFragmentView.findViewById(R.id.tv_noTripsToDisplay);
        mSwipeRefreshLayout = (SwipeRefreshLayout)
                myFragmentView.findViewById(R.id.FRAGMENT_WALL_TRIP_LIST_SWIPE_REFERESH_LAYOUT);

        mSwipeRefreshLayout.setOnRefreshListener(

                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {

                        // A swipe runs the same fetch as the timer; the reply handler turns the
                        // spinner off.
                        ManifestWallSummaryList();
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
        // The fragment is passed as the click listener, so taps reach
        // returnClickedManifestWallSummaryFromTripList.
        wallTripItemAdapter = new ManifestWallTripItemAdapter(wallTripArrayList, this, this);
        recyclerView.setAdapter(wallTripItemAdapter);
        //=====FOR THE SECONDARY APP MODE
        if (StaticDeclarations.isSecondaryAppMode) {
            // In secondary app mode the empty text gets the transparent colour resource; otherwise
            // it gets the list item background.
            tvnoTripsToDisplay.setBackgroundResource(R.color.secondary_app_transparent_color);
        } else {
            tvnoTripsToDisplay.setBackgroundResource(R.drawable.list_item_background);

        }
        // Called last because the first run starts immediately and needs mSwipeRefreshLayout to be
        // set.
        autoRefresh();
    }


    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
/*
*   For getting the combined Manifest wall list
* */
        if (apiCalled == StaticClasses.APIs.GET_MANIFEST_SUMMARY_INFO) {
            try {
                // Stops the spinner for every reply to the summary fetch, before the outcome is
                // checked.
                this.mSwipeRefreshLayout.setRefreshing(false);

                if (isSuccess > 0) {
                    tvnoTripsToDisplay.setVisibility(View.GONE);
                    WallManifestSummary.arrayListFromJSon(jsonResponse, this, wallTripArrayList);
                    wallTripItemAdapter.notifyDataSetChanged();
                } else if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.NORECORDFOUND) {

                    // When no summaries exist, the list is emptied and the empty text is shown.
                    tvnoTripsToDisplay.setVisibility(View.VISIBLE);
                    wallTripArrayList.clear();
                    wallTripItemAdapter.notifyDataSetChanged();
                } else {
                    // Any other failure keeps the current list and shows the server's message. A
                    // missing responseMessage is logged instead.
                    StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_SHORT, true);
                }
            } catch (JSONException exp) {
                String exception = "[Exception in WallManifestFragment:callbackResponseReceived]" + " \n["
                        + exp.getLocalizedMessage() + "]";
                callBackExceptionListener(exception, false);
                exp.printStackTrace();
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Fetches each time the page becomes visible to the user.
            ManifestWallSummaryList();
        }
    }

    @Override
    public void callBackExceptionListener(String ExceptionMessage, boolean isHighPriorityException) {
        LocalExceptions localExceptions = new LocalExceptions();
        // Always logged with a false priority, whatever isHighPriorityException says.
        localExceptions.LogException(getActivity(), ExceptionMessage, false);

    }

    public void ManifestWallSummaryList() {
        try {
            // Uses this instance's own layout, so a call made before the view exists sends
            // nothing.
            if (null != mSwipeRefreshLayout) {
                mSwipeRefreshLayout.post(new Runnable() {
                    public void run() {

                        mSwipeRefreshLayout.setRefreshing(true);

                    }
                });
                // Only the message tag and device number are sent; no driver or position is
                // included.
                Map<String, String> mParams = new HashMap<String, String>();
                mParams.put("MsgTag", StaticFunctions.getDateTime());
                mParams.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                // The reply comes back through callbackResponseReceived under
                // GET_MANIFEST_SUMMARY_INFO.
                mhttpRequest.postHttp(StaticClasses.APIs.GET_MANIFEST_SUMMARY_INFO, mParams, false, 0);
            }
        } catch (Exception exp) {
            String exception = "[Exception in WallManifestFragment:ManifestWallSummaryList]" + " \n["
                    + exp.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            exp.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        // Fetches before the superclass resumes, so the list is refreshed on each return to the
        // foreground.
        ManifestWallSummaryList();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The periodic refresh and its thread stop with the shown view; onViewCreated starts
        // them again.
        if (fragment == this && null != scheduler) {
            // Runs only when this instance is the static one. Nulling the fields lets the next
            // autoRefresh create a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
            futureTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance's reference is kept.
        if (fragment == this)
            fragment = null;
        super.onDestroy();
    }

    @Override
    public void returnClickedManifestWallSummaryFromTripList(final WallManifestSummary mTripItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle(getString(R.string.wall_alert_title));
        alert.setMessage(getString(R.string.wall_alert_message));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Takes a message from the platform pool and marks it with what code 106. The
                // manifest number travels as its obj.
                Message message = Message.obtain();
                message.what = 106;

                try {
                    message.obj = mTripItem.getManifestNumber();//for the manifest No
                    // No reply is handled here. Any exception from reaching the service or sending
                    // the message is logged and the dialog closes.
                    MainActivity.getAvlService().getmAVLMessenger().send(message);
                } catch (Exception exp) {
                    String exception = "[Exception in WallManifestFragment:returnClickedManifestWallSummaryFromTripList]" + " \n["
                            + exp.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    exp.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
