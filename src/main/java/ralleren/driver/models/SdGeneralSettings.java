/*
 * Turns one JSON object of company settings into fixed values. The constructor reads every key
 * once into a final field, using the org.json opt method that matches the field's type, and the
 * getters only hand those fields back. The object therefore never changes after it is built, and
 * later edits to the JSONObject do not reach it. Strings keep the server's text. Where a caller
 * needs a number from a string setting, it parses the text itself.
 */
package ralleren.driver.models;

import ralleren.driver.interfaces.ExceptionListener;

import org.json.JSONObject;

/**
 * The company's settings for the driver app, sent with the handshake under "SDGeneralSettings".
 * Each value is read under its getter's name; a value the server leaves out takes its default, so
 * no getter returns null. NotAllowActionIfAway and MessageTypeIfActionNotAllowed hold one flag
 * character per action: 0 pick-up, 1 no-show, 2 call-out, 3 at location, 4 stand book-in, 5 drop.
 */
public class SdGeneralSettings {

    /**
     * Like every string setting here, this field keeps the server's text as sent. An absent key
     * leaves it as "" rather than null.
     */
    private final String aSCS_HelpLine_Number;
    private final String blockFareEditByFundingSource;
    private final boolean creditCardFeature;
    private final String hideCostOnSDByFundingSource;
    private final String inLoadAPI_URL;
    private final String mARS_HelpLine_Number;
    /**
     * Six flag characters, read by position. With the default "000000", every position holds '0'.
     * In a value such as "000010", the '1' sits at index 4, the stand book-in slot.
     */
    private final String messageTypeIfActionNotAllowed;
    /**
     * Uses the same six-position layout as messageTypeIfActionNotAllowed, so index 2 in either
     * string refers to the call-out action.
     */
    private final String notAllowActionIfAway;
    private final String outLoadAPI_Token;
    private final String sDAsteriskPwd;
    private final String sDAsteriskServer;
    private final String sDBreakButtonCaption;
    private final String sDBreakResumeButtonCaption;
    /**
     * The only int setting. It is 0 when the server leaves it out.
     */
    private final int sDMaxAllowedBreaksInOneDay;
    private final String sDMiscInfoPage_URL;
    private final String sDMiscInfoTitle;
    private final String sDPaymentButtonCaptionFor2ndStep;
    private final String sDUnitOfCurrency;
    private final String sDUnitOfDistance;
    private final String sIPExtPattern;
    private final String sIPPwdPattern;
    private final String secondaryCompanyName;
    /**
     * A port kept as text and not parsed here. An absent key gives "", which does not parse as a
     * number.
     */
    private final String secondaryPort;
    private final String secondarySDHS;
    private final String secondaryWebSDHS;
    private final String showEstdCostOnSDByFundingSource;
    private final String tripDistanceEstMethod;
    /**
     * Held as text although it carries a number. A JSON number such as 45 arrives as "45", because
     * optString turns any present value into its string form.
     */
    private final String wallRefreshTimer;
    private final boolean allowDetailedLogInFileAndSQL;
    private final boolean allow_Book_In_AZ;
    private final boolean enableAudioForMessageUtility;
    /**
     * A String, not a boolean, despite the is-style getter. Its default is the text "true".
     */
    private final String primaryLogin;
    private final boolean restrictSoftDropIfMeterConnected;
    private final boolean sDBreakActionOnSingleTap;
    private final boolean sDCalcEstWithOnlyGoogle;
    private final boolean sDEnableAsteriskExtension;
    private final boolean sDEnableBreak;
    private final boolean sDEnableCalcEstOnDropped;
    private final boolean sDEnableEditFare;
    private final boolean sDEnableManualFlagger;
    private final boolean sDEnableSignatureFeature;
    private final boolean sDEnableTwoStepPaymentProcessing;
    private final boolean sDShowDetailStandReceipt;
    private final boolean sDShowFlaggerButton;
    private final boolean sDShowPUDateTimeOnTripDetail;
    private final boolean sDShowServiceID;
    private final boolean showAddressOnTripOffer;
    private final boolean showSDApartmentOnTripDetail;
    private final boolean showSDFundingSourceOnTripDetail;
    private final boolean showSDOnlyFareOnPaymentScreen;
    private final boolean showSDPaymentTypeOnTripDetail;
    private final boolean showStandsOnSD;
    private final boolean showZoneTab;
    private final boolean softmeterAutoStartup;

    /**
     * settings must not be null: every line below calls a method on it, so a null object throws
     * NullPointerException at the first read.
     */
    public SdGeneralSettings(JSONObject settings, ExceptionListener exceptionListener) {
        aSCS_HelpLine_Number = settings.optString("ASCS_HelpLine_Number", "");
        blockFareEditByFundingSource = settings.optString("BlockFareEditByFundingSource", "");
        // optBoolean also accepts the strings "true" and "false" in any letter case, so "TRUE"
        // sets the flag. Any other text, such as "1", leaves the default false.
        creditCardFeature = settings.optBoolean("CreditCardFeature", false);
        hideCostOnSDByFundingSource = settings.optString("HideCostOnSDByFundingSource", "");
        inLoadAPI_URL = settings.optString("InLoadAPI_URL", "");
        mARS_HelpLine_Number = settings.optString("MARS_HelpLine_Number", "");
        // The default gives '0' in each of the six action positions, exactly as if the server had
        // sent six zeros.
        messageTypeIfActionNotAllowed = settings.optString("MessageTypeIfActionNotAllowed", "000000");
        notAllowActionIfAway = settings.optString("NotAllowActionIfAway", "000000");
        outLoadAPI_Token = settings.optString("OutLoadAPI_Token", "");
        sDAsteriskPwd = settings.optString("SDAsteriskPwd", "");
        sDAsteriskServer = settings.optString("SDAsteriskServer", "");
        sDBreakButtonCaption = settings.optString("SDBreakButtonCaption", "Break");
        sDBreakResumeButtonCaption = settings.optString("SDBreakResumeButtonCaption", "Resume");
        // optInt accepts a JSON number or numeric text and truncates it, so 2.9 becomes 2.
        // Non-numeric text falls back to 0.
        sDMaxAllowedBreaksInOneDay = settings.optInt("SDMaxAllowedBreaksInOneDay", 0);
        sDMiscInfoPage_URL = settings.optString("SDMiscInfoPage_URL", "");
        sDMiscInfoTitle = settings.optString("SDMiscInfoTitle", "");
        sDPaymentButtonCaptionFor2ndStep = settings.optString("SDPaymentButtonCaptionFor2ndStep", "");
        // Defaults give display units even without server data: "$" here and "mile" on the next
        // line.
        sDUnitOfCurrency = settings.optString("SDUnitOfCurrency", "$");
        sDUnitOfDistance = settings.optString("SDUnitOfDistance", "mile");
        sIPExtPattern = settings.optString("SIPExtPattern", "");
        sIPPwdPattern = settings.optString("SIPPwdPattern", "");
        secondaryCompanyName = settings.optString("SecondaryCompanyName", "");
        secondaryPort = settings.optString("SecondaryPort", "");
        secondarySDHS = settings.optString("SecondarySDHS", "");
        secondaryWebSDHS = settings.optString("SecondaryWebSDHS", "");
        showEstdCostOnSDByFundingSource = settings.optString("ShowEstdCostOnSDByFundingSource", "");
        // Defaults to "Shortest". The value is passed through unchanged for callers to compare.
        tripDistanceEstMethod = settings.optString("TripDistanceEstMethod", "Shortest");
        // Stored as text; with no server value, callers get "30".
        wallRefreshTimer = settings.optString("WallRefreshTimer", "30");
        allowDetailedLogInFileAndSQL = settings.optBoolean("AllowDetailedLogInFileAndSQL", false);
        allow_Book_In_AZ = settings.optBoolean("Allow_Book_In_AZ", false);
        enableAudioForMessageUtility = settings.optBoolean("EnableAudioForMessageUtility", false);
        // Unlike the other keys, this one starts with "is", and its value is read as a string. A
        // JSON true is stored as "true" and a JSON false as "false".
        primaryLogin = settings.optString("isPrimaryLogin", "true");
        restrictSoftDropIfMeterConnected = settings.optBoolean("RestrictSoftDropIfMeterConnected", false);
        sDBreakActionOnSingleTap = settings.optBoolean("SDBreakActionOnSingleTap", false);
        sDCalcEstWithOnlyGoogle = settings.optBoolean("SDCalcEstWithOnlyGoogle", false);
        sDEnableAsteriskExtension = settings.optBoolean("SDEnableAsteriskExtension", false);
        sDEnableBreak = settings.optBoolean("SDEnableBreak", false);
        sDEnableCalcEstOnDropped = settings.optBoolean("SDEnableCalcEstOnDropped", false);
        sDEnableEditFare = settings.optBoolean("SDEnableEditFare", false);
        sDEnableManualFlagger = settings.optBoolean("SDEnableManualFlagger", false);
        sDEnableSignatureFeature = settings.optBoolean("SDEnableSignatureFeature", false);
        sDEnableTwoStepPaymentProcessing = settings.optBoolean("SDEnableTwoStepPaymentProcessing", false);
        sDShowDetailStandReceipt = settings.optBoolean("SDShowDetailStandReceipt", false);
        sDShowFlaggerButton = settings.optBoolean("SDShowFlaggerButton", false);
        sDShowPUDateTimeOnTripDetail = settings.optBoolean("SDShowPUDateTimeOnTripDetail", false);
        sDShowServiceID = settings.optBoolean("SDShowServiceID", false);
        showAddressOnTripOffer = settings.optBoolean("ShowAddressOnTripOffer", false);
        showSDApartmentOnTripDetail = settings.optBoolean("ShowSDApartmentOnTripDetail", false);
        showSDFundingSourceOnTripDetail = settings.optBoolean("ShowSDFundingSourceOnTripDetail", false);
        showSDOnlyFareOnPaymentScreen = settings.optBoolean("ShowSDOnlyFareOnPaymentScreen", false);
        showSDPaymentTypeOnTripDetail = settings.optBoolean("ShowSDPaymentTypeOnTripDetail", false);
        showStandsOnSD = settings.optBoolean("ShowStandsOnSD", false);
        showZoneTab = settings.optBoolean("ShowZoneTab", false);
        softmeterAutoStartup = settings.optBoolean("SoftmeterAutoStartup", false);
    }

    public String getASCS_HelpLine_Number() {
        return aSCS_HelpLine_Number;
    }

    public String getBlockFareEditByFundingSource() {
        return blockFareEditByFundingSource;
    }

    public boolean getCreditCardFeature() {
        return creditCardFeature;
    }

    public String getHideCostOnSDByFundingSource() {
        return hideCostOnSDByFundingSource;
    }

    public String getInLoadAPI_URL() {
        return inLoadAPI_URL;
    }

    public String getMARS_HelpLine_Number() {
        return mARS_HelpLine_Number;
    }

    public String getMessageTypeIfActionNotAllowed() {
        return messageTypeIfActionNotAllowed;
    }

    public String getNotAllowActionIfAway() {
        return notAllowActionIfAway;
    }

    public String getOutLoadAPI_Token() {
        return outLoadAPI_Token;
    }

    public String getSDAsteriskPwd() {
        return sDAsteriskPwd;
    }

    public String getSDAsteriskServer() {
        return sDAsteriskServer;
    }

    public String getSDBreakButtonCaption() {
        return sDBreakButtonCaption;
    }

    public String getSDBreakResumeButtonCaption() {
        return sDBreakResumeButtonCaption;
    }

    /**
     * Returns 0 when the server sent no value; what 0 means is left to the caller.
     */
    public int getSDMaxAllowedBreaksInOneDay() {
        return sDMaxAllowedBreaksInOneDay;
    }

    public String getSDMiscInfoPage_URL() {
        return sDMiscInfoPage_URL;
    }

    public String getSDMiscInfoTitle() {
        return sDMiscInfoTitle;
    }

    public String getSDPaymentButtonCaptionFor2ndStep() {
        return sDPaymentButtonCaptionFor2ndStep;
    }

    public String getSDUnitOfCurrency() {
        return sDUnitOfCurrency;
    }

    public String getSDUnitOfDistance() {
        return sDUnitOfDistance;
    }

    public String getSIPExtPattern() {
        return sIPExtPattern;
    }

    public String getSIPPwdPattern() {
        return sIPPwdPattern;
    }

    public String getSecondaryCompanyName() {
        return secondaryCompanyName;
    }

    /**
     * Returns "" when the key was absent, so a caller parsing this as a port must handle the empty
     * string.
     */
    public String getSecondaryPort() {
        return secondaryPort;
    }

    public String getSecondarySDHS() {
        return secondarySDHS;
    }

    public String getSecondaryWebSDHS() {
        return secondaryWebSDHS;
    }

    public String getShowEstdCostOnSDByFundingSource() {
        return showEstdCostOnSDByFundingSource;
    }

    public String getTripDistanceEstMethod() {
        return tripDistanceEstMethod;
    }

    /**
     * Returns the text as read. A caller that needs the count parses it, for example "30" gives
     * 30.
     */
    public String getWallRefreshTimer() {
        return wallRefreshTimer;
    }

    public boolean isAllowDetailedLogInFileAndSQL() {
        return allowDetailedLogInFileAndSQL;
    }

    public boolean isAllow_Book_In_AZ() {
        return allow_Book_In_AZ;
    }

    public boolean isEnableAudioForMessageUtility() {
        return enableAudioForMessageUtility;
    }

    /**
     * Returns text, so callers compare it with "true" rather than use it as a condition.
     */
    public String isPrimaryLogin() {
        return primaryLogin;
    }

    public boolean isRestrictSoftDropIfMeterConnected() {
        return restrictSoftDropIfMeterConnected;
    }

    public boolean isSDBreakActionOnSingleTap() {
        return sDBreakActionOnSingleTap;
    }

    public boolean isSDCalcEstWithOnlyGoogle() {
        return sDCalcEstWithOnlyGoogle;
    }

    public boolean isSDEnableAsteriskExtension() {
        return sDEnableAsteriskExtension;
    }

    public boolean isSDEnableBreak() {
        return sDEnableBreak;
    }

    public boolean isSDEnableCalcEstOnDropped() {
        return sDEnableCalcEstOnDropped;
    }

    public boolean isSDEnableEditFare() {
        return sDEnableEditFare;
    }

    public boolean isSDEnableManualFlagger() {
        return sDEnableManualFlagger;
    }

    public boolean isSDEnableSignatureFeature() {
        return sDEnableSignatureFeature;
    }

    public boolean isSDEnableTwoStepPaymentProcessing() {
        return sDEnableTwoStepPaymentProcessing;
    }

    public boolean isSDShowDetailStandReceipt() {
        return sDShowDetailStandReceipt;
    }

    public boolean isSDShowFlaggerButton() {
        return sDShowFlaggerButton;
    }

    public boolean isSDShowPUDateTimeOnTripDetail() {
        return sDShowPUDateTimeOnTripDetail;
    }

    public boolean isSDShowServiceID() {
        return sDShowServiceID;
    }

    public boolean isShowAddressOnTripOffer() {
        return showAddressOnTripOffer;
    }

    public boolean isShowSDApartmentOnTripDetail() {
        return showSDApartmentOnTripDetail;
    }

    public boolean isShowSDFundingSourceOnTripDetail() {
        return showSDFundingSourceOnTripDetail;
    }

    public boolean isShowSDOnlyFareOnPaymentScreen() {
        return showSDOnlyFareOnPaymentScreen;
    }

    public boolean isShowSDPaymentTypeOnTripDetail() {
        return showSDPaymentTypeOnTripDetail;
    }

    public boolean isShowStandsOnSD() {
        return showStandsOnSD;
    }

    public boolean isShowZoneTab() {
        return showZoneTab;
    }

    public boolean isSoftmeterAutoStartup() {
        return softmeterAutoStartup;
    }
}
