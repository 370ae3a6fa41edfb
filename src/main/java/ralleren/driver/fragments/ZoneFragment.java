/*
 * Shows the driver's zones with their stands, fares and taxis in a swipe-to-refresh list, and lets
 * the driver book into a zone automatically. The list is fetched through HttpVolleyRequests on
 * resume, on swipe, or on a Timer that fetches only while the fragment is visible, and
 * callbackResponseReceived turns each reply into Zone rows plus a parallel fareList of split
 * string fields that fareSort reorders by fare or by zone name. Booking replies fill the static
 * booked zone, stand and rank fields, from which selectedBookedZone and selectedBookedStand pick
 * the rows the list scrolls to. onStart and onStop each send the AVL service messenger a message
 * carrying this fragment.
 */
package ralleren.driver.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.adapters.ZoneListItemAdapter;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.Trip;
import ralleren.driver.models.Zone;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneFragment extends Fragment implements View.OnClickListener, ExceptionListener, CallbackResponseListener {

    /**
     * Single shared instance: newInstance and getInstance create it only when absent, so this
     * fragment and the static fields below outlive any one view.
     */
    private static ZoneFragment zoneFragment = null;

    public Button btnFareVeh, btnAutoZone;
    /**
     * True while the list is in fare order; toggled by btnFareVeh and read by fareSort and by each
     * zone-list reply.
     */
    private boolean fareclicked = false;

    //Interface
    public static Messenger messenger;
    /**
     * Made in initializeUXVariables with this fragment as both the exception and the response
     * listener, so its replies end in callbackResponseReceived.
     */
    private HttpVolleyRequests mhttpRequest;
    //End


    public static String DRZBookedZone = "", BookedStand = "", AvlZone = "";
    public static int AVLZONERANK = 0, DRZRank = 0;
    public static String STANDRANK = "";


    Timer timer = new Timer();

    /**
     * Set when the auto-zone button books; while it is true, a booking reply leaves that button
     * green instead of greying it.
     */
    public static boolean isAutoZoneBooking = false;


    /**
     * Gate for the Timer ticks: only while it is true does autoRefresh post fetches, so a hidden
     * tab makes no timed requests.
     */
    private boolean refreshEnabled = false;


    /**
     * Within one view, zoneList is only cleared and refilled after it is handed to the adapter,
     * never replaced, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<Zone> zoneList, temporaryZoneList;
    /**
     * One row of string fields per zone, kept in the same order as zoneList after fareSort: index
     * 0 is the zone name, 2 the fare as an integer string, 4 and 5 the coordinates as decimal
     * strings.
     */
    private ArrayList<String[]> fareList;
    private String[] fareArray;
    private ZoneListItemAdapter zoneListItemAdapter;

    private LinearLayoutManager linearLayoutManagerRecyclerView;

    //Variable for UX
    private CoordinatorLayout coordinatorLayout;
    //End


    //UX
    private TextView tvnoZoneToDisplay;
    private RecyclerView zoneRecyclerView;
    private SwipeRefreshLayout zoneSwipeRefreshLayout;
    //End

    public static int selectedBookedZone = -1;
    public static int selectedBookedStand = -1;

    /**
     * Returns the shared instance, creating it on first use; a non-null bundle replaces its
     * arguments on each call.
     */
    public static ZoneFragment newInstance(Bundle bundle) {

        if (zoneFragment == null) {
            zoneFragment = new ZoneFragment();
        }
        if (bundle != null) {
            zoneFragment.setArguments(bundle);
        }
        return zoneFragment;

    }

    public static ZoneFragment getInstance() {
        if (zoneFragment == null) {
            zoneFragment = new ZoneFragment();
        }
        return zoneFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Nothing is sent when the service object is absent; the fragment then runs without
            // telling the service.
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                // Message.obtain takes a message from the pool, and obj hands the service this
                // fragment.
                Message msg = Message.obtain();
                msg.what = 200002;
                msg.obj = this;
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            String exception = "[Exception in ZoneFragment:onStart] \n" + "[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onViewCreated having run first, as the fragment lifecycle ensures, since the
        // request helper, adapter and layout manager are made there; the scroll uses the row left
        // by the last booking reply or fareSort.
        postFetchZoneListRequest();
        zoneListItemAdapter.notifyDataSetChanged();
        if (selectedBookedZone > -1)
            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(selectedBookedZone, 0);  // scroll to selected zone
        else
            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(0, 0); // scroll to start if zone is not selected
    }

    @Override
    public void onStop() {
        try {
            if (MainActivity.serviceObj != null) {
                messenger = MainActivity.getAvlService().getmAVLMessenger();
                Message msg = Message.obtain();
                // The service gets this message with the same fragment it received in onStart.
                msg.what = 200003;
                msg.obj = this;
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            String exception = "[Exception in ZoneFragment:onStop] \n" + "[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_zones));
            // Enabling lets the next Timer tick fetch the list; the title call needs the host to
            // be a MainActivity.
            refreshEnabled = true;
        } else {
            refreshEnabled = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before the listener below, since it looks up btnFareVeh and creates the lists
        // that fareSort uses.
        initializeUXVariables(view);

        btnFareVeh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips between fare order and name order and re-sorts the rows already
                // loaded, without a new request; the green background marks fare order.
                if (fareclicked) {
                    fareclicked = false;
                    btnFareVeh.setBackgroundResource(R.drawable.primary_button_grey);
                } else {
                    fareclicked = true;
                    btnFareVeh.setBackgroundResource(R.drawable.primary_button_green);
                }
                fareSort();
            }
        });

        zoneSwipeRefreshLayout.performClick();

    }


    private void initializeUXVariables(View view) {
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        // Looked up in the activity rather than this view, because snackbars for failed replies
        // are shown on the main screen's coordinator layout.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);

        tvnoZoneToDisplay = (TextView) view.findViewById(R.id.tv_noZoneToDisplay);
        zoneRecyclerView = (RecyclerView) view.findViewById(R.id.ZONE_RECYCLERVIEW);
        zoneSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.FRAGMENT_ZONE_LIST_SWIPE_REFERESH_LAYOUT);
        btnFareVeh = (Button) view.findViewById(R.id.btn_fare_vehicle);
        btnAutoZone = (Button) view.findViewById(R.id.btn_auto_zone);


        btnAutoZone.setOnClickListener(this);

        zoneList = new ArrayList<>();
        temporaryZoneList = new ArrayList<>();
        fareList = new ArrayList<>();

        zoneListItemAdapter = new ZoneListItemAdapter(getActivity(), zoneList);
        zoneRecyclerView.setAdapter(zoneListItemAdapter);

        // The cast needs the layout to give the RecyclerView a LinearLayoutManager; every
        // scrollToPositionWithOffset call here goes through it.
        linearLayoutManagerRecyclerView = (LinearLayoutManager) zoneRecyclerView.getLayoutManager();

        zoneSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched on here and turned off when callbackResponseReceived
                // gets the zone-list reply, whatever its outcome.
                postFetchZoneListRequest();
                zoneSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Started last, once the views that the ticks touch exist.
        autoRefresh();
    }

    private void autoRefresh() {
        try {
            // A new Timer for each view, as onDestroyView cancels the last one
            timer = new Timer();

            // First tick at once, then every getWallRefreshTimer seconds; for a setting of 30 the
            // period is 30 * 1000 = 30000 ms. A period of zero or less makes scheduleAtFixedRate
            // throw, which the catch below swallows, so no auto refresh runs.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Ticks run on the Timer's own thread, so the view work is posted to the UI
                    // thread; no request is made without a driver or while the tab is hidden.
                    if (StaticDeclarations.driver != null) {
                        if (refreshEnabled) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    zoneSwipeRefreshLayout.setRefreshing(true);
                                    postFetchZoneListRequest();
                                }
                            });
                        }
                    }
                }
            }, 0, Long.valueOf(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getWallRefreshTimer()) * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The Timer is cancelled with the view; the singleton instance can get a new view, and
        // autoRefresh then makes a new Timer.
        timer.purge();
        // A cancelled Timer takes no new tasks, so the scheduled tick stops here.
        timer.cancel();
    }

    private void postFetchZoneListRequest() {
        // The zone table request is sent with no parameters.
        Map<String, String> data = new HashMap<String, String>();
        // callbackResponseReceived dispatches on this same request code.
        mhttpRequest.postHttp(StaticClasses.APIs.SDGetZoneFareTable, data, false, 0);
    }

    private void fareSort() {
        try {

            // The arrow and yellow text mark fare order; in name order the else branch puts the
            // plain label and white text back.
            btnFareVeh.setTextColor(Color.YELLOW);
            btnFareVeh.setText("\u2191" + getResources().getString(R.string.zone_fare_vehicle));

            if (fareclicked) {
                // Highest fare first: compare returns 1 when the second row's fare is larger, so
                // fares 5, 12 and 8 become 12, 8, 5. A fare that is not an integer makes parseInt
                // throw, which ends the sort in the catch below with a toast.
                Collections.sort(fareList, new Comparator<String[]>() {
                    @Override
                    public int compare(final String[] zft_row1, final String[] zft_row2) {
                        int zftFareRow1 = Integer.parseInt(zft_row1[2].trim());
                        int zftFareRow2 = Integer.parseInt(zft_row2[2].trim());

                        if (zftFareRow2 == zftFareRow1) {
                            return 0;
                        } else if (zftFareRow2 > zftFareRow1) {
                            return 1;
                        } else if (zftFareRow2 < zftFareRow1) {
                            return -1;
                        }
                        return 0;
                    }
                });

            } else {
                // Name order uses String.compareTo on the trimmed zone names, which is
                // case-sensitive: "North" sorts before "east" because uppercase letters have lower
                // char values.
                Collections.sort(fareList, new Comparator<String[]>() {
                    @Override
                    public int compare(final String[] zft_row1, final String[] zft_row2) {
                        String zftZoneRow1 = zft_row1[0].trim();
                        String zftZoneRow2 = zft_row2[0].trim();
                        return zftZoneRow1.compareTo(zftZoneRow2);
                    }
                });
                btnFareVeh.setText(getResources().getString(R.string.zone_fare_vehicle));
                btnFareVeh.setTextColor(Color.WHITE);
            }
            // zoneList is rebuilt from the sorted rows so both lists keep the same order; fields 4
            // and 5 must parse as doubles.
            zoneList.clear();
            // The booked zone and stand are found again in the new order, as the booking reply
            // finds them
            selectedBookedZone = -1;
            selectedBookedStand = -1;
            for (int row = 0; row < fareList.size(); row++) {
                // Fields go to the Zone constructor in their split order.
                Zone zone = new Zone(fareList.get(row)[0], fareList.get(row)[1], fareList.get(row)[2], fareList.get(row)[3], Double.parseDouble(fareList.get(row)[4]), Double.parseDouble(fareList.get(row)[5]));
                zoneList.add(row, zone);
                // With a positive DRZRank the driver's booked zone is matched, otherwise the AVL
                // zone; if names repeat, the last matching row wins.
                if (zone.getZoneName().equalsIgnoreCase(DRZRank > 0 ? DRZBookedZone : AvlZone))
                    selectedBookedZone = row;
                if (zone.getStandName().equalsIgnoreCase(BookedStand))
                    selectedBookedStand = row;
            }

            zoneListItemAdapter.notifyDataSetChanged();


        } catch (Exception ex) {
            // Any failure while parsing or rebuilding rows is shown to the driver as a short
            // toast.
            Toast.makeText(getActivity(), "[Exception in sorting fare taxi in zone list][fareSort][" + ex.getLocalizedMessage() + "]", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_auto_zone) {


            // Auto booking runs only when the handshake's general settings allow it; otherwise the
            // driver gets a toast and nothing else changes.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isAllow_Book_In_AZ()) {

                final ProgressDialog zonePDialog = new ProgressDialog(getContext());
                zonePDialog.setMessage(getResources().getString(R.string.AutoBookinProg));
                zonePDialog.show();

                //Setting zone variable
                isAutoZoneBooking = true;
                selectedBookedZone = -1;
                selectedBookedStand = -1;
                btnAutoZone.setBackgroundResource(R.drawable.primary_button_green);
                //End


                ScheduledExecutorService schedulerForCreateZoneView = Executors.newSingleThreadScheduledExecutor();
                // A fresh single-thread scheduler closes the dialog and redraws the rows after 3
                // seconds, whether or not a reply has come by then.
                schedulerForCreateZoneView.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to update once the driver has left the screen
                        FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                zoneListItemAdapter.notifyDataSetChanged();
                                zonePDialog.dismiss();
                            }
                        });
                    }
                }, 3, TimeUnit.SECONDS);
                schedulerForCreateZoneView.shutdown(); // after the task, which still runs

                // The booking goes through the messenger stored by onStart.
                StaticFunctions.zoneBookIn(getContext(), messenger, "Zone", "998", "1");
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.AutoZonebookindisabled), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }

    @Override
    public void callbackResponseReceived(final int apiNameCallCode, final JSONObject jsonResponse, final int isSuccess) {
        // A reply that comes after the driver has left the screen finds no activity
        if (StaticDeclarations.driver != null && getActivity() != null) {
            // Replies may arrive off the UI thread, so every list and view change is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String msg;
                        // Any answer to the zone list ends its refresh, a failed one too
                        if (apiNameCallCode == StaticClasses.APIs.SDGetZoneFareTable)
                            zoneSwipeRefreshLayout.setRefreshing(false);
                        // An isSuccess of 0 or less leaves the list as it was; a value of 2 counts
                        // as success here too, but suppresses the spoken message in the booking
                        // branch.
                        if (isSuccess > 0) {
                            // A reply without ResponseCode, or with any code other than SUCCESS,
                            // goes to the else branch below, which shows its responseMessage if
                            // present.
                            if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.SUCCESS) {

                                if (apiNameCallCode == StaticClasses.APIs.SDGetZoneFareTable) {
                                    // An empty SDZonesList empties the list and shows the
                                    // empty-state text.
                                    if (jsonResponse.getJSONArray("SDZonesList").length() > 0) {
                                        zoneList.clear();
                                        fareList.clear();

                                        // fareArray gets one entry per zone in server order, and
                                        // each entry is split on apostrophes into the fareList row
                                        // that fareSort reads, so the Zone text form must keep
                                        // that field order.
                                        fareArray = new String[jsonResponse.getJSONArray("SDZonesList").length()];

                                        zoneSwipeRefreshLayout.setRefreshing(false);
                                        tvnoZoneToDisplay.setVisibility(View.GONE);

                                        for (int i = 0; i < jsonResponse.getJSONArray("SDZonesList").length(); i++) {
                                            Zone zone = new Zone();
                                            zone.setZoneName(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Zone"));
                                            zone.setStandName(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand"));
                                            zone.setZoneFare(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Fares"));
                                            zone.setZoneVehicle(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Taxis"));
                                            // Coordinates come as strings and are parsed to
                                            // doubles.
                                            zone.setZoneLatitude(Double.parseDouble(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand_Latitude")));
                                            zone.setZoneLongitude(Double.parseDouble(jsonResponse.getJSONArray("SDZonesList").getJSONObject(i).getString("Stand_Longitude")));
                                            zoneList.add(zone);

                                            //Fare sort implement
                                            fareArray[i] = zone.toString();
                                            //End
                                        }

                                        for (int row = 0; row < fareArray.length; row++) {
                                            fareList.add(fareArray[row].split("'"));
                                        }
                                        zoneListItemAdapter.notifyDataSetChanged();
                                        // The fresh list keeps the fare order the driver chose
                                        if (fareclicked)
                                            fareSort();
                                        if (selectedBookedZone > -1)
                                            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(selectedBookedZone, 0);  // scroll to selected zone
                                        else
                                            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(0, 0); // scroll to start if zone is not selected


                                    } else {
                                        zoneList.clear();
                                        fareList.clear();
                                        zoneListItemAdapter.notifyDataSetChanged();
                                        tvnoZoneToDisplay.setVisibility(View.VISIBLE);
                                    }

                                } else if (apiNameCallCode == StaticClasses.APIs.ZONE_BOOKIN_RESPONSE) {
                                    try {
                                        // The selection is cleared first, so a zone or stand
                                        // missing from the current list stays -1 and the list
                                        // scrolls to the top.
                                        selectedBookedZone = -1;
                                        selectedBookedStand = -1;
                                        if (!isAutoZoneBooking)
                                            btnAutoZone.setBackgroundResource(R.drawable.primary_button_grey);

                                        // getting information from service
                                        DRZBookedZone = jsonResponse.getString("DRZBOOKEDZONE");
                                        BookedStand = jsonResponse.getString("BOOKEDSTAND");
                                        AvlZone = jsonResponse.getString("AVLZONE");
                                        AVLZONERANK = jsonResponse.getInt("AVLZONERANK");
                                        DRZRank = jsonResponse.getInt("DRZRank");
                                        STANDRANK = jsonResponse.getString("STANDRANK");


                                        if (!jsonResponse.getString("responseMessage").trim().isEmpty()) {
                                            // For any reply other than isSuccess 2, the message is
                                            // spoken once for each in-progress trip whose status
                                            // is neither PICKEDUP nor ATLOCATION: with three trips
                                            // of which one is PICKEDUP it is spoken twice, and
                                            // with no trips not at all. The toast is shown either
                                            // way.
                                            if (isSuccess != 2) {
                                                for (Trip t : StaticDeclarations.inProgressTripList) {
                                                    if (!(t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) && !(t.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString()))) {
                                                        StaticFunctions.appTextToSpeech(jsonResponse.getString("responseMessage"));
                                                    }
                                                }
                                            }
                                            Toast.makeText(getContext(), jsonResponse.getString("responseMessage"), Toast.LENGTH_SHORT).show();
                                        }

                                        for (int i = 0; i < zoneList.size(); i++) {
                                            // DRZRank above zero picks the booked zone, otherwise
                                            // the AVL zone; the scan keeps the last match.
                                            if (DRZRank > 0) {
                                                if (zoneList.get(i).getZoneName().equalsIgnoreCase(DRZBookedZone))
                                                    selectedBookedZone = i;
                                            } else {
                                                if (zoneList.get(i).getZoneName().equalsIgnoreCase(AvlZone))
                                                    selectedBookedZone = i;
                                            }
                                        }
                                        for (int i = 0; i < zoneList.size(); i++) {
                                            if (zoneList.get(i).getStandName().equalsIgnoreCase(BookedStand))
                                                selectedBookedStand = i;
                                        }
                                        zoneListItemAdapter.notifyDataSetChanged();
                                        if (selectedBookedZone > -1)
                                            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(selectedBookedZone, 0);  // scroll to selected zone
                                        else
                                            linearLayoutManagerRecyclerView.scrollToPositionWithOffset(0, 0); // scroll to start if zone is not selected

                                        ((MainActivity) getActivity()).updateStatusScreenValues();
                                        // After the status screen is updated, the zone list is
                                        // requested again.
                                        postFetchZoneListRequest();
                                    } catch (Exception e) {
                                        String exception = "[Exception in ZoneFragment:BookingZone] \n" + "[" + e.getLocalizedMessage() + "]";
                                        callBackExceptionListener(exception, false);
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Only the message text is shown, in a short dismissible snackbar
                                // on the main coordinator layout.
                                if (jsonResponse.has("responseMessage")) {
                                    msg = jsonResponse.getString("responseMessage");
                                    StaticFunctions.createSnackBar(coordinatorLayout, msg, "DISMISS", Snackbar.LENGTH_SHORT, true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Missing keys or wrong value types in the reply end the update here.
                        e.printStackTrace();
                    }
                }

            });
        }
    }


}
