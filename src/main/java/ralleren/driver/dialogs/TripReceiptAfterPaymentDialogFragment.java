/*
 * Builds a trip receipt panel that inflates a layout, fills the amount rows from a Trip using the
 * shared currency format, and shows or hides rows by payment method, booking fee, copay, app
 * discount and printer settings. The two-argument constructor stores the trip and calls initialize
 * before making the inner panel visible, so the trip must be set before the views are filled.
 * Tapping the close icon hides the panel again.
 */
package ralleren.driver.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.CabDispatch;
import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.models.Trip;

import java.util.Locale;

public class TripReceiptAfterPaymentDialogFragment extends RelativeLayout implements View.OnClickListener {
    Trip trip;
    String currency;
    TextView extras, tip, discount, bookingFee, fare, customerTotal, driverTotal, creditCard, authCode, tvCopayVal;
    TextView actualAmount, transactionID, ccGateWay, appDiscount, lblAppDiscount, lblCopay;
    Button btn_printReceipt;
    LinearLayout CreditCardLayout, ll_app_discount, ll_copay, ll_booking_fee;
    RelativeLayout payment_dialog_layout;
    public ImageView btn_close;

    /**
     * Stores no trip and calls no setup, so the view holds no inflated layout and every view field
     * stays null.
     */
    public TripReceiptAfterPaymentDialogFragment(Context context) {
        super(context);
    }

    public TripReceiptAfterPaymentDialogFragment(Activity activity, Context context, Trip trip) {
        super(context);
        this.trip = trip;
        initialize(context);
        // This runs after initialize, so the panel is shown only once its rows are filled and the
        // row visibility is decided.
        payment_dialog_layout.setVisibility(VISIBLE);
    }

    private void initialize(Context context) {
        // Inflation is outside the try block, so a layout failure reaches the caller instead of
        // the toast below.
        inflate(context, R.layout.dialog_trip_payment_resp, this);

        try {

            customerTotal = (TextView) findViewById(R.id.tvCustomerTotal);

            fare = (TextView) findViewById(R.id.tvFare);
            extras = (TextView) findViewById(R.id.tvExtras);
            tip = (TextView) findViewById(R.id.tvTip);
            creditCard = (TextView) findViewById(R.id.tvCreditCard);
            discount = (TextView) findViewById(R.id.tvDiscount);
            lblAppDiscount = (TextView) findViewById(R.id.lbl_AppDiscount);
            lblAppDiscount = (TextView) findViewById(R.id.lbl_copay);

            appDiscount = (TextView) findViewById(R.id.tv_app_discount);
            lblCopay = (TextView) findViewById(R.id.tv_copay_val);
            tvCopayVal = (TextView) findViewById(R.id.tv_copay_val);
            bookingFee = (TextView) findViewById(R.id.tv_booking_fee);
            authCode = (TextView) findViewById(R.id.tvAuthCode);

            actualAmount = (TextView) findViewById(R.id.tv_actual_amount);
            transactionID = (TextView) findViewById(R.id.tv_transaction_id);
            ccGateWay = (TextView) findViewById(R.id.tv_cgateway);

            driverTotal = (TextView) findViewById(R.id.tvDriverTotal);
            btn_close = (ImageView) findViewById(R.id.btn_close);
            btn_printReceipt = (Button) findViewById(R.id.btn_printReceipt);
            payment_dialog_layout = (RelativeLayout) findViewById(R.id.payment_dialog_layout);
            CreditCardLayout = (LinearLayout) findViewById(R.id.CreditCardLayout);

            ll_app_discount = (LinearLayout) findViewById(R.id.ll_app_discount);
            ll_copay = (LinearLayout) findViewById(R.id.ll_copay);
            ll_booking_fee = (LinearLayout) findViewById(R.id.ll_booking_fee);


            currency = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency();

            // Listeners are attached before any trip values are read, so the close icon still
            // works if a later step throws.
            setOnClickListeners();

            fare.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getActualFare()));

            extras.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getActualExtras()));

            discount.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getPromotionAmount()));

            tip.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getActualTip()));

            // Customer total is fare plus extras, tip and booking fee, minus both promotions: fare
            // 10, extras 2, tip 1.5, fee 1, promo 0.5, app promo 1 gives 13.00.
            customerTotal.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f",trip.getActualFare() + trip.getActualExtras()
                    + trip.getActualTip() + trip.getBookingFee()
                    - (trip.getPromotionAmount() + trip.getAppPromo())));

            // The driver total leaves out the booking fee and both promotions, so the same trip
            // gives 13.50 here.
            driverTotal.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getActualFare() + trip.getActualExtras()
                    + trip.getActualTip()));

            actualAmount.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                    + String.format("%.2f", trip.getActualPayment()));

            transactionID.setText(trip.getTransactionID());
            ccGateWay.setText(trip.getCCGateway());

            String cc = trip.getCreditCardNumber().toString();
            String paymentMethod = trip.getPaymentMethod().toLowerCase();

            // The lower-cased method is tested with substring checks, so any method name
            // containing "credit" or "app" shows the card row.
            if (paymentMethod.contains("credit") || paymentMethod.contains("app")) {
                CreditCardLayout.setVisibility(VISIBLE);

                // Mask the card number, showing only digits 13-16
                if (cc.length() > 15)
                    cc = "****" + cc.substring(12, 16);
                else
                    cc = "****";

                creditCard.setText(cc);

            } else {
                CreditCardLayout.setVisibility(GONE);
            }

            authCode.setText(trip.getAuthCode());


            // A fee of zero or less hides the whole booking fee row rather than printing 0.00.
            if(trip.getBookingFee() > 0.00){
                bookingFee.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                        + String.format(Locale.US, "%.2f", trip.getBookingFee()));
            }
            else{
                ll_booking_fee.setVisibility(GONE);
            }


            // Copay 5 against app promo 3 with copay allowed shows only the copay row. Copay 2
            // against promo 3 shows only the discount row with 3.00. Equal values, or a larger
            // copay that is not allowed, hide the discount row and leave the copay row as the
            // layout sets it.
            if(trip.getCopay() > trip.getAppPromo() && trip.bCopayAllowed()){
                ll_app_discount.setVisibility(GONE);
                ll_copay.setVisibility(VISIBLE);

                tvCopayVal.setText(StaticFunctions.formatCurrency(Double.valueOf(trip.getCopay())));
            }
            else if(trip.getCopay() < trip.getAppPromo()) {
                ll_app_discount.setVisibility(VISIBLE);
                ll_copay.setVisibility(GONE);

                appDiscount.setText(StaticDeclarations.currencyFormat.getCurrency().getSymbol()
                        + String.format(Locale.US, "%.2f", trip.getAppPromo()));
            }
            else{
                ll_app_discount.setVisibility(GONE);
            }

            // Both flags are read from the app-wide context and default to false, so the print
            // button shows only when one printer option is saved as enabled.
            boolean bluetooth_device_checkbox = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUETOOTH_DEVICE_CHECKBOX", false);
            boolean bluebamboo_device_checkbox = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX", false);

            if(bluetooth_device_checkbox || bluebamboo_device_checkbox){
                btn_printReceipt.setVisibility(VISIBLE);
            }
            else{
                btn_printReceipt.setVisibility(GONE);
            }

        } catch (Exception e) {
            StaticFunctions.showToast(context, e.getLocalizedMessage(), Toast.LENGTH_LONG);
        }

    }


    private void setOnClickListeners() {
        btn_close.setOnClickListener(this);
        btn_printReceipt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is handled. The print button is registered but falls to the default
        // case.
        switch (v.getId()) {
            case R.id.btn_close:
                // This hides the inner panel, while this view itself stays attached to its parent.
                payment_dialog_layout.setVisibility(GONE);

                break;
            default:
                break;
        }
    }

}
