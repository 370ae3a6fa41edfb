/*
 * Card payment tests: each one switches on a single payment setting, logs in, drives the trip for
 * Bob Green from WALL_ST to JFK up to the card fields, and then works the payment screen as a
 * driver would. Card data enters through the swiper controller held in StaticDeclarations. The
 * results are read from the screen, from toasts and alerts, and from the lines the dispatch server
 * logs, such as the SDPerformPayment request. Whether a charge is approved depends on
 * ProcessTransaction.setApproving, so a test that needs an approval sets it before charging.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RadioButton;

import com.slimcd.library.transact.processtransaction.ProcessTransaction;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.services.MiniAVLService;

/** Card payments: the swiper, SlimCD and Square. */
public class CardTest extends AppTestCase {
    /**
     * The latitude and longitude pairs passed to driveTripToPayment; moveTo sends each one to the
     * phone as a GPS fix, first at the pickup and then at the drop-off.
     */
    private static final double[] WALL_ST = {40.7069, -74.0113}, JFK = {40.6441, -73.7823};

    private void toCardPayment(String setting) {
        // The setting is stored before loginAsDriver launches the app, so the app already has it
        // when it starts; the map holds only this one key.
        AppSharedPreferences.setSettings(app, Collections.singletonMap(setting, true));
        loginAsDriver();
        driveTripToPayment("Bob Green", WALL_ST, JFK);
        // Next is pressed twice to get from the first payment screen to the one with the card
        // fields that the tests fill in.
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
    }

    private void swipe() {
        // Holds the fields a swiper reports after reading a card; swiperController receives the
        // map just as it would from a real read.
        HashMap<String, String> card = new HashMap<>();
        card.put("formatID", "32");
        card.put("encTrack", "8F12AB");
        card.put("ksn", "FFFF9876543210E00001");
        card.put("partialTrack", "4111111111111111=2812");
        card.put("maskedPAN", "4111111111111111");
        card.put("expiryDate", "2812");
        StaticDeclarations.swiperController.feedDecodeData(card);
        // Runs the main-looper work that the decode callback posted, so the card fields and the
        // alert are filled before any assertion.
        idle();
    }

    @Test
    public void swipedCardFillsTheCardFields() {
        toCardPayment("SETTINGS_VANTIV_AJR_CHECKBOX");
        // The button reads this before any swiper has been found, and a tap with no swiper only
        // shows the toast checked next.
        assertEquals("Is Swiper Here?", button(R.id.tripPayment_swipeButton).getText().toString());
        click(R.id.tripPayment_swipeButton);
        assertEquals("Swiper not detected", ShadowToast.getTextOfLatestToast());
        swipe();
        // The expiry comes in as 2812 and the field shows it as 1228, with the two halves swapped
        // so the month comes first.
        assertEquals("1228", textOf(R.id.tripPayment_creditExpiry));
        // All but the last four digits are masked: twelve asterisks, then 1111.
        assertEquals("************1111", textOf(R.id.tripPayment_creditCard));
        assertTrue(latestAlertMessage().contains("maskedPAN: 4111111111111111"));

        // The controller is cleared afterwards so the @After teardown doesn't destroy the activity
        // a second time.
        controller.pause().stop().destroy(); // the app closes and stops its dispatch service
        controller = null;
        boolean dispatchStopped = false;
        // Drains every stopped-service intent, because the dispatch service need not be the last
        // one stopped.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
            dispatchStopped |= new ComponentName(app, MiniAVLService.class).equals(stopped.getComponent());
        assertTrue(dispatchStopped);
    }

    @Test
    public void slimCdDeclinesUntilTheGatewayApproves() {
        toCardPayment("SETTINGS_VANTIV_AJR_CHECKBOX");
        swipe();
        // Closes the alert that lists the swiped card data.
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        assertTrue(latestAlertMessage().startsWith("Charge the credit card?"));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // With approvals off, the first charge ends in this decline.
        waitFor("the decline", () -> latestAlertMessage().contains("Response: Error"));
        assertTrue(latestAlertMessage().endsWith("Details: DECLINED"));
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);

        // The retry starts from Next again and should get an approval this time.
        ProcessTransaction.setApproving(true);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("the approval", () -> latestAlertMessage().contains("Response: Success"));
        assertTrue(serverGot("http SDPerformPayment").contains("\"PayType\":\"Credit Card\""));
    }

    @Test
    public void copayTripIsChargedByCard() {
        // The update is sent before login so the app picks up the copay when it loads the trips;
        // the test expects the trip driven to payment to carry it.
        server.command("update 1002 bCopayAllowed=true Copay=2.50");
        ProcessTransaction.setApproving(true);
        toCardPayment("SETTINGS_VANTIV_AJR_CHECKBOX");
        assertEquals("$2.50", textOf(R.id.preAuthVal));
        swipe();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("the approval", () -> latestAlertMessage().contains("Response: Success"));
        assertTrue(serverGot("http SDPerformPayment").contains("\"PayType\":\"Credit Card\""));
    }

    @Test
    public void tipAboveTheTripsCapIsRefused() {
        toCardPayment("SETTINGS_VANTIV_AJR_CHECKBOX");
        swipe();
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // The fare is read off the screen so the tips are sized relative to it: with a $40.00
        // fare, $24.00 is refused and $16.00 passes.
        double fare = Double.parseDouble(textOf(R.id.fareValPayment).replace("$", ""));
        // Locale.US keeps the decimal point a dot, so the app can parse the amount the test types.
        text(R.id.tipValPayment).setText(String.format(Locale.US, "$%.2f", fare * .6)); // the cap is half the fare
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals("Tip amount is greater than the maximum allowed", ShadowToast.getTextOfLatestToast());

        text(R.id.tipValPayment).setText(String.format(Locale.US, "$%.2f", fare * .4));
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        assertTrue(latestAlertMessage().startsWith("Charge the credit card?"));
    }

    @Test
    public void squareNeedsItsPointOfSaleApp() {
        toCardPayment("SETTINGS_SQUARE_CHECKBOX");
        RadioButton credit = (RadioButton) activity.findViewById(R.id.buttonCredit);
        // The credit option is enabled because Square is the chosen setting.
        assertTrue(credit.isEnabled());
        credit.performClick();
        text(R.id.tripPayment_creditExpiry).setText("1228");
        text(R.id.tripPayment_creditCard).setText("4111111111111111");
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals("Please download Square Swiper App first.", latestAlertMessage());
        answerLatestAlert(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        // Pressing the positive button sends the driver to the store page for the point-of-sale
        // app.
        assertEquals("market://details?id=com.squareup", store.getDataString());

        ComponentName pointOfSale = new ComponentName("com.squareup", "com.squareup.pos.ChargeActivity");
        // Registers an activity that handles the CHARGE action in the default category, so the
        // app's second attempt finds an app to charge with.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pointOfSale);
        IntentFilter charges = new IntentFilter("com.squareup.pos.action.CHARGE");
        charges.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pointOfSale, charges);
        click(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm).performClick();
        idle();
        Intent charge = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Plays back Square's answer; the payment sent on to the server carries 98765, taken from
        // this transaction id.
        shadowOf(activity).receiveResult(charge, Activity.RESULT_OK,
                new Intent().putExtra("com.squareup.pos.CLIENT_TRANSACTION_ID", "sq-txn-0000098765"));
        idle();
        String payment = serverGot("http SDPerformPayment");
        assertTrue(payment, payment.contains("\"PayType\":\"Credit Card\"") && payment.contains("\"TransID\":\"98765\""));
    }
}
