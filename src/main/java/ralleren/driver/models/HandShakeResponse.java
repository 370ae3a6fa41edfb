/*
 * Holds the settings a handshake returns, and offers three ways to fill them: a defaults
 * constructor, an all-values constructor, and a parser for a '^'-separated string of 25 fields.
 * The static fromJSon does not build a new object. It writes into the one shared instance in
 * StaticDeclarations.handShakeResponse, creating it from the defaults first if none exists, so
 * other code reads settings from that shared object. Errors in fromJSon go to the given
 * ExceptionListener and are not thrown, while the string constructor lets its exceptions reach the
 * caller. Only JSON carries the nested SdGeneralSettings; the string format has no such part.
 */
package ralleren.driver.models;

import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setters change only the instance they are called on. fromJSon skips them and assigns the
 * package-private fields of the shared instance directly.
 */
@SuppressWarnings("unused")
public class HandShakeResponse {

    /**
     * Starts null and stays null after the default and string constructors. fromJSon sets it only
     * when the JSON has an SDGeneralSettings key, and toString prints "null" for it otherwise.
     */
    SdGeneralSettings SDGeneralSettings = null;

    /**
     * These are the values in effect until a handshake arrives. fromJSon creates the shared
     * instance through this constructor, so any field that a first, failing fromJSon call never
     * reaches keeps the value set here. Every Boolean field gets a non-null value, so callers can
     * unbox them safely after this constructor.
     */
    public HandShakeResponse() {
        GPSATLEAST = 30000;
        GPSAT = 500;
        COMPANYNAME = "";
        AllowableStandDistance = 200;
        MountedVehicleNo = "";
        IS_COMPANY_PROPERTY = false;
        ShowDropZone = true;
        ITC_WEB_SERVICE = "";
        ForceDeviceOnCradle = false;
        AtLocationButton = true;
        TaxiMileagePrompt = false;
        SHOWWALLTRIPS = false;
        isPostAuthDependent = true;
        MaxCCAmount = 150;
        ShowAddressOnTripOffer = false;
        ShowWallEstimates = false;
        bAllowBookinDRZ = true;
        isCCEnabled = true;
        GPSATLEASTFORPING= 10000;
        RapidActionDelayTime = 10;
        NTEP_Number = "NTEP CC 12-XXXP";
        SDHSApiURL = "Call& R-V";
        ApplicationVersionMessage = "";
        SDAPPLINK = "";
        SDAPPVersion = "";
    }

    /**
     * Copies each argument into its field with no checks. A null Boolean argument leaves that
     * field null, and a caller that later unboxes it gets a NullPointerException.
     */
    public HandShakeResponse(int gPSATLEAST, int gPSAT, String cOMPANYNAME, int allowableStandDistance,
                             String mountedVehicleNo, Boolean iS_COMPANY_PROPERTY, Boolean showDropZone, String iTC_WEB_SERVICE,
                             Boolean forceDeviceOnCradle, Boolean atLocationButton, Boolean taxiMileagePrompt, Boolean sHOWWALLTRIPS,
                             Boolean isPostAuthDependent, int maxCCAmount, Boolean showAddressOnTripOffer, Boolean showWallEstimates,
                             Boolean bAllowBookinDRZ, Boolean isCCEnables, int gPSATLEASTFORPING, int rapidActionDelayTime,
                             String nTEP_Number, String sDHSApiURL, String applicationVersionMessage, String sDAPPLINK, String sDAPPVersion,
                             SdGeneralSettings sDGeneralSettings, Boolean isPrimaryLogin) {
        GPSATLEAST = gPSATLEAST;
        GPSAT = gPSAT;
        COMPANYNAME = cOMPANYNAME;
        AllowableStandDistance = allowableStandDistance;
        MountedVehicleNo = mountedVehicleNo;
        IS_COMPANY_PROPERTY = iS_COMPANY_PROPERTY;
        ShowDropZone = showDropZone;
        ITC_WEB_SERVICE = iTC_WEB_SERVICE;
        ForceDeviceOnCradle = forceDeviceOnCradle;
        AtLocationButton = atLocationButton;
        TaxiMileagePrompt = taxiMileagePrompt;
        SHOWWALLTRIPS = sHOWWALLTRIPS;
        this.isPostAuthDependent = isPostAuthDependent;
        MaxCCAmount = maxCCAmount;
        ShowAddressOnTripOffer = showAddressOnTripOffer;
        ShowWallEstimates = showWallEstimates;
        this.bAllowBookinDRZ = bAllowBookinDRZ;
        isCCEnabled = isCCEnables;
        GPSATLEASTFORPING = gPSATLEASTFORPING;
        RapidActionDelayTime = rapidActionDelayTime;
        NTEP_Number = nTEP_Number;
        SDHSApiURL = sDHSApiURL;
        ApplicationVersionMessage = applicationVersionMessage;
        SDAPPLINK = sDAPPLINK;
        SDAPPVersion = sDAPPVersion;
        // Stores the reference it is given, so later changes made through that SdGeneralSettings
        // object show through this instance as well.
        SDGeneralSettings = sDGeneralSettings;
    }

    /**
     * The split pattern escapes '^' because split takes a regex and a bare '^' means start of
     * input. The limit -1 keeps trailing empty fields, such as an empty app link and version. If
     * fewer than 25 fields are present, indexing throws ArrayIndexOutOfBoundsException. A non-numeric int field throws
     * NumberFormatException. Boolean.valueOf gives true only for "true" in any letter case, and
     * false for anything else, including an empty field. SDGeneralSettings is not part of this
     * format and stays null.
     */
    public HandShakeResponse(String handShakeResp) throws Exception {
        // Fields are '^'-separated, in declaration order
        String[] tempHandshake = handShakeResp.split("\\^", -1);

        // Integer.parseInt does not trim spaces, so a field such as " 500" throws
        // NumberFormatException. A leading '-' is accepted, so negative values come through with
        // no range check.
        GPSATLEAST = Integer.parseInt(tempHandshake[0]);
        GPSAT = Integer.parseInt(tempHandshake[1]);
        COMPANYNAME = tempHandshake[2];
        AllowableStandDistance = Integer.parseInt(tempHandshake[3]);
        MountedVehicleNo = tempHandshake[4];
        IS_COMPANY_PROPERTY = Boolean.valueOf(tempHandshake[5]);
        ShowDropZone = Boolean.valueOf(tempHandshake[6]);
        ITC_WEB_SERVICE = tempHandshake[7];
        ForceDeviceOnCradle = Boolean.valueOf(tempHandshake[8]);
        AtLocationButton = Boolean.valueOf(tempHandshake[9]);
        TaxiMileagePrompt = Boolean.valueOf(tempHandshake[10]);
        SHOWWALLTRIPS = Boolean.valueOf(tempHandshake[11]);
        isPostAuthDependent = Boolean.valueOf(tempHandshake[12]);
        MaxCCAmount = Integer.parseInt(tempHandshake[13]);
        ShowAddressOnTripOffer = Boolean.valueOf(tempHandshake[14]);
        ShowWallEstimates = Boolean.valueOf(tempHandshake[15]);
        bAllowBookinDRZ = Boolean.valueOf(tempHandshake[16]);
        isCCEnabled = Boolean.valueOf(tempHandshake[17]);
        GPSATLEASTFORPING = Integer.parseInt(tempHandshake[18]);
        RapidActionDelayTime = Integer.parseInt(tempHandshake[19]);
        NTEP_Number = tempHandshake[20];
        SDHSApiURL = tempHandshake[21];
        ApplicationVersionMessage = tempHandshake[22];
        SDAPPLINK = tempHandshake[23];
        // Fields after index 24 are never read, so a string with extra trailing fields still
        // parses and the extras are dropped.
        SDAPPVersion =tempHandshake[24];
    }

    /**
     * Every key is read with a strict get* call, so a missing key or a value of the wrong type
     * throws JSONException and stops the update at that key. Fields assigned before that key hold
     * the new values, and fields after it keep what the shared instance already had. The error is
     * reported and printed, and the method then returns normally. Only JSONException is caught, so
     * a null handshake raises a NullPointerException that reaches the caller. exceptionListener
     * must be non-null whenever an exception can occur.
     */
    public static void fromJSon(JSONObject handshake, ExceptionListener exceptionListener) {
        // The shared instance is created lazily, and later calls overwrite that same object. Code
        // that already holds a reference to it therefore sees the new values without fetching it
        // again.
        if (StaticDeclarations.handShakeResponse == null) {
            StaticDeclarations.handShakeResponse = new HandShakeResponse();
        }
        try {
            // SDAPPLINK is read before all the other keys, so it is updated even when any later
            // key fails.
            StaticDeclarations.handShakeResponse.SDAPPLINK = handshake.getString("SDAPPLINK");
            StaticDeclarations.handShakeResponse.GPSATLEAST = handshake.getInt("GPSATLEAST");
            StaticDeclarations.handShakeResponse.GPSAT = handshake.getInt("GPSAT");
            StaticDeclarations.handShakeResponse.COMPANYNAME=handshake.getString("COMPANYNAME");
            StaticDeclarations.handShakeResponse.AllowableStandDistance=handshake.getInt("AllowableStandDistance");
            StaticDeclarations.handShakeResponse.MountedVehicleNo=handshake.getString("MountedVehicleNo");
            // getBoolean takes a JSON boolean or the strings "true" and "false" in any letter
            // case. Any other value throws JSONException, which ends the update here.
            StaticDeclarations.handShakeResponse.IS_COMPANY_PROPERTY =  handshake.getBoolean("IS_COMPANY_PROPERTY") ;
            StaticDeclarations.handShakeResponse.ShowDropZone = handshake.getBoolean("ShowDropZone");
            StaticDeclarations.handShakeResponse.ITC_WEB_SERVICE=handshake.getString("ITC_WEB_SERVICE");
            StaticDeclarations.handShakeResponse.ForceDeviceOnCradle = handshake.getBoolean("ForceDeviceOnCradle");
            StaticDeclarations.handShakeResponse.AtLocationButton = handshake.getBoolean("AtLocationButton");
            StaticDeclarations.handShakeResponse.TaxiMileagePrompt = handshake.getBoolean("TaxiMileagePrompt");
            StaticDeclarations.handShakeResponse.SHOWWALLTRIPS = handshake.getBoolean("SHOWWALLTRIPS");
            StaticDeclarations.handShakeResponse.isPostAuthDependent = handshake.getBoolean("isPostAuthDependent");
            StaticDeclarations.handShakeResponse.MaxCCAmount = handshake.getInt("MaxCCAmount");
            StaticDeclarations.handShakeResponse.ShowAddressOnTripOffer = handshake.getBoolean("ShowAddressOnTripOffer");
            StaticDeclarations.handShakeResponse.ShowWallEstimates = handshake.getBoolean("ShowWallEstimates");
            StaticDeclarations.handShakeResponse.bAllowBookinDRZ =handshake.getBoolean("bAllowBookinDRZ");
            // The key read here is "isCCEnables", while the field it fills is isCCEnabled. The key
            // must match what the host sends, or this line throws.
            StaticDeclarations.handShakeResponse.isCCEnabled = handshake.getBoolean("isCCEnables");
            StaticDeclarations.handShakeResponse.GPSATLEASTFORPING = handshake.getInt("GPSATLEASTFORPING");
            StaticDeclarations.handShakeResponse.RapidActionDelayTime = handshake.getInt("RapidActionDelayTime");
            StaticDeclarations.handShakeResponse.NTEP_Number = handshake.getString("NTEP_Number");
            StaticDeclarations.handShakeResponse.SDHSApiURL = handshake.getString("SDHSApiURL");
            StaticDeclarations.handShakeResponse.ApplicationVersionMessage = handshake.getString("ApplicationVersionMessage");
            StaticDeclarations.handShakeResponse.SDAPPVersion = handshake.getString("SDAPPVersion");
            // SDGeneralSettings is optional. When the key is absent, the shared instance keeps its
            // earlier SdGeneralSettings (null on a first call) and does not clear it. When the key
            // is present but its value is not an object, getJSONObject throws and the catch below
            // runs.
            if(handshake.has("SDGeneralSettings")){
                JSONObject sdGSObject = handshake.getJSONObject("SDGeneralSettings");
                // The same listener is passed on, so errors inside the nested settings are
                // reported the same way.
                StaticDeclarations.handShakeResponse.SDGeneralSettings = new SdGeneralSettings(sdGSObject, exceptionListener);
            }

        } catch (JSONException e) {
            // The message names the method and puts the exception's own text in brackets on a
            // second line. A missing GPSAT key therefore gives the tag, a newline, and the
            // JSONException message in square brackets.
            String exception = "[Exception in HandShakeResponse:fromJson] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Prints every field, including the nested settings through their own toString. The two
        // GPS ints are quoted like the strings. This layout differs from the '^' format, so the
        // string constructor cannot parse the output.
        return "HandShakeResponse{" +
                "GPSATLEAST='" + GPSATLEAST + '\'' +
                ", GPSAT='" + GPSAT + '\'' +
                ", COMPANYNAME='" + COMPANYNAME + '\'' +
                ", AllowableStandDistance=" + AllowableStandDistance +
                ", MountedVehicleNo='" + MountedVehicleNo + '\'' +
                ", IS_COMPANY_PROPERTY=" + IS_COMPANY_PROPERTY +
                ", ShowDropZone=" + ShowDropZone +
                ", ITC_WEB_SERVICE='" + ITC_WEB_SERVICE + '\'' +
                ", ForceDeviceOnCradle=" + ForceDeviceOnCradle +
                ", AtLocationButton=" + AtLocationButton +
                ", TaxiMileagePrompt=" + TaxiMileagePrompt +
                ", SHOWWALLTRIPS=" + SHOWWALLTRIPS +
                ", isPostAuthDependent=" + isPostAuthDependent +
                ", MaxCCAmount=" + MaxCCAmount +
                ", ShowAddressOnTripOffer=" + ShowAddressOnTripOffer +
                ", ShowWallEstimates=" + ShowWallEstimates +
                ", bAllowBookinDRZ=" + bAllowBookinDRZ +
                ", isCCEnabled=" + isCCEnabled +
                ", GPSATLEASTFORPING=" + GPSATLEASTFORPING +
                ", RapidActionDelayTime=" + RapidActionDelayTime +
                ", NTEP_Number='" + NTEP_Number + '\'' +
                ", SDHSApiURL='" + SDHSApiURL + '\'' +
                ", ApplicationVersionMessage='" + ApplicationVersionMessage + '\'' +
                ", SDAPPLINK='" + SDAPPLINK + '\'' +
                ", SDAPPVersion='" + SDAPPVersion + '\'' +
                ", SDGeneralSettings=" + SDGeneralSettings +
                '}';
    }

    /**
     * Returns the stored reference. It is null unless a constructor, the setter, or fromJSon
     * supplied an object.
     */
    public SdGeneralSettings getSDGeneralSettings() {
        return SDGeneralSettings;
    }

    public void setSDGeneralSettings(SdGeneralSettings SDGeneralSettings) {
        this.SDGeneralSettings = SDGeneralSettings;
    }

    public int getGPSATLEAST() {
        return GPSATLEAST;
    }

    public void setGPSATLEAST(int GPSATLEAST) {
        this.GPSATLEAST = GPSATLEAST;
    }

    public int getGPSAT() {
        return GPSAT;
    }

    public void setGPSAT(int GPSAT) {
        this.GPSAT = GPSAT;
    }

    public String getCOMPANYNAME() {
        return COMPANYNAME;
    }

    public void setCOMPANYNAME(String COMPANYNAME) {
        this.COMPANYNAME = COMPANYNAME;
    }

    public int getAllowableStandDistance() {
        return AllowableStandDistance;
    }

    public void setAllowableStandDistance(int allowableStandDistance) {
        AllowableStandDistance = allowableStandDistance;
    }

    public String getMountedVehicleNo() {
        return MountedVehicleNo;
    }

    public void setMountedVehicleNo(String mountedVehicleNo) {
        MountedVehicleNo = mountedVehicleNo;
    }

    /**
     * After the default constructor, the string constructor or fromJSon, the Boolean getters
     * return non-null values. A null given to the all-values constructor or to a setter comes back
     * as null.
     */
    public Boolean getIS_COMPANY_PROPERTY() {
        return IS_COMPANY_PROPERTY;
    }

    public void setIS_COMPANY_PROPERTY(Boolean IS_COMPANY_PROPERTY) {
        this.IS_COMPANY_PROPERTY = IS_COMPANY_PROPERTY;
    }

    public Boolean getShowDropZone() {
        return ShowDropZone;
    }

    public void setShowDropZone(Boolean showDropZone) {
        ShowDropZone = showDropZone;
    }

    public String getITC_WEB_SERVICE() {
        return ITC_WEB_SERVICE;
    }

    public void setITC_WEB_SERVICE(String ITC_WEB_SERVICE) {
        this.ITC_WEB_SERVICE = ITC_WEB_SERVICE;
    }

    public Boolean getForceDeviceOnCradle() {
        return ForceDeviceOnCradle;
    }

    public void setForceDeviceOnCradle(Boolean forceDeviceOnCradle) {
        ForceDeviceOnCradle = forceDeviceOnCradle;
    }

    public Boolean getAtLocationButton() {
        return AtLocationButton;
    }

    public void setAtLocationButton(Boolean atLocationButton) {
        AtLocationButton = atLocationButton;
    }

    public Boolean getTaxiMileagePrompt() {
        return TaxiMileagePrompt;
    }

    public void setTaxiMileagePrompt(Boolean taxiMileagePrompt) {
        TaxiMileagePrompt = taxiMileagePrompt;
    }

    public Boolean getSHOWWALLTRIPS() {
        return SHOWWALLTRIPS;
    }

    public void setSHOWWALLTRIPS(Boolean SHOWWALLTRIPS) {
        this.SHOWWALLTRIPS = SHOWWALLTRIPS;
    }

    public Boolean getIsPostAuthDependent() {
        return isPostAuthDependent;
    }

    public void setIsPostAuthDependent(Boolean isPostAuthDependent) {
        this.isPostAuthDependent = isPostAuthDependent;
    }

    public int getMaxCCAmount() {
        return MaxCCAmount;
    }

    public void setMaxCCAmount(int maxCCAmount) {
        MaxCCAmount = maxCCAmount;
    }

    public Boolean getShowAddressOnTripOffer() {
        return ShowAddressOnTripOffer;
    }

    public void setShowAddressOnTripOffer(Boolean showAddressOnTripOffer) {
        ShowAddressOnTripOffer = showAddressOnTripOffer;
    }

    public Boolean getShowWallEstimates() {
        return ShowWallEstimates;
    }

    public void setShowWallEstimates(Boolean showWallEstimates) {
        ShowWallEstimates = showWallEstimates;
    }

    public Boolean getbAllowBookinDRZ() {
        return bAllowBookinDRZ;
    }

    public void setbAllowBookinDRZ(Boolean bAllowBookinDRZ) {
        this.bAllowBookinDRZ = bAllowBookinDRZ;
    }

    public Boolean getIsCCEnabled() {
        return isCCEnabled;
    }

    public void setIsCCEnabled(Boolean isCCEnabled) {
        this.isCCEnabled = isCCEnabled;
    }

    public int getGPSATLEASTFORPING() {
        return GPSATLEASTFORPING;
    }

    public void setGPSATLEASTFORPING(int GPSATLEASTFORPING) {
        this.GPSATLEASTFORPING = GPSATLEASTFORPING;
    }

    public int getRapidActionDelayTime() {
        return RapidActionDelayTime;
    }

    public void setRapidActionDelayTime(int rapidActionDelayTime) {
        RapidActionDelayTime = rapidActionDelayTime;
    }

    public String getNTEP_Number() {
        return NTEP_Number;
    }

    public void setNTEP_Number(String NTEP_Number) {
        this.NTEP_Number = NTEP_Number;
    }

    public String getSDHSApiURL() {
        return SDHSApiURL;
    }

    public void setSDHSApiURL(String SDHSApiURL) {

    }

    public String getApplicationVersionMessage() {
        return ApplicationVersionMessage;
    }

    public void setApplicationVersionMessage(String applicationVersionMessage) {
        ApplicationVersionMessage = applicationVersionMessage;
    }

    public String getSDAPPLINK() {
        return SDAPPLINK;
    }

    public void setSDAPPLINK(String SDAPPLINK) {
        this.SDAPPLINK = SDAPPLINK;
    }

    public String getSDAPPVersion() {
        return SDAPPVersion;
    }

    public void setSDAPPVersion(String SDAPPVersion) {
        this.SDAPPVersion = SDAPPVersion;
    }

    /**
     * These fields are package-private, so fromJSon, and any class in this package, can assign
     * them without the setters. The int fields start at 0 and the Boolean fields at null before a
     * constructor body runs, and each of the three constructors then assigns all of them.
     */
    int GPSATLEAST,GPSAT;
    String COMPANYNAME;
    int AllowableStandDistance;
    String MountedVehicleNo;
    /**
     * Boolean fields are boxed, unlike the int fields, so they alone can hold null.
     */
    Boolean IS_COMPANY_PROPERTY;
    Boolean ShowDropZone;
    String ITC_WEB_SERVICE;
    Boolean ForceDeviceOnCradle;
    Boolean AtLocationButton;
    Boolean TaxiMileagePrompt,SHOWWALLTRIPS,isPostAuthDependent;
    int  MaxCCAmount;
    Boolean ShowAddressOnTripOffer,ShowWallEstimates,bAllowBookinDRZ,isCCEnabled;
    int  GPSATLEASTFORPING,RapidActionDelayTime;
    /**
     * A new field here also needs a new index after 24 in the string constructor, a key in
     * fromJSon, a default in the no-argument constructor, and a line in toString. Without these,
     * each path leaves it at 0 or null.
     */
    String NTEP_Number,SDHSApiURL,ApplicationVersionMessage,SDAPPLINK,SDAPPVersion;
}
