/*
 * Runs the driver's trip payment screen as three steps: fare and extras, then tip, then payment
 * type and totals. It settles the trip by a cash or voucher post, a customer-app request, a square
 * SDK charge or a SlimCD card transaction. Text watchers on the amount fields keep running values
 * for fare, extra, tip, discounts and booking fee, and recompute the total on each edit. Each edit
 * also calls createPaymentForBackSeatDevice, which after a 3 s debounce sends a JSON snapshot
 * through the AVL messenger for the back seat device. Back-seat input, HTTP results, distance and
 * fare estimates all come back through callbackResponseReceived on the UI thread, and SlimCD
 * replies arrive in slimCDTransactionResponse. Completed payments end in paymentRecieved, which
 * writes the amounts into the shared Trip, marks it dropped and leaves the screen; static fields
 * hold the instance, trip and card views, so newInstance must set the trip before the view is
 * created.
 */
package ralleren.driver.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;
import com.slimcd.library.transact.processtransaction.ProcessTransactionReply;
import com.slimcd.library.transact.processtransaction.ProcessTransactionRequest;

import info.hoang8f.android.segmented.SegmentedGroup;

import ralleren.driver.CabDispatch;
import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.classes.CreditCard;
import ralleren.driver.classes.CreditCardType;
import ralleren.driver.classes.DistanceCalculationMethod;
import ralleren.driver.classes.IncomingCallServiceReceiver;
import ralleren.driver.classes.StateChangeListener;
import ralleren.driver.classes.TransactUtil;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.PaymentFragmentCommunicator;
import ralleren.driver.interfaces.SendTransactionResponse;
import ralleren.driver.models.CCMapKey;
import ralleren.driver.models.Trip;
import ralleren.driver.parsers.GoogleDistanceParser;
import ralleren.driver.services.MiniAVLService;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the next, back and swipe buttons and SendTransactionResponse
 * for SlimCD replies. CallbackResponseListener carries HTTP and service results, ExceptionListener
 * handles logging, and PaymentFragmentCommunicator lets the activity call passData.
 */
@SuppressWarnings("WeakerAccess")
public class TripPaymentViewFragment extends Fragment implements View.OnClickListener, SendTransactionResponse,
        CallbackResponseListener, ExceptionListener,PaymentFragmentCommunicator {

    /**
     * Last instance made by newInstance. The static changeSwiperButtonState and
     * restartSliderFragment reach the live fragment only through this field, so it has to be set
     * before either of them runs.
     */
    public static TripPaymentViewFragment paymentViewFragment;
    /**
     * signType stays empty until a signature is recorded; payWithCreditCard sets it to "zz" when
     * the signature feature is off, so its signature check passes. ActualPaymentAmount is the
     * two-decimal total sent with a card result. OldTip is the tip text saved before a two-step
     * sale, so a later drop can compare against it or restore it.
     */
    public static String TAG = "TRIPPAYMENTVIEWFRAGMENT", signType = "", ActualPaymentAmount = "0.0", OldTip = "0";
    /**
     * Set when a TIPEDIT request is built and cleared in the success path of its reply. It is
     * therefore still true after a reply that was not a success, and that selects the
     * tip-cannot-be-deducted dialog.
     */
    public static boolean TIP_EDIT_CALLED = false;
    /**
     * Type of the last SlimCD request built (SALE, FORCE, AUTH or TIPEDIT), sent to the server as
     * TransType with the card result.
     */
    public static String SlimCD_TransType = "";
    public static boolean timeOffPressed = false;
    /**
     * Real card digits behind the masked text. The card-number watcher writes each typed digit at
     * its own index and blanks the slots past the current length, so new String(...).trim() gives
     * the number; there are 16 slots.
     */
    private final char[] CreditCardNumber = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Debounce in milliseconds for the promo check, the fare-triggered promo re-check and the
     * back-seat snapshot.
     */
    private final long DELAY = 3000;
    /**
     * Re-entry guard for the card-number watcher. Its own setText runs the watcher again, and the
     * flag lets that nested run skip reformatting, so each keystroke is masked once.
     */
    public boolean IsCCNumEnter = true;
    /**
     * Chosen per card in payWithCreditCard from the processor's payment method, and read again in
     * the confirm and reply paths. It keeps its previous value when no card mapping matches.
     */
    public boolean EnableTwoStepPaymentProcessingforcredit = false;
    /**
     * Messenger to the AVL service, fetched in onStart. Distance queries, fare estimates,
     * back-seat snapshots and card results are sent through it.
     */
    Messenger avlMessenger;
    /**
     * Most recently scheduled debounce task. The promo watcher, the expiry watcher and
     * createPaymentForBackSeatDevice each cancel it and store their own, so starting one of them
     * cancels whichever of these tasks was still pending.
     */
    TimerTask timerTask;
    /**
     * requestStatustimer runs the promo checks and the expiry debounce, and sendPaymentToBackSeat
     * runs the back-seat snapshot. Both are java.util.Timer threads, so their tasks run off the UI
     * thread.
     */
    Timer requestStatustimer = new Timer(), sendPaymentToBackSeat = new Timer();
    ProgressDialog progressDialog;
    /**
     * Marks that the first stage of a two-step card flow is done, which sends the next credit
     * attempt to the single-step branch. It is also set when a single-step charge is confirmed,
     * and cleared by a failed SlimCD reply.
     */
    boolean bMerchantCopyPrinted = false;
    String tripfare = "0.00", tripCost = "0.00";
    /**
     * Pay status saved before a scenario "2" sale sets it to 2; a failed SlimCD reply restores it.
     */
    int tempPayStatus = 0;
    /**
     * True while an AUTH hold started from this screen is in flight. The reply then goes to the
     * hold branch, which shows the held amount instead of finishing the trip.
     */
    boolean bPreAuthOnPaymentView = false;
    /**
     * When true, the next SALE or AUTH sends the stored track data unchanged, without added
     * sentinels, and the flag is reset after that one use.
     */
    boolean checkforIDTech = false;
    String title = "";
    /**
     * Set when the tip was changed by the back seat, so the tip watcher updates the total without
     * sending the same value straight back.
     */
    boolean tipFromBackSeat;
    /**
     * Server message for an invalid promo code, forwarded to the back seat in the snapshot.
     */
    String promotionCode = "";
    /**
     * Total text, without currency, that a two-step hold or sale is requested for. After a
     * successful hold it is shown, rounded to cents, as the pre-auth.
     */
    String amountToHold;
    ExceptionListener exceptionListener;
    private LinearLayout bookingFeeLayout;
    private RelativeLayout trippayment_layout;
    private Button btnCancel, btnoK;
    /**
     * Step containers. Only one is visible at a time, matching whichever of step1, step2 and step3
     * is true.
     */
    LinearLayout lstep1, lstep2;
    RelativeLayout lstep3;
    private RadioButton cashBtn, creditBtn, voucherBtn, appBtn;
    private LinearLayout paymentTypeLayout, CCLayout, preAuthLayout, promoLayout;
    private Button nextButton, backButton, swipeButton, tipVal1, tipVal2, tipVal3;
    private EditText totalVal, fareVal, extrasVal, discountVal, tipVal, promoVal,
            bookingFeeVal, appDiscountVal, preAuthVal, extrasValue, fareValueFirstScreen;
    private TextView tvDialogMsg, tvPaymentMode, fareCurrency, tipCurrency, extrasCurrency, fareTipValueStep2;
    private EditText tipValue_percent, estimatedFare;
    private TextInputLayout txtInputLayoutlblPreAuth;
    /**
     * Static so setCreditCardDetailsOnPaymentView can fill them from outside the fragment. They
     * point at the card views of the most recently created instance.
     */
    private static EditText ttfCCNumber, ttfCCExpiry;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Trip being paid, set by newInstance. Once paid, the same object is handed to
     * TripDetailsFragment and put into the trip list.
     */
    private static Trip tripItem;
    private ProgressDialog estimateFareDialog;
    private SegmentedGroup segmentedGroup;
    HttpVolleyRequests mhttpRequest;
    private String responseMsg;
    private CreditCard CreditCard_ITC = null;
    /**
     * isPaymentSuccessfull stops onResume from reloading values after payment and is reported to
     * the back seat, as are isProcessDialogCancel and isAppPaymentNotProcessed.
     * calculatingForAbsolute marks that the second, highway-avoiding directions query of the
     * absolute-shortest method is pending.
     */
    private boolean isPaymentSuccessfull = false, isProcessDialogCancel = false, isAppPaymentNotProcessed = false,
            calculatingForAbsolute = false;
    /**
     * Added to fare, extras and total in the card result sent to the server. With a copay,
     * tempFare holds the estimated fare that the locked fare field no longer shows; a card success
     * without a copay resets both to "0".
     */
    String tempExtras = "0", tempFare = "0";
    /**
     * Routes gathered from directions replies. For the absolute-shortest method it holds the first
     * reply's routes until the second reply's routes are appended.
     */
    private JSONArray routesArr=new JSONArray();
    /**
     * isFareValTxtChange, isExtraValTxtChange and isTipValTxtChange stop each amount watcher from
     * reformatting its own setText a second time.
     */
    boolean isFareValTxtChange = true, isExtraValTxtChange = true, isCreditCardSelected = false;
    /**
     * step1 to step3 track the visible step, and alreadySkipedScreens limits onResume's step
     * skipping to once per view. The four is*Selected flags mirror the chosen payment type for the
     * back seat.
     */
    private boolean isTipValTxtChange = true, alreadySkipedScreens = false,
            step1 = false, step2 = false, step3 = false, isCashSelected = false,
            isVoucherSelected = false, isAppSelected = false;
    /**
     * Running amounts kept by the watchers. Each watcher recomputes total_fare as fare + extra +
     * tip + bookingFee − promoDiscount − appDiscount, e.g. 20 + 2 + 3 + 1.5 − 4 − 0 = 22.5.
     */
    double total_fare, fare, extra, tip, promoDiscount, appDiscount, bookingFee;

    /**
     * Fills the card fields from outside the fragment. Each field is skipped while it is null,
     * that is before any payment view has been created.
     */
    public static void setCreditCardDetailsOnPaymentView(String cc, String ce) {
        if (ttfCCExpiry != null)
            ttfCCExpiry.setText(ce);
        if (ttfCCNumber != null)
            ttfCCNumber.setText(cc);
    }

    /**
     * Stores the new instance and the trip in static fields rather than in fragment arguments, so
     * the latest call decides which trip every instance of this class uses.
     */
    public static TripPaymentViewFragment newInstance(Trip trip) {
        paymentViewFragment = new TripPaymentViewFragment();
        tripItem = trip;
        return paymentViewFragment;
    }

    /**
     * Labels the swipe button from the shared swiper state. State 0 asks whether the reader is
     * there, 1 offers to start a swipe and 2 offers to stop; other states or a missing controller
     * leave the label as it is.
     */
    public static void changeSwiperButtonState() {
        if (StaticDeclarations.swiperController != null) {
            if (StaticDeclarations.swiperState == 0) {
                paymentViewFragment.swipeButton.setText(paymentViewFragment.getResources().getString(R.string.IS_SWIPER_HERE));
            } else if (StaticDeclarations.swiperState == 1) {
                paymentViewFragment.swipeButton.setText(paymentViewFragment.getResources().getString(R.string.SWIPE));
            } else if (StaticDeclarations.swiperState == 2) {
                paymentViewFragment.swipeButton.setText(paymentViewFragment.getResources().getString(R.string.STOP));
            }
        }
    }

    /**
     * On each resume, unless payment already succeeded, reloads payment type and card fields and
     * starts a distance and fare estimate when no meter is connected. It then pushes a snapshot to
     * the back seat and, once per view, may click through to step 3 depending on the handshake
     * settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        StaticDeclarations.fragmentInView = TAG;
        try {
            ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_payment));
            // After a successful payment the fields are left untouched, so the back seat and the
            // trip keep the paid values.
            if (!isPaymentSuccessfull) {
                setValues();
                // Without a meter the fare comes from a distance estimate. showPaymentView is
                // false in every snapshot sent while this view is active.
                if(!StaticDeclarations.isMeterConnected){
                    calculateDistanceForTripAndEstimateFare();
                    showPaymentView = false;
                }
                createPaymentForBackSeatDevice();
                // Each performClick advances one step, so two clicks move from step 1 to step 3
                // and run step 1's and step 2's reads of fare, extras and tip on the way. Showing
                // only the fare, or hiding cost for this funding source, hides the amount rows;
                // hiding cost also hides the total and the payment types.
                if (!alreadySkipedScreens) {
                    if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowSDOnlyFareOnPaymentScreen()
                            || StaticDeclarations.handShakeResponse.getSDGeneralSettings().getHideCostOnSDByFundingSource()
                            .contains(tripItem.getFundingSource())) {
                        nextButton.performClick();
                        nextButton.performClick();
                        estimatedFare.setVisibility(View.GONE);
                        promoVal.setVisibility(View.GONE);
                        fareVal.setVisibility(View.GONE);
                        appDiscountVal.setVisibility(View.GONE);
                        discountVal.setVisibility(View.GONE);
                        extrasVal.setVisibility(View.GONE);
                        if (!tripItem.isTipApply())
                            tipVal.setVisibility(View.GONE);
                        preAuthVal.setVisibility(View.GONE);
                        bookingFeeVal.setVisibility(View.GONE);
                        if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getHideCostOnSDByFundingSource()
                                .contains(tripItem.getFundingSource())) {
                            totalVal.setVisibility(View.GONE);
                            paymentTypeLayout.setVisibility(View.GONE);
                        }
                    } else if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableEditFare()
                            || StaticDeclarations.handShakeResponse.getSDGeneralSettings().getBlockFareEditByFundingSource()
                            .contains(tripItem.getFundingSource())) {
                        // Fare editing is off, or blocked for this funding source: skip to step 3
                        // and lock the amount fields.
                        nextButton.performClick();
                        nextButton.performClick();
                        disableEditableFields();
                    }
                    // Set even when neither setting applies, so a later resume of the same view
                    // does not click through the steps again.
                    alreadySkipedScreens = true;
                }

                // Pay status 2 locks the screen to the app payment. The types and amount fields
                // are disabled and next shows the status caption; its step-3 click finishes the
                // trip without a charge.
                if (tripItem.getTripPayStatus() == 2) {
                    segmentedGroup.setEnabled(false);
                    disableEditableFields();
                    appBtn.setSelected(true);
                    cashBtn.setEnabled(false);
                    creditBtn.setEnabled(false);
                    voucherBtn.setEnabled(false);
                    nextButton.setText(getResources().getString(R.string.nextbutton_trip_status));
                }
                // The promo notice appears only for a code longer than one character, so a stored
                // "0" shows nothing.
                if (tripItem.getPromotionCode().length() > 1)
                    StaticFunctions.createAlertDialog(getActivity(),
                            getResources().getString(R.string.promoCode, tripItem.getPromotionCode()),
                            getResources().getString(R.string.promoAmount) + String.valueOf(tripItem.getPromotionAmount()), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Works out the trip distance and then the fare. With the directions-only setting it sends a
     * driving query from the actual pickup to the last stored GPS point, and the result returns as
     * CALCULATE_DISTANCE_FROM_GOOGLE. Otherwise the distance is the drop-off minus the pick-up
     * odometer, e.g. 1250.4 − 1238.1 = 12.3, and the fare step runs at once.
     */
    private void calculateDistanceForTripAndEstimateFare(){
        try {
                Double currentLat = AppSharedPreferences.getDouble(getContext(), "GPSLAT",0.0);
                Double currentLong = AppSharedPreferences.getDouble(getContext(), "GPSLONG",0.0);

                if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDCalcEstWithOnlyGoogle()){
                    String ddata = "origin=" + tripItem.getActualPickupLatitude() + "," + tripItem.getActualPickupLongitude() + "&destination=" +  currentLat + "," + currentLong + "&mode=driving";

                    // Both shortest methods ask for alternative routes so the parser can choose
                    // among them. The absolute method later adds a second, highway-avoiding query.
                    if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getTripDistanceEstMethod().equalsIgnoreCase(DistanceCalculationMethod.Shortest.name())||
                            StaticDeclarations.handShakeResponse.getSDGeneralSettings().getTripDistanceEstMethod().equalsIgnoreCase(DistanceCalculationMethod.AbsoluteShortest.name())){
                        ddata+="&alternatives=true";
                    }
                    Message msg = Message.obtain();
                    msg.what = StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE;
                    msg.obj = ddata;
                    avlMessenger.send(msg);
                }else{
                    tripItem.setActualDistance(tripItem.getDOOdometer()-tripItem.getPUOdometer());
                    estimateFaresAfterDistance();
                }
        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragment:calculateDistanceForTrip] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }
    /**
     * Chooses where the first-screen fare comes from. A flagger pickup whose funding source shows
     * estimated cost gets the trip's estimated cost, and estimating on drop asks the server. In
     * every other case the actual fare is used if it is positive, otherwise the estimated cost.
     */
    private void estimateFaresAfterDistance(){
        try {
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().getShowEstdCostOnSDByFundingSource().contains(tripItem.getFundingSource()) && tripItem.getPUPerson().equalsIgnoreCase("Flagger")) {
                    fareValueFirstScreen.setText(String.format(Locale.US, "%.2f", tripItem.getEstimatedCost()));
                    fareVal.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));
                } else if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableCalcEstOnDropped()) {
                    // The estimate request goes out first. Its EST_TRIP_RESP reply fills the fare
                    // and dismisses this dialog, which the driver can't cancel.
                    getFareEstimates();
                    estimateFareDialog = new ProgressDialog(getActivity(), 0);
                    estimateFareDialog.setMessage(getResources().getString(R.string.estimate_fare));
                    estimateFareDialog.setCancelable(false);
                    estimateFareDialog.show();
                } else {
                    if (tripItem.getActualFare() > 0.0) {
                        fareValueFirstScreen.setText(String.valueOf(tripItem.getActualFare()));
                        fareVal.setText(StaticFunctions.formatCurrency(tripItem.getActualFare()));
                    } else {
                        fareValueFirstScreen.setText(String.valueOf(tripItem.getEstimatedCost()));
                        fareVal.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));
                    }
                }

        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragment:estimateFaresAfterDistance] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    /**
     * Registers this fragment with the activity as the payment communicator, so passData can reach
     * it; onDestroy clears the registration.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).paymentFragmentCommunicator(this);
        return inflater.inflate(R.layout.fragment_payment, container, false);

    }

    /**
     * Builds the HTTP helper with this fragment as both response and exception listener, binds
     * views and listeners, and starts on step 1.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        initializeUXVariables(view);
        setOnClickListeners();
        lstep1.setVisibility(View.VISIBLE);
        lstep2.setVisibility(View.GONE);
        lstep3.setVisibility(View.GONE);
        step1 = true;
        step2 = false;
        step3 = false;
    }

    /**
     * Loads card fields and payment type from the trip. A stored number of more than 12 characters
     * with a 4-character expiry is shown and, for a card trip, locked. A card trip with a gate ID
     * longer than one character is shown as App with the other types disabled, and card trips
     * never offer voucher.
     */
    private void setValues() {
        try {
            if (tripItem.getCreditCardNumber().trim().length() > 12 && tripItem.getCreditCardExpiry().trim().length() == 4) {
                ttfCCNumber.setText(tripItem.getCreditCardNumber());
                ttfCCExpiry.setText(tripItem.getCreditCardExpiry());
                if (tripItem.getPaymentMethod().equals("Credit Card")) {
                    creditBtn.setChecked(true);
                    ttfCCNumber.setEnabled(false);
                    ttfCCExpiry.setEnabled(false);
                }
                createPaymentForBackSeatDevice();
            }
            if (tripItem.getPaymentMethod().equals("Credit Card")) {
                if (tripItem.getGateID().trim().length() > 1) {
                    appBtn.setChecked(true);
                    cashBtn.setEnabled(false);
                    voucherBtn.setEnabled(false);
                    creditBtn.setEnabled(false);
                }
                voucherBtn.setVisibility(View.GONE);
            } else if (tripItem.getPaymentMethod().equals("Voucher")) {
                voucherBtn.setChecked(true);
            } else if (tripItem.getPaymentMethod().equals("App")) {
                appBtn.setChecked(true);
                cashBtn.setEnabled(false);
                creditBtn.setEnabled(false);
                voucherBtn.setEnabled(false);
            } else
                cashBtn.setChecked(true);
            exceptionListener = this;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The radio listener sets the trip's payment method and the four selection flags, then pushes
     * a snapshot, so the back seat follows the driver's choice.
     */
    private void setOnClickListeners() {
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        swipeButton.setOnClickListener(this);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.buttonCash:
                        CCLayout.setVisibility(View.GONE);
                        tripItem.setPaymentMethod("Cash");
                        nextButton.setEnabled(true);
                        isCreditCardSelected = false;
                        isAppSelected = false;
                        isVoucherSelected = false;
                        isCashSelected = true;
                        createPaymentForBackSeatDevice();
                        break;
                    case R.id.buttonCredit:
                        CCLayout.setVisibility(View.VISIBLE);
                        tripItem.setPaymentMethod("Credit Card");
                        nextButton.setEnabled(false);
                        // Card payment can go ahead with a number longer than 12 characters and a
                        // 4-character expiry, or with a stored gate ID longer than 3 characters.
                        if (ttfCCNumber.getText().length() > 12 && ttfCCExpiry.getText().length() == 4 || tripItem.getGateID().trim().length() > 3)
                            nextButton.setEnabled(true);
                        isCreditCardSelected = true;
                        isAppSelected = false;
                        isVoucherSelected = false;
                        isCashSelected = false;
                        createPaymentForBackSeatDevice();
                        break;
                    case R.id.buttonVoucher:
                        CCLayout.setVisibility(View.GONE);
                        tripItem.setPaymentMethod("Voucher");
                        nextButton.setEnabled(true);
                        isCreditCardSelected = false;
                        isAppSelected = false;
                        isVoucherSelected = true;
                        isCashSelected = false;
                        createPaymentForBackSeatDevice();
                        break;
                    case R.id.buttonApp:
                        CCLayout.setVisibility(View.GONE);
                        tripItem.setPaymentMethod("App");
                        nextButton.setEnabled(true);
                        isCreditCardSelected = false;
                        isAppSelected = true;
                        isVoucherSelected = false;
                        isCashSelected = false;
                        createPaymentForBackSeatDevice();
                        break;
                }
            }
        });
    }

    /**
     * Steps the shared swiper state. In state 0 it only asks the controller whether the reader is
     * there, and nothing here moves it out of 0. State 1 starts a swipe and moves to 2; state 2
     * stops it and moves back to 1.
     */
    private void swipeButtonClicked() {
        if (StaticDeclarations.swiperState == 0) {
            StaticDeclarations.swiperController.isSwiperHere();
        } else if (StaticDeclarations.swiperState == 1) {
            StaticDeclarations.swiperState = 2;
            changeSwiperButtonState();
            StaticDeclarations.swiperController.startSwiper();
        } else if (StaticDeclarations.swiperState == 2) {
            StaticDeclarations.swiperState = 1;
            changeSwiperButtonState();
            StaticDeclarations.swiperController.stopSwiper();
        }
    }

    /**
     * Resets the running amounts and sets up the card reader if it is enabled. It then binds every
     * view and attaches the amount watchers before loading the trip's starting values, so those
     * values run through the watchers.
     */
    private void initializeUXVariables(View myFragmentView) {
        total_fare = 0;
        fare = 0;
        extra = 0;
        tip = 0;
        promoDiscount = 0;
        appDiscount = 0;
        bookingFee = 0;
        signType = "";
        alreadySkipedScreens = false;
        swipeButton = (Button) myFragmentView.findViewById(R.id.tripPayment_swipeButton);
        // With the reader setting on, a call-state service is started and one incoming-call
        // receiver is registered for the whole app. A shared controller is created only if none
        // exists yet.
        if (AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_VANTIV_AJR_CHECKBOX", false)) {
            Intent implicitIntent = new Intent();
            implicitIntent.setAction("com.bbpos.swiper.CALL_STATE");
            Context context = getContext();
            Intent explicitIntent = StaticFunctions.convertImplicitIntentToExplicitIntent(implicitIntent, context);
            if (explicitIntent != null) {
                context.startService(explicitIntent);
                if (StaticDeclarations.incomingCallServiceReceiver == null) {
                    StaticDeclarations.incomingCallServiceReceiver = new IncomingCallServiceReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.bbpos.swiper.INCOMING_CALL");
                    getContext().registerReceiver(StaticDeclarations.incomingCallServiceReceiver, intentFilter);
                }
            }
            StaticDeclarations.stateChangedListener = new StateChangeListener(getContext());
            if (StaticDeclarations.swiperController == null) {
                StaticDeclarations.swiperController = SwiperController.createInstance(getContext(),
                        StaticDeclarations.stateChangedListener);
            }
            if (StaticDeclarations.swiperController != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean setDetectDeviceChangePref = settings.getBoolean("setDetectDeviceChangePref", true);
                boolean setFskRequiredPref = settings.getBoolean("setFskRequiredPref", false);
                String setTimeoutlistPref = settings.getString("setTimeoutlistPref", "-1");
                String setKsnChargeUplistPref = settings.getString("setKsnChargeUplistPref", "0.6");
                String setSwipeChargeUplistPref = settings.getString("setSwipeChargeUplistPref", "0.6");
                // Reader settings are applied only while the controller is idle. The timeout and
                // charge-up times are stored as strings and parsed here, with defaults of -1 and
                // 0.6.
                if (StaticDeclarations.swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    StaticDeclarations.swiperController.setDetectDeviceChange(setDetectDeviceChangePref);
                    StaticDeclarations.swiperController.setFskRequired(setFskRequiredPref);
                    StaticDeclarations.swiperController.setSwipeTimeout(Double.parseDouble(setTimeoutlistPref));
                    StaticDeclarations.swiperController.setChargeUpTime(Double.parseDouble(setSwipeChargeUplistPref));
                    StaticDeclarations.swiperController.setKsnChargeUpTime(Double.parseDouble(setKsnChargeUplistPref));
                    StaticDeclarations.swiperState = 0;
                    changeSwiperButtonState();
                }
            }
        } else {
            // Without the reader setting the state is reset to 0 and the swipe button is hidden.
            StaticDeclarations.swiperState = 0;
            swipeButton.setVisibility(View.GONE);
        }
        String currency = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency();
        trippayment_layout = (RelativeLayout) myFragmentView.findViewById(R.id.trippayment_layout);
        fareValueFirstScreen = (EditText) myFragmentView.findViewById(R.id.et_fare_first);
        extrasValue = (EditText) myFragmentView.findViewById(R.id.et_extras_val);
        extrasCurrency = (TextView) myFragmentView.findViewById(R.id.tv_extras_currency);
        fareCurrency = (TextView) myFragmentView.findViewById(R.id.tv_fare_currency);
        fareCurrency.setText(currency);
        extrasCurrency.setText(currency);
        tipVal1 = (Button) myFragmentView.findViewById(R.id.tv_tip1);
        tipVal2 = (Button) myFragmentView.findViewById(R.id.tv_tip2);
        tipVal3 = (Button) myFragmentView.findViewById(R.id.tv_tip3);
        tipVal1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tipVal2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tipVal3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tipVal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick tips are 15, 20 and 25 percent of the current fare, written to the step-2
                // tip field; a fare of 20 gives 3.00, 4.00 and 5.00. Step 2's next click parses
                // that field into tip.
                tipValue_percent.setText(String.format("%.2f", fare * .15));
            }
        });
        tipVal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipValue_percent.setText(String.format("%.2f", fare * .20));
            }
        });
        tipVal3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipValue_percent.setText(String.format("%.2f", fare * .25));
            }
        });
        tipCurrency = (TextView) myFragmentView.findViewById(R.id.tv_tip_currency);
        tipCurrency.setText(currency);
        fareTipValueStep2 = (TextView) myFragmentView.findViewById(R.id.tv_fare_tip_val);
        tipValue_percent = (EditText) myFragmentView.findViewById(R.id.et_tip);
        lstep1 = (LinearLayout) myFragmentView.findViewById(R.id.step1);
        lstep2 = (LinearLayout) myFragmentView.findViewById(R.id.step2);
        lstep3 = (RelativeLayout) myFragmentView.findViewById(R.id.step3);
        preAuthLayout = (LinearLayout) myFragmentView.findViewById(R.id.preAuthLayout);
        paymentTypeLayout = (LinearLayout) myFragmentView.findViewById(R.id.paymentTypeLayout);
        txtInputLayoutlblPreAuth = (TextInputLayout) myFragmentView.findViewById(R.id.lblPreAuthAmmount);
        preAuthVal = (EditText) myFragmentView.findViewById(R.id.preAuthVal);
        // The pre-auth row stays visible only for a pre-auth of at least 1.0; an empty value hides
        // it.
        if (tripItem.getPreAuthAmount().trim().length() > 0) {
            if (Double.parseDouble(tripItem.getPreAuthAmount()) < 1.0) {
                preAuthLayout.setVisibility(View.GONE);
            }
        } else {
            preAuthLayout.setVisibility(View.GONE);
        }
        // An allowed, positive copay reuses the pre-auth row, showing the copay with its own hint
        // instead.
        if (tripItem.getCopay() > 0 && tripItem.bCopayAllowed()) {
            preAuthLayout.setVisibility(View.VISIBLE);
            preAuthVal.setText(StaticFunctions.formatCurrency(tripItem.getCopay()));
            txtInputLayoutlblPreAuth.setHint(getString(R.string.payment_trip_fare_app_copay));
        } else {
            // The pre-auth is rounded to cents. For example, 12.345 becomes 12.35. An empty
            // pre-auth, whose row is hidden above, shows as 0.
            preAuthVal.setText(StaticFunctions.formatCurrency(Math.round((tripItem.getPreAuthAmount().trim().length() > 0 ? Double.parseDouble(tripItem.getPreAuthAmount()) : 0) * 100.0) / 100.0));
            txtInputLayoutlblPreAuth.setHint(getString(R.string.payment_trip_pre_auth_amount));
        }

        estimatedFare = (EditText) myFragmentView.findViewById(R.id.estFareValPayment);

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        // segmented radio-buttons
        segmentedGroup = (SegmentedGroup) myFragmentView.findViewById(R.id.segmented2);
        cashBtn = (RadioButton) myFragmentView.findViewById(R.id.buttonCash);
        cashBtn.setChecked(true);
        creditBtn = (RadioButton) myFragmentView.findViewById(R.id.buttonCredit);
        // The credit button is hidden without the card feature. It is enabled only when the square
        // setting is on and its SDK reports enabled, and the handshake's card flag below can
        // disable it again.
        if (!(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getCreditCardFeature()))
            creditBtn.setVisibility(View.GONE);
        voucherBtn = (RadioButton) myFragmentView.findViewById(R.id.buttonVoucher);
        appBtn = (RadioButton) myFragmentView.findViewById(R.id.buttonApp);
        nextButton = (Button) myFragmentView.findViewById(R.id.TRIP_PAYMENT_NEXT_BUTTON);
        backButton = (Button) myFragmentView.findViewById(R.id.TRIP_PAYMENT_BACK_BUTTON);

        totalVal = (EditText) myFragmentView.findViewById(R.id.totalValPayment);
        CCLayout = (LinearLayout) myFragmentView.findViewById(R.id.ccLayout);
        ttfCCExpiry = (EditText) myFragmentView.findViewById(R.id.tripPayment_creditExpiry);
        ttfCCNumber = (EditText) myFragmentView.findViewById(R.id.tripPayment_creditCard);
        promoLayout = (LinearLayout) myFragmentView.findViewById(R.id.promoLayout);
        promoVal = (EditText) myFragmentView.findViewById(R.id.promoValPayment);

        if (AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_SQUARE_CHECKBOX", false) &&
                (StaticDeclarations.squareSdk != null)) {
            if (StaticDeclarations.squareSdk.isSquareEnabled)
                creditBtn.setEnabled(true);
            else
                creditBtn.setEnabled(false);
        } else
            creditBtn.setEnabled(false);

        promoVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Debounces promo checks: each change cancels the pending task and schedules a check 3
            // s later. That check posts the code with TripCost = fare + extra, e.g. 20 + 2 gives
            // "22.0", and blank and "0" codes are not sent. Clearing the field sets the discount
            // to zero at once.
            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    if (s.length() > 0) {
                        if (timerTask != null) {
                            timerTask.cancel();
                        }
                        // purge removes cancelled tasks from the timer's queue.
                        requestStatustimer.purge();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (!promoVal.getText().toString().trim().equalsIgnoreCase("") && !promoVal.getText().toString().trim().equalsIgnoreCase("0")) {
                                    Map<String, String> data = new HashMap<>();
                                    data.put("MsgTag", StaticFunctions.getDateTime());
                                    data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                                    data.put("ServiceID", tripItem.getServiceID().toString());
                                    data.put("TripCost", Double.toString(fare + extra));
                                    data.put("PromoCode", promoVal.getText().toString());
                                    mhttpRequest.postHttp(StaticClasses.APIs.CHECK_PROMOTION_VALIDITY, data, false, 0);
                                }
                            }
                        };
                        requestStatustimer.schedule(timerTask, DELAY);
                    } else {
                        promoDiscount = 0;
                        discountVal.setText(StaticFunctions.formatCurrency(promoDiscount));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fareVal = (EditText) myFragmentView.findViewById(R.id.fareValPayment);
        fareVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Amount fields hold formatted currency and take digits the way a till does: the
            // digits are read as cents. "$12.34" with a 5 typed becomes "12345" and then "123.45";
            // deleting the 4 from "$12.34" gives "123" and then "1.23".
            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    if (s.length() > 0) {
                        // Updating the Value
                        fare = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                        total_fare = fare + extra + tip + bookingFee - promoDiscount - appDiscount;
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                        // Processing to enter only 2 decimal places while remove the symbol to assign to view
                        String temp = s.toString();
                        String temp1 = "";
                        if (temp.contains(".")) {
                            // Removes a prefix as long as the configured currency unit and the
                            // decimal point, leaving only the digits.
                            temp = temp.substring(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency().length(), temp.lastIndexOf('.')) + temp.substring(temp.lastIndexOf('.') + 1);
                        }
                        // One leading zero is removed: "$0.05" gives "005", then "05", and finally
                        // "0.05".
                        if (temp.length() > 0 && temp.charAt(0) == '0') {
                            for (int i = 1; i < temp.length(); i++)
                                temp1 += temp.charAt(i);
                            temp = temp1;
                        }
                        // Puts the point back two digits from the right: one digit gives 0.0X, two
                        // give 0.XX, more give the digits with two decimals.
                        if (temp.length() == 1) {
                            temp = "0.0" + temp;
                        } else if (temp.length() == 2) {
                            temp = "0." + temp;
                        } else if (temp.length() > 2) {
                            String temp2 = temp.substring(0, (temp.length() - 2));
                            temp2 += ("." + temp.substring((temp.length() - 2), temp.length()));
                            temp = temp2;
                        } else {
                            temp = "0.00";
                        }
                        // The setText below runs this watcher again, and the flag lets that nested
                        // run only reset itself. The cursor goes to temp's length plus one prefix
                        // character, e.g. 7 at the end of "$123.45".
                        if (isFareValTxtChange) {
                            isFareValTxtChange = false;
                            fareVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(temp)));
                            fareVal.setSelection(temp.length() + 1);
                        } else {
                            isFareValTxtChange = true;
                        }
                        // Each fare change re-checks the promo against the new fare plus extras 3
                        // s later.
                        requestStatustimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Map<String, String> data = new HashMap<>();
                                data.put("MsgTag", StaticFunctions.getDateTime());
                                data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
                                data.put("ServiceID", tripItem.getServiceID().toString());
                                data.put("TripCost", Double.toString(fare + extra));
                                data.put("PromoCode", promoVal.getText().toString());
                                mhttpRequest.postHttp(StaticClasses.APIs.CHECK_PROMOTION_VALIDITY, data, false, 0);
                            }
                        }, DELAY);
                    } else {
                        // An emptied field is refilled with the formatted zero, which runs the
                        // watcher again as a non-empty value.
                        s.append(StaticFunctions.formatCurrency(0.0));
                        fare = 0;
                    }
                    // Every edit queues a fresh back-seat snapshot, replacing any pending one.
                    createPaymentForBackSeatDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        extrasVal = (EditText) myFragmentView.findViewById(R.id.extrasValPayment);
        extrasVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {

                    // Same till-style entry as the fare field. Unlike the fare watcher, extras
                    // edits do not re-check the promo.
                    if (s.length() > 0) {
                        // Updating the Value
                        extra = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();

                        total_fare = fare + extra + tip + bookingFee - (promoDiscount + appDiscount);

                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                        // Processing to enter only 2 decimal places while remove the symbol to assign to view
                        String temp = s.toString();
                        String temp1 = "";
                        if (temp.contains(".")) {
                            temp = temp.substring(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency().length(), temp.lastIndexOf('.')) + temp.substring(temp.lastIndexOf('.') + 1);
                        }
                        if (temp.length() > 0 && temp.charAt(0) == '0') {
                            for (int i = 1; i < temp.length(); i++)
                                temp1 += temp.charAt(i);
                            temp = temp1;
                        }
                        if (temp.length() == 1) {
                            temp = "0.0" + temp;
                        } else if (temp.length() == 2) {
                            temp = "0." + temp;
                        } else if (temp.length() > 2) {
                            String temp2 = temp.substring(0, (temp.length() - 2));
                            temp2 += ("." + temp.substring((temp.length() - 2), temp.length()));
                            temp = temp2;
                        } else {
                            temp = "0.00";
                        }
                        // Same re-entry guard as the fare field: only the outer run reformats and
                        // moves the cursor.
                        if (isExtraValTxtChange) {
                            isExtraValTxtChange = false;
                            extrasVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(temp)));
                            extrasVal.setSelection(temp.length() + 1);
                        } else {
                            isExtraValTxtChange = true;
                        }
                    } else {
                        // An emptied extras field becomes the formatted zero and extra becomes 0.
                        s.append(StaticFunctions.formatCurrency(0.0));
                        extra = 0;
                    }
                    createPaymentForBackSeatDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        discountVal = (EditText) myFragmentView.findViewById(R.id.discountValPayment);
        discountVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // A promo discount above the fare is capped at the fare and flagged with an
                    // error; 15 on a fare of 10 becomes 10. The capping setText runs this watcher
                    // again with the capped value.
                    if (s.length() > 0) {
                        double promoDisc;
                        promoDisc = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                        if (promoDisc > fare) {
                            promoDisc = fare;
                            discountVal.setText(StaticFunctions.formatCurrency(promoDisc));
                            discountVal.setError("You can not put promoDiscount greater than fare");
                        }
                        promoDiscount = promoDisc;
                        total_fare = fare + extra + tip + bookingFee - promoDiscount - appDiscount;
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                    } else {
                        s.append(StaticFunctions.formatCurrency(0.0));
                        promoDiscount = 0;
                    }
                    createPaymentForBackSeatDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tipVal = (EditText) myFragmentView.findViewById(R.id.tipValPayment);
        tipVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // Text ending in % is a share of the fare, e.g. 15% of a fare of 20 gives 3.0.
                    // Any other text is parsed as currency.
                    if (s.length() > 0) {
                        if (s.toString().endsWith("%"))
                            tip = StaticDeclarations.percentFormat.parse(s.toString()).doubleValue() * fare;
                        else if (s.toString().startsWith(StaticDeclarations.currencyFormat.getCurrency().getSymbol()))
                            tip = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                        else
                            tip = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();

                        total_fare = fare + extra + tip + bookingFee - (promoDiscount + appDiscount);
                        String temp = s.toString();
                        String temp1 = "";
                        if (temp.contains(".")) {
                            temp = temp.substring(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency().length(), temp.lastIndexOf('.')) + temp.substring(temp.lastIndexOf('.') + 1);
                        }
                        if (temp.length() > 0 && temp.charAt(0) == '0') {
                            for (int i = 1; i < temp.length(); i++)
                                temp1 += temp.charAt(i);
                            temp = temp1;
                        }
                        if (temp.length() == 1) {
                            temp = "0.0" + temp;
                        } else if (temp.length() == 2) {
                            temp = "0." + temp;
                        } else if (temp.length() > 2) {
                            String temp2 = temp.substring(0, (temp.length() - 2));
                            temp2 += ("." + temp.substring((temp.length() - 2), temp.length()));
                            temp = temp2;
                        } else {
                            temp = "0.00";
                        }
                        // Same re-entry guard as the fare and extras fields.
                        if (isTipValTxtChange) {
                            isTipValTxtChange = false;
                            tipVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(temp)));
                            tipVal.setSelection(temp.length() + 1);
                        } else {
                            isTipValTxtChange = true;
                        }
                    } else {
                        s.append(StaticFunctions.formatCurrency(0.0));
                        tip = 0;
                    }
                    // A tip just set from the back seat updates the total without a snapshot, so
                    // the value is not echoed back. The flag is cleared on both paths.
                    if (tipFromBackSeat) {
                        tipFromBackSeat = false;
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                    } else {
                        tipFromBackSeat = false;
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                        createPaymentForBackSeatDevice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        bookingFeeVal = (EditText) myFragmentView.findViewById(R.id.bookingFeeValPayment);
        bookingFeeLayout = (LinearLayout) myFragmentView.findViewById(R.id.BookingFee);

        appDiscountVal = (EditText) myFragmentView.findViewById(R.id.appDiscountValPayment);
        appDiscountVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    if (s.length() > 0) {
                        double appDisc;

                        appDisc = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                        // The app discount is capped so that promo plus app discount does not go
                        // above the fare; with fare 10 and promo 4, an entry of 8 becomes 6.
                        if (promoDiscount + appDisc > fare) {
                            appDisc = fare - promoDiscount;
                            appDiscountVal.setText(StaticFunctions.formatCurrency(appDisc));
                            appDiscountVal.setError("You can not put promoDiscount greater than fare");
                        }
                        appDiscount = appDisc;
                        total_fare = fare + extra + tip + bookingFee - (promoDiscount + appDiscount);
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                    } else {
                        s.append(StaticFunctions.formatCurrency(0.0));
                        appDiscount = 0;
                    }
                    createPaymentForBackSeatDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bookingFeeVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // The booking fee is parsed and added to the total, but the field is not
                    // reformatted.
                    if (s.length() > 0) {
                        bookingFee = StaticDeclarations.currencyFormat.parse(s.toString()).doubleValue();
                        total_fare = fare + extra + tip + bookingFee - (promoDiscount + appDiscount);
                        totalVal.setText(StaticFunctions.formatCurrency(total_fare));
                    } else {
                        s.append(StaticFunctions.formatCurrency(0.0));
                        bookingFee = 0;
                    }
                    createPaymentForBackSeatDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Populate the view with initial values
        fareValueFirstScreen.setText(String.valueOf(tripItem.getEstimatedCost()));
        // The watchers are attached above, so these setText calls run through them and set fare,
        // extra, discounts, booking fee and the total.
        fareVal.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));
        estimatedFare.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));
        extrasVal.setText(StaticFunctions.formatCurrency(TripDetailsFragment.floatingExtra));
        extrasValue.setText(StaticFunctions.formatCurrency(TripDetailsFragment.floatingExtra));
        // With a copay, the estimated fare is kept in tempFare, as a plain number, and the fare
        // field is set to 0.00 and locked.
        if (tripItem.bCopayAllowed()) {
            tempFare = StaticFunctions.parseCurrency(fareVal.getText().toString());
            // Setting 0.00 runs the fare watcher, so fare becomes 0 and the total drops by the
            // estimated fare that tempFare now carries.
            fareVal.setText(String.format(Locale.US, "%.2f", 0f));
            fareVal.setEnabled(false);
        }
        // tipValue_percent is the step-2 tip entry; step 2's next click moves its value into tip.
        tipValue_percent.setText(String.valueOf(tripItem.getActualTip()));
        // Only a real code is copied in, and copying it starts the debounced promo check.
        if (!tripItem.getPromotionCode().trim().equalsIgnoreCase("0")
                && !tripItem.getPromotionCode().trim().equals("")
                && !(tripItem.getPromotionCode().trim().length() == 0))
            promoVal.setText(tripItem.getPromotionCode());

        discountVal.setText(StaticFunctions.formatCurrency(tripItem.getPromotionAmount()));
        bookingFeeVal.setText(StaticFunctions.formatCurrency(tripItem.getBookingFee()));
        appDiscountVal.setText(StaticFunctions.formatCurrency(tripItem.getAppPromo()));
        // INVISIBLE keeps the booking-fee row's space, while a zero app discount uses GONE and
        // frees it.
        if (tripItem.getBookingFee() <= 0) {
            // Booking fee is 0 so BookingFee Layout will be invisible
            bookingFeeLayout.setVisibility(View.INVISIBLE);
        } else {
            bookingFeeLayout.setVisibility(View.VISIBLE);
        }
        if (tripItem.getAppPromo() <= 0) {
            // AppDiscount Value is 0 so it will be invisible
            appDiscountVal.setVisibility(View.GONE);
        } else {
            // AppDiscount value is >0 so it will be visible
            appDiscountVal.setVisibility(View.VISIBLE);
        }

        // The card-entry watchers are attached only when the handshake enables cards; otherwise
        // the credit button is disabled.
        if (!(StaticDeclarations.handShakeResponse.getIsCCEnabled()))
            creditBtn.setEnabled(false);
        else {
            final Handler handlerForCCNum = new Handler();
            ttfCCExpiry.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    try {
                        // A complete number with a 4-character expiry stores the expiry and
                        // enables next. Otherwise next is enabled only if the trip already has an
                        // auth code longer than two characters, a transaction ID that is neither
                        // empty nor "0", or a positive gate ID.
                        if (s.length() > 0) {
                            if (ttfCCNumber.getText().length() > 12 && ttfCCExpiry.getText().length() == 4) {
                                tripItem.setCreditCardExpiry(ttfCCExpiry.getText().toString());
                                nextButton.setEnabled(true);
                            } else {
                                // card details may already be on file as an auth code, transaction id or gate id
                                if (tripItem.getAuthCode().trim().length() > 2 ||
                                        !tripItem.getTransactionID().equalsIgnoreCase("") && !tripItem.getTransactionID().equalsIgnoreCase("0")||
                                        !tripItem.getGateID().equalsIgnoreCase("") && Integer.parseInt(tripItem.getGateID()) > 0) {
                                    nextButton.setEnabled(true);
                                } else {
                                    nextButton.setEnabled(false);
                                }
                            }
                        }
                        // Debounces the back-seat snapshot by 1 s on requestStatustimer, replacing
                        // the shared pending task.
                        if (timerTask != null) {
                            timerTask.cancel();
                            requestStatustimer.purge();
                        }
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                createPaymentForBackSeatDevice();
                            }
                        };
                        requestStatustimer.schedule(timerTask, 1 * 1000);
                    } catch (Exception e) {
                        String exception = "[Exception in TripPaymentViewFragment:CreditCardExpiry Field:onTextChange] \n[" + e.getLocalizedMessage() + "]";
                        callBackExceptionListener(exception, false);
                        e.printStackTrace();
                    }
                }
            });
            ttfCCNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    try {
                        handlerForCCNum.removeCallbacksAndMessages(null);
                        String TempCCNum = "";
                        // Masks every position up to index 11 except the last one typed, and keeps
                        // the real digits in CreditCardNumber. After five digits the field shows
                        // four stars and the fifth digit; after 16 it shows twelve stars and the
                        // last four.
                        for (int i = 0; i < ttfCCNumber.getText().toString().trim().length(); i++) {
                            char c = s.charAt(i);
                            if (i <= 11) {
                                if(i < ttfCCNumber.getText().toString().trim().length()-1)
                                    TempCCNum+="*";
                                else
                                    TempCCNum+=c;
                            } else {
                                TempCCNum += c;
                            }
                            // A '*' carries no digit, so the digit already stored at that index is
                            // kept.
                            if (c != '*')
                                CreditCardNumber[i] = c;
                            // Slots past the current length are blanked, so a shortened number
                            // does not keep old digits.
                            if (i == ttfCCNumber.getText().toString().trim().length() - 1) {
                                for (int i1 = ttfCCNumber.getText().toString().trim().length(); i1 < 16; i1++) {
                                    CreditCardNumber[i1] = ' ';
                                }
                            }
                        }
                        // Only the outer run writes the masked text and puts the cursor at the
                        // end; the nested run caused by that setText just resets the guard.
                        if (IsCCNumEnter) {
                            IsCCNumEnter = false;
                            ttfCCNumber.setText(TempCCNum);
                            ttfCCNumber.setSelection(TempCCNum.length());
                        } else {
                            IsCCNumEnter = true;
                        }
                        // An emptied field clears every stored digit.
                        if (ttfCCNumber.getText().toString().trim().length() == 0) {
                            for (int i = 0; i < 16; i++) {
                                CreditCardNumber[i] = ' ';
                            }
                        }
                        // Past 12 characters the stored digits become the trip's number and
                        // expiry. Track data is kept only if it contains that number, so a
                        // different typed card drops the swiped data.
                        if (ttfCCNumber.getText().length() > 12) {
                            String CCnum = new String(CreditCardNumber);
                            tripItem.setCreditCardNumber(CCnum.trim());
                            tripItem.setCreditCardExpiry(ttfCCExpiry.getText().toString());
                            tripItem.setCreditCardTrackII(tripItem.getCreditCardTrackII().contains(tripItem.getCreditCardNumber())
                                    ? tripItem.getCreditCardTrackII() : "");
                            if (ttfCCExpiry.getText().length() == 4)
                                nextButton.setEnabled(true);

                            // CreditCard_ITC mirrors the number and is created the first time a
                            // long enough number is entered.
                            if (CreditCard_ITC == null)
                                CreditCard_ITC = new CreditCard();
                            CreditCard_ITC.setCardNumber(CCnum.trim());
                        } else {
                            nextButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        String exception = "[Exception in TripPaymentViewFragment:CreditCardNumberField:onTextChange] \n[" + e.getLocalizedMessage() + "]";
                        callBackExceptionListener(exception, false);
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Routes the three buttons. Back walks step 3 → 2 → 1 and then leaves the screen. Next walks 1
     * → 2 → 3, copying the entered fare, extras and tip into the running amounts, and on step 3
     * starts the payment.
     */
    @Override
    public void onClick(View view) {

        try {
            switch (view.getId()) {

                case R.id.tripPayment_swipeButton:
                    swipeButtonClicked();
                    break;
                case R.id.TRIP_PAYMENT_BACK_BUTTON:
                    StaticFunctions.hideKeyboard(getActivity());
                    nextButton.setEnabled(true);
                    if (step3) {
                        step2 = true;
                        step3 = false;
                        nextButton.setText(getString(R.string.trip_payment_next_button_next));
                        lstep1.setVisibility(View.GONE);
                        lstep2.setVisibility(View.VISIBLE);
                        lstep3.setVisibility(View.GONE);
                        // When onResume skipped steps 1 and 2, going back from step 3 leaves the
                        // screen instead of showing step 2.
                        if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowSDOnlyFareOnPaymentScreen() ||
                                !StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableEditFare()) {
                            step2 = false;
                            getFragmentManager().popBackStack();
                        }
                    } else if (step2) {
                        lstep1.setVisibility(View.VISIBLE);
                        lstep2.setVisibility(View.GONE);
                        lstep3.setVisibility(View.GONE);
                        step2 = false;
                        step1 = true;
                    } else if (step1) {
                        step1 = false;
                        getFragmentManager().popBackStack();
                    }
                    break;
                case R.id.TRIP_PAYMENT_NEXT_BUTTON:
                    StaticFunctions.hideKeyboard(getActivity());
                    if (step1) {
                        step1 = false;
                        step2 = true;
                        // The step-1 fare is a plain number. Setting the fare field from it runs
                        // the fare watcher, which recomputes the total.
                        if (!fareValueFirstScreen.getText().toString().equalsIgnoreCase("")) {
                            fare = Float.parseFloat(fareValueFirstScreen.getText().toString());
                            fareTipValueStep2.setText(StaticFunctions.formatCurrency(Double.parseDouble((fareValueFirstScreen.getText().toString()))));
                            fareVal.setText(StaticFunctions.formatCurrency(Double.parseDouble((fareValueFirstScreen.getText().toString()))));
                        } else {
                            fare = 0;
                            fareTipValueStep2.setText(StaticFunctions.formatCurrency(0.0));
                            fareVal.setText(StaticFunctions.formatCurrency(0.0));
                        }

                        // Caps the discount at the new fare; a discount of 15 on a fare of 10 is
                        // reset to 10 with an error.
                        Float discount = StaticDeclarations.currencyFormat.parse(discountVal.getText().toString()).floatValue();
                        if (discount > fare) {
                            discountVal.setText(StaticFunctions.formatCurrency(fare));
                            discountVal.setError("You can not put discount greater than fare");
                        }
                        if (!extrasValue.getText().toString().equalsIgnoreCase("")) {
                            // extrasValue may hold formatted currency, so the currency is stripped
                            // before parsing.
                            extra = Float.parseFloat(StaticFunctions.parseCurrency(extrasValue.getText().toString()));
                            extrasVal.setText(StaticFunctions.formatCurrency(extra));
                        } else {
                            extra = 0;
                            extrasVal.setText(StaticFunctions.formatCurrency(0.0));
                        }
                        lstep1.setVisibility(View.GONE);
                        lstep2.setVisibility(View.VISIBLE);
                        lstep3.setVisibility(View.GONE);
                    } else if (step2) {
                        nextButton.setText(R.string.trip_payment_next_button_process_payment);
                        // The tip entry is a plain number, and an empty entry means no tip.
                        if (!tipValue_percent.getText().toString().equalsIgnoreCase("")) {
                            tip = Float.parseFloat((tipValue_percent.getText().toString()));
                            tipVal.setText(StaticFunctions.formatCurrency(Double.parseDouble((tipValue_percent.getText().toString()))));
                        } else {
                            tipVal.setText(StaticFunctions.formatCurrency(0.0));
                            tip = 0;
                        }
                        step2 = false;
                        step3 = true;
                        // With credit chosen, next stays off until card details or a gate ID allow
                        // payment, by the same rule as the radio listener.
                        if (creditBtn.isChecked()) {
                            nextButton.setEnabled(false);
                            if (ttfCCNumber.getText().length() > 12 && ttfCCExpiry.getText().length() == 4 || tripItem.getGateID().trim().length() > 3)
                                nextButton.setEnabled(true);
                        }

                        lstep1.setVisibility(View.GONE);
                        lstep2.setVisibility(View.GONE);
                        lstep3.setVisibility(View.VISIBLE);
                    } else if (step3) {
                        // A trip already paid through the app (status 2) finishes without asking
                        // for a payment type.
                        if (tripItem.getTripPayStatus() == 2)
                            paymentRecieved(getResources().getString(R.string.nextbutton_trip_appPaymentSuccessfull));
                        else
                            paymentModeAlertDialog();

                    }
                    break;
            }
        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    //region Payment Mode Confirmation Dialog
    private void paymentModeAlertDialog() {
        // Asks the driver to confirm the trip's payment method. OK sends App to
        // payWithCustomerApp, Credit Card to the square SDK or payWithCreditCard, and Voucher or
        // Cash to payWithCash. Cancel marks the dialog as cancelled and tells the back seat.
        final Dialog appDialog = new Dialog(getContext());
        appDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appDialog.setContentView(R.layout.dialog_confirm_trip);
        LinearLayout confirm_trip_dialogLayout = (LinearLayout) appDialog.findViewById(R.id.confirm_trip_dialog_layout);

        if (StaticDeclarations.isSecondaryAppMode) {
            confirm_trip_dialogLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        } else
            confirm_trip_dialogLayout.setBackgroundResource(R.drawable.settings_layout);

        btnCancel = (Button) appDialog.findViewById(R.id.btnCANCEL);
        btnoK = (Button) appDialog.findViewById(R.id.btnConfirm);
        tvDialogMsg = (TextView) appDialog.findViewById(R.id.tv_message_normal);
        tvPaymentMode = (TextView) appDialog.findViewById(R.id.tv_message_bold);
        tvDialogMsg.setText(getResources().getString(R.string.paymentMode));
        tvPaymentMode.setText(tripItem.getPaymentMethod());
        appDialog.show();

        btnoK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appDialog.dismiss();
                if (tripItem.getPaymentMethod().equalsIgnoreCase("App"))
                    payWithCustomerApp();
                else if (tripItem.getPaymentMethod().equalsIgnoreCase("Credit Card")) {
                    // Square takes whole cents. For example, a total of 12.34 becomes 1234; the
                    // product is rounded, as float arithmetic can fall just below a whole cent.
                    float totalFare = Float.valueOf(String.valueOf(total_fare)) * 100;
                    // The square path needs both the setting and the SDK's enabled flag; otherwise
                    // the SlimCD card flow in payWithCreditCard runs.
                    if (AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_SQUARE_CHECKBOX", false) && StaticDeclarations.squareSdk.isSquareEnabled == true)
                        StaticDeclarations.squareSdk.transactionReq(getActivity(), tripItem.getConfirmationNo(), Math.round(totalFare));
                    else
                        payWithCreditCard();
                } else if (tripItem.getPaymentMethod().equalsIgnoreCase("Voucher"))
                    payWithCash();
                else if (tripItem.getPaymentMethod().equalsIgnoreCase("Cash"))
                    payWithCash();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isProcessDialogCancel = true;
                appDialog.dismiss();
                createPaymentForBackSeatDevice();
            }
        });
    }
    //endregion

    //region Pay With Credit Card
    private void payWithCreditCard() {

        // Runs a card charge in one of two flows. Two-step places a hold or sale first and
        // completes it later; single-step checks the tip limit and then sends SALE, FORCE or
        // TIPEDIT for the total. Both flows ask for confirmation and need a signature unless the
        // signature feature is off.
        StaticFunctions.createSnackBar(coordinatorLayout, "CREDIT CARD PAYMENT", "DISMISS", Snackbar.LENGTH_LONG, false);
        // Only a typed card, whose field is still enabled, has its type worked out. The loop
        // leaves i at the array length when the trip's type is not a known name, and a number
        // longer than 10 digits then sets the type from its digits.
        if (ttfCCNumber.isEnabled()) {
            //Determine what the credit card type is from the credit card number, unless a known card type is already set.

            int i = 0;
            for (i = 0; i < CreditCardType.cardTypeFullNames.length; i++) {
                if (tripItem.getCardType() != null && tripItem.getCardType().equalsIgnoreCase(CreditCardType.cardTypeFullNames[i]))
                    break;
            }

            String CCnum = new String(CreditCardNumber);
            if (CCnum.trim().length() > 10 && i == CreditCardType.cardTypeFullNames.length)
                tripItem.setCardType(CreditCardType.determineCreditCardType(CCnum.trim()).getFullName());
        }

        String processor = "";
        // The upper-cased card type and the affiliate select the processor. A payment method of
        // "-1" defers to the general two-step setting, "2" forces two-step and any other value
        // turns it off.
        if (StaticDeclarations.CardMappings.containsKey(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID()))) {
            processor = StaticDeclarations.CardMappings.get(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID())).getCardProcessingCompany();
            if (StaticDeclarations.CCProcessorList.get(new CCMapKey(processor, tripItem.getCCAffiliateID())).get_PaymentProcessingMethod().equalsIgnoreCase("-1"))
                EnableTwoStepPaymentProcessingforcredit = StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableTwoStepPaymentProcessing();
            else if (StaticDeclarations.CCProcessorList.get(new CCMapKey(processor, tripItem.getCCAffiliateID())).get_PaymentProcessingMethod().equalsIgnoreCase("2"))
                EnableTwoStepPaymentProcessingforcredit = true;
            else
                EnableTwoStepPaymentProcessingforcredit = false;
        }
        // Two-step applies only until its first stage is done; after that bMerchantCopyPrinted
        // sends control to the single-step branch.
        if (EnableTwoStepPaymentProcessingforcredit && !bMerchantCopyPrinted) {
            // The trip is already held (auth code longer than two characters) outside scenario
            // "2", or already app-paid. With neither device setting on, the first stage is marked
            // done and the credit button is clicked again. With either one, the trip finishes now.
            if (tripItem.getAuthCode().length() > 2
                    && !StaticDeclarations.CCProcessorList.get(new CCMapKey(processor, tripItem.getCCAffiliateID())).get_MultiStepScenario().equalsIgnoreCase("2")
                    ||
                    tripItem.getTripPayStatus() == 2) {

                boolean bluetooth = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUETOOTH_DEVICE_CHECKBOX", false);
                boolean bluebamboo = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX", false);
                if (!bluetooth && !bluebamboo) {
                    bMerchantCopyPrinted = true;
                    isPaymentSuccessfull = false;
                    createPaymentForBackSeatDevice();
                    creditBtn.performClick();
                } else {
                    paymentRecieved("Cash Payment Successful");
                    isPaymentSuccessfull = true;
                    createPaymentForBackSeatDevice();
                }
            } else {
                // With signatures off, signType becomes "zz" so the signature check below passes.
                if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableSignatureFeature()) {
                    signType = "zz";
                }
                if (!signType.equalsIgnoreCase("")) {
                    AlertDialog.Builder PaymentConfirmationDialog = new AlertDialog.Builder(getContext());
                    // Scenario "2" asks to confirm a sale; other scenarios ask to confirm a hold
                    // for the shown total with the currency unit.
                    PaymentConfirmationDialog.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.payment_trip_Confirmation))
                            .setMessage(StaticDeclarations.CCProcessorList.get(new CCMapKey(processor, tripItem.getCCAffiliateID())).get_MultiStepScenario().equalsIgnoreCase("2") ?
                                    getResources().getString(R.string.payment_trip_SaleWithCreditCard)
                                    :
                                    getResources().getString(R.string.payment_trip_holdwithCREDITCARD) + "\n " +
                                            getResources().getString(R.string.payment_trip_fare_total) +
                                            StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency() + StaticFunctions.parseCurrency(totalVal.getText().toString()))
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    tripItem.setInProcess(true);
                                    // Amounts come from the total field without currency, and
                                    // ActualPaymentAmount keeps two decimals, so 22.5 becomes
                                    // "22.50".
                                    amountToHold = StaticFunctions.parseCurrency(totalVal.getText().toString());
                                    ActualPaymentAmount = String.format(Locale.US, "%.2f", Double.parseDouble(StaticFunctions.parseCurrency(totalVal.getText().toString())));
                                    // Needs an active connection, an amount above zero and below
                                    // the handshake maximum, and a card mapping; each failure
                                    // shows a toast or logs instead.
                                    if (MiniAVLService.cnn.getActiveNetworkInfo() != null && MiniAVLService.cnn.getActiveNetworkInfo().isConnected()) {
                                        try {
                                            if (Float.parseFloat(amountToHold) > 0) {

                                                if (Float.parseFloat(amountToHold) < StaticDeclarations.handShakeResponse.getMaxCCAmount()) {

                                                    if (StaticDeclarations.CardMappings.containsKey(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID()))) {
                                                        progressDialog = new ProgressDialog(getContext());
                                                        progressDialog.setMessage(getResources().getString(R.string.Processing_Credit_Card));
                                                        progressDialog.show();

                                                        if (StaticDeclarations.CardMappings.get(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID())).getCardProcessingCompany()
                                                                .equalsIgnoreCase("SlimCD")) {
                                                            tripItem.setCardProcessor("SlimCD");
                                                            // Scenario "2" charges now. The pay status is set to
                                                            // 2, keeping the old value for a failed reply, and
                                                            // the tip is saved; then it sends FORCE against an
                                                            // existing auth or a new SALE. Other scenarios place
                                                            // an AUTH hold and mark it as started from this
                                                            // screen.
                                                            if (StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_MultiStepScenario().equalsIgnoreCase("2")) {
                                                                tempPayStatus = tripItem.getTripPayStatus();
                                                                tripItem.setTripPayStatus(2); //pre-auth dropped
                                                                OldTip = tipValue_percent.getText().toString();
                                                                if (tripItem.getAuthCode().length() > 2)
                                                                    SendSlimCDTransaction("FORCE", amountToHold);
                                                                else
                                                                    SendSlimCDTransaction("SALE", amountToHold);
                                                            } else {
                                                                bPreAuthOnPaymentView = true;
                                                                SendSlimCDTransaction("AUTH", amountToHold);
                                                            }
                                                        }
                                                    } else
                                                        Toast.makeText(getContext(), "Cannot Process " + CreditCard_ITC.getCardType().getFullName() + " Card", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getContext(), "Cannot hold more than $" + StaticDeclarations.handShakeResponse.getMaxCCAmount() + " on Credit Card" +
                                                            "\nContact back office to charge this amount", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getContext(), "Please Enter a valid amount", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            String exception = "[Exception in TripPaymentViewFragmnet: creditcardbutton click][createpaymentview]] \n[" + e.getLocalizedMessage() + "]";
                                            callBackExceptionListener(exception, false);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        String exception = "[Exception in TripPaymentViewFragmnet: creditcardbutton click][createpaymentview]]] \n[]";
                                        callBackExceptionListener(exception, false);
                                    }
                                }
                            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
                    PaymentConfirmationDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.Alert)).setMessage(R.string.SignatureRequired).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } else // Two Step Payment Disabled Either By Card Type or From General Setting
        {
            // Single-step flow: the same signature rule applies, then the tip limit, the card type
            // and the processor decide which request is sent.
            if (!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableSignatureFeature()) {
                signType = "zz";
            }
            if (!signType.equalsIgnoreCase("")) {
                ActualPaymentAmount = String.format(Locale.US, "%.2f", total_fare);
                if (tripItem != null) {

                    double maxAllowedTiponSD;
                    // A percentage limit is ((maxTip × fare) + extra) / 100, e.g. maxTip 20, fare
                    // 10 and extra 5 give 2.05; otherwise maxTip is a plain amount. A limit of 0
                    // lets any tip through.
                    if (tripItem.isMaxTipInPercentage()) {

                        maxAllowedTiponSD = (((tripItem.getMaxTip() * fare) + extra) / 100);
                    } else {
                        maxAllowedTiponSD = tripItem.getMaxTip();
                    }

                    if (tip <= (maxAllowedTiponSD) || maxAllowedTiponSD == 0) {
                        tripItem.setPaymentMethod("Credit Card");
                        //Determine what the credit card type is from the credit card number, unless a known card type is already set.
                        if (tripItem.getPaymentMethod().equalsIgnoreCase("Credit Card")) {

                            int i = 0;
                            for (i = 0; i < CreditCardType.cardTypeFullNames.length; i++) {
                                if (tripItem.getCardType() != null && tripItem.getCardType().equalsIgnoreCase(CreditCardType.cardTypeFullNames[i]))
                                    break;
                            }

                            String CCnum = new String(CreditCardNumber);
                            if (CCnum.trim().length() > 10 && i == CreditCardType.cardTypeFullNames.length)
                                tripItem.setCardType(CreditCardType.determineCreditCardType(CCnum.trim()).getFullName());
                        }

                        // A direct drop finishes a trip already paid with status 2 without a new
                        // charge. With SlimCD that happens when the tip did not rise above OldTip
                        // or two-step is off, and with any other mapped processor it always does.
                        // Here it only changes the prompt; the SlimCD branch below makes its own
                        // tip test.
                        boolean bDirectDropforSlimCD = false;
                        if (StaticDeclarations.CardMappings.containsKey(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID()))) {
                            if (tripItem.getTripPayStatus() == 2
                                    &&
                                    StaticDeclarations.CardMappings.get(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID())).getCardProcessingCompany()
                                            .equalsIgnoreCase("SlimCD")) {
                                if ((tip - Double.parseDouble(OldTip)) <= 0) {
                                    bDirectDropforSlimCD = true;
                                } else if (!EnableTwoStepPaymentProcessingforcredit)
                                {
                                    bDirectDropforSlimCD = true;
                                }
                                tripItem.setCardProcessor("SlimCD");
                            } else if (tripItem.getTripPayStatus() == 2) {
                                bDirectDropforSlimCD = true;
                            }
                        }
                        AlertDialog.Builder PaymentConfirmationDialog = new AlertDialog.Builder(getContext());
                        PaymentConfirmationDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.Confirmation))

                                .setMessage((!bDirectDropforSlimCD) ? getResources().getString(R.string.payment_trip_PaywithCREDITCARD) + "\n " +
                                        getResources().getString(R.string.payment_trip_fare_total) +
                                        StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency()
                                        + StaticFunctions.parseCurrency(totalVal.getText().toString()) :

                                        getResources().getString(R.string.DirectDropforSlimCD))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // Marks the stage done and locks the payment types
                                            // before any check, so each failure branch below
                                            // re-enables the types and closes the progress dialog.
                                            bMerchantCopyPrinted = true;
                                            tripItem.setPaymentMethod("Credit Card");
                                            creditBtn.setEnabled(false);
                                            cashBtn.setEnabled(false);
                                            voucherBtn.setEnabled(false);


                                            // A total that isn't positive leaves totalAmount at 0,
                                            // which fails the amount check below.
                                            double totalAmount = 0;
                                            if (total_fare > 0) {
                                                totalAmount = total_fare;
                                            }

                                            progressDialog = new ProgressDialog(getContext());
                                            progressDialog.setMessage(getResources().getString(R.string.Processing_Credit_Card));
                                            progressDialog.show();
                                            // The expiry must be empty or begin with a month
                                            // number below 13, so an expiry starting with "13" is
                                            // rejected.
                                            if (tripItem.getCreditCardExpiry().equalsIgnoreCase("") || (
                                                    tripItem.getCreditCardExpiry().length() > 1 && Integer.parseInt(tripItem.getCreditCardExpiry().substring(0, 2)) < 13)) {
                                                if (totalAmount > 0) {

                                                    // An amount at or above the handshake maximum is
                                                    // still allowed when an auth code already exists.
                                                    if (totalAmount < StaticDeclarations.handShakeResponse.getMaxCCAmount()
                                                            || tripItem.getAuthCode().trim().length() > 2) {

                                                        //Determine Processor For Credit Card

                                                        if (StaticDeclarations.CardMappings.containsKey(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID()))) {

                                                            if (MiniAVLService.cnn.getActiveNetworkInfo() != null && MiniAVLService.cnn.getActiveNetworkInfo().isConnected()) {

                                                                float percent = 0.25f;  //Percent of preAuth allowed as extra amount
                                                                // Up to 25% above the pre-auth may be
                                                                // post-authorised; a 40.00 pre-auth allows a FORCE
                                                                // of up to 50.00 when post-auth is dependent. An
                                                                // empty pre-auth counts as 0.
                                                                float Pofpreauth = percent * Float.parseFloat(tripItem.getPreAuthAmount().trim().equalsIgnoreCase("") ? "0.0" : tripItem.getPreAuthAmount().trim());

                                                                if (StaticDeclarations.CardMappings.get(new CCMapKey(tripItem.getCardType().toUpperCase(), tripItem.getCCAffiliateID())).getCardProcessingCompany()
                                                                        .equalsIgnoreCase("SlimCD")) {

                                                                    tripItem.setCardProcessor("SlimCD");
                                                                    // For an app-paid trip only a higher tip in two-step
                                                                    // mode is charged, as a TIPEDIT for the whole total.
                                                                    // Otherwise the old tip is put back and the trip
                                                                    // finishes.
                                                                    if (tripItem.getTripPayStatus() == 2) {
                                                                        if (EnableTwoStepPaymentProcessingforcredit && tip > Double.parseDouble(OldTip)) {
                                                                            SendSlimCDTransaction("TIPEDIT", StaticFunctions.parseCurrency(totalVal.getText().toString())); //Tip Edit Support
                                                                        } else {
                                                                            tipVal.setText(OldTip);
                                                                            paymentRecieved("CreditCard Payment Successful");
                                                                        }

                                                                    } else {
                                                                        // Request choice: swiped track data with no
                                                                        // pre-auth, or a typed number and expiry, gives
                                                                        // SALE. A transaction ID with a pre-auth gives
                                                                        // FORCE, and a gate ID alone gives SALE.
                                                                        if (!tripItem.getCreditCardTrackII().equalsIgnoreCase("")
                                                                                && tripItem.getPreAuthAmount().equalsIgnoreCase("")) {
                                                                            SendSlimCDTransaction("SALE", StaticFunctions.parseCurrency(totalVal.getText().toString()));
                                                                        } else if (!ttfCCNumber.getText().toString().equalsIgnoreCase("")
                                                                                && !ttfCCExpiry.getText().toString().equalsIgnoreCase(""))
                                                                            SendSlimCDTransaction("SALE", StaticFunctions.parseCurrency(totalVal.getText().toString()));
                                                                        else if (!tripItem.getTransactionID().equalsIgnoreCase("") &&
                                                                                !tripItem.getPreAuthAmount().equalsIgnoreCase("")) {
                                                                            // A post-auth above the pre-auth plus 25% is refused
                                                                            // and the payment types are re-enabled, so the rest
                                                                            // can be taken another way.
                                                                            if (StaticDeclarations.handShakeResponse.getIsPostAuthDependent()) {
                                                                                if (totalAmount > Float.parseFloat(tripItem.getPreAuthAmount().trim().equalsIgnoreCase("") ? "0.0" : tripItem.getPreAuthAmount().trim()) + Pofpreauth) {
                                                                                    Toast.makeText(getContext(), "Cannot perform Post-Auth more than $" + tripItem.getPreAuthAmount() + ", Adjust Fare to allowed amount to Post-Auth and get remaining amount as Cash", Toast.LENGTH_LONG).show();
                                                                                    creditBtn.setEnabled(true);
                                                                                    cashBtn.setEnabled(true);
                                                                                    voucherBtn.setEnabled(true);
                                                                                } else
                                                                                    SendSlimCDTransaction("FORCE", StaticFunctions.parseCurrency(totalVal.getText().toString())); //post_auth
                                                                            }

                                                                        } else if (!tripItem.getGateID().equalsIgnoreCase(""))
                                                                            SendSlimCDTransaction("SALE", StaticFunctions.parseCurrency(totalVal.getText().toString()));
                                                                    }
                                                                }

                                                            } else {
                                                                String exception = "[Exception in TripPaymentViewFragmnet: creditcardbutton click]";
                                                                // Offline: the failure is logged, progress is closed
                                                                // and the payment types are re-enabled.
                                                                progressDialog.hide();
                                                                progressDialog.dismiss();
                                                                callBackExceptionListener(exception, false);
                                                                creditBtn.setEnabled(true);
                                                                cashBtn.setEnabled(true);
                                                                voucherBtn.setEnabled(true);
                                                            }
                                                        } else {
                                                            // Without a mapping a stored gate ID can still be
                                                            // charged as a SALE; otherwise the driver is told
                                                            // that no mapping exists.
                                                            if (!tripItem.getGateID().equalsIgnoreCase(""))
                                                                SendSlimCDTransaction("SALE", StaticFunctions.parseCurrency(totalVal.getText().toString()));
                                                            else {
                                                                Toast.makeText(getContext(), "No Mapping Found for " + tripItem.getCardType() + " Card." +
                                                                        "\nAffiliate ID = " + tripItem.getCCAffiliateID() + " \nContact Office", Toast.LENGTH_LONG).show();
                                                                progressDialog.hide();
                                                                progressDialog.dismiss();
                                                                creditBtn.setEnabled(true);
                                                                cashBtn.setEnabled(true);
                                                                voucherBtn.setEnabled(true);
                                                            }
                                                        }
                                                    } else {
                                                        // Over the maximum without an auth code: the driver
                                                        // is referred to the back office and the types are
                                                        // re-enabled.
                                                        Toast.makeText(getContext(), "Cannot charge more than $" + StaticDeclarations.handShakeResponse.getMaxCCAmount() + " on Credit Card" +
                                                                "\nContact back office to charge this amount", Toast.LENGTH_LONG).show();
                                                        progressDialog.hide();
                                                        progressDialog.dismiss();
                                                        creditBtn.setEnabled(true);
                                                        cashBtn.setEnabled(true);
                                                        voucherBtn.setEnabled(true);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), getResources().getString(R.string.EntervalidAmount), Toast.LENGTH_LONG).show();
                                                    progressDialog.hide();
                                                    progressDialog.dismiss();
                                                    creditBtn.setEnabled(true);
                                                    cashBtn.setEnabled(true);
                                                    voucherBtn.setEnabled(true);
                                                }
                                            } else {
                                                Toast.makeText(getContext(), getResources().getString(R.string.EntervalidExpiryDate), Toast.LENGTH_LONG).show();
                                                progressDialog.hide();
                                                progressDialog.dismiss();
                                                creditBtn.setEnabled(true);
                                                cashBtn.setEnabled(true);
                                                voucherBtn.setEnabled(true);
                                            }

                                        } catch (Exception e) {
                                            String exception = "[Exception in TripPaymentViewFragmnet: creditcardbutton click] \n [" + e.getLocalizedMessage() + "]";
                                            callBackExceptionListener(exception, false);
                                            progressDialog.hide();
                                            progressDialog.dismiss();
                                            creditBtn.setEnabled(true);
                                            cashBtn.setEnabled(true);
                                        }
                                    }
                                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
                        PaymentConfirmationDialog.show();
                    }
                    else {
                        Toast.makeText(getContext(), getResources().getString(R.string.TipAmountisgreater), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.NoTripAssigned), Toast.LENGTH_LONG).show();

                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.Alert)).setMessage(R.string.SignatureRequired).setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


    //endregion

    //region Process SlimCD Transaction
    private ProcessTransactionRequest getProcessTransRequest(String Trans_type, String Amt) {
        // Builds a SlimCD request from the processor entry for SlimCD and this trip's affiliate.
        // The user name also serves as the client id, gateway variables 2 and 3 give the site and
        // price ids, and the confirmation number is the client reference. It sets the reply
        // dialog's title and records the type in SlimCD_TransType.
        ProcessTransactionRequest request = new ProcessTransactionRequest();
        //request config info
        request.setClerkname(StaticDeclarations.driver.getDriverNumber());
        request.setUsername(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_UserName());
        request.setPassword(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_AccountPassword());
        request.setClientid(Integer.parseInt(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_UserName()));

        //payment options config
        request.setSiteid(Integer.parseInt(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_iGatewayVariable2()));
        request.setPriceid(Integer.parseInt(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_iGatewayVariable3()));

        //version info
        request.setVersion(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_vVersion());
        request.setProduct(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_vProduct());
        request.setKey(StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_vKey());
        request.setClient_transref(tripItem.getConfirmationNo());
        if (Trans_type.equalsIgnoreCase("SALE")) {
            request.setTranstype(Trans_type);
            request.setAmount(Amt);
            // Card data comes from swiped track data first, then the typed number and expiry, then
            // a positive gate ID.
            if (!tripItem.getCreditCardTrackII().equalsIgnoreCase("")) {
                if (checkforIDTech) {
                    checkforIDTech = false;
                    request.setTrackdata(tripItem.getCreditCardTrackII());
                } else
                    request.setTrackdata((tripItem.getCreditCardTrackII().equalsIgnoreCase("") ? tripItem.getCreditCardTrackII() : (";" + tripItem.getCreditCardTrackII()) + "?"));
                request.setCardpresent("Yes");
                request.setReaderpresent("Yes");
            } else if (!tripItem.getCreditCardNumber().equalsIgnoreCase("") && !tripItem.getCreditCardExpiry().equalsIgnoreCase("")) {
                request.setCardnumber(tripItem.getCreditCardNumber());
                // The expiry is MMYY: the first two characters become the month, and "20" is put
                // before the last two to make the year.
                request.setExpmonth(tripItem.getCreditCardExpiry().substring(0, 2));
                request.setExpyear("20" + tripItem.getCreditCardExpiry().substring(2, 4));
            } else if (!(tripItem.getGateID().trim().equalsIgnoreCase("")) && Integer.parseInt(tripItem.getGateID()) > 0)
                request.setGateid(Integer.parseInt(tripItem.getGateID()));

            title = "Sale Results";
        } else if (Trans_type.equalsIgnoreCase("FORCE")) {
            request.setTranstype(Trans_type);
            request.setAmount(Amt);
            // FORCE completes an earlier hold: its gate id is the transaction ID that
            // slimCDTransactionResponse stored from that hold's reply.
            request.setGateid(Integer.parseInt(tripItem.getTransactionID()));
            title = "Post Auth Results";

        } else if (Trans_type.equalsIgnoreCase("AUTH")) {
            request.setTranstype(Trans_type);
            request.setAmount(Amt);
            title = "Pre Auth Results";
            if (!tripItem.getCreditCardTrackII().equalsIgnoreCase("")) {
                if (checkforIDTech) {
                    checkforIDTech = false;
                    request.setTrackdata(tripItem.getCreditCardTrackII());
                } else
                    request.setTrackdata((tripItem.getCreditCardTrackII().equalsIgnoreCase("") ? tripItem.getCreditCardTrackII() : (";" + tripItem.getCreditCardTrackII()) + "?"));
                request.setCardpresent("Yes");
                request.setReaderpresent("Yes");
            } else if (!tripItem.getCreditCardNumber().equalsIgnoreCase("") && !tripItem.getCreditCardExpiry().equalsIgnoreCase("")) {
                request.setCardnumber(tripItem.getCreditCardNumber());
                request.setExpmonth(tripItem.getCreditCardExpiry().substring(0, 2));
                request.setExpyear("20" + tripItem.getCreditCardExpiry().substring(2, 4));
            } else {
                request.setGateid(Integer.parseInt(tripItem.getGateID()));
            }

        } else if (Trans_type.equalsIgnoreCase("TIPEDIT")) {
            request.setTranstype(Trans_type);
            // TIPEDIT targets the original transaction and sends the new total as both amount and
            // gratuity.
            request.setGateid(Integer.parseInt(tripItem.getTransactionID()));
            request.setAmount(String.valueOf(Float.parseFloat(Amt)));
            request.setGratuity(Amt);
            TIP_EDIT_CALLED = true;
            title = "Tip Edit Results";
        }

        request.setDeviceid(StaticFunctions.getDeviceID(getContext()));
        SlimCD_TransType = Trans_type;
        return request;
    }

    /**
     * Shows progress and sends the request; TransactUtil reports back through
     * slimCDTransactionResponse, which closes the dialog. If building or sending throws, the
     * dialog is closed here and the message is shown.
     */
    private void SendSlimCDTransaction(String TransactionType, String Amount) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.Processing_Credit_Card));
        progressDialog.show();
        try {
            ProcessTransactionRequest request = getProcessTransRequest(TransactionType, Amount);
            //Send transaction to SlimCD API
            TransactUtil.getProcessTransaction(request, this);
        } catch (Exception e) {
            progressDialog.dismiss();
            String exception = "[Exception in TripPaymentViewFragment:SendSlimCDTransaction] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            StaticFunctions.createSnackBar(coordinatorLayout, "Credit card transaction not sent: " + e.getLocalizedMessage(), "DISMISS", Snackbar.LENGTH_LONG, true);
            e.printStackTrace();
        }
    }
    //endregion

    //region Pay with Customer Mobile App
    private void payWithCustomerApp() {
        // Asks the server to collect the breakdown through the customer's app, with mileage as the
        // drop-off minus pick-up odometer. The reply arrives as POST_UPDATE_PAYMENT_REQUIRED.
        Map<String, String> data = new HashMap<>();
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
        data.put("ServiceID", tripItem.getServiceID().toString());
        data.put("fare", Double.toString(fare));
        data.put("extra", Double.toString(extra));
        data.put("misc", Double.toString(tip));
        data.put("totaldue", Double.toString(total_fare));
        data.put("promoamount", Double.toString(promoDiscount));
        data.put("promocode", promoVal.getText().toString());
        data.put("AppPromo", Double.toString(appDiscount));
        data.put("BookingFee", Double.toString(bookingFee));
        data.put("mileage", String.format(Locale.US, "%f", tripItem.getDOOdometer() - tripItem.getPUOdometer()));
        mhttpRequest.postHttp(StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED, data, false, 0);
    }
    //endregion

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard opens and the layout shrinks to fit.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT = getActivity();
        try {
            if (MainActivity.serviceObj != null) {

                // Sends this fragment to the AVL service under code 200002 and keeps the
                // messenger, which the distance, estimate and back-seat requests use.
                avlMessenger = MainActivity.getAvlService().getmAVLMessenger();
                if (avlMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 200002;
                    msg.obj = this;
                    avlMessenger.send(msg);
                }
            }
        } catch (RemoteException e) {
            String exception = "[Exception in TripPaymentViewFragment:onStart] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }
    /**
     * Sent to the back seat. It is false in every snapshot while this view is active, and
     * onDestroy sets it to true before the last snapshot.
     */
    boolean showPaymentView = false;
    /**
     * Prepares the payment view data as a JSON string and sends it to the back seat device after a delay
     */
    private void createPaymentForBackSeatDevice(){
        // Only the last call within 3 s sends anything: the pending task is cancelled and
        // replaced. The JSON is built when the task runs, so it holds the amounts and selections
        // of that moment, with the card number masked.
        sendPaymentToBackSeat.purge();
        if (timerTask != null) {
            timerTask.cancel();
            sendPaymentToBackSeat.purge();
        }
        timerTask =new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("fare", fare);
                    object.put("tip", tip);
                    object.put("extras", extra);
                    object.put("discount", promoDiscount);
                    object.put("total", total_fare);
                    object.put("PromoCode", promoVal.getText().toString());
                    object.put("creditcard", maskCardNumber(ttfCCNumber.getText().toString()));
                    object.put("creditexpiry", ttfCCExpiry.getText().toString());
                    object.put("isCreditCardSelected", isCreditCardSelected);
                    object.put("cashSelected", isCashSelected);
                    object.put("voucherSelected", isVoucherSelected);
                    object.put("appSelected", isAppSelected);
                    object.put("showPaymentView", showPaymentView);
                    object.put("isPaymentSuccessfull", isPaymentSuccessfull);
                    object.put("isProcessDialogCancel", isProcessDialogCancel);
                    object.put("responseMsg", responseMsg);
                    object.put("promotionCode", promotionCode);
                    object.put("isAppPaymentNotProcessed", isAppPaymentNotProcessed);
                    object.put("currency", StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency());
                    // Nothing is sent until onStart has obtained a messenger.
                    if (avlMessenger != null) {
                        Message msg = Message.obtain();
                        msg.what = StaticClasses.APIs.ITC_BACKSEAT_DATA_SEND;
                        msg.obj = object.toString();
                        avlMessenger.send(msg);
                    }

                } catch (RemoteException e) {
                    String exception = "[Exception in TripPaymentViewFragment:createPaymentForBackSeatDevice:RemoteException] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                } catch (Exception e) {
                    String exception = "[Exception in TripPaymentViewFragment:createPaymentForBackSeatDevice:RemoteException] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, false);
                    e.printStackTrace();
                }
            }
        };
        sendPaymentToBackSeat.schedule(timerTask,DELAY);
    }

    /**
     * Masks the leading digits of a card number the same way the card number field shows them
     */
    private static String maskCardNumber(String cardNumber) {
        // Masks as the card field does: "1234567890123456" becomes twelve stars and "3456", and
        // "12345" becomes "****5". The last character is shown however long the number is.
        String trimmed = cardNumber.trim();
        StringBuilder masked = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            if (i <= 11 && i < trimmed.length() - 1)
                masked.append('*');
            else
                masked.append(trimmed.charAt(i));
        }
        return masked.toString();
    }

    /**
     * Disables Editable Fields
     */
    private void disableEditableFields() {

        // Locks the amount fields; the tip stays editable when the trip allows tips.
        try {
            discountVal.setEnabled(false);
            fareVal.setEnabled(false);
            totalVal.setEnabled(false);
            extrasVal.setEnabled(false);
            fareValueFirstScreen.setEnabled(false);
            if(!tripItem.isTipApply())
                tipVal.setEnabled(false);
            extrasValue.setEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Fare Data
     */
    private void getFareEstimates() {
        // Sends the pickup, the last GPS point, the parsed travel minutes, the distance and the
        // trip's ids to the AVL service under code 43. The estimate comes back as EST_TRIP_RESP.
        try {

            Double currentLat = AppSharedPreferences.getDouble(getContext(), "GPSLAT",0.0);
            Double currentLong = AppSharedPreferences.getDouble(getContext(), "GPSLONG",0.0);

            Map<String, String> data = new HashMap<>();
            data.put("LastPickupLat", String.valueOf(tripItem.getActualPickupLatitude()));
            data.put("LastPickupLong", String.valueOf(tripItem.getActualPickupLongitude()));
            data.put("LastDropOffLat", currentLat.toString());
            data.put("LastDropOffLong", currentLong.toString());
            data.put("LastEstTime", String.valueOf(GoogleDistanceParser.minutes));
            data.put("estDistance", String.format(Locale.US, "%f", tripItem.getActualDistance()));
            data.put("RequestAffiliateID", tripItem.getRequestAffiliateID().toString());
            data.put("ClassOfServiceID", tripItem.getClassOfServiceID().toString());
            data.put("tripNumber", tripItem.getServiceID().toString());
            Message msg = Message.obtain();
            msg.what = 43;
            msg.obj = data;
            avlMessenger.send(msg);
        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragment:getFareEstimates] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Cancels this fragment's pending HTTP requests, then sends the fragment to the AVL
        // service under code 200003.
        try {
            mhttpRequest.cancelRequestsOfTag();
            if (MainActivity.serviceObj != null) {
                avlMessenger = MainActivity.getAvlService().getmAVLMessenger();
                Message msg = Message.obtain();
                msg.what = 200003;
                msg.obj = this;
                avlMessenger.send(msg);
            }
        } catch (RemoteException e) {
            String exception = "[Exception in TripPaymentViewFragment:onStop] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
        super.onStop();
    }

    //region Trip Payment Responses
    @Override
    public void callbackResponseReceived(final int apiNameCallCode, final JSONObject jsonResponse, final int isSuccess) {
        // Runs on the UI thread and dispatches on the API code: isSuccess > 0 carries results, and
        // 2 marks a completed app payment. Nothing is done once the fragment is detached.
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isSuccess > 0) {
                                // Back-seat input: a different tip is applied with tipFromBackSeat
                                // set, and the promo code and payment type follow the passenger.
                                // processPayment clicks next as if the driver had.
                                if (apiNameCallCode == StaticClasses.APIs.ITC_BACKSEAT_DATA_RECEIVE) {
                                    String backSeatTip = jsonResponse.getString("tip");
                                    if (!tipVal.getText().toString().equals(backSeatTip)) {
                                        tipFromBackSeat = true;
                                        tipVal.setText(backSeatTip);
                                    }
                                    if (!promoVal.getText().toString().equals(jsonResponse.getString("PromoCode"))) {
                                        promoVal.setText(jsonResponse.getString("PromoCode"));
                                    }

                                    if (jsonResponse.getBoolean("isCreditCardSelected")) {
                                        isCreditCardSelected = true;
                                        creditBtn.setChecked(true);
                                    } else if (jsonResponse.getBoolean("isAppSelected")) {
                                        isAppSelected = true;
                                        appBtn.setChecked(true);
                                        cashBtn.setEnabled(false);
                                        voucherBtn.setEnabled(false);
                                    } else if (jsonResponse.getBoolean("isVoucherSelected")) {
                                        isVoucherSelected = true;
                                        voucherBtn.setChecked(true);
                                    } else if (jsonResponse.getBoolean("isCashSelected")) {
                                        cashBtn.setChecked(true);
                                        isCashSelected = true;
                                    }
                                    if (jsonResponse.getBoolean("processPayment"))
                                        nextButton.performClick();
                                } else if (apiNameCallCode == StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED) {
                                    // Applies an app payment only while this screen is in view.
                                    // The server's card details and amounts replace the running
                                    // ones only when the reply's service id matches this trip.
                                    if (isSuccess == 2) {
                                        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                                            if (tripItem.getServiceID().toString().equalsIgnoreCase(jsonResponse.getString("iServiceID"))) {
                                                try {
                                                    tripItem.setCreditCardNumber(jsonResponse.getString("Credit_Card_Number"));
                                                    tripItem.setCCGateway(jsonResponse.getString("CCGateway"));
                                                    tripItem.setTransactionID(jsonResponse.getString("TransactionID"));
                                                    tripItem.setAuthCode(jsonResponse.getString("AuthCode"));
                                                    tripItem.setCardType(jsonResponse.getString("CardType"));
                                                    tripItem.setGatewayReferenceNo(jsonResponse.getString("GatewayReferenceNo"));
                                                    tripItem.setPromotionCode(jsonResponse.getString("PromoCode"));
                                                    // A missing or bad field stops the copy, but the
                                                    // trip is still marked dropped afterwards.
                                                    total_fare = Double.parseDouble(jsonResponse.getString("ActualTotalAmount"));
                                                    fare = Double.parseDouble(jsonResponse.getString("Fare"));
                                                    tip = Double.parseDouble(jsonResponse.getString("Tip"));
                                                    extra = Double.parseDouble(jsonResponse.getString("Extra"));
                                                    promoDiscount = Double.parseDouble(jsonResponse.getString("Disc"));
                                                    tripItem.setActualPayment(Double.parseDouble(jsonResponse.getString("ActualPaidAmount")));
                                                } catch (Exception e) {
                                                    String exception = "[Exception in TripPaymentViewFragmnet:callbackResponseReceived:PaymentOnApp] \n[" + e.getLocalizedMessage() + "]";
                                                    callBackExceptionListener(exception, false);
                                                    e.printStackTrace();
                                                }
                                                tripItem.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
                                            }
                                            isPaymentSuccessfull = true;
                                            isAppPaymentNotProcessed = false;
                                            createPaymentForBackSeatDevice();
                                            paymentRecieved(jsonResponse.getString("responseMessage"));
                                        }

                                    } else {
                                        StaticFunctions.createSnackBar(coordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, false);
                                    }
                                } else if (apiNameCallCode == StaticClasses.APIs.POST_PERFORM_PAYMENT) {

                                    // Cash or voucher result: a success code finishes the trip;
                                    // anything else reports the failure to the back seat.
                                    if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == StaticClasses.ResponseCode.SUCCESS) {
                                        isPaymentSuccessfull = true;
                                        createPaymentForBackSeatDevice();
                                        paymentRecieved(jsonResponse.getString("responseMessage"));
                                    } else {
                                        isPaymentSuccessfull = false;
                                        createPaymentForBackSeatDevice();
                                    }

                                } else if (apiNameCallCode == StaticClasses.APIs.TRIP_FARE) {
                                    // Fills the estimated and first-screen fare with the server's
                                    // trip cost.
                                    tripCost = jsonResponse.getString("tripCost");
                                    jsonResponse.getString("fareType");
                                    estimatedFare.setText(StaticFunctions.formatCurrency(Double.parseDouble(tripCost)));
                                    fareValueFirstScreen.setText(StaticFunctions.formatCurrency(Double.parseDouble(tripCost)));
                                } else if (apiNameCallCode == StaticClasses.APIs.EST_TRIP_RESP) {
                                    // With directions-only estimating the server fare is used.
                                    // Otherwise an existing actual fare wins, then a positive
                                    // estimated cost, then the server fare.
                                    if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDCalcEstWithOnlyGoogle()) {
                                        fareValueFirstScreen.setText(String.format(Locale.US, "%.2f", Double.parseDouble(jsonResponse.getString("fareResp"))));
                                        fareVal.setText(StaticFunctions.formatCurrency(Double.valueOf(jsonResponse.getString("fareResp"))));
                                    } else if (tripItem.getActualFare() == 0) {
                                        if (tripItem.getEstimatedCost() > 0) {
                                            fareValueFirstScreen.setText(String.format(Locale.US, "%.2f", tripItem.getEstimatedCost()));
                                            fareVal.setText(StaticFunctions.formatCurrency(tripItem.getEstimatedCost()));
                                        } else {
                                            fareValueFirstScreen.setText(String.format(Locale.US, "%.2f", Double.parseDouble(jsonResponse.getString("fareResp"))));
                                            fareVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(jsonResponse.getString("fareResp"))));
                                            estimatedFare.setText(StaticFunctions.formatCurrency(Double.parseDouble(jsonResponse.getString("fareResp"))));
                                        }

                                    } else {
                                        fareValueFirstScreen.setText(String.format(Locale.US, "%.2f", tripItem.getActualFare()));
                                        fareVal.setText(StaticFunctions.formatCurrency(tripItem.getActualFare()));
                                    }
                                    estimateFareDialog.dismiss();

                                } else if (apiNameCallCode == StaticClasses.APIs.CHECK_PROMOTION_VALIDITY) {

                                    // A valid code sets both discount fields, whose watchers apply
                                    // their caps, so promoDiscount below is the capped value. An
                                    // invalid code shows the server message, zeroes the discount
                                    // and tells the back seat.
                                    if (jsonResponse.getBoolean("IsValid")) {
                                        double discAmnt = Double.parseDouble(jsonResponse.getString("DiscountAmount"));
                                        double appPromoAmount = Double.parseDouble(jsonResponse.getString("AppPromo"));

                                        discountVal.setText(StaticFunctions.formatCurrency(discAmnt));
                                        appDiscountVal.setText(StaticFunctions.formatCurrency(appPromoAmount));
                                    } else {
                                        if (promoVal.getText().toString().trim().length() > 0) {
                                            promotionCode = jsonResponse.getString("responseMessage");
                                            promoVal.setError(promotionCode);
                                            discountVal.setText(StaticFunctions.formatCurrency(0.0));
                                            createPaymentForBackSeatDevice();
                                        }
                                    }
                                    tripItem.setPromotionCode(promoVal.getText().toString());
                                    tripItem.setPromotionAmount(promoDiscount);
                                } else if (apiNameCallCode == StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE) {
                                    try {
                                        // For the absolute-shortest method, the first OK reply
                                        // keeps its routes and sends a second query that avoids
                                        // highways. The second reply's routes are appended, and
                                        // all of them are passed on together. Other methods use
                                        // the one reply's routes, and a status other than OK does
                                        // nothing more.
                                        if (jsonResponse.getString("status").equalsIgnoreCase("OK")) {
                                            if (!calculatingForAbsolute
                                                    &&
                                                    StaticDeclarations.handShakeResponse.getSDGeneralSettings().getTripDistanceEstMethod().equalsIgnoreCase(DistanceCalculationMethod.AbsoluteShortest.name())) {
                                                routesArr=jsonResponse.getJSONArray("routes");

                                                Double currentLat = AppSharedPreferences.getDouble(getContext(),  "GPSLAT",0.0);
                                                Double currentLong = AppSharedPreferences.getDouble(getContext(), "GPSLONG",0.0);

                                                String ddata = "origin=" + tripItem.getActualPickupLatitude() + "," +
                                                        tripItem.getActualPickupLongitude() + "&destination=" +
                                                        currentLat + "," + currentLong + "&mode=driving&alternatives=true&avoid=highways";

                                                Message msg = Message.obtain();
                                                msg.what = StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE;
                                                msg.obj = ddata;
                                                avlMessenger.send(msg);
                                                calculatingForAbsolute=true;

                                            }else {
                                                if(!calculatingForAbsolute){
                                                    routesArr=jsonResponse.getJSONArray("routes");
                                                }else{
                                                    for(int item = 0; item < jsonResponse.getJSONArray("routes").length();item++){
                                                        routesArr.put(jsonResponse.getJSONArray("routes").getJSONObject(item));
                                                    }
                                                }
                                                calculatingForAbsolute=false;
                                                getDistanceAndEstimateFare(routesArr);
                                            }

                                        }

                                    } catch (JSONException e) {
                                        String exception = "[Exception in TripPaymentViewFragmnet:callbackResponseReceived:json] \n[" + e.getLocalizedMessage() + "]";
                                        callBackExceptionListener(exception, false);
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // Failed app payment: the driver sees an alert, the back seat gets
                                // the flags and message, and cash and card are enabled again.
                                if (apiNameCallCode == StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED) {
                                    StaticFunctions.createAlertDialog(getActivity(), getString(R.string.payment_unsucessful), jsonResponse.getString("responseMessage"), false);
                                    responseMsg = jsonResponse.getString("responseMessage");
                                    isAppPaymentNotProcessed = true;
                                    isPaymentSuccessfull = false;
                                    isProcessDialogCancel = true;
                                    cashBtn.setEnabled(true);
                                    creditBtn.setEnabled(true);
                                    createPaymentForBackSeatDevice();
                                }else if(apiNameCallCode==StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE){
                                    // If the highway-avoiding query fails, the first reply's
                                    // routes are still used. If the first query fails, the trip's
                                    // estimated distance or the odometer difference is used.
                                    if(calculatingForAbsolute){
                                        calculatingForAbsolute=false;
                                        getDistanceAndEstimateFare(routesArr);
                                    }else {
                                        StaticFunctions.createAlertDialog(getActivity(), "Google Distance Calculation Failed", jsonResponse.getString("responseMessage"), false);
                                        double distance=0;
                                        if (tripItem.getEstimatedDistance().length() > 0 && Double.parseDouble(tripItem.getEstimatedDistance()) > 0)
                                            distance = Double.parseDouble(tripItem.getEstimatedDistance());
                                        else
                                            distance = tripItem.getDOOdometer() - tripItem.getPUOdometer();
                                        tripItem.setActualDistance(distance);
                                        estimateFaresAfterDistance();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            String exception = "[Exception in TripPaymentViewFragmnet:callbackResponseReceived:json] \n[" + e.getLocalizedMessage() + "]";
                            callBackExceptionListener(exception, false);
                            e.printStackTrace();
                        } catch (Exception e) {
                            String exception = "[Exception in TripPaymentViewFragmnet:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
                            callBackExceptionListener(exception, false);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragmnet:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }

    }

    /**
     * A parsed distance of 0 falls back to the trip's estimated distance when that is positive,
     * otherwise to the odometer difference, e.g. 1250.4 − 1238.1 = 12.3.
     */
    private void getDistanceAndEstimateFare(JSONArray jsonArray) {
        double distance = GoogleDistanceParser.getDistance(jsonArray);
        if (distance == 0) {
            if (tripItem.getEstimatedDistance().length() > 0 && Double.parseDouble(tripItem.getEstimatedDistance()) > 0)
                distance = Double.parseDouble(tripItem.getEstimatedDistance());
            else
                distance = tripItem.getDOOdometer() - tripItem.getPUOdometer();
        }
        tripItem.setActualDistance(distance);
        estimateFaresAfterDistance();
    }

    /**
     * Finishes the trip: it copies the running amounts into the trip, marks it dropped, leaves the
     * screen and posts the status. An app-paid trip pops a second screen and shows a toast, while
     * other trips show the message. A running soft meter and its stored data are then removed.
     */
    private void paymentRecieved(String msg) {
        try {
            tripItem.setTripRequestStatus(StaticClasses.TripStatus.DROPPED.toString());
            tripItem.setActualTotal(total_fare);
            tripItem.setActualExtras(extra);
            tripItem.setActualTip(tip);
            tripItem.setActualFare(fare);
            tripItem.setAppPromo(appDiscount);
            tripItem.setPromotionAmount(promoDiscount);
            // The paid trip object is shared with the details screen and placed into the trip
            // list, so both show the paid amounts.
            TripDetailsFragment.tripItem = tripItem;
            for (int i = 0; i < TripListFragment.tripArrayListOriginal.size(); i++) {
                Trip t = TripListFragment.tripArrayListOriginal.get(i);
                // The list entry of the same service id is replaced by the paid trip.
                if (t.getServiceID().equals(tripItem.getServiceID())) {
                    TripListFragment.tripArrayListOriginal.set(i, tripItem);
                }
            }
            // Leaves this screen before the status is posted.
            getFragmentManager().popBackStack();
            ((MainActivity) getActivity()).postTripStatus(tripItem, true);
            if (tripItem.getTripPayStatus() == 2) {
                getFragmentManager().popBackStack();
                Toast.makeText(getContext(), getString(R.string.payment_sucessful), Toast.LENGTH_LONG).show();

            } else
                StaticFunctions.createAlertDialog(getActivity(), getString(R.string.payment_sucessful), msg, false);

            if (TripDetailsFragment.fragment.floatingImage != null) {
                TripDetailsFragment.fragment.floatingImage.destroy();
                TripDetailsFragment.fragment.floatingImage = null;
                if (tripItem.softmeter != null) {
                    tripItem.softmeter.finish();
                    tripItem.softmeter = null;
                }
                if (tripItem.softMeterTripList.containsKey(String.valueOf(tripItem.getServiceID()))) {
                    synchronized (tripItem.softMeterTripList) {
                        StaticDeclarations.softMeterDataBaseHandler.deleteSoftmeterData(tripItem.getServiceID());
                        tripItem.softMeterTripList.remove(tripItem.softMeterTripList.get(String.valueOf(tripItem.getServiceID())));
                    }
                }
            }
        } catch (Exception e) {
            String exception = "[Exception in TripPaymentViewFragment:paymentRecieved] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }
    //endregion

    private void restartSliderFragment() {
        // Removes the slider and this fragment in separate transactions, clears the static
        // instance, refreshes the pager's adapter and adds a new slider under its tag.
        getFragmentManager().beginTransaction().remove(SliderFragment.getInstance()).commit();
        getFragmentManager().beginTransaction().remove(paymentViewFragment).commit();
        paymentViewFragment = null;
        if (SliderFragment.mPager != null) {
            SliderFragment.mPager.getAdapter().notifyDataSetChanged();
        }
        getFragmentManager().beginTransaction().
                add(R.id.content, SliderFragment.newInstance(null, true), SliderFragment.TAG).commit();
    }

    @Override
    public void callBackExceptionListener(String exceptionMessage, boolean isHighPriority) {
        // The priority argument is not passed on; every exception is logged with false.
        LocalExceptions exceptions = new LocalExceptions();
        exceptions.LogException(getActivity(), exceptionMessage, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Tells the back seat that the payment view closed: the last snapshot carries
        // showPaymentView true and goes out 3 s later. The activity's communicator is cleared, so
        // passData no longer reaches this fragment.
        showPaymentView = true;
        createPaymentForBackSeatDevice();
        ((MainActivity) getActivity()).paymentFragmentCommunicator(null);
        super.onDestroy();
    }

    @Override
    public void slimCDTransactionResponse(ProcessTransactionReply reply) {
        // Closes progress and stores the reply's gate id as the transaction ID, and its auth code,
        // even when the reply failed. FORCE and TIPEDIT later use that ID.
        progressDialog.hide();
        progressDialog.dismiss();
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Response: ");
        strBuf.append(reply.getResponse());
        tripItem.setTransactionID(String.valueOf(reply.getGateid()));
        strBuf.append("\nGate Id: ");
        strBuf.append(String.valueOf(reply.getGateid()));
        strBuf.append("\nAuth Code: ");
        strBuf.append(reply.getAuthcode());
        tripItem.setAuthCode(reply.getAuthcode());
        if (reply.getResponse().equalsIgnoreCase("Success")) {
            // A success outside the trip details screen that is not a hold from this screen
            // completes a charge; a hold goes to the else branch.
            if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripDetailsFragment.TAG)
                    && !bPreAuthOnPaymentView) {
                if (TIP_EDIT_CALLED) {
                    TIP_EDIT_CALLED = false;
                    // Without a copay, the carried fare and extras are cleared so the server gets
                    // the running amounts. With a copay, the copay is taken off the shown total,
                    // e.g. 30 − 5 = 25.
                    if (!tripItem.bCopayAllowed()) {
                        tempFare = "0";
                        tempExtras = "0";
                    } else {
                        String temptotal = StaticFunctions.parseCurrency(totalVal.getText().toString());
                        totalVal.setText(StaticFunctions.formatCurrency(Double.parseDouble(temptotal) - tripItem.getCopay()));
                    }

                    sendCreditCardPaymentMessageToServer();
                    paymentRecieved("CreditCard Payment Successful");

                } else {
                    if (!tripItem.bCopayAllowed()) {
                        tempFare = "0";
                        tempExtras = "0";
                    } else {
                        String temptotal = StaticFunctions.parseCurrency(totalVal.getText().toString());
                        temptotal = String.valueOf(Float.parseFloat(temptotal) - tripItem.getCopay());
                        totalVal.setText(temptotal);
                    }
                    sendCreditCardPaymentMessageToServer();
                    // A scenario "2" two-step sale locks the card and amount fields and relabels
                    // the credit button for the second step before finishing.
                    if (StaticDeclarations.CCProcessorList.get(new CCMapKey("SlimCD", tripItem.getCCAffiliateID())).get_MultiStepScenario().equalsIgnoreCase("2") && EnableTwoStepPaymentProcessingforcredit) {
                        ttfCCNumber.setText(tripItem.getCreditCardNumber().length() > 12 ? "************" + tripItem.getCreditCardNumber().substring(12) : tripItem.getCreditCardNumber());
                        createPaymentForBackSeatDevice();
                        ttfCCNumber.setEnabled(false);
                        ttfCCExpiry.setEnabled(false);
                        fareVal.setEnabled(false);
                        extrasVal.setEnabled(false);
                        creditBtn.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDPaymentButtonCaptionFor2ndStep());
                        creditBtn.setEnabled(true);
                        cashBtn.setVisibility(View.GONE);
                        voucherBtn.setVisibility(View.GONE);
                        promoVal.setEnabled(false);
                        discountVal.setEnabled(false);
                        paymentRecieved("CreditCard Payment Successful");

                    } else {
                        paymentRecieved("CreditCard Payment Successful");
                    }
                }
            } else {
                if (!tripItem.bCopayAllowed()) {
                    tempFare = "0";
                    tempExtras = "0";
                } else {
                    String temptotal = StaticFunctions.parseCurrency(totalVal.getText().toString());
                    temptotal = String.valueOf(Float.parseFloat(temptotal) - tripItem.getCopay());
                    totalVal.setText(temptotal);
                }
                sendCreditCardPaymentMessageToServer();
                // A hold made here clears the expiry, locks the card fields and shows the held
                // amount rounded to cents, so 40.456 shows as 40.46.
                if (bPreAuthOnPaymentView) {
                    ttfCCExpiry.setText("");
                    ttfCCNumber.setEnabled(false);
                    ttfCCExpiry.setEnabled(false);
                    preAuthVal.setText(StaticFunctions.formatCurrency(Math.round(Double.parseDouble(amountToHold) * 100.0) / 100.0));
                    txtInputLayoutlblPreAuth.setHint(getString(R.string.payment_trip_pre_auth_amount));
                }
                bPreAuthOnPaymentView = false;
                // The approved amount becomes the trip's pre-auth, which caps later FORCE amounts.
                tripItem.setPreAuthAmount(String.valueOf(reply.getApprovedamt()));
                if (StaticDeclarations.fragmentInView == TAG) {
                    boolean BluetoothMeter = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUETOOTH_DEVICE_CHECKBOX", false);
                    boolean BlueBambooDevice = AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX", false);
                    // With neither device setting on, the hold stays open and the next credit
                    // attempt takes the single-step path. With either one, the trip finishes now.
                    if (!BluetoothMeter && !BlueBambooDevice) {
                        bMerchantCopyPrinted = true;
                    } else {
                        promoVal.setEnabled(false);
                        discountVal.setEnabled(false);
                        paymentRecieved("CreditCard Payment Successful");
                    }
                }
            }
        } else {
            // A failed reply re-enables the types, reopens the two-step stage and restores the pay
            // status saved before a scenario "2" sale.
            creditBtn.setEnabled(true);
            cashBtn.setEnabled(true);
            voucherBtn.setEnabled(true);
            bMerchantCopyPrinted = false;
            tripItem.setTripPayStatus(tempPayStatus);
        }


        strBuf.append("\nDetails: ");
        // TIP_EDIT_CALLED is still set only when a TIPEDIT reply was not a success. OK then puts
        // back the old tip and finishes the trip, while Retry only closes the dialog.
        if (TIP_EDIT_CALLED) {
            TIP_EDIT_CALLED = false;
            strBuf.append("Tip cannot be deducted from Credit Card, you can take cash if available.");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(title).setMessage(getResources().getString(R.string.Tip_cannot_be_deducted))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tipVal.setText(OldTip);
                            paymentRecieved("CreditCard Payment Sucessful");
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.Retry), null);
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Otherwise the result dialog lists the response, gate id, auth code and description,
            // and only its OK button closes it.
            strBuf.append(reply.getDescription());
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getContext()).setTitle(title).setMessage(strBuf.toString()).create();
            dialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (TIP_EDIT_CALLED) {
                        TIP_EDIT_CALLED = false;
                    } else {
                        System.gc();
                        dialog.dismiss();
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    //region Pay with Cash or Voucher
    private void payWithCash() {
        // Needs the phone-state permission before posting. The post carries the running amounts
        // with the card fields empty, and its reply arrives as POST_PERFORM_PAYMENT.
        if (StaticFunctions.isPermissionAvailable(getActivity(), "android.permission.READ_PHONE_STATE")) {
            Map<String, String> data = new HashMap<>();
            data.put("MsgTag", StaticFunctions.getDateTime());
            data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
            data.put("ServiceID", tripItem.getServiceID().toString());
            data.put("ConfirmationNo", tripItem.getConfirmationNo());
            data.put("LATITUDE", AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0).toString());
            data.put("LONGITUDE", AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0).toString());
            data.put("PayType", tripItem.getPaymentMethod());
            data.put("Fare", Double.toString(fare));
            data.put("ExtraCharges", Double.toString(extra));
            data.put("Tip", Double.toString(tip));
            data.put("Total", Double.toString(total_fare));
            data.put("CreditCardNum", "");
            data.put("CardType", "");
            data.put("AuthCode", "");
            data.put("JobID", "");
            data.put("PaymentAmt", Double.toString(total_fare));
            data.put("PerformedBy", "");
            data.put("RequestCode", "");
            data.put("RequestID", "");
            data.put("ResponseType", "");
            data.put("TransID", "");
            data.put("TransType", "");
            data.put("UserID", StaticDeclarations.driver.getDriverNumber());
            data.put("CCGateWay", "");
            data.put("DeclineReason", "");
            data.put("ErrorMessage", "");
            data.put("TransactionDateTime", StaticFunctions.getDateTime());
            data.put("PromoCode", promoVal.getText().toString());
            data.put("Distance", String.valueOf(tripItem.getActualDistance()));
            data.put("PaidByCC", "");
            data.put("PromoAmount", Double.toString(promoDiscount));
            data.put("AppPromo", Double.toString(appDiscount));
            data.put("BookingFee", Double.toString(bookingFee));
            data.put("VehicleID", "");
            data.put("DriverID", "");
            data.put("PromotionalValue", "");
            data.put("cardProcessor", "");
            mhttpRequest.postHttp(StaticClasses.APIs.POST_PERFORM_PAYMENT, data, false, 0);
        } else {
            StaticFunctions.createSnackBar(coordinatorLayout, getString(R.string.payment_phone_permission), "DISMISS", Snackbar.LENGTH_LONG, false);
        }
    }
    //endregion

    //region Send Credit Card Payment Information to Server
    private void sendCreditCardPaymentMessageToServer() {

        try {
            // Sends the card result to the AVL service under code 14. Only the last four digits go
            // out, after twelve stars, when the number is longer than 11 characters; otherwise
            // just the stars.
            Map<String, String> data = new HashMap<>();
            Double lat = AppSharedPreferences.getDouble(getContext(),"GPSLAT",0.0);
            Double lon = AppSharedPreferences.getDouble(getContext(),"GPSLONG",0.0);
            data.put("MsgTag", StaticFunctions.getDateTime());
            data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
            data.put("LATITUDE", lat.toString());
            data.put("LONGITUDE", lon.toString());
            data.put("ServiceID", tripItem.getServiceID().toString());
            data.put("ConfirmationNo", tripItem.getConfirmationNo());
            data.put("PayType", tripItem.getPaymentMethod());
            // tempFare and tempExtras are added to fare, extras and total; they are "0" unless a
            // copay path set them.
            data.put("Fare", String.valueOf(fare + Float.parseFloat(tempFare)));
            data.put("ExtraCharges", String.valueOf(extra + Float.parseFloat(tempExtras)));
            data.put("Tip", String.valueOf(tip));
            // With fare 0, extras 2, tempFare "25.00" and total 2, this sends a Fare of 25.0 and a
            // Total of 27.0.
            data.put("Total", String.valueOf(total_fare + Float.parseFloat(tempFare) + Float.parseFloat(tempExtras)));
            data.put("CreditCardNum", "************" + (tripItem.getCreditCardNumber().length() > 11 ? tripItem.getCreditCardNumber().substring((tripItem.getCreditCardNumber().length() - 4)) : ""));
            data.put("CardType", tripItem.getCardType());
            data.put("JobID", "");
            data.put("PaymentAmt", Double.toString(total_fare));
            data.put("PerformedBy", "");
            data.put("RequestCode", "");
            data.put("RequestID", "");
            data.put("ResponseType", "");
            data.put("cardProcessor", tripItem.getCardProcessor());
            data.put("AuthCode", tripItem.getAuthCode());
            data.put("TransID", tripItem.getTransactionID());
            data.put("TransType", SlimCD_TransType);
            data.put("UserID", "");
            data.put("CCGateWay", "");
            data.put("DeclineReason", "");
            data.put("ErrorMessage", "");
            data.put("TransactionDateTime", StaticDeclarations.mrmsDateTimeFormat.format(new Date()));
            data.put("Distance", String.valueOf(tripItem.getActualDistance()));
            data.put("PaidByCC", "");
            data.put("AppPromo", Double.toString(appDiscount));
            data.put("BookingFee", Double.toString(bookingFee));
            data.put("VehicleID", StaticDeclarations.driver.getVehicleNumber());
            data.put("DriverID", StaticDeclarations.driver.getDriverNumber());
            data.put("putime", StaticDeclarations.mrmsDateTimeFormat.format(tripItem.getPUDateTime()));
            data.put("ActualPaymentAmount", ActualPaymentAmount);
            data.put("PromoCode", promoVal.getText().toString());
            // AppPromo is put twice, and the HashMap keeps this later value, the discount field's
            // formatted text.
            data.put("AppPromo", appDiscountVal.getText().toString());
            data.put("PromotionalValue", String.valueOf(promoDiscount));
            data.put("PromoAmount", "");

            Message msg = Message.obtain();
            msg.what = 14;
            msg.obj = data;
            avlMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    //endregion

    @Override
    public void passData(String transactionId, String cardNumber, String authCode) {
        // Receives a card result from the activity through the communicator registered in
        // onCreateView, reports it to the server and finishes the trip.
        tripItem.setTransactionID(transactionId);
        tripItem.setCreditCardNumber(cardNumber);
        tripItem.setAuthCode(authCode);
        sendCreditCardPaymentMessageToServer();
        paymentRecieved("CreditCard Payment Successful");
    }
}
