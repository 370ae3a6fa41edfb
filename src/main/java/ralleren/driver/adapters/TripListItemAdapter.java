/*
 * Binds a list of Trip objects to RecyclerView rows and draws each row in one of two ways: a plain
 * trip row or a manifest row, which is a header, a hidden separator or a pick/drop node.
 * onBindViewHolder picks the way from the MFST length and the confirmation number. Each way first
 * resets every view to visible defaults, because holders are recycled between rows of both kinds,
 * and then fills texts, icons and a click listener. Clicks go back through
 * OnTripListItemClickListener, with either the Trip or the manifest id. Binding errors are caught
 * and reported to the ExceptionListener, so a failed row stays partly filled instead of crashing
 * the list.
 */
package ralleren.driver.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralleren.driver.R;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.fragments.TripListFragment;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Custom Adapter to the RecyclerView to
 * provide details / information regarding the trips
 * to the associated RecyclerView.
 */
public class TripListItemAdapter extends RecyclerView.Adapter<TripListItemAdapter.ViewHolder> {
    /**
     * Backing rows for the list. The constructor replaces this empty default, and getItemCount
     * also treats a null list as zero rows.
     */
    private List<Trip> mValues = Collections.emptyList();
    private final ExceptionListener exceptionListener;
    private OnTripListItemClickListener tripItemClickListener;
    /**
     * Used for colour and dimension lookups while binding, and by the inner ViewHolder constructor
     * to pick its background colour.
     */
    private Context context;

    /**
     * The given list is kept as the data source itself, so the adapter reads whatever that list
     * holds at bind time.
     */
    public TripListItemAdapter(Context context, ArrayList<Trip> tripArrayList, OnTripListItemClickListener tripItemClickListener, ExceptionListener exceptionListener) {
        mValues = tripArrayList;
        this.exceptionListener = exceptionListener;
        this.tripItemClickListener = tripItemClickListener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Passing
        // the parent still lets the layout's own parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_trip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // mItem is set before anything else because the click listeners read holder.mItem when
            // the click happens, not the bound position.
            holder.mItem = mValues.get(position);
            // Margins are reset to zero on every bind because manifest node rows add a left
            // indent. Without this reset, a recycled holder would keep that indent when it shows a
            // plain trip.
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, 0, 0, 0);
            holder.trip_list_item.setLayoutParams(rp);

            // The two conditions are exact opposites, so every row takes exactly one path. For
            // example, MFST "M12" goes to the manifest path whatever the confirmation number. MFST
            // "" with confirmation "A100" goes to the plain path, and MFST "" with confirmation
            // "-" goes to the manifest path. A null MFST or confirmation throws here and is
            // reported by the catch below.
            if (holder.mItem.getMFST().length() > 1
                    || holder.mItem.getConfirmationNo().equalsIgnoreCase(";")
                    || holder.mItem.getConfirmationNo().equalsIgnoreCase("-")) {
                setManifestTripAdapterValues(holder, position);
            } else if (holder.mItem.getMFST().length() <= 1
                    && !holder.mItem.getConfirmationNo().equalsIgnoreCase(";")
                    && !holder.mItem.getConfirmationNo().equalsIgnoreCase("-")) {
                setTripAdapterValues(holder, position);
            }

        } catch (Exception e) {
            // The message names the method and includes the exception text. The false flag is
            // passed through to the listener unchanged.
            String exception = "[Exception in TripListItemAdapter:onBindViewHolder] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Draws a row for a trip that has no manifest. It shows the zones, fare, distance, status
     * icon, seat counts, airport marker and pickup date and time.
     */
    private void setTripAdapterValues(final ViewHolder holder, int position) {
        try {
            // Every view is made visible again because this holder may last have shown a manifest
            // separator row, which hides all of them.
            holder.mView.setVisibility(View.VISIBLE);
            holder.tripDistance.setVisibility(View.VISIBLE);
            holder.PUPerson.setVisibility(View.VISIBLE);
            holder.confirmationNumber.setVisibility(View.VISIBLE);
            holder.puZone.setVisibility(View.VISIBLE);
            holder.doZone.setVisibility(View.VISIBLE);
            holder.tripStatus.setVisibility(View.VISIBLE);
            holder.tripFare.setVisibility(View.VISIBLE);
            holder.AMB.setVisibility(View.VISIBLE);
            holder.paratransit.setVisibility(View.VISIBLE);
            holder.paratransitCount.setVisibility(View.VISIBLE);
            holder.AMBCount.setVisibility(View.VISIBLE);
            holder.airport.setVisibility(View.VISIBLE);
            holder.puTime.setVisibility(View.VISIBLE);
            holder.puDate.setVisibility(View.VISIBLE);

            // Seat and airport icons start in their first state with zero counts. The checks
            // further down switch them only when the trip has passengers, wheelchairs or an
            // airport location.
            holder.airport.setImageResource(R.drawable.airport_1);
            holder.AMB.setImageResource(R.drawable.ambulatory_1);
            holder.paratransit.setImageResource(R.drawable.paratransit_1);
            holder.AMBCount.setText("0");
            holder.paratransitCount.setText("0");

            holder.nodeType.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.trip_list_item.setVisibility(View.VISIBLE);
            holder.trip_list_item.setPadding(0, 0, 0, 0);

            holder.nodeType.setTextColor(ContextCompat.getColor(context, R.color.lightyellow));
            holder.PUPerson.setTextColor(ContextCompat.getColor(context, R.color.lightyellow));
            // This icon is only a default. It stays in place for any status the switch below does
            // not list.
            holder.tripStatus.setImageResource(R.drawable.status_pickedup);

            // Plain rows have no node label or visible confirmation number. Both were made visible
            // above, so they must be hidden again here.
            holder.nodeType.setVisibility(View.GONE);
            holder.confirmationNumber.setVisibility(View.GONE);

            holder.PUPerson.setText(mValues.get(position).getPUPerson());
            holder.confirmationNumber.setText(mValues.get(position).getConfirmationNo());

            // When the pickup location has a comma, the row shows its second comma-separated part
            // with the zone in brackets. For example, "12 Main St, Springfield, IL" with zone "Z4"
            // gives " Springfield(Z4)". The leading space is kept because split does not trim.
            // Without a comma, only the zone is shown.
            String pZone = mValues.get(position).getPZONE();
            if (mValues.get(position).getPULocation().contains(",")) {
                pZone = mValues.get(position).getPULocation().split(",")[1] + "(" + mValues.get(position).getPZONE() + ")";
            }
            holder.puZone.setText(pZone);

            // Drop-off zone text is built the same way as the pickup zone above.
            String dZone = mValues.get(position).getDZONE();
            if (mValues.get(position).getDOLocation().contains(",")) {
                dZone = mValues.get(position).getDOLocation().split(",")[1] + "(" + mValues.get(position).getDZONE() + ")";
            }
            holder.doZone.setText(dZone);

            // Locale.US makes the decimal separator a point on every device, so 12.5 shows as
            // "$12.50".
            holder.tripFare.setText("$" + String.format(Locale.US, "%.2f", mValues.get(position).getEstimatedCost()));
            // The distance arrives as a string and is parsed here. A value like "3.456" shows as
            // "3.46mi", while a non-numeric value throws and skips the rest of this method. The
            // unit is fixed to "mi" here, unlike the manifest path, which reads it from settings.
            holder.tripDistance.setText(String.format(Locale.US, "%.2f", Double.parseDouble(mValues.get(position).getEstimatedDistance())) + "mi");

            // valueOf needs the status string to match a constant name exactly, including case.
            // Any other string throws, so the click listener, counts and times below are not set
            // for that row.
            StaticClasses.TripStatus status = StaticClasses.TripStatus.valueOf(holder.mItem.getTripRequestStatus());
            switch (status) {
                case ACCEPTED:
                    holder.tripStatus.setImageResource(R.drawable.status_waiting);
                    break;
                case IRTPU:
                    holder.tripStatus.setImageResource(R.drawable.status_irtpu);
                    break;
                case CALLOUT:
                    holder.tripStatus.setImageResource(R.drawable.status_call_out);
                    break;
                case NOSHOWREQ:
                    holder.tripStatus.setImageResource(R.drawable.status_no_show_req);
                    break;
                case NOSHOW:
                    holder.tripStatus.setImageResource(R.drawable.status_no_show_approve);
                    break;
                case PICKEDUP:
                    holder.tripStatus.setImageResource(R.drawable.status_pickedup);
                    break;
                case DROPPED:
                    holder.tripStatus.setImageResource(R.drawable.status_done);
                    break;
                case CANCELLED:
                    holder.tripStatus.setImageResource(R.drawable.status_cancel);
                    break;
                case ATLOCATION:
                    holder.tripStatus.setImageResource(R.drawable.status_at_location);
                    break;
                default: break;
            }

            // The status is read again at click time from mItem, so the check uses the trip's
            // status as it is when tapped. Taps on NOSHOW or CANCELLED trips are ignored.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StaticClasses.TripStatus status = StaticClasses.TripStatus.valueOf(holder.mItem.getTripRequestStatus());
                    switch (status) {
                        case NOSHOW:
                        case CANCELLED: break;
                        default:
                            tripItemClickListener.returnClickedTripFromTripList(holder.mItem);
                            break;
                    }
                }
            });
            // Plain trips count booked passengers and wheelchairs. Manifest rows use the vehicle's
            // maximum seats instead.
            if (holder.mItem.getNoOfPassengers() != 0) {
                holder.AMB.setImageResource(R.drawable.ambulatory_2);
                holder.AMBCount.setText(String.format("%d", holder.mItem.getNoOfPassengers()));
            }
            if (holder.mItem.getNoOfWheelChairs() != 0) {
                holder.paratransit.setImageResource(R.drawable.paratransit_2);
                holder.paratransitCount.setText(String.format("%d",holder.mItem.getNoOfWheelChairs()));
            }
            // The airport marker turns on when either end of the trip mentions "airport" in any
            // letter case. The manifest path checks only the pickup location.
            if (holder.mItem.getPULocation().toLowerCase().contains("airport") || holder.mItem.getDOLocation().toLowerCase().contains("airport")) {
                holder.airport.setImageResource(R.drawable.airport_2b);
            }

            // Date and time use the shared formatters from StaticDeclarations, unlike the manifest
            // path, which builds its own date pattern.
            Date DateTime = mValues.get(position).getPUDateTime();
            String puDate = StaticDeclarations.dateFormat.format(DateTime);
            String puTime = StaticDeclarations.timeFormat.format(DateTime);

            holder.puTime.setText(puTime);
            holder.puDate.setText(puDate);

        } catch (Exception e) {
            String exception = "[Exception in TripListItemAdapter:setTripAdapterValues] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Draws rows that belong to a manifest. The confirmation number picks one of three kinds. A
     * ";" row is a separator and collapses completely. A "-" row is a header that shows the
     * manifest id and its trip count. Any other row is a pick or drop node, indented under its
     * header.
     */
    private void setManifestTripAdapterValues(final ViewHolder holder, int position) {
        try {

            // The same full reset as in the plain path. A separator row hides every view, and a
            // recycled holder must not carry that state into another row.
            holder.mView.setVisibility(View.VISIBLE);
            holder.tripDistance.setVisibility(View.VISIBLE);
            holder.PUPerson.setVisibility(View.VISIBLE);
            holder.confirmationNumber.setVisibility(View.VISIBLE);
            holder.puZone.setVisibility(View.VISIBLE);
            holder.doZone.setVisibility(View.VISIBLE);
            holder.tripStatus.setVisibility(View.VISIBLE);
            holder.tripFare.setVisibility(View.VISIBLE);
            holder.AMB.setVisibility(View.VISIBLE);
            holder.paratransit.setVisibility(View.VISIBLE);
            holder.paratransitCount.setVisibility(View.VISIBLE);
            holder.AMBCount.setVisibility(View.VISIBLE);
            holder.airport.setVisibility(View.VISIBLE);
            holder.puTime.setVisibility(View.VISIBLE);
            holder.puDate.setVisibility(View.VISIBLE);

            holder.airport.setImageResource(R.drawable.airport_1);
            holder.AMB.setImageResource(R.drawable.ambulatory_1);
            holder.paratransit.setImageResource(R.drawable.paratransit_1);
            holder.AMBCount.setText("0");
            holder.paratransitCount.setText("0");

            holder.nodeType.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);

            // Both texts start in the pick colour. Drop nodes switch to green further down, so
            // this reset stops recycled rows from keeping green.
            holder.nodeType.setTextColor(ContextCompat.getColor(context, R.color.lightyellow));
            holder.PUPerson.setTextColor(ContextCompat.getColor(context, R.color.lightyellow));
            holder.tripStatus.setImageResource(R.drawable.status_pickedup);

            holder.confirmationNumber.setVisibility(View.GONE);
            // The number is stored even though its view is hidden, so ViewHolder.toString still
            // prints it.
            holder.confirmationNumber.setText(mValues.get(position).getConfirmationNo());

            holder.puZone.setText(mValues.get(position).getPZONE());
            holder.doZone.setText(mValues.get(position).getDZONE());

            // The unit comes from the handshake response's general settings and is appended
            // directly after the number. For example, 4 with "km" gives "4.00km". If the handshake
            // response or its settings are null, this throws and the catch handles it.
            String unitofDistance = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
            holder.tripDistance.setText(String.format(Locale.US, "%.2f", Double.parseDouble(mValues.get(position).getEstimatedDistance())) + unitofDistance);

            // Header rows ("-") report only their manifest id. Pick and drop nodes report the
            // whole trip unless its status is CANCELLED or NOSHOW. A row of any other node type
            // does nothing when tapped.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (holder.mItem.getConfirmationNo().equals("-")) {
                        tripItemClickListener.returnManifestTripClick(holder.mItem.getMFST());
                    } else if (holder.mItem.getNodeType().equalsIgnoreCase("pu")) {

                        String status = holder.mItem.getTripRequestStatus();
                        if (!status.equals(StaticClasses.TripStatus.CANCELLED.toString()) && !status.equals(StaticClasses.TripStatus.NOSHOW.toString())) {
                            tripItemClickListener.returnClickedTripFromTripList(holder.mItem);
                        }

                    } else if (holder.mItem.getNodeType().equalsIgnoreCase("do")) {
                        String status = holder.mItem.getTripRequestStatus();
                        if (!status.equals(StaticClasses.TripStatus.CANCELLED.toString()) && !status.equals(StaticClasses.TripStatus.NOSHOW.toString())) {
                            tripItemClickListener.returnClickedTripFromTripList(holder.mItem);
                        }
                    }
                }
            });

            // Ambulatory and wheelchair seats are each shown when nonzero.
            if (holder.mItem.getMaxAmbulatorySeats() != 0) {
                holder.AMB.setImageResource(R.drawable.ambulatory_2);
                holder.AMBCount.setText(String.format("%d", holder.mItem.getMaxAmbulatorySeats()));
            }
            if (holder.mItem.getMaxWheelChairSeats() != 0) {
                holder.paratransit.setImageResource(R.drawable.paratransit_2);
                holder.paratransitCount.setText(String.format("%d", holder.mItem.getMaxWheelChairSeats()));
            }
            // Only the pickup location is checked for "airport" on manifest rows.
            if (holder.mItem.getPULocation().toLowerCase().contains("airport")) {
                holder.airport.setImageResource(R.drawable.airport_2b);
            }

            // The same status-to-icon mapping as the plain path. An unknown status string throws
            // here, so the date, time and row-kind handling below are skipped for that row.
            StaticClasses.TripStatus status = StaticClasses.TripStatus.valueOf(holder.mItem.getTripRequestStatus());
            switch (status) {
                case ACCEPTED:
                    holder.tripStatus.setImageResource(R.drawable.status_waiting);
                    break;
                case IRTPU:
                    holder.tripStatus.setImageResource(R.drawable.status_irtpu);
                    break;
                case CALLOUT:
                    holder.tripStatus.setImageResource(R.drawable.status_call_out);
                    break;
                case NOSHOWREQ:
                    holder.tripStatus.setImageResource(R.drawable.status_no_show_req);
                    break;
                case NOSHOW:
                    holder.tripStatus.setImageResource(R.drawable.status_no_show_approve);
                    break;
                case PICKEDUP:
                    holder.tripStatus.setImageResource(R.drawable.status_pickedup);
                    break;
                case DROPPED:
                    holder.tripStatus.setImageResource(R.drawable.status_done);
                    break;
                case CANCELLED:
                    holder.tripStatus.setImageResource(R.drawable.status_cancel);
                    break;
                case ATLOCATION:
                    holder.tripStatus.setImageResource(R.drawable.status_at_location);
                    break;
                default: break;
            }

            // date formatter to display the node's pickup or drop-off time and date
            SimpleDateFormat date = new SimpleDateFormat("MMM dd", Locale.US);
            // The current time is used only when the node type is neither "pu" nor "do".
            // Otherwise, the pickup or drop-off time of the node replaces it.
            Date DateTime = new Date();

            if (holder.mItem.getNodeType().equalsIgnoreCase("pu")) {
                DateTime = mValues.get(position).getPUDateTime();
            } else if (holder.mItem.getNodeType().equalsIgnoreCase("do")) {
                DateTime = mValues.get(position).getDODateTime();
            }
            // The date shows as a short month name and a two-digit day in US English, and the time
            // uses the shared time formatter.
            String puDate = date.format(DateTime);
            String puTime = StaticDeclarations.timeFormat.format(DateTime);
            holder.puTime.setText(puTime);
            holder.puDate.setText(puDate);

            // A separator row hides every view, including the root, so the row takes no space. The
            // reset at the start of this method makes it visible again when the holder is reused.
            if (holder.mItem.getConfirmationNo().equalsIgnoreCase(";")) {
                holder.mView.setVisibility(View.GONE);
                holder.tripDistance.setVisibility(View.GONE);
                holder.PUPerson.setVisibility(View.GONE);
                holder.confirmationNumber.setVisibility(View.GONE);
                holder.puZone.setVisibility(View.GONE);
                holder.doZone.setVisibility(View.GONE);
                holder.tripStatus.setVisibility(View.GONE);
                holder.tripFare.setVisibility(View.GONE);
                holder.AMB.setVisibility(View.GONE);
                holder.paratransit.setVisibility(View.GONE);
                holder.paratransitCount.setVisibility(View.GONE);
                holder.AMBCount.setVisibility(View.GONE);
                holder.airport.setVisibility(View.GONE);
                holder.puTime.setVisibility(View.GONE);
                holder.puDate.setVisibility(View.GONE);

                holder.nodeType.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);


            } else if (holder.mItem.getConfirmationNo().equalsIgnoreCase("-")) {
                // Header rows hide the status icon and put the manifest id in the name field. The
                // fare field shows the number of trips counted for that manifest.
                holder.tripStatus.setVisibility(View.GONE);
                holder.PUPerson.setText(mValues.get(position).getMFST());
                holder.nodeType.setText("");
                // tripCount.toString() needs the counter to hold a value for this MFST. Otherwise
                // the exception is reported by the catch below.
                Integer tripCount = TripListFragment.manifestTripCounter.get(mValues.get(position).getMFST());
                holder.tripFare.setText(tripCount.toString());
            } else {

                // Dropped trips use the actual total, and all other statuses use the estimated
                // cost. Both are formatted by StaticFunctions.formatCurrency.
                if(holder.mItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString())) {
                    holder.tripFare.setText(StaticFunctions.formatCurrency(holder.mItem.getActualTotal()));
                }else {
                    holder.tripFare.setText(StaticFunctions.formatCurrency(mValues.get(position).getEstimatedCost()));
                }

                // Nodes are indented by the size12 dimension so they sit under their header.
                // onBindViewHolder sets the margin back to zero before every bind.
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.setMargins((int) context.getResources().getDimension(R.dimen.size12), 0, 0, 0);
                holder.trip_list_item.setLayoutParams(rp);

                // Pick nodes show the pickup address with the pickup zone under it. Drop nodes
                // show the drop-off address and zone, and turn the label and name green.
                if (holder.mItem.getNodeType().equalsIgnoreCase("pu")) {
                    holder.nodeType.setText("Pick");
                    holder.puZone.setText(holder.mItem.getPULocation());
                    holder.doZone.setText(holder.mItem.getPZONE());
                } else if (holder.mItem.getNodeType().equalsIgnoreCase("do")) {
                    holder.nodeType.setText("Drop");
                    holder.nodeType.setTextColor(ContextCompat.getColor(context, R.color.light_green));
                    holder.PUPerson.setTextColor(ContextCompat.getColor(context, R.color.light_green));
                    holder.puZone.setText(holder.mItem.getDOLocation());
                    holder.doZone.setText(holder.mItem.getDZONE());
                }
                // INVISIBLE keeps these views' space in the layout, unlike GONE, so node rows keep
                // the same shape as the other rows.
                holder.tripFare.setVisibility(View.INVISIBLE);
                holder.tripDistance.setVisibility(View.INVISIBLE);
                holder.PUPerson.setText(mValues.get(position).getPUPerson());

            }
        } catch (Exception e) {
            String exception = "[Exception in TripListItemAdapter:setManifestTripAdapterValues] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * A null list counts as zero rows, so RecyclerView asks for no bindings.
     */
    @Override
    public int getItemCount() {
        return (mValues != null) ? mValues.size() : 0;
    }

    /**
     * Callbacks to the screen hosting the list: one gets the tapped Trip, and the other gets the
     * manifest id of a tapped header row.
     */
    public interface OnTripListItemClickListener {
        void returnClickedTripFromTripList(Trip trip);

        void returnManifestTripClick(String fleetMFST);
    }

    /**
     * Holds the row's views, found once when the row is created. It is an inner class, so its
     * constructor can use the adapter's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView puZone, doZone, PUPerson, confirmationNumber, tripFare, tripDistance, AMBCount, puTime, puDate;
        public final ImageView tripStatus, AMB, airport, paratransit;
        public final TextView paratransitCount;
        public final TextView nodeType;
        public final View dividerView;
        public final RelativeLayout trip_list_item;
        /**
         * Replaced on every bind. The click listeners read it when a tap happens.
         */
        public Trip mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            PUPerson = (TextView) view.findViewById(R.id.custName);
            confirmationNumber = (TextView) view.findViewById(R.id.tripNum);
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
            dividerView = view.findViewById(R.id.TRIP_LIST_ITEM_DIVIDER);
            trip_list_item = (RelativeLayout) view.findViewById(R.id.trip_list_item);

            // The background is chosen once, when the holder is created, from the global mode
            // flag. Binding never resets it, so existing holders keep the background they were
            // created with.
            if (StaticDeclarations.isSecondaryAppMode) {
                trip_list_item.setBackgroundColor(context.getResources().getColor(R.color.secondary_app_transparent_color));
            } else {
                trip_list_item.setBackgroundResource(R.drawable.list_item_background);
            }
        }

        @Override
        public String toString() {
            // Adds the confirmation number to the default text, which helps tell holders apart in
            // logs.
            return super.toString() + " '" + confirmationNumber.getText() + "'";
        }
    }
}
