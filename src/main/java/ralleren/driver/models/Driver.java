/*
 * Holds one driver's session and vehicle values as a mutable bean. The static fromJson fills a
 * single shared instance kept in StaticDeclarations.driver instead of returning a new object, so
 * callers read the parsed result from that field after the call. Parse failures go to the supplied
 * ExceptionListener and are not rethrown. toString renders every field on one line for logging.
 */
package ralleren.driver.models;

import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.ExceptionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most values are kept as strings even when they look numeric; only the sync timer and the two
 * ranks are ints, and those are read with getInt.
 */
public class Driver {

    private String DriverName;
    private String DriverNumber;
    private String VehicleNumber;
    private int SDMiniDrvAppAutoSyncTimer;
    private String SDWebCabDispatchVersion;
    private String WebCabDispatchFileName;
    private String ClientLastReqResponse;
    private String BOOKEDZONE;
    /**
     * The int fields default to 0 on a Driver built with the no-arg constructor, so 0 is also what
     * a rank reads as when it was never filled.
     */
    private int ZONERANK;
    private String BOOKEDSTAND;
    private int STANDRANK;
    private String AVLZONE;
    private String MeterNumber;
    private String VehicleMilage;
    private String vehicleCapacity;
    private String vLoginDriverName;
    private String DoAutoZoneBookin;
    private String vDriverPicture;
    private String vDailyLoginHours;
    private String vWeekLoginHours;

    /**
     * Copies each argument straight into its field with no checks, so null strings are stored as
     * given; the VehicleCapacity parameter lands in the lower-case vehicleCapacity field.
     */
    public Driver(String driverName, String driverNumber, String vehicleNumber, int SDMiniDrvAppAutoSyncTimer,
                  String SDWebCabDispatchVersion, String WebCabDispatchFileName, String ClientLastReqResponse,
                  String BOOKEDZONE, int ZONERANK, String BOOKEDSTAND, int STANDRANK, String AVLZONE,
                  String MeterNumber, String VehicleMilage, String VehicleCapacity, String vLoginDriverName,
                  String DoAutoZoneBookin, String vDriverPicture, String vDailyLoginHours, String vWeekLoginHours) {
        DriverName = driverName;
        DriverNumber = driverNumber;
        VehicleNumber = vehicleNumber;
        this.SDMiniDrvAppAutoSyncTimer = SDMiniDrvAppAutoSyncTimer;
        this.SDWebCabDispatchVersion = SDWebCabDispatchVersion;
        this.WebCabDispatchFileName = WebCabDispatchFileName;
        this.ClientLastReqResponse = ClientLastReqResponse;
        this.BOOKEDZONE = BOOKEDZONE;
        this.ZONERANK = ZONERANK;
        this.BOOKEDSTAND = BOOKEDSTAND;
        this.STANDRANK = STANDRANK;
        this.AVLZONE = AVLZONE;
        this.MeterNumber = MeterNumber;
        this.VehicleMilage = VehicleMilage;
        this.vehicleCapacity = VehicleCapacity;
        this.vLoginDriverName = vLoginDriverName;
        this.DoAutoZoneBookin = DoAutoZoneBookin;
        this.vDriverPicture=vDriverPicture;
        this.vDailyLoginHours=vDailyLoginHours;
        this.vWeekLoginHours=vWeekLoginHours;
    }

    /**
     * Leaves every String null and every int 0; fromJson relies on it to create the shared
     * instance before filling it.
     */
    public Driver() {
    }

    //region JSON Parser
    // Fills the shared StaticDeclarations.driver instance, creating it if needed
    public static void fromJson(JSONObject jsonObject, ExceptionListener exceptionListener) {
        // An existing shared instance is reused, not replaced, so values set earlier through
        // setters are overwritten by the parsed ones.
        if (StaticDeclarations.driver == null) {
            StaticDeclarations.driver = new Driver();
        }
        // The keys are read one at a time in this order, and getString or getInt throws
        // JSONException when a key is missing. Fields read before the failing key keep their new
        // values and later ones keep their old values. For example, if "AVLZONERANK" is absent,
        // DriverName through BOOKEDZONE are updated while BOOKEDSTAND through DriverNumber stay as
        // they were.
        try {
            StaticDeclarations.driver.DriverName = jsonObject.getString("DriverName");
            StaticDeclarations.driver.SDMiniDrvAppAutoSyncTimer = jsonObject.getInt("SDMiniDrvAppAutoSyncTimer");
            StaticDeclarations.driver.SDWebCabDispatchVersion = jsonObject.getString("SDWebCabDispatchVersion");
            StaticDeclarations.driver.WebCabDispatchFileName = jsonObject.getString("WebCabDispatchFileName");
            StaticDeclarations.driver.ClientLastReqResponse = jsonObject.getString("ClientLastReqResponse");
            // The JSON key differs from the field name here: "DRZBOOKEDZONE" fills BOOKEDZONE.
            StaticDeclarations.driver.BOOKEDZONE = jsonObject.getString("DRZBOOKEDZONE");
            // Likewise "AVLZONERANK" fills ZONERANK; getInt throws on a missing key, so the zone
            // rank cannot be skipped without ending the parse.
            StaticDeclarations.driver.ZONERANK = jsonObject.getInt("AVLZONERANK");
            StaticDeclarations.driver.BOOKEDSTAND = jsonObject.getString("BOOKEDSTAND");
            StaticDeclarations.driver.STANDRANK = jsonObject.getInt("STANDRANK");
            StaticDeclarations.driver.AVLZONE = jsonObject.getString("AVLZONE");
            StaticDeclarations.driver.MeterNumber = jsonObject.getString("MeterNumber");
            StaticDeclarations.driver.VehicleMilage = jsonObject.getString("VehicleMilage");
            StaticDeclarations.driver.vehicleCapacity = jsonObject.getString("vehicleCapacity");
            StaticDeclarations.driver.vLoginDriverName = jsonObject.getString("vLoginDriverName");
            StaticDeclarations.driver.DoAutoZoneBookin = jsonObject.getString("DoAutoZoneBookin");
            StaticDeclarations.driver.vDriverPicture = jsonObject.getString("vDriverPicture");
            StaticDeclarations.driver.vDailyLoginHours = jsonObject.getString("vDailyLoginHours");
            StaticDeclarations.driver.vWeekLoginHours = jsonObject.getString("vWeekLoginHours");
            // VehicleNumber and DriverNumber are read last, so any earlier failure leaves both
            // unchanged.
            StaticDeclarations.driver.VehicleNumber = jsonObject.getString("VehicleNumber");
            StaticDeclarations.driver.DriverNumber = jsonObject.getString("DriverNumber");
        } catch (JSONException e) {
            // The message carries the exception's localized text inside brackets after a fixed
            // prefix, so the source of the error is visible in whatever the listener shows.
            String text = "[Exception in Driver:fromJson] \n[" + e.getLocalizedMessage() + "]";
            // The exception is reported and swallowed; since fromJson returns void, a caller
            // cannot tell from the call alone whether every field was filled.
            exceptionListener.callBackExceptionListener(text, false);
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and ints are not; a null field prints as null
        // inside the quotes, for example DriverName='null'.
        return "Driver{" +
                ", DriverName='" + DriverName + '\'' +
                ", DriverNumber='" + DriverNumber + '\'' +
                ", VehicleNumber='" + VehicleNumber + '\'' +
                ", SDMiniDrvAppAutoSyncTimer=" + SDMiniDrvAppAutoSyncTimer +
                ", SDWebCabDispatchVersion='" + SDWebCabDispatchVersion + '\'' +
                ", WebCabDispatchFileName='" + WebCabDispatchFileName + '\'' +
                ", ClientLastReqResponse='" + ClientLastReqResponse + '\'' +
                ", BOOKEDZONE='" + BOOKEDZONE + '\'' +
                ", ZONERANK=" + ZONERANK +
                ", BOOKEDSTAND='" + BOOKEDSTAND + '\'' +
                ", STANDRANK=" + STANDRANK +
                ", AVLZONE='" + AVLZONE + '\'' +
                ", MeterNumber='" + MeterNumber + '\'' +
                ", VehicleMilage='" + VehicleMilage + '\'' +
                ", vehicleCapacity='" + vehicleCapacity + '\'' +
                ", vLoginDriverName='" + vLoginDriverName + '\'' +
                ", DoAutoZoneBookin='" + DoAutoZoneBookin + '\'' +
                ", vDriverPicture='" + vDriverPicture + '\'' +
                ", vDailyLoginHours='" + vDailyLoginHours + '\'' +
                ", vWeekLoginHours='" + vWeekLoginHours + '\'' +
                '}';
    }
    //endregion

    public String getDriverNumber() {
        return DriverNumber;
    }

    /**
     * Setters store the given reference without validation, so null or empty values pass through
     * unchanged.
     */
    public void setDriverNumber(String driverNumber) {
        DriverNumber = driverNumber;
    }

    public String getVehicleNumber() {
        return VehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        VehicleNumber = vehicleNumber;
    }

    public String getDriverName() {
        return DriverName;
    }

    public void setDriverName(String driverName) {
        DriverName = driverName;
    }

    /**
     * Returns the int read from "SDMiniDrvAppAutoSyncTimer"; it is 0 until fromJson or the setter
     * assigns it.
     */
    public int getSDMiniDrvAppAutoSyncTimer() {
        return SDMiniDrvAppAutoSyncTimer;
    }

    public void setSDMiniDrvAppAutoSyncTimer(int SDMiniDrvAppAutoSyncTimer) {
        this.SDMiniDrvAppAutoSyncTimer = SDMiniDrvAppAutoSyncTimer;
    }

    public String getSDWebCabDispatchVersion() {
        return SDWebCabDispatchVersion;
    }

    public void setSDWebCabDispatchVersion(String SDWebCabDispatchVersion) {
        this.SDWebCabDispatchVersion = SDWebCabDispatchVersion;
    }

    public String getWebCabDispatchFileName() {
        return WebCabDispatchFileName;
    }

    public void setWebCabDispatchFileName(String webCabDispatchFileName) {
        WebCabDispatchFileName = webCabDispatchFileName;
    }

    /**
     * Holds the string read from the "ClientLastReqResponse" key, stored as is.
     */
    public String getClientLastReqResponse() {
        return ClientLastReqResponse;
    }

    public void setClientLastReqResponse(String clientLastReqResponse) {
        ClientLastReqResponse = clientLastReqResponse;
    }

    /**
     * Returns the value parsed from the "DRZBOOKEDZONE" key, not from a key named BOOKEDZONE.
     */
    public String getBOOKEDZONE() {
        return BOOKEDZONE;
    }

    public void setBOOKEDZONE(String BOOKEDZONE) {
        this.BOOKEDZONE = BOOKEDZONE;
    }

    /**
     * Returns the value parsed from "AVLZONERANK".
     */
    public int getZONERANK() {
        return ZONERANK;
    }

    public void setZONERANK(int ZONERANK) {
        this.ZONERANK = ZONERANK;
    }

    public String getBOOKEDSTAND() {
        return BOOKEDSTAND;
    }

    public void setBOOKEDSTAND(String BOOKEDSTAND) {
        this.BOOKEDSTAND = BOOKEDSTAND;
    }

    /**
     * Returns the value parsed from "STANDRANK", which keeps its previous value if parsing stopped
     * at an earlier key.
     */
    public int getSTANDRANK() {
        return STANDRANK;
    }

    public void setSTANDRANK(int STANDRANK) {
        this.STANDRANK = STANDRANK;
    }

    /**
     * Returns the value parsed from "AVLZONE", a string unlike the int zone rank.
     */
    public String getAVLZONE() {
        return AVLZONE;
    }

    public void setAVLZONE(String AVLZONE) {
        this.AVLZONE = AVLZONE;
    }

    public String getMeterNumber() {
        return MeterNumber;
    }

    public void setMeterNumber(String meterNumber) {
        MeterNumber = meterNumber;
    }

    public String getVehicleMilage() {
        return VehicleMilage;
    }

    public void setVehicleMilage(String vehicleMilage) {
        VehicleMilage = vehicleMilage;
    }

    /**
     * Backed by the lower-case vehicleCapacity field, which fromJson fills from the matching
     * lower-case "vehicleCapacity" key.
     */
    public String getVehicleCapacity() {
        return vehicleCapacity;
    }

    public void setVehicleCapacity(String vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    /**
     * The lower-case v after get and set follows the field name vLoginDriverName, so
     * property-style access must use this exact spelling.
     */
    public String getvLoginDriverName() {
        return vLoginDriverName;
    }

    public void setvLoginDriverName(String vLoginDriverName) {
        this.vLoginDriverName = vLoginDriverName;
    }

    public String getDoAutoZoneBookin() {
        return DoAutoZoneBookin;
    }

    public void setDoAutoZoneBookin(String doAutoZoneBookin) {
        DoAutoZoneBookin = doAutoZoneBookin;
    }

    /**
     * Returns the string parsed from "vDriverPicture"; its format is not checked anywhere here.
     */
    public String getvDriverPicture() {
        return vDriverPicture;
    }

    public void setvDriverPicture(String vDriverPicture) {
        this.vDriverPicture = vDriverPicture;
    }

    /**
     * Daily and weekly login hours are kept as strings, so any arithmetic on them needs parsing by
     * the caller.
     */
    public String getvDailyLoginHours() {
        return vDailyLoginHours;
    }

    public void setvDailyLoginHours(String vDailyLoginHours) {
        this.vDailyLoginHours = vDailyLoginHours;
    }

    public String getvWeekLoginHours() {
        return vWeekLoginHours;
    }

    /**
     * Like the other setters, this changes only the object it is called on; it affects
     * StaticDeclarations.driver only when called on that shared instance.
     */
    public void setvWeekLoginHours(String vWeekLoginHours) {
        this.vWeekLoginHours = vWeekLoginHours;
    }
}
