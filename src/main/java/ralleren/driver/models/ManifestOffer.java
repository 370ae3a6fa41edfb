/*
 * Builds a manifest offer from a JSON message whose fields sit under a CustomData object, turning
 * two time strings into Dates. manifestFromJson returns an object in every case: on any failure it
 * logs through LocalExceptions with the given Context and returns whatever was filled before the
 * error. The class is Serializable, and every field type it holds is serializable too.
 */
package ralleren.driver.models;

import android.content.Context;

import ralleren.driver.common.LocalExceptions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ManifestOffer implements Serializable {
    /**
     * The string fields start as "", so a parse that fails before they are read leaves empty
     * strings, not nulls.
     */
    String ManifestNumber = "";
    String Message = "";
    String PickUpZone = "";
    String DropOffZone = "";
    /**
     * The Date and boxed-number fields stay null when parsing stops before them, so callers should
     * check for null before unboxing.
     */
    Date pickupDateTime;
    Date dropoffDateTime;
    Integer MaxAmbulatory;
    Integer MaxWC;
    Integer TotalNoOfTrip;
    Integer TotalDistMile;
    /**
     * Stays null when the message has no TCRThreadTimer key.
     */
    Long TCRThreadTimer;

    /**
     * One catch of Exception covers both JSONException and ParseException. A missing CustomData
     * object therefore returns an offer with all defaults. A bad firstPUTime keeps the four zone
     * and message strings but leaves both dates and every count null.
     */
    public static ManifestOffer manifestFromJson(Context context, JSONObject obj) {
        ManifestOffer manifestOffer = new ManifestOffer();
        try {
            JSONObject manifestObj = obj.getJSONObject("CustomData");
            manifestOffer.ManifestNumber = manifestObj.getString("ManifestNumber");
            manifestOffer.Message = manifestObj.getString("Message");
            manifestOffer.PickUpZone = manifestObj.getString("PickUpZone");
            manifestOffer.DropOffZone = manifestObj.getString("DropOffZone");

            String firstPUTime = manifestObj.getString("firstPUTime");
            String LastDOTime = manifestObj.getString("LastDOTime");
            // Parses with a month and day that need no leading zero and a 12-hour clock with an
            // AM/PM marker, as the host writes it in English whatever the device's locale; it
            // uses the device's time zone. A new formatter is made per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);
            // SimpleDateFormat is lenient by default, so an out-of-range value such as month 13
            // rolls over instead of failing. parse reads from the start of the text and may ignore
            // extra text after a match.
            manifestOffer.pickupDateTime = df.parse(firstPUTime);
            manifestOffer.dropoffDateTime = df.parse(LastDOTime);
            manifestOffer.MaxAmbulatory = manifestObj.getInt("MaxAmbulatory");
            manifestOffer.MaxWC = manifestObj.getInt("MaxWC");
            manifestOffer.TotalNoOfTrip = manifestObj.getInt("TotalNoOfTrip");
            manifestOffer.TotalDistMile = manifestObj.getInt("TotalDistMile");
            // TCRThreadTimer is the only optional key; all others throw when missing.
            if (manifestObj.has("TCRThreadTimer"))
                manifestOffer.TCRThreadTimer = manifestObj.getLong("TCRThreadTimer");
        } catch (Exception e) {
            String exception = "[Exception in ManifestOffer:manifestFromJson] \n[" + e.getLocalizedMessage() + "]";
            // The Context is needed only here, to log the failure. The offer is still returned
            // after logging.
            new LocalExceptions().LogException(context, exception, false);
            e.printStackTrace();
        }
        return manifestOffer;
    }

    public Date getPickupDateTime() {
        return pickupDateTime;
    }

    public void setPickupDateTime(Date pickupDateTime) {
        this.pickupDateTime = pickupDateTime;
    }

    public Date getDropoffDateTime() {
        return dropoffDateTime;
    }

    public void setDropoffDateTime(Date dropoffDateTime) {
        this.dropoffDateTime = dropoffDateTime;
    }

    public Long getTCRThreadTimer() {
        return TCRThreadTimer;
    }

    public void setTCRThreadTimer(Long TCRThreadTimer) {
        this.TCRThreadTimer = TCRThreadTimer;
    }

    /**
     * Returns the same Date reference as getDropoffDateTime, not a copy. Changing the returned
     * Date changes the offer.
     */
    public Date getDropoffDate() {
        return dropoffDateTime;
    }

    /**
     * Returns the same Date reference as getPickupDateTime.
     */
    public Date getPickupDate() {
        return pickupDateTime;
    }

    /**
     * TCRThreadTimer is not part of this text.
     */
    @Override
    public String toString() {
        return "ManifestOffer{" +
                "ManifestNumber='" + ManifestNumber + '\'' +
                ", Message='" + Message + '\'' +
                ", PickUpZone='" + PickUpZone + '\'' +
                ", DropOffZone='" + DropOffZone + '\'' +
                ", pickupDateTime=" + pickupDateTime +
                ", dropoffDateTime=" + dropoffDateTime +
                ", MaxAmbulatory=" + MaxAmbulatory +
                ", MaxWC=" + MaxWC +
                ", TotalNoOfTrip=" + TotalNoOfTrip +
                ", TotalDistMile=" + TotalDistMile +
                '}';
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getPickUpZone() {
        return PickUpZone;
    }

    public void setPickUpZone(String pickUpZone) {
        PickUpZone = pickUpZone;
    }

    public String getDropOffZone() {
        return DropOffZone;
    }

    public void setDropOffZone(String dropOffZone) {
        DropOffZone = dropOffZone;
    }

    public Integer getMaxAmbulatory() {
        return MaxAmbulatory;
    }

    public void setMaxAmbulatory(Integer maxAmbulatory) {
        MaxAmbulatory = maxAmbulatory;
    }

    public Integer getMaxWC() {
        return MaxWC;
    }

    public void setMaxWC(Integer maxWC) {
        MaxWC = maxWC;
    }

    public Integer getTotalNoOfTrip() {
        return TotalNoOfTrip;
    }

    public void setTotalNoOfTrip(Integer totalNoOfTrip) {
        TotalNoOfTrip = totalNoOfTrip;
    }

    public Integer getTotalDistMile() {
        return TotalDistMile;
    }

    public void setTotalDistMile(Integer totalDistMile) {
        TotalDistMile = totalDistMile;
    }

    public String getManifestNumber() {
        return ManifestNumber;
    }

    public void setManifestNumber(String manifestNumber) {
        ManifestNumber = manifestNumber;
    }
}
