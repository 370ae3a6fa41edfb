/*
 * Holds one dispatched ride as a serializable set of fields and builds it from server JSON.
 * tripArrayFromJSon walks a "TripList" or "ManifestDetailsList" array, patches pickup coordinates
 * and odometer from a local store, and hands each object to fromJson. fromJson fills a new Trip,
 * updates the static softmeter registry, fare-rate table and extras list shared by every trip, and
 * merges the trip into the caller's list by ServiceID. Manifest trips enter the list as a linked
 * pickup node and drop-off node, while other trips enter as one combined node. Failures are sent
 * to the given ExceptionListener, or to the local exception log when it is null.
 */
package ralleren.driver.models;

import android.util.ArrayMap;

import ralleren.driver.CabDispatch;
import ralleren.driver.Softmeter;
import ralleren.driver.classes.ClassOfService;
import ralleren.driver.classes.ExtrasItem;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java serialization writes only instance state, so the static softmeter fields below are never
 * part of a serialized Trip, while dropNode is written along with the trip that holds it.
 */
public class Trip implements Serializable {

    /**
     * Left null by the no-arg constructor. fromJson sets it first, and both the list merge and the
     * softMeterTripList key depend on it.
     */
    Integer ServiceID;
    String PUPerson;
    String PickupPOIName;
    String DropPOIName;
    String PULocation;
    /**
     * fromJson replaces the server value "00000" with display text, so this is never the raw
     * sentinel after parsing.
     */
    String DOLocation;
    double ActualPickupLatitude;
    double ActualPickupLongitude;
    double ReqPickupLatitude;
    double ReqPickupLongitude;
    double ReqDropLatitude;
    double ReqDropLongitude;
    String OtherDetail;
    double Copay;
    String CallBackPhone;
    String TransactionID;
    String AuthCode;
    String JobID;
    String DeviceID;
    String RequestID;
    double EstimatedCost;
    String FundingSource;
    String PaymentMethod;
    String CardType;
    String preAuthAmount;
    String GatewayReferenceNo;
    String PickRemarks;
    String DropRemarks;
    String PickupApartmentNo;
    String DropoffApartmentNo;
    String CallType;
    /**
     * The boxed Boolean and Integer fields are set by the no-arg and field constructors and copied
     * by the copy constructor, so their getters do not return null for trips built those ways.
     */
    Boolean IsShuttleMode;
    Boolean IsTipApply;
    Boolean IsMaxTipInPercentage;
    double MaxTip;
    double TipAmount1;
    double TipAmount2;
    double TipAmount3;
    double TipAmount4;
    double ActualDistance;
    double ActualFare;
    double ActualExtras;
    double ActualTip;
    double ActualTotal;
    double MJMBalance;
    double ActualPayment;
    String CreditCardNumber;
    Integer RequestAffiliateID;
    Boolean IsWillCallRequest;
    String GateID;
    Boolean IsHoldAmount;
    Integer TripPayStatus;
    Integer TripListSynchronizationRequired;
    double PromotionAmount;
    String PromotionCode;
    Integer TipPercentage;
    String MARSRefID;
    String CCGateway;
    String customerPhoneForD2C;
    /**
     * Filled from the JSON key "bCopayAllowed" and read back through bCopayAllowed(), not through
     * a getter named after the field.
     */
    Boolean EnableOnlyCopayOnSD;
    Integer ClassOfServiceID;
    String AppointmentDateTime;
    String PickupDateTime;
    Integer NoOfPassengers;
    Integer NoOfWheelChairs;
    Integer dropPassengerCount;
    Integer CCAffiliateID;
    Integer Validity;
    String SharedKey;
    /**
     * The no-arg constructor does not set these seat maxima or PZONE/DZONE, so they stay null
     * until fromJson or a setter fills them.
     */
    Integer MaxAmbulatorySeats;
    Integer MaxWheelChairSeats;
    String PZONE;
    String DZONE;
    /**
     * Start at zero. fromJson requires both JSON keys, and tripArrayFromJSon may swap the pickup
     * value for one stored on the device before parsing.
     */
    double PUOdometer = 0, DOOdometer = 0;

    /**
     * fromJson starts this at PUDateTime and may then align it with another list entry that has
     * the same MFST.
     */
    Date manifestStartTime;
    /**
     * For a manifest pickup node this is its drop-off copy, and the list holds that same object,
     * so a change made through either reference shows in both.
     */
    Trip dropNode;
    /**
     * "PU" or "DO" for the two manifest nodes, "PU\nDO" for a combined non-manifest trip from
     * fromJson, and "" from the constructors.
     */
    String nodeType;
    /**
     * Used as the node's own time: PUDateTime for pickup and combined nodes, DODateTime for a
     * drop-off node.
     */
    Date nodeTime;
    Boolean AlreadyChecked;
    /**
     * Compared by fromJson with StaticClasses.TripStatus names to choose softmeter setup or
     * teardown and whether to play the trip sound.
     */
    String TripRequestStatus;
    String ConfirmationNo;
    String EstimatedDistance;
    /**
     * fromJson keeps the server value only when it is longer than one character, otherwise "".
     * That length test is what sends a trip down the manifest branch.
     */
    String MFST;
    Date PUDateTime;
    Date DODateTime;
    String CreditCardExpiry;
    String creditCardTrackII;
    Boolean isInProcess;
    String cardProcessor;
    /**
     * Public and not copied by the copy constructor, so a copy or drop node keeps these
     * initializer values no matter what the source held.
     */
    public boolean chargeFlatFare = false;
    /**
     * Each fee stays 0.0 unless its key is present in the trip JSON.
     */
    public double airportFee=0.0,dispatchFee=0.0,snowEmergency=0.0,tollAmount=0.0;
    /**
     * One meter shared by all trips. Each qualifying fromJson call points it at that trip's meter,
     * so after a list is parsed it refers to the last active trip that carried FareJson.
     */
    public static Softmeter softmeter = null;

    /**
     * Keyed by ServiceID as a string, for example 1234 becomes "1234". Entries are added for
     * active trips with FareJson and removed, with the map locked, when a trip reaches NOSHOW,
     * CANCELLED or DROPPED.
     */
    public static Map<String, Softmeter> softMeterTripList = new ArrayMap<>();
    double BookingFee;
    String JobNumber;
    double AppPromo;
    /**
     * Static values shared by all trips. This class never reads or writes them.
     */
    public static double Distance = 0, tripTotalTime = 0;
    public static String MeterFare = "0.00", flatFare_softMeter = "5.00";
    /**
     * Keyed by String.valueOf(TieredRange), so 5.0 becomes "5.0". Keys sort as strings, so "10.0"
     * comes before "5.0". Entries are overwritten per key and never cleared here, so tiers from
     * earlier trips remain.
     */
    public static TreeMap<String, ClassOfService> softMeterClassOfServiceRates = new TreeMap<String, ClassOfService>();


    /**
     * Fills every string with "" and every number with zero, except SharedKey "1", JobNumber "0"
     * and status "ACCEPTED". ServiceID, ConfirmationNo, MFST, the zones, the dates and the seat
     * maxima are left null.
     */
    public Trip() {
        // The assignment to "" a few lines below replaces this value, so a trip built here starts
        // with nodeType "".
        nodeType = "PU\nDO";
        CallType = "";
        EstimatedDistance = "0";
        nodeType = "";
        TripRequestStatus = "ACCEPTED";
        IsWillCallRequest = false;
        CreditCardExpiry = "";
        creditCardTrackII = "";
        cardProcessor = "";
        dropNode = null;
        AlreadyChecked = false;
        isInProcess = false;
        dropPassengerCount = 0;
        PUPerson = "";
        PickupPOIName = "";
        DropPOIName = "";
        PULocation = "";
        DOLocation = "";
        ActualPickupLatitude = 0;
        ActualPickupLongitude = 0;
        ReqPickupLatitude = 0;
        ReqPickupLongitude = 0;
        ReqDropLatitude = 0;
        ReqDropLongitude = 0;
        OtherDetail = "";
        Copay = 0;
        CallBackPhone = "";
        TransactionID = "";
        AuthCode = "";
        JobID = "";
        DeviceID = "";
        RequestID = "";
        EstimatedCost = 0;
        FundingSource = "";
        PaymentMethod = "";
        CardType = "";
        preAuthAmount = "";
        GatewayReferenceNo = "";
        PickRemarks = "";
        DropRemarks = "";
        PickupApartmentNo = "";
        DropoffApartmentNo = "";
        IsShuttleMode = false;
        IsTipApply = false;
        IsMaxTipInPercentage = false;
        MaxTip = 0;
        TipAmount1 = 0;
        TipAmount2 = 0;
        TipAmount3 = 0;
        TipAmount4 = 0;
        ActualDistance = 0;
        ActualFare = 0;
        ActualExtras = 0;
        ActualTip = 0;
        ActualTotal = 0;
        MJMBalance = 0;
        ActualPayment = 0;
        CreditCardNumber = "";
        RequestAffiliateID = 0;
        GateID = "";
        IsHoldAmount = false;
        TripPayStatus = 0;
        TripListSynchronizationRequired = 0;
        PromotionAmount = 0;
        PromotionCode = "";
        TipPercentage = 0;
        MARSRefID = "";
        CCGateway = "";
        customerPhoneForD2C = "";
        EnableOnlyCopayOnSD = false;
        ClassOfServiceID = 0;
        AppointmentDateTime = "";
        PickupDateTime = "";
        NoOfPassengers = 0;
        NoOfWheelChairs = 0;
        dropPassengerCount=0;
        CCAffiliateID = 0;
        Validity = 0;
        SharedKey = "1";
        CreditCardExpiry = "";
        creditCardTrackII = "";
        cardProcessor = "";
        BookingFee = 0;
        AppPromo = 0;
        JobNumber = "0";
        isInProcess = false;
    }

    /**
     * Shallow copy: strings, dates and dropNode are shared by reference. ActualPickupLatitude and
     * ActualPickupLongitude stay 0, dropPassengerCount is reset, and the public fee fields keep
     * their initializers. fromJson relies on this constructor to make the drop-off node.
     */
    public Trip(Trip other) {
        ServiceID = other.ServiceID;
        PUPerson = other.PUPerson;
        PickupPOIName = other.PickupPOIName;
        DropPOIName = other.DropPOIName;
        PULocation = other.PULocation;
        DOLocation = other.DOLocation;
        ReqPickupLatitude = other.ReqPickupLatitude;
        ReqPickupLongitude = other.ReqPickupLongitude;
        ReqDropLatitude = other.ReqDropLatitude;
        ReqDropLongitude = other.ReqDropLongitude;
        PZONE = other.PZONE;
        DZONE = other.DZONE;
        OtherDetail = other.OtherDetail;
        Copay = other.Copay;
        TripRequestStatus = other.TripRequestStatus;
        ConfirmationNo = other.ConfirmationNo;
        CallBackPhone = other.CallBackPhone;
        EstimatedDistance = other.EstimatedDistance;
        MFST = other.MFST;
        TransactionID = other.TransactionID;
        AuthCode = other.AuthCode;
        JobID = other.JobID;
        DeviceID = other.DeviceID;
        RequestID = other.RequestID;
        EstimatedCost = other.EstimatedCost;
        FundingSource = other.FundingSource;
        PaymentMethod = other.PaymentMethod;
        CardType = other.CardType;
        preAuthAmount = other.preAuthAmount;
        GatewayReferenceNo = other.GatewayReferenceNo;
        PickRemarks = other.PickRemarks;
        DropRemarks = other.DropRemarks;
        PickupApartmentNo = other.PickupApartmentNo;
        DropoffApartmentNo = other.DropoffApartmentNo;
        CallType = other.CallType;
        IsShuttleMode = other.IsShuttleMode;
        IsTipApply = other.IsTipApply;
        IsMaxTipInPercentage = other.IsMaxTipInPercentage;
        MaxTip = other.MaxTip;
        TipAmount1 = other.TipAmount1;
        TipAmount2 = other.TipAmount2;
        TipAmount3 = other.TipAmount3;
        TipAmount4 = other.TipAmount4;
        ActualDistance = other.ActualDistance;
        ActualFare = other.ActualFare;
        ActualExtras = other.ActualExtras;
        ActualTip = other.ActualTip;
        ActualTotal = other.ActualTotal;
        MJMBalance = other.MJMBalance;
        ActualPayment = other.ActualPayment;
        CreditCardNumber = other.CreditCardNumber;
        RequestAffiliateID = other.RequestAffiliateID;
        GateID = other.GateID;
        IsHoldAmount = other.IsHoldAmount;
        TripPayStatus = other.TripPayStatus;
        TripListSynchronizationRequired = other.TripListSynchronizationRequired;
        PromotionAmount = other.PromotionAmount;
        PromotionCode = other.PromotionCode;
        TipPercentage = other.TipPercentage;
        IsWillCallRequest = other.IsWillCallRequest;
        MARSRefID = other.MARSRefID;
        CCGateway = other.CCGateway;
        customerPhoneForD2C = other.customerPhoneForD2C;
        EnableOnlyCopayOnSD = other.EnableOnlyCopayOnSD;
        ClassOfServiceID = other.ClassOfServiceID;
        AppointmentDateTime = other.AppointmentDateTime;
        PickupDateTime = other.PickupDateTime;
        PUDateTime = other.PUDateTime;
        DODateTime = other.DODateTime;
        NoOfPassengers = other.NoOfPassengers;
        NoOfWheelChairs = other.NoOfWheelChairs;
        MaxAmbulatorySeats = other.MaxAmbulatorySeats;
        MaxWheelChairSeats = other.MaxWheelChairSeats;
        CCAffiliateID = other.CCAffiliateID;
        Validity = other.Validity;
        SharedKey = other.SharedKey;
        PUOdometer = other.PUOdometer;
        DOOdometer = other.DOOdometer;
        manifestStartTime = other.manifestStartTime;
        // When fromJson makes the drop-off copy, the source's dropNode is still null, so the new
        // drop node has no dropNode of its own.
        dropNode = other.dropNode;
        nodeType = other.nodeType;
        nodeTime = other.nodeTime;
        AlreadyChecked = other.AlreadyChecked;
        // Reset, not copied, so a copy always starts with no dropped passengers counted.
        dropPassengerCount = 0;
        CreditCardExpiry = other.CreditCardExpiry;
        creditCardTrackII = other.creditCardTrackII;
        isInProcess = other.isInProcess;
        cardProcessor = other.cardProcessor;
        BookingFee = other.BookingFee;
        AppPromo = other.AppPromo;
        JobNumber = other.JobNumber;
    }

    /**
     * Builds a schedule-only trip from the given identifiers. The pickup time serves as nodeTime
     * and DODateTime, and every other field gets the same defaults as the no-arg constructor.
     */
    public Trip(String confirmationNumber, Integer number, String mfst, Date puDateTime, String pzone, String dzone, Integer maxAmbulatorySeats, Integer maxWheelChairSeats) {
        ConfirmationNo = confirmationNumber;
        ServiceID = number;
        MFST = mfst;
        PUDateTime = puDateTime;
        PZONE = pzone;
        DZONE = dzone;
        CallType = "";
        EstimatedDistance = "0";
        nodeType = "";
        // Without a separate drop-off time, the node time and drop-off time both fall back to the
        // pickup time.
        nodeTime = puDateTime;
        TripRequestStatus = "ACCEPTED";
        DODateTime = puDateTime;
        IsWillCallRequest = false;
        MaxAmbulatorySeats = maxAmbulatorySeats;
        MaxWheelChairSeats = maxWheelChairSeats;
        PUPerson = "";
        PickupPOIName = "";
        DropPOIName = "";
        PULocation = "";
        DOLocation = "";
        ActualPickupLatitude = 0;
        ActualPickupLongitude = 0;
        ReqPickupLatitude = 0;
        ReqPickupLongitude = 0;
        ReqDropLatitude = 0;
        ReqDropLongitude = 0;
        OtherDetail = "";
        Copay = 0;
        CallBackPhone = "";
        TransactionID = "";
        AuthCode = "";
        JobID = "";
        DeviceID = "";
        RequestID = "";
        EstimatedCost = 0;
        FundingSource = "";
        PaymentMethod = "";
        CardType = "";
        preAuthAmount = "";
        GatewayReferenceNo = "";
        PickRemarks = "";
        DropRemarks = "";
        PickupApartmentNo = "";
        DropoffApartmentNo = "";
        IsShuttleMode = false;
        IsTipApply = false;
        IsMaxTipInPercentage = false;
        MaxTip = 0;
        TipAmount1 = 0;
        TipAmount2 = 0;
        TipAmount3 = 0;
        TipAmount4 = 0;
        ActualDistance = 0;
        ActualFare = 0;
        ActualExtras = 0;
        ActualTip = 0;
        ActualTotal = 0;
        MJMBalance = 0;
        ActualPayment = 0;
        CreditCardNumber = "";
        RequestAffiliateID = 0;
        GateID = "";
        IsHoldAmount = false;
        TripPayStatus = 0;
        TripListSynchronizationRequired = 0;
        PromotionAmount = 0;
        PromotionCode = "";
        TipPercentage = 0;
        MARSRefID = "";
        CCGateway = "";
        customerPhoneForD2C = "";
        EnableOnlyCopayOnSD = false;
        ClassOfServiceID = 0;
        AppointmentDateTime = "";
        PickupDateTime = "";
        NoOfPassengers = 0;
        NoOfWheelChairs = 0;
        dropPassengerCount=0;
        CCAffiliateID = 0;
        Validity = 0;
        SharedKey = "1";
        CreditCardExpiry = "";
        creditCardTrackII = "";
        cardProcessor = "";
        BookingFee = 0;
        AppPromo = 0;
        JobNumber = "0";
        isInProcess = false;
    }

    /**
     * Required keys are read with getX and throw on absence or a wrong type, which ends parsing in
     * the outer catch with a partly filled trip that is returned but not merged. Optional keys are
     * guarded with has(). The extras, fee and softmeter step sits in its own try, so a failure
     * there does not stop the trip from being merged.
     */
    public static Trip fromJson(JSONObject jsonTrip, ExceptionListener exceptionListener, ArrayList<Trip> tripArrayList) {

        Trip newTrip = new Trip();

        try {
            // Marks a combined node that holds both pickup and drop-off. The manifest branch below
            // overwrites this with "PU" and "DO".
            newTrip.nodeType = "PU\nDO";
            newTrip.setServiceID(jsonTrip.getInt("ServiceID"));
            newTrip.setPUPerson(jsonTrip.getString("PUPerson"));
            newTrip.setPickupPOIName(jsonTrip.getString("PUPOI"));
            newTrip.setDropPOIName(jsonTrip.getString("DOPOI"));
            newTrip.setPULocation(jsonTrip.getString("PUAddr"));
            newTrip.setDOLocation(jsonTrip.getString("DOAddr"));
            // "00000" is the server's marker for an unknown drop-off address and is replaced by
            // text shown to the driver.
            if (newTrip.getDOLocation().equals("00000")) {
                newTrip.setDOLocation("Driver will tell Drop Off Location");
            }
            newTrip.setReqPickupLatitude(jsonTrip.getDouble("PULat"));
            newTrip.setReqPickupLongitude(jsonTrip.getDouble("PULong"));
            newTrip.setReqDropLatitude(jsonTrip.getDouble("DOLat"));
            newTrip.setReqDropLongitude(jsonTrip.getDouble("DOLong"));
            newTrip.setPZONE(jsonTrip.getString("PZONE"));
            newTrip.setDZONE(jsonTrip.getString("DZONE"));
            // Kept as raw strings here and parsed into Date values only near the end, after the
            // optional sections.
            String SchedulePUDateTime = jsonTrip.getString("SchPUTime");
            String ScheduleDODateTime = jsonTrip.getString("SchDOTime");
            newTrip.setSharedKey(jsonTrip.getString("SharedKey"));
            newTrip.setOtherDetail(jsonTrip.getString("OtherDtl"));
            // Copay is read as a double, cents included.
            newTrip.setCopay(jsonTrip.getDouble("Copay"));
            newTrip.setTripRequestStatus(jsonTrip.getString("TripStatus"));
            newTrip.setConfirmationNo(jsonTrip.getString("ConfNo"));
            newTrip.setCallBackPhone(jsonTrip.getString("CallBackPh"));
            newTrip.setEstimatedDistance(jsonTrip.getString("EstDist"));
            // A value of one character or fewer, such as "0", is stored as "" so the trip is
            // treated as non-manifest.
            newTrip.setMFST((jsonTrip.getString("MFST").length() > 1) ? jsonTrip.getString("MFST") : "");
            newTrip.setTransactionID(jsonTrip.getString("TransID"));
            newTrip.setAuthCode(jsonTrip.getString("AuthCode"));
            newTrip.setJobID(jsonTrip.getString("JobID"));
            newTrip.setDeviceID(jsonTrip.getString("DevID"));
            newTrip.setRequestID(jsonTrip.getString("ReqID"));
            newTrip.setEstimatedCost(jsonTrip.getDouble("EstCost"));
            newTrip.setFundingSource(jsonTrip.getString("FS"));
            newTrip.setPaymentMethod(jsonTrip.getString("PayMethod"));
            newTrip.setCardType(jsonTrip.getString("CardType"));
            // Kept as the server's string and not parsed into a number.
            newTrip.setPreAuthAmount(jsonTrip.getString("PaymentAmt"));
            newTrip.setGatewayReferenceNo(jsonTrip.getString("GatewayRefNo"));
            newTrip.setPickRemarks(jsonTrip.getString("PURemarks"));
            newTrip.setDropRemarks(jsonTrip.getString("DORemarks"));
            newTrip.setPickupApartmentNo(jsonTrip.getString("PUApartmentNo"));
            newTrip.setDropoffApartmentNo(jsonTrip.getString("DOApartmentNo"));
            newTrip.setCallType(jsonTrip.getString("CallType"));
            newTrip.setShuttleMode(jsonTrip.getBoolean("bIsShuttle"));
            newTrip.setTipApply(jsonTrip.getBoolean("IsTipApply"));
            newTrip.setMaxTipInPercentage(jsonTrip.getBoolean("IsMaxTipInPercent"));
            newTrip.setMaxTip(jsonTrip.getDouble("MaxTip"));
            newTrip.setTipAmount1(jsonTrip.getDouble("Tip1"));
            newTrip.setTipAmount2(jsonTrip.getDouble("Tip2"));
            newTrip.setTipAmount3(jsonTrip.getDouble("Tip3"));
            newTrip.setTipAmount4(jsonTrip.getDouble("Tip4"));
            newTrip.setActualDistance(jsonTrip.getDouble("ActualDist"));
            newTrip.setActualFare(jsonTrip.getDouble("ActualFare"));
            newTrip.setActualExtras(jsonTrip.getDouble("ActualExtras"));
            newTrip.setActualTip(jsonTrip.getDouble("ActualTip"));
            newTrip.setActualTotal(jsonTrip.getDouble("ActualTotal"));
            newTrip.setMJMBalance(jsonTrip.getDouble("MJMBalance"));
            newTrip.setActualPayment(jsonTrip.getDouble("ActualPayment"));
            newTrip.setCreditCardNumber(jsonTrip.getString("CCNumber"));
            newTrip.setRequestAffiliateID(jsonTrip.getInt("AffID"));
            newTrip.setGateID(jsonTrip.getString("GateID"));
            newTrip.setHoldAmount(jsonTrip.getBoolean("bHoldAmount"));
            newTrip.setTripPayStatus(jsonTrip.getInt("PayStatus"));
            // An int flag taken from "bSyncTripList", kept as an Integer and not converted to a
            // Boolean.
            newTrip.setTripListSynchronizationRequired(jsonTrip.getInt("bSyncTripList"));
            newTrip.setPromotionAmount(jsonTrip.getDouble("PromoAmount"));
            newTrip.setPromotionCode(jsonTrip.getString("PromoCode"));
            newTrip.setTipPercentage(jsonTrip.getInt("TipPercent"));
            newTrip.setWillCallRequest(jsonTrip.getBoolean("IsWillCallRequest"));
            newTrip.setMARSRefID(jsonTrip.getString("MARSRefID"));
            newTrip.setCCGateway(jsonTrip.getString("CCGateway"));
            newTrip.setCustomerPhoneForD2C(jsonTrip.getString("Phone"));
            newTrip.setCopayAllowed(jsonTrip.getBoolean("bCopayAllowed"));
            newTrip.setClassOfServiceID(jsonTrip.getInt("COSID"));
            newTrip.setAppointmentDateTime(jsonTrip.getString("AptTime"));
            newTrip.setPickupDateTime(jsonTrip.getString("PUTime"));
            newTrip.setNoOfPassengers(jsonTrip.getInt("Amb"));
            newTrip.setNoOfWheelChairs(jsonTrip.getInt("WC"));
            newTrip.setMaxAmbulatorySeats(jsonTrip.getInt("MaxAmb"));
            newTrip.setMaxWheelChairSeats(jsonTrip.getInt("MaxWheel"));
            newTrip.setCCAffiliateID(jsonTrip.getInt("CCAffID"));

            // Errors from here down to its catch are printed and ignored, so the trip is still
            // merged. Any remaining steps inside the block are skipped.
            try {

                if (jsonTrip.has("ExtrasList")) {
                    // The extras list is global, so each trip that carries ExtrasList replaces the
                    // whole list, and the last such trip parsed wins.
                    StaticDeclarations.extrasItems.clear();

                    JSONArray extras = jsonTrip.getJSONArray("ExtrasList");
                    for (int i = 0; i < extras.length(); i++) {
                        JSONObject extra_item = extras.getJSONObject(i);
                        // The rate arrives as a string. A non-numeric rate throws
                        // NumberFormatException into the catch below, leaving the list partly
                        // filled and skipping the fee and softmeter steps for this trip.
                        ExtrasItem extra = new ExtrasItem(extra_item.getString("item"), Float.parseFloat(extra_item.getString("rate")));
                        StaticDeclarations.extrasItems.add(extra);
                    }
                }

                // Absent keys leave the field at its 0.0 initializer.
                if (jsonTrip.has("AirportFee")) {
                    newTrip.airportFee = jsonTrip.getDouble("AirportFee");
                }

                if (jsonTrip.has("DispatchFee")) {
                    newTrip.dispatchFee = jsonTrip.getDouble("DispatchFee");
                }

                if (jsonTrip.has("SnowEmergencyFee")) {
                    newTrip.snowEmergency = jsonTrip.getDouble("SnowEmergencyFee");
                }

                if (jsonTrip.has("TollFee")) {
                    // Guarded on its own, so a bad TollFee loses only the toll and does not skip
                    // the softmeter step after it.
                    try {
                        newTrip.tollAmount = jsonTrip.getDouble("TollFee");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // A non-empty local setting decides alone, case-insensitively: "TRUE" enables the
                // meter, and "no" disables it whatever the handshake says. Only an empty local
                // setting falls back to the handshake's general settings.
                if(!StaticDeclarations.SoftmeterAutoStartup.isEmpty()?StaticDeclarations.SoftmeterAutoStartup.equalsIgnoreCase("true"):StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup()) {
                    // Meters are kept only for trips still in progress. NOSHOW, CANCELLED and
                    // DROPPED trips go to the teardown branch.
                    if (!newTrip.getTripRequestStatus().equals(StaticClasses.TripStatus.NOSHOW.toString()) && !newTrip.getTripRequestStatus().equals(StaticClasses.TripStatus.CANCELLED.toString()) && !newTrip.getTripRequestStatus().equals(StaticClasses.TripStatus.DROPPED.toString())) {
                        if (jsonTrip.has("FareJson")) {
                            // FareJson holds an array encoded as a string, so it is parsed a
                            // second time. Each element must have every listed key, or getDouble
                            // throws.
                            JSONArray jsonArray = new JSONArray(jsonTrip.getString("FareJson"));

                            for (int i = 0; i < jsonArray.length(); i++) {
                                ClassOfService classOfService = new ClassOfService();
                                classOfService._APF = jsonArray.getJSONObject(i).getDouble("APF");
                                classOfService._PUM = jsonArray.getJSONObject(i).getDouble("PUM");
                                classOfService._PUT = jsonArray.getJSONObject(i).getDouble("PUT");
                                classOfService._ADU = jsonArray.getJSONObject(i).getDouble("ADU");
                                classOfService._ADC = jsonArray.getJSONObject(i).getDouble("ADC");
                                classOfService._ATU = jsonArray.getJSONObject(i).getDouble("ATU");
                                classOfService._ATC = jsonArray.getJSONObject(i).getDouble("ATC");
                                classOfService._AST = jsonArray.getJSONObject(i).getDouble("AST");
                                classOfService._APC = jsonArray.getJSONObject(i).getDouble("APC");
                                classOfService._CPC = jsonArray.getJSONObject(i).getDouble("CPC");
                                classOfService._InitialExtra = jsonArray.getJSONObject(i).getDouble("InitialExtra");
                                classOfService._ExtrasJump = jsonArray.getJSONObject(i).getDouble("ExtrasJump");
                                classOfService._TieredRange = jsonArray.getJSONObject(i).getDouble("TieredRange");

                                // Two tiers with the same TieredRange map to one key, and the
                                // later one wins.
                                softMeterClassOfServiceRates.put(String.valueOf(classOfService._TieredRange), classOfService);
                            }


                            // Reusing the existing meter keeps its accumulated time, distance and
                            // fare when the same trip is parsed again on a later refresh.
                            if (softMeterTripList.containsKey(newTrip.getServiceID().toString())) {
                                softmeter = softMeterTripList.get(String.valueOf(newTrip.getServiceID()));
                            } else {
                                softmeter = new Softmeter(newTrip.getServiceID());
                                softMeterTripList.put(newTrip.getServiceID().toString(), softmeter);
                                // A new meter is persisted unless some stored value equals the
                                // ServiceID as a Double. For example, 1234 is compared as 1234.0.
                                Map<String, Double> softMeterMap = StaticDeclarations.softMeterDataBaseHandler.getSoftMeterData(newTrip.getServiceID());

                                if (!softMeterMap.containsValue(Double.valueOf(newTrip.getServiceID()))) {
                                    StaticDeclarations.softMeterDataBaseHandler.addSoftMeterData(newTrip.getServiceID(), softmeter.K, softmeter.tripTotalTime, softmeter.tripTotalDistance, softmeter.acccumDeltaT, softmeter.accumDeltaD, softmeter.fare);
                                }
                            }
                        }
                    } else {
                        // Removes both the stored meter row and the in-memory entry, with the map
                        // locked, so the meter ends with the trip.
                        if (softMeterTripList.containsKey(String.valueOf(newTrip.getServiceID()))) {
                            synchronized (softMeterTripList) {
                                StaticDeclarations.softMeterDataBaseHandler.deleteSoftmeterData(newTrip.getServiceID());
                                softMeterTripList.remove(String.valueOf(newTrip.getServiceID()));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Softmeter or extras failures end here and do not reach the exception listener.
                e.printStackTrace();
            }
            // With a GateID longer than one character, a CCAffiliateID of -1 falls back to the
            // request affiliate. For example, GateID "G12", CCAffID -1 and AffID 17 give
            // CCAffiliateID 17.
            if (newTrip.getGateID().length() > 1) {
                if (newTrip.getCCAffiliateID() == -1) {
                    newTrip.setCCAffiliateID(newTrip.getRequestAffiliateID());
                }
            }

            // An absent JobNumber becomes "", not the constructor's "0".
            if (jsonTrip.has("JobNumber")) {
                newTrip.setJobNumber(jsonTrip.getString("JobNumber"));
            } else {
                newTrip.setJobNumber("");
            }

            if (jsonTrip.has("AppPromo")) {
                newTrip.setAppPromo(jsonTrip.getDouble("AppPromo"));
            } else {
                newTrip.setAppPromo(0.0);
            }

            if (jsonTrip.has("BookingFee")) {
                newTrip.setBookingFee(jsonTrip.getDouble("BookingFee"));
            } else {
                newTrip.setBookingFee(0.0);
            }

            // Validity and both odometers are required, and they are read after the softmeter
            // step. A missing key here fails the trip after the meter state has already changed.
            newTrip.setValidity(jsonTrip.getInt("Validity"));

            newTrip.setPUOdometer(jsonTrip.getDouble("PUOdometer"));
            newTrip.setDOOdometer(jsonTrip.getDouble("DOOdometer"));


            // An empty schedule time is replaced by a fixed fallback string, so PUDateTime is
            // never null after success. An unparseable time throws into the outer catch.
            if (!SchedulePUDateTime.equalsIgnoreCase("")) {
                newTrip.PUDateTime = StaticDeclarations.mrmsDateTimeFormat.parse(SchedulePUDateTime);
            } else {
                newTrip.PUDateTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
            }
            if (!ScheduleDODateTime.equalsIgnoreCase("")) {
                newTrip.DODateTime = StaticDeclarations.mrmsDateTimeFormat.parse(ScheduleDODateTime);
            } else {
                newTrip.DODateTime = StaticDeclarations.mrmsDateTimeFormat.parse("000001 01011900");
            }

            // Both start at the pickup time. The manifest loop may move manifestStartTime, and the
            // drop node's nodeTime is set separately.
            newTrip.manifestStartTime = newTrip.PUDateTime;
            newTrip.nodeTime = newTrip.PUDateTime;

            // With a null list the trip is only parsed, and no merge or sound happens.
            if (tripArrayList != null) {
                if (newTrip.getMFST().length() > 1) {
                    // Manifest trips share the earliest start time and are split into a pickup and a drop-off node
                    for (Trip t : tripArrayList) {
                        // Trace: an existing same-MFST entry at 09:00 and a new trip at 08:30 move
                        // the entry to 08:30, and the loop goes on. A new trip at 10:00 takes
                        // 09:00 from the first match and stops looking.
                        if (t.getMFST().equalsIgnoreCase(newTrip.getMFST())) {
                            if (newTrip.manifestStartTime.before(t.manifestStartTime)) {
                                t.manifestStartTime = newTrip.manifestStartTime;
                            } else {
                                newTrip.manifestStartTime = t.manifestStartTime;
                                break;
                            }
                        }
                    }
                    // Made after manifestStartTime is settled, so both nodes carry the same start
                    // time.
                    newTrip.dropNode = new Trip(newTrip);
                    newTrip.nodeType = "PU";
                    newTrip.dropNode.nodeType = "DO";
                    // The drop-off node is timed by the scheduled drop-off, which may be the
                    // fallback date.
                    newTrip.dropNode.nodeTime = newTrip.DODateTime;
                    Boolean isFound = false;
                    // Entries with the same ServiceID are replaced in place: a "PU" slot gets the
                    // new pickup node, and a "DO" slot gets the new drop node. Only a drop-node
                    // match sets isFound.
                    for (int i = 0; i < tripArrayList.size(); i++) {
                        Trip trip = tripArrayList.get(i);
                        if (newTrip.getServiceID().equals(trip.getServiceID())) {
                            if (trip.nodeType.equals("PU")) {
                                tripArrayList.set(i, newTrip);

                            } else if (trip.nodeType.equals("DO")) {
                                tripArrayList.set(i, newTrip.dropNode);
                                isFound = true;
                            }
                        }
                    }
                    // The trip sound plays when a drop node was replaced or the status is
                    // DISPATCHED. Only in the other case are both nodes appended, pickup first.
                    if (isFound || newTrip.TripRequestStatus.equalsIgnoreCase(StaticClasses.TripStatus.DISPATCHED.toString())) {
                        StaticDeclarations.soundPool.play(StaticDeclarations.tripSound, 1, 1, 0, 0, 1);
                    } else {
                        tripArrayList.add(newTrip);
                        tripArrayList.add(newTrip.dropNode);
                    }
                } else {
                    // Every entry with this ServiceID is replaced by the single combined node, and
                    // any match counts as found.
                    Boolean isFound = false;
                    for (int i = 0; i < tripArrayList.size(); i++) {
                        Trip trip = tripArrayList.get(i);
                        if (newTrip.getServiceID().equals(trip.getServiceID())) {
                            tripArrayList.set(i, newTrip);
                            isFound = true;
                        }
                    }
                    // As in the manifest branch, a match or DISPATCHED status plays the sound, and
                    // the trip is appended only when neither holds.
                    if (isFound || newTrip.TripRequestStatus.equalsIgnoreCase(StaticClasses.TripStatus.DISPATCHED.toString())) {
                        StaticDeclarations.soundPool.play(StaticDeclarations.tripSound, 1, 1, 0, 0, 1);
                    } else {
                        tripArrayList.add(newTrip);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged, and the partly filled trip is still returned below.
            String exception = "[Exception in Trip:fromJson] \n[" + e.getLocalizedMessage() + "]";
            if (exceptionListener == null) {
                LocalExceptions exceptions = new LocalExceptions();
                // With no listener, the failure goes to the local exception log using the
                // application context.
                exceptions.LogException(CabDispatch.getContext(), exception, false);
            } else {
                exceptionListener.callBackExceptionListener(exception, false);
            }
            e.printStackTrace();
        }

        // Returned whether or not it was merged or fully parsed, so a caller cannot tell success
        // from the result alone.
        return newTrip;
    }

    /**
     * "TripList" is a full refresh that empties the list first, while "ManifestDetailsList" merges
     * into the existing list. TripList is checked first, and an object with neither key changes
     * nothing.
     */
    public static void tripArrayFromJSon(JSONObject object, ExceptionListener exceptionListener, ArrayList<Trip> tripArrayList) {

        try {
            JSONArray tripList = null;
            if (object.has("TripList")) {
                tripList = object.getJSONArray("TripList");
                tripArrayList.clear();
            } else if (object.has("ManifestDetailsList")) {
                tripList = object.getJSONArray("ManifestDetailsList");
            }

            if (tripList != null) {
                for (int i = 0; i < tripList.length(); i++) {
                    JSONObject jsonTrip = tripList.getJSONObject(i);
                    // Only objects with a PUOdometer key get local patching. Missing TripStatus or
                    // ServiceID throws here and abandons the rest of the array.
                    if (jsonTrip.has("PUOdometer")) {
                        if (!jsonTrip.getString("TripStatus").equalsIgnoreCase(StaticClasses.TripStatus.CANCELLED.toString()) && !jsonTrip.getString("TripStatus").equalsIgnoreCase(StaticClasses.TripStatus.DROPPED.toString()) && !jsonTrip.getString("TripStatus").equalsIgnoreCase(StaticClasses.TripStatus.NOSHOW.toString())) {
                            // For an active trip, pickup coordinates and odometer saved on the
                            // device replace the server's values before parsing, but only when a
                            // saved PU_LAT exists.
                            Map<String, Double> pudata = StaticDeclarations.dbHandler.getPUData(jsonTrip.getInt("ServiceID"));
                            if (pudata.containsKey("PU_LAT")) {
                                jsonTrip.put("PULat", pudata.get("PU_LAT"));
                                jsonTrip.put("PULong", pudata.get("PU_LONG"));
                                jsonTrip.put("PUOdometer", pudata.get("PU_ODO_METER"));
                            }
                        } else {
                            // Finished trips have their saved pickup data removed so it is not
                            // applied again.
                            StaticDeclarations.dbHandler.deletePUData(jsonTrip.getInt("ServiceID"));
                        }
                    }
                    // fromJson handles its own errors, so one bad trip does not stop the loop. The
                    // returned trip is not used here because fromJson merges it into the list.
                    fromJson(jsonTrip, exceptionListener, tripArrayList);
                }
            }
        } catch (Exception e) {
            // Reported in the same form and with the same prefix as failures inside fromJson.
            String exception = "[Exception in Trip:fromJson] \n[" + e.getLocalizedMessage() + "]";
            if (exceptionListener == null) {
                LocalExceptions exceptions = new LocalExceptions();
                exceptions.LogException(CabDispatch.getContext(), exception, false);
            } else {
                exceptionListener.callBackExceptionListener(exception, false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Null only for a trip built by the no-arg constructor and never given an ID.
     */
    public Integer getServiceID() {
        return ServiceID;
    }

    public void setServiceID(Integer serviceID) {
        ServiceID = serviceID;
    }

    public String getPUPerson() {
        return PUPerson;
    }

    public void setPUPerson(String PUPerson) {
        this.PUPerson = PUPerson;
    }

    public String getPickupPOIName() {
        return PickupPOIName;
    }

    public void setPickupPOIName(String pickupPOIName) {
        PickupPOIName = pickupPOIName;
    }

    public String getDropPOIName() {
        return DropPOIName;
    }

    public void setDropPOIName(String dropPOIName) {
        DropPOIName = dropPOIName;
    }

    public String getPULocation() {
        return PULocation;
    }

    public void setPULocation(String PULocation) {
        this.PULocation = PULocation;
    }

    public String getDOLocation() {
        return DOLocation;
    }

    public void setDOLocation(String DOLocation) {
        this.DOLocation = DOLocation;
    }

    public double getReqPickupLatitude() {
        return ReqPickupLatitude;
    }

    /**
     * The coordinate and amount setters take a boxed Double and unbox it into a primitive field,
     * so passing null throws NullPointerException.
     */
    public void setReqPickupLatitude(Double reqPickupLatitude) {
        ReqPickupLatitude = reqPickupLatitude;
    }

    public double getReqPickupLongitude() {
        return ReqPickupLongitude;
    }

    public void setReqPickupLongitude(Double reqPickupLongitude) {
        ReqPickupLongitude = reqPickupLongitude;
    }

    public double getReqDropLatitude() {
        return ReqDropLatitude;
    }

    public void setReqDropLatitude(Double reqDropLatitude) {
        ReqDropLatitude = reqDropLatitude;
    }

    public double getReqDropLongitude() {
        return ReqDropLongitude;
    }

    public void setReqDropLongitude(Double reqDropLongitude) {
        ReqDropLongitude = reqDropLongitude;
    }

    public String getPZONE() {
        return PZONE;
    }

    public void setPZONE(String PZONE) {
        this.PZONE = PZONE;
    }

    public String getDZONE() {
        return DZONE;
    }

    public void setDZONE(String DZONE) {
        this.DZONE = DZONE;
    }

    public String getOtherDetail() {
        return OtherDetail;
    }

    public void setOtherDetail(String otherDetail) {
        OtherDetail = otherDetail;
    }

    public double getCopay() {
        return Copay;
    }

    public void setCopay(double copay) {
        Copay = copay;
    }

    /**
     * Defaults to "ACCEPTED". Otherwise it holds the server's TripStatus string exactly as sent.
     */
    public String getTripRequestStatus() {
        return TripRequestStatus;
    }

    public void setTripRequestStatus(String tripRequestStatus) {
        TripRequestStatus = tripRequestStatus;
    }

    public String getConfirmationNo() {
        return ConfirmationNo;
    }

    public void setConfirmationNo(String confirmationNo) {
        ConfirmationNo = confirmationNo;
    }

    public String getCallBackPhone() {
        return CallBackPhone;
    }

    public void setCallBackPhone(String callBackPhone) {
        CallBackPhone = callBackPhone;
    }

    public String getEstimatedDistance() {
        return EstimatedDistance;
    }

    public void setEstimatedDistance(String estimatedDistance) {
        EstimatedDistance = estimatedDistance;
    }

    /**
     * "" for non-manifest trips built by fromJson, but null on a no-arg or copied trip whose
     * source had no MFST.
     */
    public String getMFST() {
        return MFST;
    }

    public void setMFST(String MFST) {
        this.MFST = MFST;
    }

    public String getTransactionID() {
        return TransactionID;
    }

    public void setTransactionID(String transactionID) {
        TransactionID = transactionID;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public void setAuthCode(String authCode) {
        AuthCode = authCode;
    }

    public String getJobID() {
        return JobID;
    }

    public void setJobID(String jobID) {
        JobID = jobID;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getRequestID() {
        return RequestID;
    }

    public void setRequestID(String requestID) {
        RequestID = requestID;
    }

    public double getEstimatedCost() {
        return EstimatedCost;
    }

    public void setEstimatedCost(Double estimatedCost) {
        EstimatedCost = estimatedCost;
    }

    public String getFundingSource() {
        return FundingSource;
    }

    public void setFundingSource(String fundingSource) {
        FundingSource = fundingSource;
    }

    public String getPaymentMethod() {
        return PaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        PaymentMethod = paymentMethod;
    }

    public String getCardType() {
        return CardType;
    }

    public void setCardType(String cardType) {
        CardType = cardType;
    }

    /**
     * Holds the server's "PaymentAmt" text unchanged. Any caller that needs a number must parse
     * it.
     */
    public String getPreAuthAmount() {
        return preAuthAmount;
    }

    public void setPreAuthAmount(String preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public String getGatewayReferenceNo() {
        return GatewayReferenceNo;
    }

    public void setGatewayReferenceNo(String gatewayReferenceNo) {
        GatewayReferenceNo = gatewayReferenceNo;
    }

    public String getPickRemarks() {
        return PickRemarks;
    }

    public void setPickRemarks(String pickRemarks) {
        PickRemarks = pickRemarks;
    }

    public String getDropRemarks() {
        return DropRemarks;
    }

    public void setDropRemarks(String dropRemarks) {
        DropRemarks = dropRemarks;
    }

    public String getPickupApartmentNo() {
        return PickupApartmentNo;
    }

    public void setPickupApartmentNo(String pickupApartmentNo) {
        PickupApartmentNo = pickupApartmentNo;
    }

    public String getDropoffApartmentNo() {
        return DropoffApartmentNo;
    }

    public void setDropoffApartmentNo(String dropoffApartmentNo) {
        DropoffApartmentNo = dropoffApartmentNo;
    }

    public String getCallType() {
        return CallType;
    }

    public void setCallType(String callType) {
        CallType = callType;
    }

    /**
     * Backed by "bIsShuttle" in the trip JSON.
     */
    public Boolean isShuttleMode() {
        return IsShuttleMode;
    }

    public void setShuttleMode(Boolean shuttleMode) {
        IsShuttleMode = shuttleMode;
    }

    public Boolean isTipApply() {
        return IsTipApply;
    }

    public void setTipApply(Boolean tipApply) {
        IsTipApply = tipApply;
    }

    public Boolean isMaxTipInPercentage() {
        return IsMaxTipInPercentage;
    }

    public void setMaxTipInPercentage(Boolean maxTipInPercentage) {
        IsMaxTipInPercentage = maxTipInPercentage;
    }

    public double getMaxTip() {
        return MaxTip;
    }

    public void setMaxTip(Double maxTip) {
        MaxTip = maxTip;
    }

    public double getTipAmount1() {
        return TipAmount1;
    }

    public void setTipAmount1(Double tipAmount1) {
        TipAmount1 = tipAmount1;
    }

    public double getTipAmount2() {
        return TipAmount2;
    }

    public void setTipAmount2(Double tipAmount2) {
        TipAmount2 = tipAmount2;
    }

    public double getTipAmount3() {
        return TipAmount3;
    }

    public void setTipAmount3(Double tipAmount3) {
        TipAmount3 = tipAmount3;
    }

    public double getTipAmount4() {
        return TipAmount4;
    }

    public void setTipAmount4(Double tipAmount4) {
        TipAmount4 = tipAmount4;
    }

    public double getActualDistance() {
        return ActualDistance;
    }

    public void setActualDistance(Double actualDistance) {
        ActualDistance = actualDistance;
    }

    public double getActualFare() {
        return ActualFare;
    }

    public void setActualFare(Double actualFare) {
        ActualFare = actualFare;
    }

    public double getActualExtras() {
        return ActualExtras;
    }

    public void setActualExtras(Double actualExtras) {
        ActualExtras = actualExtras;
    }

    public double getActualTip() {
        return ActualTip;
    }

    public void setActualTip(Double actualTip) {
        ActualTip = actualTip;
    }

    public double getActualTotal() {
        return ActualTotal;
    }

    public void setActualTotal(Double actualTotal) {
        ActualTotal = actualTotal;
    }

    public double getMJMBalance() {
        return MJMBalance;
    }

    public void setMJMBalance(Double MJMBalance) {
        this.MJMBalance = MJMBalance;
    }

    public double getActualPayment() {
        return ActualPayment;
    }

    public void setActualPayment(Double actualPayment) {
        ActualPayment = actualPayment;
    }

    public String getCreditCardNumber() {
        return CreditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        CreditCardNumber = creditCardNumber;
    }

    /**
     * Also serves fromJson as the fallback for CCAffiliateID when that is -1 and a GateID is
     * present.
     */
    public Integer getRequestAffiliateID() {
        return RequestAffiliateID;
    }

    public void setRequestAffiliateID(Integer requestAffiliateID) {
        RequestAffiliateID = requestAffiliateID;
    }

    public String getGateID() {
        return GateID;
    }

    public void setGateID(String gateID) {
        GateID = gateID;
    }

    public Boolean isHoldAmount() {
        return IsHoldAmount;
    }

    public void setHoldAmount(Boolean holdAmount) {
        IsHoldAmount = holdAmount;
    }

    public Integer getTripPayStatus() {
        return TripPayStatus;
    }

    public void setTripPayStatus(Integer tripPayStatus) {
        TripPayStatus = tripPayStatus;
    }

    /**
     * Backed by the int flag "bSyncTripList".
     */
    public Integer getTripListSynchronizationRequired() {
        return TripListSynchronizationRequired;
    }

    public void setTripListSynchronizationRequired(Integer tripListSynchronizationRequired) {
        TripListSynchronizationRequired = tripListSynchronizationRequired;
    }

    public double getPromotionAmount() {
        return PromotionAmount;
    }

    public void setPromotionAmount(Double promotionAmount) {
        PromotionAmount = promotionAmount;
    }

    public String getPromotionCode() {
        return PromotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        PromotionCode = promotionCode;
    }

    /**
     * An integer percentage read from "TipPercent".
     */
    public Integer getTipPercentage() {
        return TipPercentage;
    }

    public void setTipPercentage(Integer tipPercentage) {
        TipPercentage = tipPercentage;
    }

    public Boolean isWillCallRequest() {
        return IsWillCallRequest;
    }

    public void setWillCallRequest(Boolean willCallRequest) {
        IsWillCallRequest = willCallRequest;
    }

    public String getMARSRefID() {
        return MARSRefID;
    }

    public void setMARSRefID(String MARSRefID) {
        this.MARSRefID = MARSRefID;
    }

    public String getCCGateway() {
        return CCGateway;
    }

    public void setCCGateway(String CCGateway) {
        this.CCGateway = CCGateway;
    }

    /**
     * Backed by the JSON key "Phone", not "CallBackPh", which fills CallBackPhone.
     */
    public String getCustomerPhoneForD2C() {
        return customerPhoneForD2C;
    }

    public void setCustomerPhoneForD2C(String customerPhoneForD2C) {
        this.customerPhoneForD2C = customerPhoneForD2C;
    }

    /**
     * Returns the field filled from "bCopayAllowed", so the method name matches the JSON key
     * rather than the field.
     */
    public Boolean bCopayAllowed() {
        return EnableOnlyCopayOnSD;
    }

    public void setCopayAllowed(Boolean enableOnlyCopayOnSD) {
        EnableOnlyCopayOnSD = enableOnlyCopayOnSD;
    }

    public Integer getClassOfServiceID() {
        return ClassOfServiceID;
    }

    public void setClassOfServiceID(Integer classOfServiceID) {
        ClassOfServiceID = classOfServiceID;
    }

    public String getAppointmentDateTime() {
        return AppointmentDateTime;
    }

    public void setAppointmentDateTime(String appointmentDateTime) {
        AppointmentDateTime = appointmentDateTime;
    }

    public String getPickupDateTime() {
        return PickupDateTime;
    }

    public void setPickupDateTime(String pickupDateTime) {
        PickupDateTime = pickupDateTime;
    }

    /**
     * Parsed from "SchPUTime", or from the fixed fallback string when that value is empty.
     */
    public Date getPUDateTime() {
        return PUDateTime;
    }

    public void setPUDateTime(Date PUDateTime) {
        this.PUDateTime = PUDateTime;
    }

    /**
     * Parsed from "SchDOTime" the same way. It also becomes the nodeTime of a manifest drop node.
     */
    public Date getDODateTime() {
        return DODateTime;
    }

    public void setDODateTime(Date DODateTime) {
        this.DODateTime = DODateTime;
    }

    public Integer getNoOfPassengers() {
        return NoOfPassengers;
    }

    public void setNoOfPassengers(Integer noOfPassengers) {
        NoOfPassengers = noOfPassengers;
    }

    public Integer getNoOfWheelChairs() {
        return NoOfWheelChairs;
    }

    public void setNoOfWheelChairs(Integer noOfWheelChairs) {
        NoOfWheelChairs = noOfWheelChairs;
    }

    public Integer getMaxAmbulatorySeats() {
        return MaxAmbulatorySeats;
    }

    public void setMaxAmbulatorySeats(Integer maxAmbulatorySeats) {
        MaxAmbulatorySeats = maxAmbulatorySeats;
    }

    public Integer getMaxWheelChairSeats() {
        return MaxWheelChairSeats;
    }

    public void setMaxWheelChairSeats(Integer maxWheelChairSeats) {
        MaxWheelChairSeats = maxWheelChairSeats;
    }

    /**
     * fromJson compares this with -1 after unboxing, and it may replace the value with the request
     * affiliate.
     */
    public Integer getCCAffiliateID() {
        return CCAffiliateID;
    }

    public void setCCAffiliateID(Integer CCAffiliateID) {
        this.CCAffiliateID = CCAffiliateID;
    }

    public Integer getValidity() {
        return Validity;
    }

    public void setValidity(Integer validity) {
        Validity = validity;
    }

    public double getAppPromo() {
        return AppPromo;
    }

    public void setAppPromo(Double appPromo) {
        AppPromo = appPromo;
    }

    public double getBookingFee() {
        return BookingFee;
    }

    public void setBookingFee(Double bookingFee) {
        BookingFee = bookingFee;
    }

    /**
     * "0" from the constructors, "" from fromJson when the key is absent, and otherwise the server
     * value.
     */
    public String getJobNumber() {
        return JobNumber;
    }

    public void setJobNumber(String jobNumber) {
        JobNumber = jobNumber;
    }

    /**
     * Defaults to "1" and is overwritten by the required "SharedKey" JSON value.
     */
    public String getSharedKey() {
        return SharedKey;
    }

    public void setSharedKey(String sharedKey) {
        SharedKey = sharedKey;
    }

    /**
     * May hold a value saved on the device rather than the server's, depending on
     * tripArrayFromJSon's patching.
     */
    public double getPUOdometer() {
        return PUOdometer;
    }

    public void setPUOdometer(Double PUOdometer) {
        this.PUOdometer = PUOdometer;
    }

    public double getDOOdometer() {
        return DOOdometer;
    }

    public void setDOOdometer(Double DOOdometer) {
        this.DOOdometer = DOOdometer;
    }

    /**
     * Every constructor sets this to 0, and fromJson never reads it from JSON, so only this setter
     * changes it.
     */
    public Integer getDropPassengerCount() {
        return dropPassengerCount;
    }

    public void setDropPassengerCount(Integer dropPassengerCount) {
        this.dropPassengerCount = dropPassengerCount;
    }

    /**
     * Shared with the drop node, which is copied after this value is settled.
     */
    public Date getManifestStartTime() {
        return manifestStartTime;
    }

    public void setManifestStartTime(Date manifestStartTime) {
        this.manifestStartTime = manifestStartTime;
    }

    /**
     * Non-null only on a manifest pickup node built by fromJson. The same object is also a
     * separate element of the trip list.
     */
    public Trip getDropNode() {
        return dropNode;
    }

    public void setDropNode(Trip dropNode) {
        this.dropNode = dropNode;
    }

    /**
     * Distinguishes "PU", "DO", combined "PU\nDO", and "" nodes, and drives slot matching in
     * fromJson's manifest merge.
     */
    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * The pickup time for pickup and combined nodes, and DODateTime for drop nodes.
     */
    public Date getNodeTime() {
        return nodeTime;
    }

    public void setNodeTime(Date nodeTime) {
        this.nodeTime = nodeTime;
    }

    /**
     * Starts false in the no-arg and field constructors and is copied by the copy constructor.
     * Nothing in this class sets it to true.
     */
    public Boolean isAlreadyChecked() {
        return AlreadyChecked;
    }

    public void setAlreadyChecked(Boolean alreadyChecked) {
        AlreadyChecked = alreadyChecked;
    }

    /**
     * Not read from JSON. It stays "" unless set through here, and it is copied along with the
     * other card fields.
     */
    public String getCreditCardExpiry() {
        return CreditCardExpiry;
    }

    public void setCreditCardExpiry(String creditCardExpiry) {
        CreditCardExpiry = creditCardExpiry;
    }

    public String getCreditCardTrackII() {
        return creditCardTrackII;
    }

    public void setCreditCardTrackII(String creditCardTrackII) {
        this.creditCardTrackII = creditCardTrackII;
    }

    public String getCardProcessor() {
        return cardProcessor;
    }

    public void setCardProcessor(String cardProcessor) {
        this.cardProcessor = cardProcessor;
    }

    /**
     * Starts false and is copied, but never set from JSON.
     */
    public Boolean isInProcess() {
        return isInProcess;
    }

    public void setInProcess(Boolean inProcess) {
        isInProcess = inProcess;
    }

    /**
     * Not read from JSON and not copied by the copy constructor, so it holds a value only after
     * this setter is used.
     */
    public double getActualPickupLatitude() {
        return ActualPickupLatitude;
    }

    public void setActualPickupLatitude(Double actualPickupLatitude) {
        ActualPickupLatitude = actualPickupLatitude;
    }

    public double getActualPickupLongitude() {
        return ActualPickupLongitude;
    }

    public void setActualPickupLongitude(Double actualPickupLongitude) {
        ActualPickupLongitude = actualPickupLongitude;
    }
}
