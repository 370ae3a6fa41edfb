/*
 * Lists pending trip offers in a floating window, one row per offer with accept and reject
 * buttons, shown as bid and no-bid for bid offers, and an expiry timer. Each bind fills the row by
 * offer kind, takes or starts that offer's CountDownTimer in a static map, and wires the buttons.
 * A button press or a timer expiry sends a response to the background service through
 * MainActivity.serviceObj's messenger, then removes the offer from
 * StaticDeclarations.tripOfferArrayList and the timer map and refreshes the last-built adapter.
 * Once the shared list is empty, the floating service is refreshed. The timer map and the shown
 * adapter are static, shared by every instance.
 */
package ralleren.driver.adapters;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.TripOffer;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so it can pass itself to HttpVolleyRequests for responses
 * and errors.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> implements CallbackResponseListener, ExceptionListener {
    private ArrayList<TripOffer> tripOffers;
    /**
     * Layout resource inflated for every row; it must hold every id the ViewHolder looks up.
     */
    private int rowLayout;
    private Context mContext;
    HttpVolleyRequests mhttpRequest;
    /** Each offer's expiry timer, made at its first bind, whichever adapter binds it later. */
    private static final Map<TripOffer, CountDownTimer> timers = new HashMap<>();
    /** The adapter of the offer window shown last, which a removal refreshes. */
    private static OfferAdapter shown;

    /**
     * Caches a row's views, including the pickup address view shown only for non-bid offers when
     * enabled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView puZone;
        public TextView doZone;
        public Button acceptBtn;
        public Button rejectBtn;
        public TextView tv_countdown;
        public TextView tv_address;

        public ViewHolder(View itemView) {
            super(itemView);
            puZone = (TextView) itemView.findViewById(R.id.puZone);
            doZone = (TextView) itemView.findViewById(R.id.doZone);
            acceptBtn = (Button) itemView.findViewById(R.id.acceptBtn);
            rejectBtn = (Button) itemView.findViewById(R.id.rejectBtn);
            tv_countdown = (TextView) itemView.findViewById(R.id.tv_countdown);
            tv_address = (TextView) itemView.findViewById(R.id.OFFER_PICKUP_ADDRESS);


        }
    }

    public OfferAdapter(ArrayList<TripOffer> tripOffers, int rowLayout, Context context) {

        this.tripOffers = tripOffers;
        this.rowLayout = rowLayout;
        this.mContext = context;
        // Set in the constructor, before any bind, so a removal from any older adapter's timer or
        // button refreshes this newest one.
        shown = this;
        // The request helper calls back into callbackResponseReceived and
        // callBackExceptionListener below.
        mhttpRequest = new HttpVolleyRequests(StaticDeclarations.GLOBAL_CONTEXT, OfferAdapter.this, OfferAdapter.this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // The offer message is read aloud at the first bind only, not again at each rebind, such
        // as after notifyDataSetChanged.
        final TripOffer tripOffer = tripOffers.get(position);
        if (!timers.containsKey(tripOffer))
            StaticFunctions.appTextToSpeech(tripOffer.getMessage());
        Resources res = mContext.getResources();
        viewHolder.puZone.setText(String.format(res.getString(R.string.puZone), tripOffer.getPickUpZone()));
        // The raw drop zone is set first; the non-bid branch replaces it with the formatted text,
        // and bid rows hide the view.
        viewHolder.doZone.setText(tripOffer.getDropOffZone());
        // Bid rows relabel the buttons, make the countdown invisible, so it keeps its space, and
        // remove the drop zone and address from the layout.
        if (tripOffer.isBidOffer()){
            viewHolder.acceptBtn.setText(mContext.getResources().getString(R.string.bid));
            viewHolder.rejectBtn.setText(mContext.getResources().getString(R.string.noBid));
            viewHolder.tv_countdown.setVisibility(View.INVISIBLE);
            viewHolder.doZone.setVisibility(View.GONE);
            viewHolder.tv_address.setVisibility(View.GONE);
        }else {
            viewHolder.doZone.setText(String.format(res.getString(R.string.doZone), tripOffer.getDropOffZone()));
            // Reads the handshake settings, so StaticDeclarations.handShakeResponse must be set
            // before a non-bid offer is bound.
            if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowAddressOnTripOffer()) {
                viewHolder.tv_address.setVisibility(View.VISIBLE);
                viewHolder.tv_address.setText(String.format(res.getString(R.string.pickuplocation), tripOffer.getPickUpLocation()));
            } else {
                viewHolder.tv_address.setVisibility(View.GONE);
            }
            viewHolder.acceptBtn.setText(mContext.getResources().getString(R.string.accept));
            viewHolder.rejectBtn.setText(mContext.getResources().getString(R.string.reject));
        }


        // Shows the expiry value as given, in milliseconds; for example, an offer expiring in 30 s
        // shows 30000.
        viewHolder.tv_countdown.setText(tripOffer.getExpireTime().toString());

        // Expiry is taken as milliseconds, ticking every 1000 ms. The timer starts at the first
        // bind; a rebind, here or in the adapter that replaces this one, takes the same timer.
        final CountDownTimer timer = timers.containsKey(tripOffer) ? timers.get(tripOffer) : new CountDownTimer(tripOffer.getExpireTime(), 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Removes the offer itself, wherever earlier removals have moved it.
                removeItemFromFloatingWindow(tripOffer);
                if (tripOffer.isBidOffer()){
                    //no response is sent to the server for an expired bid offer
                }else {
                    // Timeouts are sent as REJECTED with action type IMPLICIT, while button
                    // presses send EXPLICIT.
                    postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.REJECTED.toString(), tripOffer.getPickUpLocation(),
                            tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "IMPLICIT");
                }

                //Post Offer as "Rejected if the offer times out"
            }
        };
        // put returns the old value, so only a brand-new timer starts: on the first bind the map
        // lacks the offer, put returns null and the timer starts; on a rebind the same timer is
        // put back, put returns it and it keeps running unrestarted.
        if (timers.put(tripOffer, timer) == null)
            timer.start();


        viewHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bid offers answer with status "B" through the bid path; others send ACCEPTED
                // explicitly.
                if (tripOffer.isBidOffer()){
                    postBidOfferResponse(tripOffer.getServiceID(),"B", tripOffer.getOARARegionId());
                }else {
                    postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.ACCEPTED.toString(), tripOffer.getPickUpLocation(),
                            tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "EXPLICIT");
                }
                removeItemFromFloatingWindow(tripOffer);
                // Cancelling after removal keeps onFinish from removing the offer again and
                // sending an implicit reject for an offer already answered.
                timer.cancel();
            }
        });

        viewHolder.rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bid offers answer with status "N"; others send REJECTED explicitly.
                if (tripOffer.isBidOffer()){
                    postBidOfferResponse(tripOffer.getServiceID(),"N", tripOffer.getOARARegionId());
                }else {
                    postTripOfferStatus(tripOffer.getServiceID(), StaticClasses.TripStatus.REJECTED.toString(), tripOffer.getPickUpLocation(),
                            tripOffer.getExpireTime(), tripOffer.getTripOfferValidityMessage(), "EXPLICIT");
                }
                removeItemFromFloatingWindow(tripOffer);
                timer.cancel();
            }
        });
    }

    private void removeItemFromFloatingWindow(TripOffer tripOffer) {
        if (!StaticDeclarations.tripOfferArrayList.isEmpty()) {
            // remove uses equals; an offer not in the list leaves it unchanged.
            StaticDeclarations.tripOfferArrayList.remove(tripOffer);
        }
        // Drops the timer entry too, so the map holds only offers still awaiting an answer.
        timers.remove(tripOffer);
        // A full refresh is used because removal shifts every later position. An expiry timer
        // may have been started by an earlier adapter, so the one shown is refreshed.
        shown.notifyDataSetChanged();
        if (StaticDeclarations.tripOfferArrayList.isEmpty()){
            // Runs only once the shared list has no offers left.
            StaticFunctions.refreshFloatingService(mContext);
        }
    }


    /**
     * Sends only when READ_PHONE_STATE is granted, the device id is non-empty and the service
     * object exists; otherwise it returns silently with nothing sent.
     */
    private void postTripOfferStatus(String serviceId, String tripStatus, String pickUpLocation, Long expireTime, String errorMsg, String actionType) {
        if (StaticFunctions.isPermissionAvailable(mContext, Manifest.permission.READ_PHONE_STATE)) {
            if (!StaticFunctions.getDeviceID(mContext).equalsIgnoreCase("")) {
                if (MainActivity.serviceObj != null) {
                    try {
                        Map<String, String> data = new HashMap<>();
                        data.put("MsgTag", StaticFunctions.getDateTime());
                        data.put("DeviceNum", StaticFunctions.getDeviceID(mContext));
                        data.put("ServiceID", serviceId);
                        data.put("TripStatus", tripStatus);
                        // Position comes from stored preferences, 0.0 for latitude and longitude
                        // and "Unknown Address" when nothing has been stored.
                        Double lat = AppSharedPreferences.getDouble(mContext, "GPSLAT", 0.0);
                        Double lon = AppSharedPreferences.getDouble(mContext, "GPSLONG", 0.0);
                        data.put("Latitude", lat.toString());
                        data.put("Longitude", lon.toString());
                        data.put("DeviceLocation", AppSharedPreferences.getString(mContext, "GPSADDRESS", "Unknown Address"));
                        data.put("OdometerStartValue", "000");
                        data.put("OdometerEndValue", "000");
                        data.put("IsTripOfferResponse", "true");

                        data.put("expireTime", expireTime.toString());
                        data.put("errorMsg", errorMsg);
                        data.put("actionType", actionType);

                        // Message.obtain takes a pooled Message; code 112 is the one this
                        // trip-status path sends, while bid responses use 9, and the map travels
                        // as obj.
                        Message msg = Message.obtain();
                        msg.what = 112;
                        msg.obj = data;
                        MainActivity.serviceObj.getmAVLMessenger().send(msg);
                    } catch (Exception e) {
                        String exception = "[Exception in OfferAdapter:postTripOfferStatus] \n[" + e.getLocalizedMessage() + "]";
                        callBackExceptionListener(exception, false);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same permission and device-id guards as the trip-status path, but the service check comes
     * after the map is built, and only RemoteException is caught.
     */
    private void postBidOfferResponse(String bidOfferId, String bidStatus, String OARARegionID) {
        try {
            if (StaticFunctions.isPermissionAvailable(mContext, Manifest.permission.READ_PHONE_STATE)) {
                if (!StaticFunctions.getDeviceID(mContext).equalsIgnoreCase("")) {
                    Map<String, String> data = new HashMap<>();
                    data.put("MsgTag", StaticFunctions.getDateTime());
                    data.put("DeviceNum", StaticFunctions.getDeviceID(mContext));
                    data.put("BidOfferID", bidOfferId);
                    data.put("BidStatus", bidStatus);
                    data.put("OaraRegionId", OARARegionID);

                    if (MainActivity.serviceObj != null) {
                        Message msg = Message.obtain();
                        msg.what = 9;
                        msg.obj = data;
                        MainActivity.serviceObj.getmAVLMessenger().send(msg);
                    }
                }
            }
        } catch (RemoteException e) {
            String exception = "[Exception in MainActivity:postLogOffRequest] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // A null offer list counts as zero rows.
        return tripOffers == null ? 0 : tripOffers.size();
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
        try {
            if (!jsonResponse.getString("responseMessage").isEmpty()){
                StaticFunctions.showToast(mContext, jsonResponse.getString("responseMessage"), Toast.LENGTH_LONG);
            }

        } catch (JSONException e) {
            String exception = "[Exception in OfferAdapter:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(mContext, exceptionMessage, false);
    }
}
