/*
 * Takes a trip to the payment screen and checks the fare, tip, discount and total arithmetic, the
 * cash and in-app payment requests sent to the server, and the back-seat display's mirror of the
 * screen. toPayment logs in, drives Alice Brown's trip from the Empire State to Battery Park, and
 * waits for the fare estimate. The payment screen's steps are passed with the next button, and
 * amounts are read back through amount, which removes the currency formatting.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Locale;

/** Paying for a trip: the fare at drop-off, tips and promotions, cash, the customer's app, the receipt. */
public class PaymentTest extends AppTestCase {
    /**
     * Latitude and longitude in degrees for the pick-up and drop-off points of the drives.
     */
    private static final double[] EMPIRE_STATE = {40.7484, -73.9857}, BATTERY_PARK = {40.7050, -74.0170};
    private static final double[] WALL_ST = {40.7069, -74.0113}, JFK = {40.6441, -73.7823};

    private void toPayment() {
        loginAsDriver();
        driveTripToPayment("Alice Brown", EMPIRE_STATE, BATTERY_PARK);
        // Waits until the estimate request 43 has gone out and the fare field no longer reads
        // 18.5.
        waitFor("the fare estimate", () -> serverGot("udp 43 ") != null && !"18.5".equals(textOf(R.id.et_fare_first)));
    }

    private double amount(int id) {
        // Removes $ and grouping commas, so $1,234.50 parses as 1234.5.
        return Double.parseDouble(textOf(id).replace("$", "").replace(",", ""));
    }

    private void processPayment() {
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        // Next opens a confirmation dialog, and its confirm button carries out the payment.
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
    }

    @Test
    public void fareAtDropOffComesFromTheRouteAndTheServersEstimate() {
        server.command("update 1001 PaymentAmt="); // no pre-authorised amount
        toPayment();
        String route = serverGot("http directions ");
        // The route is requested from the pick-up point to the drop-off, with alternative routes
        // allowed.
        assertTrue(route, route.startsWith("http directions origin=40.7484,-73.9857&destination=40.705,-74.017&mode=driving&alternatives=true"));
        // The estimate request names trip 1001.
        assertTrue(serverGot("udp 43 ").startsWith("udp 43 1001^1^"));
        double fare = Double.parseDouble(textOf(R.id.et_fare_first));
        assertTrue(fare > 3.5); // more than the pick-up fee of the class of service
        assertNotEquals(18.5, fare, 0.001);
    }

    @Test
    public void quickTipAndPromotionChangeTheTotal() {
        toPayment();
        double fare = Double.parseDouble(textOf(R.id.et_fare_first));
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.tv_tip2);
        // The second quick-tip button gives 20% of the fare, formatted to two decimals in US
        // style.
        assertEquals(String.format(Locale.US, "%.2f", fare * .20), textOf(R.id.et_tip));
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        text(R.id.promoValPayment).setText("SAVE5");
        // Typing the code sends a validity check to the server straight away.
        assertTrue(serverGot("http CheckPromotionValidity").contains("\"PromoCode\":\"SAVE5\""));
        waitFor("the discount", () -> amount(R.id.discountValPayment) == 5.0);
        // The total is the fare plus the tip rounded to cents, minus the 5.00 discount; the slack
        // of 0.011 covers rounding to cents.
        assertEquals(fare + Double.parseDouble(String.format(Locale.US, "%.2f", fare * .20)) - 5.0, amount(R.id.totalValPayment), 0.011);
    }

    @Test
    public void discountsAreCappedAtTheFare() {
        toPayment();
        double fare = Double.parseDouble(textOf(R.id.et_fare_first));
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        double total = amount(R.id.totalValPayment);
        // $999.00 is more than the fare, so the discount is cut down to the fare and the field
        // shows an error.
        text(R.id.discountValPayment).setText("$999.00");
        assertEquals(fare, amount(R.id.discountValPayment), 0.001);
        assertEquals("You can not put promoDiscount greater than fare", text(R.id.discountValPayment).getError().toString());
        text(R.id.appDiscountValPayment).setText("$5.00"); // promotion and app discount together
        // The promotion already covers the whole fare, so the app discount is forced to 0.
        assertEquals(0.0, amount(R.id.appDiscountValPayment), 0.001);
        // Only the fare comes off the total, and the rest of the total stays.
        assertEquals(total - fare, amount(R.id.totalValPayment), 0.001);
    }

    @Test
    public void cashPaymentCompletesTheTripAndShowsItsReceipt() {
        toPayment();
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        double total = amount(R.id.totalValPayment);
        processPayment();
        String payment = serverGot("http SDPerformPayment");
        assertTrue(payment.contains("\"PayType\":\"Cash\""));
        // The payment carries the car's position, which is Battery Park's longitude after the
        // drive.
        assertTrue(payment, payment.contains("\"LONGITUDE\":\"-74.017\"")); // where the car is
        // The confirmation text includes the total formatted to two decimals in US style.
        waitFor("the confirmation", () -> latestAlertMessage().startsWith("Payment of " + String.format(Locale.US, "%.2f", total) + " by Cash recorded"));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // Once the trip is paid, its action button reads Print Receipt and DROPPED is reported to
        // the server.
        assertEquals("Print Receipt", textOf(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON));
        serverGot("udp 11 1001^DROPPED^");

        // The receipt shows the same total that was paid.
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_dialog_layout).getVisibility());
        assertEquals(total, amount(R.id.tvCustomerTotal), 0.001);
    }

    @Test
    public void backSeatDisplayMirrorsThePaymentScreenAndAnswers() throws Exception {
        loginAsDriver();
        driveTripToPayment("Bob Green", WALL_ST, JFK);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        text(R.id.tipValPayment).setText("$3.00");
        // The regex accepts the tip written as 3 followed by a comma or a dot, so 3 and 3.00 both
        // match. The JSON after the prefix is parsed to read the total.
        JSONObject screen = new JSONObject(serverGotMatching("http backseat .*\"tip\":3[,.].*").substring("http backseat ".length()));
        assertEquals(amount(R.id.totalValPayment), screen.getDouble("total"), 0.001);

        // The back-seat command sets a 5.00 tip, picks cash and presses next, which brings up the
        // payment confirmation.
        server.command("backseat tip=5.00 type=Cash next");
        waitFor("the payment confirmation", () -> dialogWith(R.id.btnConfirm) != null);
        assertEquals("$5.00", textOf(R.id.tipValPayment));
        assertTrue(((RadioButton) activity.findViewById(R.id.buttonCash)).isChecked());
    }

    @Test
    public void customerPaysInTheApp() {
        toPayment();
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        activity.findViewById(R.id.buttonApp).performClick();
        processPayment();
        // Paying in the app asks the server to request payment for trip 1001, and the driver then
        // sees a snackbar.
        assertTrue(serverGot("http SDUpdatePaymentRequired").contains("\"ServiceID\":\"1001\""));
        waitFor("the request to the customer", () -> snackbars().contains("The customer was asked to pay"));
        // The server's apppay command pays trip 1001, and an alert confirms it.
        server.command("apppay 1001");
        waitFor("the payment", () -> latestAlertMessage().equals("Paid in the customer app"));
    }
}
