/*
 * Shows zones in RecyclerView rows with the zone name, a "fare/vehicle" text and Zone and Stand
 * buttons, and starts book-ins through StaticFunctions.zoneBookIn with ZoneFragment's shared
 * messenger. Binding reads static state from ZoneFragment (the auto-booking flag, the booked zone
 * and the selected zone and stand positions) and from the handshake response to enable and colour
 * the buttons. A Zone tap books in directly when the handshake flag allows it. A Stand tap is
 * accepted only for the zone named by ZoneFragment.AvlZone and then goes to standClickEvent.
 * standClickEvent measures the stored GPS position against the zone's coordinates and either books
 * in, asks for confirmation or reports how far away the driver is.
 */
package ralleren.driver.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.fragments.ZoneFragment;
import ralleren.driver.models.Zone;
import ralleren.driver.services.MiniAVLService;

import java.util.ArrayList;
import java.util.Locale;

public class ZoneListItemAdapter extends RecyclerView.Adapter<ZoneListItemAdapter.ViewHolder> {

    /**
     * Supplies colours, strings, toasts and preference reads. standClickEvent also builds
     * AlertDialogs on it, which need a context able to show a window, such as an Activity.
     */
    private Context context;
    /**
     * Stored by reference without copying; every bind and tap indexes into it by adapter position.
     */
    private ArrayList<Zone> zoneList;

    public ZoneListItemAdapter(Context _context, ArrayList<Zone> _zoneList) {
        this.context = _context;
        this.zoneList = _zoneList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout llZoneListItem;
        private TextView tvVehicleFareVal, tvZoneValue;
        private Button btnZone, btnStand;

        /**
         * Stand button visibility is fixed once per holder from isShowStandsOnSD. If the handshake
         * settings cannot be read, the exception is only printed and the button keeps the
         * visibility the layout gives it.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvVehicleFareVal = (TextView) itemView.findViewById(R.id.tv_fare_vehicle);
            tvZoneValue = (TextView) itemView.findViewById(R.id.tv_zone_number);
            btnZone = (Button) itemView.findViewById(R.id.btn_zone);
            btnStand = (Button) itemView.findViewById(R.id.btn_stand);
            llZoneListItem = (RelativeLayout) itemView.findViewById(R.id.rl_zone_list_item);
            try {
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowStandsOnSD())
                    btnStand.setVisibility(View.VISIBLE);
                else
                    btnStand.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public ZoneListItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the view for this item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_zone, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {

            // This size check guards only the display part. The two click listeners below are
            // attached whenever the display part completes without throwing.
            if (zoneList.size() > 0) {
                holder.tvZoneValue.setText(zoneList.get(position).getZoneName());
                holder.tvVehicleFareVal.setText(zoneList.get(position).getZoneFare() + "/" + zoneList.get(position).getZoneVehicle());
                holder.llZoneListItem.setBackgroundColor(context.getResources().getColor(R.color.black_alpha));

                // A zone whose latitude and longitude are both exactly 0.0 is treated as having no
                // stand location, so its Stand button is greyed and disabled. One nonzero
                // coordinate is enough to enable it; for example, (0.0, 12.5) enables the button.
                if (zoneList.get(position).getZoneLatitude() == 0.0 && zoneList.get(position).getZoneLongitude() == 0.0) {
                    holder.btnStand.setTextColor(context.getResources().getColor(R.color.greish_black));
                    holder.btnStand.setEnabled(false);
                } else {
                    holder.btnStand.setEnabled(true);
                    holder.btnStand.setTextColor(context.getResources().getColor(R.color.white));
                }


                // set background color of zone and stand
                if (ZoneFragment.isAutoZoneBooking) {
                    holder.btnStand.setBackgroundResource(R.drawable.primary_button_grey);
                    holder.btnZone.setBackgroundResource(R.drawable.primary_button_grey);
                }
                if (ZoneFragment.DRZBookedZone != null) {
                    // Zone
                    if (position == ZoneFragment.selectedBookedZone) {
                        holder.btnZone.setBackgroundResource(R.drawable.primary_button_green);
                    } else
                        holder.btnZone.setBackgroundResource(R.drawable.primary_button_grey);

                    // stand
                    if (position == ZoneFragment.selectedBookedStand) {
                        holder.btnStand.setBackgroundResource(R.drawable.primary_button_green);
                    } else
                        holder.btnStand.setBackgroundResource(R.drawable.primary_button_grey);
                }
            }

            // click listeners

            // stand listener
            holder.btnStand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // position is captured from this bind, and the zone is read from the list only
                    // at tap time. A stand book-in is offered only when the zone name equals
                    // ZoneFragment.AvlZone, ignoring case. The auto-booking flag is cleared after
                    // standClickEvent returns, even if that call only showed a dialog.
                    if (zoneList.get(position).getZoneName().equalsIgnoreCase(ZoneFragment.AvlZone)) {
                        // check stand distance & send in message
                        standClickEvent(zoneList.get(position));
                        ZoneFragment.isAutoZoneBooking = false;
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.ManualStandBookinRestricted), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // zone listener
            holder.btnZone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Zone book-in is gated only by the handshake's getbAllowBookinDRZ flag. The
                    // auto-booking flag is cleared before the request is sent, and "0" is the last
                    // argument, as in every zoneBookIn call in this adapter.
                    if (StaticDeclarations.handShakeResponse.getbAllowBookinDRZ()) {
                        ZoneFragment.isAutoZoneBooking = false;
                        StaticFunctions.zoneBookIn(context, ZoneFragment.messenger, "Zone", zoneList.get(position).getZoneName(), "0");
                    } else
                        Toast.makeText(context, context.getResources().getString(R.string.ManualZoneRestricted), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            // Listeners are attached after the display part, so an exception there leaves this
            // holder's buttons with listeners from an earlier bind or with none. The exception
            // message appears in a short toast and is printed.
            Toast.makeText(context, "[Exception in TripListItemAdapter:onBindViewHolder]\n[" + e.getLocalizedMessage() + "]", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // A null list throws here.
        return zoneList.size();
    }

    /**
     * Decides a stand book-in from the last GPS fix stored in AppSharedPreferences. Both GPSLAT
     * and GPSLONG must be nonzero. Within the allowed distance it books in at once; beyond it, two
     * handshake flag strings choose between blocking and warning and between a dialog and a toast.
     */
    private void standClickEvent(final Zone zone) {
        if ((AppSharedPreferences.getDouble(context,"GPSLAT",0.0) != 0.0) && (AppSharedPreferences.getDouble(context,"GPSLONG",0.0) != 0.0)) {
            // calculateDistance also gets the stored accuracy string, with "0.0" as its default.
            // The result is compared with the handshake's allowable stand distance parsed as a
            // double using strict less-than, so a distance equal to the limit takes the too-far
            // path.
            final double distance = StaticFunctions.calculateDistance(AppSharedPreferences.getDouble(context,"GPSLAT",0.0), AppSharedPreferences.getDouble(context,"GPSLONG",0.0), zone.getZoneLatitude(), zone.getZoneLongitude(),AppSharedPreferences.getString(context,"GPSACCURACY","0.0"));
            if (distance < Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()))
                StaticFunctions.zoneBookIn(context, ZoneFragment.messenger, "Stand", zone.getZoneName(), "0");
            else {
                // Beyond the limit, the blocking path needs both a '1' at index 4 of
                // getNotAllowActionIfAway and GPS enabled. In it, index 4 of
                // getMessageTypeIfActionNotAllowed picks a dialog for '1' and a toast otherwise,
                // and no book-in is sent. A flag string shorter than five characters throws
                // StringIndexOutOfBoundsException, which this method does not catch.
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getNotAllowActionIfAway().charAt(4) == '1' && MiniAVLService.isGPSEnabled()) {

                    if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(4) == '1')
                    {
                        // show popup alert, positive button only for dismiss
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The unit is compared with "mile" ignoring case; any other unit uses the
                        // km string. Both numbers are divided by 1609.0 in mile mode or by 1000.0
                        // otherwise and formatted to two decimals with Locale.US. For example, a
                        // distance of 3218 and a limit of 1609 give "2.00" and "1.00" miles, or
                        // "3.22" and "1.61" km.
                        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(context.getResources().getString(R.string.StandBookinFailed))
                                .setMessage(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile") ?
                               String.format(context.getResources().getString(R.string.MilesAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1609.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1609.0)) :
                               String.format(context.getResources().getString(R.string.KmAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1000.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1000.0))).
                                setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        //show toast error
                        Toast.makeText(context, StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile") ?
                                        String.format(context.getResources().getString(R.string.MilesAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1609.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1609.0)) :
                                        String.format(context.getResources().getString(R.string.KmAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1000.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1000.0)), Toast.LENGTH_SHORT).show();
                    }


                } else {
                    // Blocking is off or GPS is disabled. The popup asks the driver to confirm:
                    // "Yes" books in, while "No" does nothing.
                    if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMessageTypeIfActionNotAllowed().charAt(4) == '1')
                    {
                        // Show popup confirmation alert box
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Unlike the blocking messages, this one formats only the current
                            // distance, not the limit. For example, 3218 becomes "2.00" in mile
                            // mode or "3.22" otherwise.
                            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(context.getResources().getString(R.string.StandBookinConfirmation))
                                    .setMessage
                                            (
                                                    StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile") ?
                                                            String.format(context.getResources().getString(R.string.MilesAwayFromStand),
                                                                    String.format(Locale.US, "%.2f", distance / 1609.0)) :
                                                            String.format(context.getResources().getString(R.string.KmAwayFromStand),
                                                                    String.format(Locale.US, "%.2f", distance / 1000.0))
                                            ).
                                            setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            StaticFunctions.zoneBookIn(context, ZoneFragment.messenger, "Stand", zone.getZoneName(), "0");
                                        }
                                    }).
                                    setNegativeButton(context.getResources().getString(R.string.no), null);
                            AlertDialog alert = builder.create();
                            alert.show();
                    }
                    else
                    {
                        //show toast error
                        Toast.makeText(context, StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile") ?
                                        String.format(context.getResources().getString(R.string.MilesAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1609.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1609.0)) :
                                        String.format(context.getResources().getString(R.string.KmAwayCanNotPerform), String.format(Locale.US, "%.2f", distance / 1000.0), String.format(Locale.US, "%.2f", Double.valueOf(StaticDeclarations.handShakeResponse.getAllowableStandDistance()) / 1000.0)), Toast.LENGTH_SHORT).show();
                        // In this toast branch, the "cannot perform" message is shown and the
                        // stand book-in is still sent straight after, with no confirmation step.
                        StaticFunctions.zoneBookIn(context, ZoneFragment.messenger, "Stand", zone.getZoneName(), "0");
                    }

                }
            }
        } else {
            // show popup alert, positive button only for dismiss
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Reached when either stored coordinate is exactly 0.0. This includes the case where
            // no fix was ever saved, since 0.0 is the default passed to getDouble. No book-in is
            // attempted, and the OK button only dismisses the dialog.
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(context.getResources().getString(R.string.StandBookinFailed)).setMessage(context.getResources().getString(R.string.UnknownGPSLocation)).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
