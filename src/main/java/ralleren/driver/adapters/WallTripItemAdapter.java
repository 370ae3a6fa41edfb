/*
 * Binds a list of WallTrip records to RecyclerView rows inflated from list_item_wall. Each row
 * shows the pickup date and time, customer, phone, zones, fare and distance, plus passenger and
 * airport markers. onCreateViewHolder inflates a row and ViewHolder looks up its views once.
 * onBindViewHolder fills those views for one position and points the row's click at the
 * OnWallTripItemClickListner. Any exception thrown while binding goes to the ExceptionListener
 * instead of escaping the adapter.
 */
package ralleren.driver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.WallTrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WallTripItemAdapter extends RecyclerView.Adapter<WallTripItemAdapter.ViewHolder>{

    /**
     * Holds the rows to show. The constructor replaces this empty default with the caller's list
     * by reference, without copying it; if the caller passes null, getItemCount reports zero rows.
     */
    private List<WallTrip> mValues = Collections.emptyList();
    private OnWallTripItemClickListner tripItemClickListener;
    private final ExceptionListener exceptionListener;


    public WallTripItemAdapter(ArrayList<WallTrip> wallTripArrayList, OnWallTripItemClickListner tripItemClickListener, ExceptionListener exceptionListener) {
        mValues = wallTripArrayList;
        this.exceptionListener = exceptionListener;
        this.tripItemClickListener = tripItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_wall, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled holder keeps the icons and counts of the trip it showed last. The three
        // indicators are therefore set back to their _1 images and "0" first, and the checks
        // further down change them only when a count is not "0" or the address mentions an
        // airport.
        try {
            //Reset passenger and airport indicators
            holder.AMB.setImageResource(R.drawable.ambulatory_1);
            holder.AMBCount.setText("0");
            holder.paratransit.setImageResource(R.drawable.paratransit_1);
            holder.paratransitCount.setText("0");
            holder.airport.setImageResource(R.drawable.airport_1);
            holder.mItem = mValues.get(position);
            Date DateTime = mValues.get(position).getPUDateTime();
            String puDate = StaticDeclarations.dateFormat.format(DateTime);
            String puTime = StaticDeclarations.timeFormat.format(DateTime);
            holder.puTime.setText(puTime);
            holder.puDate.setText(puDate);
            holder.PUPerson.setText(mValues.get(position).getCustomerName());
            holder.phone.setText(mValues.get(position).getPhoneNumber());
            //Trip Pickup and Dropoff
            holder.puZone.setText(mValues.get(position).getPickupZone());
            holder.doZone.setText(mValues.get(position).getDropZone());
            //Trip Fare and Distance
            holder.tripFare.setText(StaticFunctions.formatCurrency(Double.valueOf(mValues.get(position).getEstFare())));
            // The distance unit from the handshake settings is appended with no separator, so a
            // distance of 4.2 with unit "km" shows as "4.2km".
            String unitofDistance = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
            holder.tripDistance.setText(mValues.get(position).getEstMiles() + unitofDistance);
            holder.tripStatus.setImageResource(R.drawable.download);
            // The listener reads holder.mItem at tap time rather than capturing the position.
            // After recycling, it reports whichever trip the holder is showing when the row is
            // tapped.
            holder.wall_list_item_rLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripItemClickListener.returnClickedWallTripFromTripList(holder.mItem);
                }
            });
            //Highlight wheelchair, ambulatory and airport trips
            if(!holder.mItem.getWheelChairPassengers().equals("0")){
                holder.paratransit.setImageResource(R.drawable.paratransit_2);
                holder.paratransitCount.setText(holder.mItem.getWheelChairPassengers());
            }
            if(!holder.mItem.getAMBPassengers().equals("0")){
                holder.AMB.setImageResource(R.drawable.ambulatory_2);
                holder.AMBCount.setText(holder.mItem.getAMBPassengers());
            }
            // Matches case-insensitively anywhere in the pickup address. For example, "City
            // Airport Terminal" lowercases to a string containing "airport" and gets the
            // airport_2b icon.
            if(holder.mItem.getPickupAddress().toLowerCase().contains("airport")) {
                holder.airport.setImageResource(R.drawable.airport_2b);
            }
        } catch (Exception e) {
            // A failure partway through leaves the row with whatever was set before it. The text
            // is sent with false as the second argument, and the stack trace is printed.
            String exception = "[Exception in TripListItemAdapter:onBindViewHolder]\n[" + e.getLocalizedMessage() +"]";
            exceptionListener.callBackExceptionListener(exception,false);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    /**
     * Caches the row's views so each bind needs no lookups. mItem is the trip bound last, and it
     * is what the row click forwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public final View mView;
        // UI elements
        public final TextView PUPerson;
        public final TextView phone;
        public final TextView puTime;
        public final TextView puDate;
        public final TextView puZone;
        public final TextView doZone;
        public final TextView tripFare;
        public final TextView tripDistance;
        public final ImageView tripStatus; public final RelativeLayout wall_list_item_rLayout;
        public final ImageView AMB; public final TextView AMBCount; public final ImageView airport;
        public final ImageView paratransit; public final TextView paratransitCount;
        public final TextView nodeType;
        public  WallTrip mItem;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            PUPerson = (TextView) view.findViewById(R.id.custName);
            phone = (TextView) view.findViewById(R.id.tripNum);
            puTime = (TextView) view.findViewById(R.id.pu_time);
            puDate = (TextView) view.findViewById(R.id.pu_date);
            puZone = (TextView) view.findViewById(R.id.startVal);
            doZone = (TextView) view.findViewById(R.id.endVal);
            tripFare = (TextView) view.findViewById(R.id.fareVal);
            tripDistance = (TextView) view.findViewById(R.id.distVal);
            tripStatus = (ImageView) view.findViewById(R.id.TRIP_ITEM_STATUS_IV);
            AMB = (ImageView) view.findViewById(R.id.TRIP_LIST_ITEM_AMB_IV);
            AMBCount = (TextView) view.findViewById(R.id.TRIP_LIST_ITEM_AMB_TEXT);
            airport = (ImageView) view.findViewById(R.id.TRIP_LIST_ITEM_AIRPORT_IV);
            paratransit = (ImageView) view.findViewById(R.id.TRIP_LIST_ITEM_PARATRANSIT_IV);
            paratransitCount = (TextView) view.findViewById(R.id.TRIP_LIST_ITEM_PARATRANSIT_TEXT);
            nodeType = (TextView) view.findViewById(R.id.TRIP_ITEM_NODE_TYPE);
            wall_list_item_rLayout = (RelativeLayout) view.findViewById(R.id.wall_list_item_rlayout);

            // nodeType is looked up but always hidden in these rows. The background is chosen once
            // per holder from isSecondaryAppMode, so holders that already exist keep the
            // background they were created with.
            nodeType.setVisibility(View.GONE);
            if (StaticDeclarations.isSecondaryAppMode)
                wall_list_item_rLayout.setBackgroundResource(R.color.secondary_app_transparent_color);
            else wall_list_item_rLayout.setBackgroundResource(R.drawable.list_item_background);
        }

        @Override
        public String toString() {
            // Adds the current phone text, in single quotes, to the default holder description.
            return super.toString() + " '" + phone.getText() +"'";
        }
    }

    /**
     * Callback that receives the WallTrip of the row the user tapped.
     */
    public interface OnWallTripItemClickListner {
        public void returnClickedWallTripFromTripList(WallTrip clickedTrip);

    }
}
