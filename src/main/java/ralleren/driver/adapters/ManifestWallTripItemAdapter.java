/*
 * Binds wall-manifest summaries into RecyclerView rows showing the manifest number, times, zones,
 * trip count and distance. It also shows ambulatory and wheelchair icons with their maximum
 * counts. Taps on a row report that row's summary through the click interface. Binding failures go
 * to the ExceptionListener instead of being thrown. ViewHolder looks up the views once and picks
 * the row background from the app mode.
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
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.WallManifestSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManifestWallTripItemAdapter extends RecyclerView.Adapter<ManifestWallTripItemAdapter.ViewHolder> {

    /**
     * Starts as an empty list, but the constructor replaces it with the given list, which may be
     * null; getItemCount returns 0 in that case.
     */
    private List<WallManifestSummary> mValues = Collections.emptyList();
    private OnManifestWallSummaryItemClickListner tripItemClickListener;
    private final ExceptionListener exceptionListener;

    public ManifestWallTripItemAdapter(ArrayList<WallManifestSummary> wallTripArrayList,
                                       OnManifestWallSummaryItemClickListner tripItemClickListener,
                                       ExceptionListener exceptionListener) {
        mValues = wallTripArrayList;
        this.exceptionListener = exceptionListener;
        this.tripItemClickListener=tripItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_manifest_wall, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Icons and counts are reset to their defaults first because recycled holders keep the
        // previous row's values; the checks below override them only for nonzero maxima.
        try {
            holder.AMB.setImageResource(R.drawable.ambulatory_1);
            holder.AMBCount.setText("0");
            holder.paratransit.setImageResource(R.drawable.paratransit_1);
            holder.paratransitCount.setText("0");
            holder.manifest_start_time.setText(mValues.get(position).getRouteStartTime());
            holder.manifest_end_time.setText(mValues.get(position).getRouteEndTime());
            // Kept on the holder so that the click listener reports the item bound at the moment
            // of the click.
            holder.mItem = mValues.get(position);
            holder.manifest_num.setText(mValues.get(position).getManifestNumber());
            holder.puZone.setText(mValues.get(position).getPickZoneName());
            holder.doZone.setText(mValues.get(position).getDropZoneName());
            holder.numberOfTrips.setText(mValues.get(position).getTotalNoOfTrip().toString());
            String unitofDistance=StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
            // The value and the distance unit are joined with no space between them.
            holder.tripDistance.setText(mValues.get(position).getTotalDistMile()+unitofDistance);
            holder.tripStatus.setImageResource(R.drawable.download);
            // Each bind attaches a new listener, which replaces the one left on the recycled view.
            holder.manifest_wall_list_item_rLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripItemClickListener.returnClickedManifestWallSummaryFromTripList(holder.mItem);
                }
            });

            // A value of zero keeps the default icon and count; a null value fails unboxing here
            // and lands in the catch below.
            if(holder.mItem.getMaxWC() != 0){
                holder.paratransit.setImageResource(R.drawable.paratransit_2);
                holder.paratransitCount.setText(holder.mItem.getMaxWC().toString());
            }

            if(holder.mItem.getMaxAmbulatory() != 0){
                holder.AMB.setImageResource(R.drawable.ambulatory_2);
                holder.AMBCount.setText(holder.mItem.getMaxAmbulatory().toString());
            }
        } catch (Exception e) {
            String exception="[Exception in TripListItemAdapter:onBindViewHolder]\n["+e.getLocalizedMessage()+"]";
            exceptionListener.callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (mValues != null)?mValues.size():0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView manifest_num;
        public final TextView manifest_start_time;
        public final TextView manifest_end_time;
        public final TextView puZone;
        public final TextView doZone;
        public final TextView numberOfTrips;
        public final TextView tripDistance;
        public final ImageView tripStatus;
        public final ImageView AMB;
        public final TextView AMBCount;
        public final ImageView paratransit;
        public final TextView paratransitCount;
        public final RelativeLayout manifest_wall_list_item_rLayout;
        public WallManifestSummary mItem;

        /**
         * Looks up the views once per holder so that binds only set values. The background is
         * chosen here from the app mode, so a later mode change affects only holders created after
         * it.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            manifest_num = (TextView) view.findViewById(R.id.manifest_num);
            manifest_start_time= (TextView) view.findViewById(R.id.manifest_start_time);
            manifest_end_time= (TextView) view.findViewById(R.id.manifest_end_time);
            puZone = (TextView) view.findViewById(R.id.startVal);
            doZone = (TextView) view.findViewById(R.id.endVal);
            numberOfTrips = (TextView) view.findViewById(R.id.numberOfTrips);
            tripDistance = (TextView) view.findViewById(R.id.distVal);
            tripStatus=(ImageView)view.findViewById(R.id.TRIP_ITEM_STATUS_IV);
            AMB=(ImageView)view.findViewById(R.id.TRIP_LIST_ITEM_AMB_IV);
            AMBCount=(TextView)view.findViewById(R.id.TRIP_LIST_ITEM_AMB_TEXT);
            paratransit = (ImageView)view.findViewById(R.id.TRIP_LIST_ITEM_PARATRANSIT_IV);
            paratransitCount = (TextView)view.findViewById(R.id.TRIP_LIST_ITEM_PARATRANSIT_TEXT);
            manifest_wall_list_item_rLayout=(RelativeLayout)view.findViewById(R.id.manifes_wall_list_item_rLayout);

            if(StaticDeclarations.isSecondaryAppMode){
                manifest_wall_list_item_rLayout.setBackgroundResource(R.color.secondary_app_transparent_color);
            }else{
                manifest_wall_list_item_rLayout.setBackgroundResource(R.drawable.list_item_background);
            }
        }
    }

    /**
     * Receives the WallManifestSummary bound to the row that was tapped.
     */
    public interface OnManifestWallSummaryItemClickListner {
        void returnClickedManifestWallSummaryFromTripList(WallManifestSummary clickedWallManifestSummaryItem);
    }
}
