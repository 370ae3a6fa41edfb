/*
 * Turns one trip or bid offer received as JSON into a TripOffer, appends it to the shared
 * StaticDeclarations.tripOfferArrayList and plays an alert sound through the shared sound pool.
 * tripFromJson reads a top-level Message plus a CustomData object, and the isBidOffer flag picks
 * which CustomData keys are read. The ServiceID field holds either the service id or the bid offer
 * id. The wait time is kept in seconds, and getExpireTime and setExpireTime convert to and from
 * milliseconds. A parse failure is logged through LocalExceptions with the given context, and no
 * offer is added.
 */
package ralleren.driver.models;

import android.content.Context;

import ralleren.driver.BuildConfig;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;

import org.json.JSONException;
import org.json.JSONObject;

public class TripOffer {
    String Message;
    String PickUpZone;
    String DropOffZone;
    String FundingSource;
    String PickUpLocation;
    long TCGWait_ForAgile;  //offer wait time, in seconds
    String tripOfferValidityMessage;
    //  holds the BidOfferID for bid offers
    String ServiceID;
    /**
     * Set from JSON only for bid offers; the empty constructor makes it "" and the nine-argument
     * constructor leaves it null.
     */
    String OARARegionId;
    boolean isBidOffer;


    /**
     * Copies its arguments as given and widens the int wait into the long seconds field.
     * OARARegionId is not a parameter, so it stays null here.
     */
    public TripOffer(String message, String pickUpZone, String dropOffZone, String fundingSource,
                     String pickUpLocation, int TCGWait_ForAgile, String tripOfferValidityMessage,
                     String serviceID, boolean isBidOffer) {
        Message = message;
        PickUpZone = pickUpZone;
        DropOffZone = dropOffZone;
        FundingSource = fundingSource;
        PickUpLocation = pickUpLocation;
        this.TCGWait_ForAgile = TCGWait_ForAgile;
        this.tripOfferValidityMessage = tripOfferValidityMessage;
        ServiceID = serviceID;
        this.isBidOffer = isBidOffer;
    }

    /**
     * Starts every string at "" rather than null. Fields that tripFromJson skips for the offer's
     * kind stay empty: the drop-off fields for bids, the region for trips.
     */
    public TripOffer() {
        Message = "";
        PickUpZone = "";
        DropOffZone = "";
        FundingSource = "";
        PickUpLocation = "";
        TCGWait_ForAgile = 0;
        tripOfferValidityMessage = "";
        ServiceID = "";
        OARARegionId = "";
        isBidOffer = false;
    }

    // parses a single trip offer, adds it to the offer list and plays the alert sound
    public static  void tripFromJson(Context activityContext, JSONObject tripOffersFromClient,  boolean isBidOffer){

        // Every key is read inside this try. A missing key throws before the add, so neither the
        // list nor the sound is reached.
        try {

            TripOffer tripOffer = new TripOffer();

            tripOffer.Message = tripOffersFromClient.getString("Message");

            JSONObject customData = tripOffersFromClient.getJSONObject("CustomData");

            tripOffer.PickUpZone         =    customData.getString("PickUpZone");
            tripOffer.TCGWait_ForAgile     =    customData.getLong("TCGWait_ForAgile");
            // This validity text comes from the Message key inside CustomData, separate from the
            // top-level Message read above.
            tripOffer.tripOfferValidityMessage  =    customData.getString("Message");


            // Bids store BidOfferID in ServiceID and also need OARARegionId; DropOffZone,
            // FundingSource and PickUpLocation stay "".
            if(isBidOffer == true){

                tripOffer.ServiceID                  =    customData.getString("BidOfferID");
                tripOffer.OARARegionId                  =    customData.getString("OARARegionId");
            }
            else{
                // Regular trips need ServiceID, DropOffZone, FundingSource and PickUpLocation;
                // OARARegionId stays "".
                tripOffer.ServiceID                  =    customData.getString("ServiceID");
                tripOffer.DropOffZone    =    customData.getString("DropOffZone");
                tripOffer.FundingSource  =    customData.getString("FundingSource");
                tripOffer.PickUpLocation           =    customData.getString("PickUpLocation");

            }

            tripOffer.isBidOffer = isBidOffer;



            // Added only after every key was read, so the shared list never holds a partly filled
            // offer.
            StaticDeclarations.tripOfferArrayList.add(tripOffer);
            // Play a sound in the background in order to alert the driver of the incoming request
            if(BuildConfig.APPLICATION_ID.contains("infonetmytaxi")){
                // SoundPool.play arguments are left volume 1, right volume 1, priority 0, loop 0
                // (play once) and rate 1 (normal speed).
                StaticDeclarations.soundPool.play(StaticDeclarations.tripSoundMyTaxi, 1, 1, 0, 0, 1);
            }
            else{
                StaticDeclarations.soundPool.play(StaticDeclarations.tripSound, 1, 1, 0, 0, 1);
            }
        }catch (JSONException e) {
        	 String exception = "[Exception in TripOffer:tripFromJson] \n[" + e.getLocalizedMessage() + "]";
        	 LocalExceptions logExceptions = new LocalExceptions();
        	 logExceptions.LogException(activityContext, exception, false);
            // Nothing is rethrown, so from the return alone the caller cannot tell whether the
            // offer was added.
            e.printStackTrace();
        }
    }
    
    public String getOARARegionId(){
        return OARARegionId;
    }
    @Override
    public String toString() {
        // OARARegionId is not part of this text.
        return "TripOffer{" +
                "Message='" + Message + '\'' +
                ", PickUpZone='" + PickUpZone + '\'' +
                ", DropOffZone='" + DropOffZone + '\'' +
                ", FundingSource='" + FundingSource + '\'' +
                ", PickUpLocation='" + PickUpLocation + '\'' +
                ", TCGWait_ForAgile=" + TCGWait_ForAgile +
                ", tripOfferValidityMessage='" + tripOfferValidityMessage + '\'' +
                ", ServiceID='" + ServiceID + '\'' +
                ", isBidOffer=" + isBidOffer +
                '}';
    }

    public String getMessage() {
        return Message;
    }

    public String getPickUpZone() {
        return PickUpZone;
    }

    public String getDropOffZone() {
        return DropOffZone;
    }

    public String getFundingSource() {
        return FundingSource;
    }

    public String getPickUpLocation() {
        return PickUpLocation;
    }

    public long getTCGWait_ForAgile() {
        return TCGWait_ForAgile;
    }
    // here we convert it to millisecond
    public Long getExpireTime() {
        // Example: a wait of 45 seconds returns 45000, boxed as a Long.
        return TCGWait_ForAgile * 1000L;
    }

    // takes milliseconds and stores them as seconds
    public void setExpireTime(long time) {
        // Integer division drops the remainder, so 45999 ms stores 45 and getExpireTime then gives
        // 45000.
        this.TCGWait_ForAgile = ( time/1000L );
    }

    public String getTripOfferValidityMessage() {
        return tripOfferValidityMessage;
    }

    public String getServiceID() {
        return ServiceID;
    }

    public boolean isBidOffer() {
        return isBidOffer;
    }
    
    
}
