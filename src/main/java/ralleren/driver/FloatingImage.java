/*
 * Shows a draggable soft-meter panel as its own window over the screen, with one trip's fare,
 * extras, surcharge, time and distance, and lets the driver start the meter, take Time Off and
 * adjust extras. Meter state lives in the static Trip.softmeter: isSoftMeterMON and
 * isSoftMeterTimedOFF give For Hire (both false), Hired (on only) and Time Off (both true).
 * hired(), timeOff() and meterOff() move between these states and set the toggles and status label
 * to match. The fragment-taking constructor must run first, because it inflates the views, wires
 * the listeners and adds the window; timeOff() then hands the displayed amounts to the fragment
 * for charging.
 */
package ralleren.driver;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.fragments.TripDetailsFragment;
import ralleren.driver.fragments.TripPaymentViewFragment;
import ralleren.driver.models.Trip;

import java.text.DecimalFormat;
import java.util.Locale;

public class FloatingImage extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {
    /**
     * Trip whose amounts are shown; the flat-fare checkbox and the extras buttons write back into
     * it.
     */
    private Trip tripItem;
    /**
     * Set in onTouch to the same object as params, so moving through either one moves the window.
     */
    WindowManager.LayoutParams paramsF;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    GestureDetector gestureDetector;
    /**
     * Window position and raw touch point saved on ACTION_DOWN; each ACTION_MOVE offsets from
     * these.
     */
    int initialX;
    int initialY;
    float initialTouchX;
    float initialTouchY;
    private TextView fareVal;
    public TextView extrasVal;
    public TextView tv_Surcharge_val;
    public TextView softMetertime;

    public TextView softMeterdistance;
    LinearLayout custom_extras_ll;
    CheckBox flat_fare_chkbox;
    private TextView meterStatus;
    private ImageView addimage;
    private ImageView subimage;
    private ToggleButton meterOnBtn;
    public ToggleButton timeOffBtn;
    private TripDetailsFragment tripDetailsFragment;
    private Context context;
    View softmeterGUI;
    final DecimalFormat dFormat = new DecimalFormat("0.00");

    /**
     * Only calls super: no layout is inflated and the views, windowManager and trip stay null, so
     * the other methods need the fragment constructor.
     */
    public FloatingImage (Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public FloatingImage (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Steps run in order: bind the shared meter, inflate and find the views, wire the listeners,
     * sync the toggles from the meter flags, and add the window last.
     */
    public FloatingImage (final TripDetailsFragment tripDetailsFragment, final Softmeter softmeter, Trip trip, double initialExtra) {
        super(tripDetailsFragment.getContext());
        context = tripDetailsFragment.getContext();
        this.tripItem = trip;
        // Trip.softmeter is static, so the meter passed here is the one every method in this class
        // reads and changes.
        Trip.softmeter = softmeter;
        setOnTouchListener(this);
        this.tripDetailsFragment = tripDetailsFragment;
        LayoutInflater.from(context).inflate(R.layout.softmeter_floating, this, true);
        fareVal = (TextView) findViewById(R.id.fareValue);
        extrasVal = (TextView) findViewById(R.id.extrasValue);
        tv_Surcharge_val = (TextView) findViewById(R.id.tv_Surcharge_floating);
        softMetertime = (TextView) findViewById(R.id.tvTimeValue);
        softMeterdistance = (TextView) findViewById(R.id.tvDistanceValue);
        custom_extras_ll = (LinearLayout) findViewById(R.id.custom_extras_ll);
        flat_fare_chkbox = (CheckBox) findViewById(R.id.flat_fare_chkbox);
        meterStatus = (TextView) findViewById(R.id.meterState_Floating);
        addimage = (ImageView) findViewById(R.id.add);
        subimage = (ImageView) findViewById(R.id.sub);
        meterOnBtn = (ToggleButton) findViewById(R.id.hiredButton_Floating);
        timeOffBtn = (ToggleButton) findViewById(R.id.timeOffButton_Floating);
        flat_fare_chkbox.setText("Flat Rate");
        // With flat fare on, the fare field shows the stored flat-fare text, and updateFareInfo
        // leaves it untouched.
        if (tripItem.chargeFlatFare) {
            fareVal.setText(Trip.flatFare_softMeter);
        }
        tv_Surcharge_val.setText(String.format(Locale.US, "%.2f", initialExtra));
        // Checking shows the flat fare at once; unchecking keeps the shown text until the next
        // updateFareInfo writes the metered fare.
        flat_fare_chkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flat_fare_chkbox.isChecked()) {
                    fareVal.setText(Trip.flatFare_softMeter);
                }
                tripItem.chargeFlatFare = flat_fare_chkbox.isChecked();
            }
        });
        // setChecked does not fire the OnClickListener set just above, so this only syncs the box
        // with the trip.
        flat_fare_chkbox.setChecked(tripItem.chargeFlatFare);
        custom_extras_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripDetailsFragment.showExtrasDialog();
            }
        });
        // Extras shown are the sum of actual extras, toll, airport fee, snow emergency and
        // dispatch fee; e.g. 2.00 + 5.50 + 0 + 0 + 1.00 shows 8.50.
        extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
        addimage.setOnClickListener(this);
        subimage.setOnClickListener(this);
        if (Trip.softmeter.isSoftMeterTimedOFF) {
            timeOffBtn.setChecked(true);
        } else {
            timeOffBtn.setChecked(false);
        }
        try {
            // Meter off while the trip is already picked up starts the meter at once; any
            // exception from the status lookup is caught and printed.
            if (!Trip.softmeter.isSoftMeterMON && tripItem != null && tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                tripDetailsFragment.btnTripActions.setText(R.string.button_trip_complete_trip);
                extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
                meterOnClickEvent(tripDetailsFragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Steps the trip forward by status: ACCEPTED calls inRouteToPickUp and atLocation, IRTPU
        // calls atLocation, and each of the three then clicks the fragment's action button. The
        // status is read again afterwards, so if that click leaves the trip PICKEDUP the meter
        // starts on the same tap; otherwise the toggle is unchecked.
        meterOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ACCEPTED.toString())) {
                    tripDetailsFragment.inRouteToPickUp();
                    tripDetailsFragment.atLocation();
                    tripDetailsFragment.btnTripActions.performClick();
                } else if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.IRTPU.toString())) {
                    tripDetailsFragment.atLocation();
                    tripDetailsFragment.btnTripActions.performClick();
                } else if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.ATLOCATION.toString())) {
                    tripDetailsFragment.btnTripActions.performClick();
                }
                if (tripItem.getTripRequestStatus().equalsIgnoreCase(StaticClasses.TripStatus.PICKEDUP.toString())) {
                    meterOnClickEvent(tripDetailsFragment);
                } else {
                    meterOnBtn.setChecked(false);
                }
            }
        });
        // Three cases with a trip present: meter on and timed off returns to Hired, meter on and
        // running enters Time Off, and meter off keeps the toggle unchecked. With no trip, the
        // window is removed.
        timeOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripItem == null) {
                    destroy();
                } else {
                    if (Trip.softmeter.isSoftMeterMON && Trip.softmeter.isSoftMeterTimedOFF) {
                        Trip.softmeter.isSoftMeterTimedOFF = false;
                        // Clearing timeOffPressed keeps timeOff() from charging the ride again.
                        TripPaymentViewFragment.timeOffPressed = false;
                        timeOffBtn.setTextColor(Color.BLACK);
                        meterStatus.setText("Hired");
                        timeOffBtn.setChecked(false);
                        // hired() and timeOff() run only while the fragment's static floatingImage
                        // is set.
                        if (TripDetailsFragment.floatingImage != null) {
                            hired();
                        }
                        try {
                            // Leaves the payment screen; if the static fragment or its activity is
                            // null, the exception is caught and printed.
                            TripPaymentViewFragment.paymentViewFragment.getActivity().onBackPressed();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    } else if (Trip.softmeter.isSoftMeterMON && !Trip.softmeter.isSoftMeterTimedOFF) {
                        Trip.softmeter.isSoftMeterTimedOFF = true;
                        // Set before timeOff() runs, so that call charges the ride.
                        TripPaymentViewFragment.timeOffPressed = true;
                        timeOffBtn.setChecked(true);
                        timeOffBtn.setTextColor(Color.BLACK);
                        meterStatus.setText(getResources().getString(R.string.TimeOFF));
                        if (TripDetailsFragment.floatingImage != null) {
                            timeOff();
                        }
                    } else {

                        timeOffBtn.setChecked(false);
                        timeOffBtn.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        if (Trip.softmeter.isSoftMeterMON) {
            meterOnBtn.setChecked(true);
        } else {
            meterOnBtn.setChecked(false);
        }
        // Fires on every setChecked as well as on taps, including those made by hired(), timeOff()
        // and meterOnClickEvent.
        meterOnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While in Time Off, the tap goes on to the click handler, which turns the meter
                // off; clicking here too would run it twice and turn the meter on again. Otherwise
                // a checked button is locked while the state is Hired or Time Off.
                if (Trip.softmeter.isSoftMeterMON && Trip.softmeter.isSoftMeterTimedOFF && meterStatus.getText().toString().contains(getResources().getString(R.string.TimeOFF))) {
                    return;
                } else {
                    if (isChecked) {
                        // Matching the label text means the status wording decides when the button
                        // locks.
                        if (meterStatus.getText().toString().contains(getResources().getString(R.string.TimeOFF)) || meterStatus.getText().toString().contains("Hired")) {
                            buttonView.setTextColor(Color.BLACK);
                            buttonView.setClickable(false);
                        }
                    }
                }
            }
        });
        // Each touch is fed to this detector in onTouch, but its result is ignored there.
        gestureDetector = new GestureDetector(context, new GestureListener(this));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // On Android 6.0+ without overlay permission the window uses the application panel type;
        // otherwise it uses the system error type.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))? WindowManager.LayoutParams.TYPE_APPLICATION_PANEL :WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Overrides the flags passed to the constructor; FLAG_NOT_FOCUSABLE is kept.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Top-left gravity makes x and y offsets from the top-left corner; the panel starts 200 px
        // down at full width.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.x = 0;
        params.y = 200;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // Shows the panel; destroy() removes it through the same window manager.
        windowManager.addView(this, params);
    }

    /**
     * Meter off: starts Hired only when class-of-service rates are loaded, after resetting the
     * stored DISTANCE and TIME to "0.00"; without rates the meter stays off and a toast explains.
     * Meter running with a trip: refuses and asks for Time Off first. Any other case, such as Time
     * Off, turns the meter off and zeroes its counters and displays.
     */
    public void meterOnClickEvent(TripDetailsFragment tripDetailsFragment) {
        try {
            if (!Trip.softmeter.isSoftMeterMON) {
                if(StaticDeclarations.classOfServiceRates != null){
                    AppSharedPreferences.setString(context, "DISTANCE", "0.00");
                    AppSharedPreferences.setString(context, "TIME", "0.00");
                    meterStatus.setText("Hired");
                    meterOnBtn.setChecked(true);
                    meterOnBtn.setTextColor(Color.BLACK);
                    hired();
                    timeOffBtn.setEnabled(true);
                    timeOffBtn.setClickable(true);
                } else {
                    meterOnBtn.setChecked(false);
                    meterOnBtn.setTextColor(Color.BLACK);
                    Trip.softmeter.isSoftMeterMON = false;
                    Toast.makeText(context, "No Class of Service Table Found", Toast.LENGTH_LONG).show();
                }
            } else if (!Trip.softmeter.isSoftMeterTimedOFF && tripItem != null) {
                meterOnBtn.setChecked(true);
                Toast.makeText(context, "Please Time OFF First", Toast.LENGTH_LONG).show();
            } else {
                Trip.softmeter.isSoftMeterMON = false;
                Trip.softmeter.isSoftMeterTimedOFF = false;
                meterStatus.setText("For Hire");
                meterOnBtn.setClickable(true);
                meterOnBtn.setTextColor(Color.BLACK);
                meterOnBtn.setChecked(false);
                timeOffBtn.setChecked(false);
                timeOffBtn.setEnabled(false);
                // Zeroing the accumulated distance and time lets the next hire start from nothing.
                Trip.softmeter.tripTotalDistance = 0;
                Trip.softmeter.tripTotalTime = 0;
                Trip.softmeter.K = 0;
                Trip.softmeter.accumDeltaD = 0;
                Trip.softmeter.acccumDeltaT = 0;

                // A unit of "mile" or "estimated_Distance" labels distance Mi and anything else
                // Km; time is always min. If the handshake settings are missing, the exception
                // skips meterOff but keeps the resets already made.
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("estimated_Distance") || StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance().equalsIgnoreCase("mile")) {
                    softMeterdistance.setText(String.format(Locale.US, "%.2f", 0.0) + "Mi");
                    softMetertime.setText(String.format(Locale.US, "%.2f", 0.0) + "min");
                } else {
                    softMeterdistance.setText(String.format(Locale.US, "%.2f", 0.0) + "Km");
                    softMetertime.setText(String.format(Locale.US, "%.2f", 0.0) + "min");
                }
                if (TripDetailsFragment.floatingImage != null) {
                    meterOff();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shown text, which is either the two-decimal metered fare or the flat-fare text.
     */
    public String getFareVal() {
        return fareVal.getText().toString();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        paramsF = params;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = paramsF.x;
                initialY = paramsF.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                windowManager.updateViewLayout(this, paramsF);
                break;
        }
        return false;
    }

    /**
     * Does nothing on a view built with the AttributeSet constructors, whose windowManager is
     * null.
     */
    public void destroy() {
        if (windowManager != null) {
            windowManager.removeView(this);
        }
    }

    /**
     * Sets the flags to Hired, locks the meter toggle, unlocks the extras controls and starts fare
     * calculation on the shared meter for this trip.
     */
    public void hired() {
        try {
            Trip.softmeter.isSoftMeterMON = true;
            Trip.softmeter.isSoftMeterTimedOFF = false;
            meterStatus.setText("Hired");
            meterOnBtn.setChecked(true);
            meterOnBtn.setClickable(false);
            meterOnBtn.setTextColor(Color.BLACK);
            meterOnBtn.setText(getResources().getString(R.string.MeterON));
            timeOffBtn.setChecked(false);
            timeOffBtn.setText(getResources().getString(R.string.TimeOFF));
            timeOffBtn.setTextColor(Color.BLACK);
            enableFileds();
            if (Trip.softmeter != null) {
                Trip.softmeter.startFareCalculation(Trip.softmeter, tripItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks the meter toggle so a tap can turn the meter off, and locks the extras controls.
     * When timeOffPressed is set, the shown text becomes the charge: fare "12.40", extras "3.00"
     * and surcharge "1.50" give actual fare 12.40 and floatingExtra 4.50. These fields are
     * formatted with Locale.US, so the decimal dot parses; the flat-fare text must parse as a
     * number too.
     */
    public void timeOff() {
        meterOnBtn.setChecked(true);
        meterOnBtn.setClickable(true);
        timeOffBtn.setChecked(true);
        disableFields();
        timeOffBtn.setTextColor(Color.BLACK);
        meterStatus.setText(getResources().getString(R.string.TimeOFF));
        if (TripPaymentViewFragment.timeOffPressed) {
            tripItem.setActualFare(Double.parseDouble(fareVal.getText().toString()));
            TripDetailsFragment.floatingExtra = Double.parseDouble(extrasVal.getText().toString()) + Double.parseDouble(tv_Surcharge_val.getText().toString());
            tripDetailsFragment.performChargeRide();
        }
    }

    /**
     * Pairs with disableFields: extras and flat fare can be changed only while Hired.
     */
    private void enableFileds() {
        try {
            custom_extras_ll.setEnabled(true);
            addimage.setEnabled(true);
            subimage.setEnabled(true);
            flat_fare_chkbox.setEnabled(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void disableFields() {
        try {
            custom_extras_ll.setEnabled(false);
            addimage.setEnabled(false);
            subimage.setEnabled(false);
            flat_fare_chkbox.setEnabled(false);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both flags, resets the labels to For Hire and makes both toggles unclickable.
     */
    public void meterOff() {
        Trip.softmeter.isSoftMeterTimedOFF = false;
        Trip.softmeter.isSoftMeterMON = false;
        timeOffBtn.setText(getResources().getString(R.string.TimeOFF));
        meterOnBtn.setText(getResources().getString(R.string.MeterON));
        timeOffBtn.setTextColor(Color.BLACK);
        meterOnBtn.setTextColor(Color.BLACK);
        timeOffBtn.setChecked(false);
        timeOffBtn.setClickable(false);
        meterOnBtn.setChecked(false);
        meterOnBtn.setClickable(false);
        meterStatus.setText("For Hire");
    }

    /**
     * Compares case-insensitively against "Hired" and "Time Off"; any other status does nothing.
     * Each Hired call runs hired() again, which calls startFareCalculation again.
     */
    public void updateFloatingGUI(String meterStatus) {
        try {
            if (meterStatus.equalsIgnoreCase("Hired")) {
                extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
                hired();
            } else if (meterStatus.equalsIgnoreCase("Time Off")) {
                extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
                timeOff();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fare is written only when flat fare is off; distance and time are written as bare
     * two-decimal numbers, without the unit suffixes used on reset.
     */
    public void updateFareInfo(double fare, double tripTotalDistance, double tripTotalTime) {
        if (!tripItem.chargeFlatFare) {
            fareVal.setText(String.format(Locale.US, "%.2f", fare));
        }
        softMeterdistance.setText(String.format(Locale.US, "%.2f", tripTotalDistance));
        softMetertime.setText(String.format(Locale.US, "%.2f", tripTotalTime));
    }

    /**
     * Stores the panel in softmeterGUI; its return values have no effect, since onTouch ignores
     * the detector's result.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener (View view) {
            softmeterGUI = view;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }
    }

    @Override
    public void onClick(View anyWidget) {
        switch (anyWidget.getId()) {
            case R.id.add:
                try {
                    if (meterStatus.getText().toString().trim().equalsIgnoreCase("HIRED")) {
                        tripItem.setActualExtras(tripItem.getActualExtras() + Trip.softmeter.extrasJump);
                        extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
                        if (TripDetailsFragment.floatingImage != null) {
                            updateFloatingGUI(meterStatus.getText().toString());
                        }
                        tripDetailsFragment.sendFareBreakdown(tripItem);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.sub:
                try {
                    if (meterStatus.getText().toString().trim().equalsIgnoreCase("HIRED")) {
                        if (tripItem.getActualExtras() > Trip.softmeter.extrasJump) {
                            tripItem.setActualExtras(tripItem.getActualExtras() - Trip.softmeter.extrasJump);
                        } else {
                            tripItem.setActualExtras(0.0);
                        }
                        extrasVal.setText(String.format(Locale.US, "%.2f", tripItem.getActualExtras() + tripItem.tollAmount + tripItem.airportFee + tripItem.snowEmergency + tripItem.dispatchFee));
                        if (TripDetailsFragment.floatingImage != null) {
                            // Goes through the fragment's static reference, so it updates
                            // whichever panel the fragment holds.
                            TripDetailsFragment.floatingImage.updateFloatingGUI(meterStatus.getText().toString());
                        }
                        tripDetailsFragment.sendFareBreakdown(tripItem);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
