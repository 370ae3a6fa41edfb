/*
 * Turns reply bodies, mostly caret-delimited, into JSONObject values: each carries a ResponseCode
 * from StaticClasses.ResponseCode plus named fields read by fixed column position. Each translate
 * method works on its own: it splits its body, maps columns to keys, and returns the object it
 * built. Most methods catch JSON and index failures themselves, log them through LocalExceptions
 * with the stored Context, and print the trace. In that case the caller gets whatever keys were
 * put before the failure, which may not include ResponseCode. The one piece of shared state
 * touched outside the returned object is the company name that translateLoginResponse writes to
 * StaticDeclarations.handShakeResponse.
 */
package ralleren.driver.classes;

import android.content.Context;

import ralleren.driver.R;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only field is the Context, and each method uses its own local array and object. Apart from
 * the static write during login translation, calls can come in any order.
 */
public class UdpToJson {


    /**
     * Serves two purposes: looking up localized message strings and acting as the target for
     * LocalExceptions.LogException. It must be non-null for any method that reads a string
     * resource or logs a failure.
     */
    Context context;

    public UdpToJson(Context c) {
        context = c;
    }


    /**
     * TranslateHandShake response
     */

    public JSONObject translateHandShakeResponse(String handShakeResp) {

        // The caret is a regex anchor, so it is escaped for String.split. split drops trailing
        // empty fields, so "a^b^^" gives length 2 and lands in the registration branch, not a
        // longer one.
        String[] tempHandshake = handShakeResp.split("\\^");
        JSONObject object = new JSONObject();
        try {

            // Any reply with four or more fields takes this branch, which reads columns 0 through
            // 24. A reply with 4 to 24 fields throws ArrayIndexOutOfBoundsException partway, and
            // the catch below handles it, leaving only the columns already put and no
            // ResponseCode. Columns past 24 are ignored.
            if (tempHandshake.length > 3) {
                object.put("GPSATLEAST", tempHandshake[0]);
                object.put("GPSAT", tempHandshake[1]);
                object.put("COMPANYNAME", tempHandshake[2]);
                object.put("AllowableStandDistance", tempHandshake[3]);
                object.put("MountedVehicleNo", tempHandshake[4]);
                object.put("IS_COMPANY_PROPERTY", tempHandshake[5]);
                object.put("ShowDropZone", tempHandshake[6]);
                object.put("ITC_WEB_SERVICE", tempHandshake[7]);
                object.put("ForceDeviceOnCradle", tempHandshake[8]);
                object.put("AtLocationButton", tempHandshake[9]);
                object.put("TaxiMileagePrompt", tempHandshake[10]);
                object.put("SHOWWALLTRIPS", tempHandshake[11]);
                object.put("isPostAuthDependent", tempHandshake[12]);
                object.put("MaxCCAmount", tempHandshake[13]);
                object.put("ShowAddressOnTripOffer", tempHandshake[14]);
                object.put("ShowWallEstimates", tempHandshake[15]);
                object.put("bAllowBookinDRZ", tempHandshake[16]);
                object.put("isCCEnables", tempHandshake[17]);
                object.put("GPSATLEASTFORPING", tempHandshake[18]);
                object.put("RapidActionDelayTime", tempHandshake[19]);
                object.put("NTEP_Number", tempHandshake[20]);
                object.put("SDHSApiURL", tempHandshake[21]);
                object.put("ApplicationVersionMessage", tempHandshake[22]);
                object.put("SDAPPLINK", tempHandshake[23]);
                object.put("SDAPPVersion", tempHandshake[24]);


                // ResponseCode is written last in this branch, so its presence means all 25
                // settings columns were read.
                object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            } else {
                // The short shapes are told apart only by field count. 3 gives FAILURE with a
                // link, 2 gives REGISTRATIONREQUIRED, 1 gives ACTIVATIONREQUIRED, and each uses
                // column 0 as the message. An empty array, from a body made only of carets,
                // matches none of them and yields an empty object.
                if (tempHandshake.length == 3) {

                    // In the three-field shape column 1 is the link, and column 2 is never read.
                    object.put("SDAPPLINK", tempHandshake[1]);
                    object.put("responseMessage", tempHandshake[0]);
                    object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
                }


                if (tempHandshake.length == 2) {

                    object.put("responseMessage", tempHandshake[0]);
                    object.put("ResponseCode", StaticClasses.ResponseCode.REGISTRATIONREQUIRED);
                }
                if (tempHandshake.length == 1) {

                    object.put("responseMessage", tempHandshake[0]);
                    object.put("ResponseCode", StaticClasses.ResponseCode.ACTIVATIONREQUIRED);
                }
            }
        } catch (JSONException | IndexOutOfBoundsException e) {

            // Frame 0 of a Throwable made here is this method, which names the log label.
            StackTraceElement x = new Throwable().getStackTrace()[0];
            // The label joins the file and method names from frame 0, then the exception's
            // localized message on a second line. The false flag is passed unchanged to
            // LogException.
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            // Both outputs are produced: LogException gets the label, and printStackTrace writes
            // the full trace to standard error.
            e.printStackTrace();
        }

        // The object is returned even after a failure, so callers should check ResponseCode rather
        // than assume any key exists.
        return object;
    }


    /**
     * TranslateLogin response
     */

    public JSONObject translateLoginResponse(String loginResp,
                                             ArrayList<String> driverAndVehicle) {
        // The same split rule applies as in the handshake: trailing empty columns vanish, which
        // can shorten the array below the indexes read later.
        String[] tempLogin = loginResp.split("\\^");
        JSONObject object = new JSONObject();
        try {

            // A one-field reply, or an empty array, skips both branches and returns an empty
            // object with no ResponseCode.
            if (tempLogin.length > 1) {

                // Column 0 acts as a status flag. "0" means rejection, with column 1 as the text;
                // any other value is treated as success.
                if (tempLogin[0].equalsIgnoreCase("0")) {
                    object.put("responseMessage", tempLogin[1]);
                    object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
                } else {
                    // Success reads columns 1 through 14; columns 15 and 16 are not read, and
                    // column 17 is handled separately below. Column 1 also becomes
                    // responseMessage, and column 10 fills both vLoginDriverName and DriverName.
                    object.put("ClientLastReqResponse", tempLogin[1]);
                    object.put("DRZBOOKEDZONE", tempLogin[2]);
                    object.put("AVLZONERANK", tempLogin[3]);
                    object.put("BOOKEDSTAND", tempLogin[4]);
                    object.put("STANDRANK", tempLogin[5]);
                    object.put("AVLZONE", tempLogin[6]);
                    object.put("MeterNumber", tempLogin[7]);
                    object.put("VehicleMilage", tempLogin[8]);
                    object.put("vehicleCapacity", tempLogin[9]);
                    object.put("vLoginDriverName", tempLogin[10]);
                    object.put("DriverName", tempLogin[10]);
                    object.put("DoAutoZoneBookin", tempLogin[11]);
                    object.put("vDriverPicture", tempLogin[12]);
                    object.put("vDailyLoginHours", tempLogin[13]);
                    object.put("vWeekLoginHours", tempLogin[14]);

                    // This has its own catch-all, so a missing column 17 or any failure in the
                    // setter does not stop the remaining keys from being added. The company name
                    // written here is static state that outlives this call.
                    try {
                        StaticDeclarations.handShakeResponse.setCOMPANYNAME(tempLogin[17]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // driverAndVehicle must hold the driver number at index 0 and the vehicle
                    // number at index 1. A shorter list throws IndexOutOfBoundsException, caught
                    // below, and the object then lacks these keys and all later ones, including
                    // ResponseCode.
                    object.put("DriverNumber", driverAndVehicle.get(0));
                    object.put("VehicleNumber", driverAndVehicle.get(1));
                    // These three keys are always set to the integer 0 rather than read from the
                    // reply.
                    object.put("SDMiniDrvAppAutoSyncTimer", 0);
                    object.put("SDWebCabDispatchVersion", 0);
                    object.put("WebCabDispatchFileName", 0);
                    object.put("responseMessage", tempLogin[1]);
                    object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);

                }
            }
        } catch (JSONException | IndexOutOfBoundsException e) {

            // Same logging pattern as the handshake method, with the label taken from the current
            // stack frame.
            StackTraceElement x = new Throwable().getStackTrace()[0];
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }


    /**
     * TranslateRegister response
     */
    public JSONObject translateRegisterResponse(String body) {
        String[] tempRegister = body.split("\\^");
        JSONObject object = new JSONObject();
        try {
            // Both outcomes store column 1 as responseMessage; only ResponseCode differs,
            // depending on whether column 0 is "0". A one-column reply throws when column 1 is
            // read and is caught, returning an empty object.
            if (tempRegister[0].equalsIgnoreCase("0")) {
                object.put("responseMessage", tempRegister[1]);
                object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
            } else {
                object.put("responseMessage", tempRegister[1]);
                object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {

            StackTraceElement x = new Throwable().getStackTrace()[0];
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;

    }

    /**
     * TranslateBookIn Response
     */

    public JSONObject translateBookInResponse(String body) {
        // Column 0 is not read here; the zone and stand values start at column 1, unlike the AVL
        // reply where they start at column 0.
        String[] columns = body.split("\\^");
        JSONObject object = new JSONObject();
        try {

            object.put("responseMessage", columns[1]);
            object.put("DRZBOOKEDZONE", columns[2]);
            object.put("AVLZONERANK", columns[3]);
            object.put("BOOKEDSTAND", columns[4]);
            object.put("STANDRANK", columns[5]);
            object.put("AVLZONE", columns[6]);
            object.put("DRZRank", columns[7]);
            // ResponseCode is set only after columns 1 to 7 were all read, so a reply with fewer
            // than eight columns returns without it.
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);


        } catch (JSONException | IndexOutOfBoundsException e) {

            StackTraceElement x = new Throwable().getStackTrace()[0];
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;

    }

    /**
     * TranslateAVL Response
     */

    public JSONObject translateAvlResponse(String body) {
        // The keys are the same as in the book-in reply but start one column earlier, with
        // responseMessage from column 5 and DRZRank from column 6. Seven columns are needed before
        // ResponseCode is set.
        String[] columns = body.split("\\^");
        JSONObject object = new JSONObject();
        try {

            object.put("DRZBOOKEDZONE", columns[0]);
            object.put("AVLZONERANK", columns[1]);
            object.put("BOOKEDSTAND", columns[2]);
            object.put("STANDRANK", columns[3]);
            object.put("AVLZONE", columns[4]);
            object.put("responseMessage", columns[5]);
            object.put("DRZRank", columns[6]);
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);


        } catch (JSONException | IndexOutOfBoundsException e) {
            StackTraceElement x = new Throwable().getStackTrace()[0];
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;

    }


    /**
     * TranslateLogOff Response
     */

    public JSONObject translateLogOffResponse(String body) {
        String[] tempLogOff = body.split("\\^");
        JSONObject object = new JSONObject();
        try {

            // Same shape as translateRegisterResponse: "0" in column 0 gives FAILURE, anything
            // else gives SUCCESS, and column 1 is the message either way.
            if (tempLogOff[0].equalsIgnoreCase("0")) {
                object.put("responseMessage", tempLogOff[1]);
                object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
            } else {
                object.put("responseMessage", tempLogOff[1]);
                object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {

            StackTraceElement x = new Throwable().getStackTrace()[0];
            String exception = "[Exception in " + x.getFileName() + ":" + x.getMethodName() + "]"
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }

    /**
     * TranslateTripDetail Response
     */
    public JSONObject translateTripDetailResponse(String body) {

        // The success path needs at least 76 columns, indexes 0 to 75. Columns 76 to 85 are
        // optional and get defaults when absent.
        String[] tempTripDetails = body.split("\\^");
        JSONObject object = new JSONObject();

        try {

            // A rejection is signalled by column 0 being "0"; otherwise that same column is the
            // ServiceID.
            if (tempTripDetails[0].equalsIgnoreCase("0")) {
                object.put("responseMessage", tempTripDetails[1]);
                object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
            } else {
                object.put("ServiceID", tempTripDetails[0]);    //0
                object.put("PUPerson", tempTripDetails[1]);    //1
                object.put("PUPOI", tempTripDetails[2]);    //2
                object.put("DOPOI", tempTripDetails[3]);    //3
                object.put("PUAddr", tempTripDetails[4]);    //4
                object.put("DOAddr", tempTripDetails[5]);    //5
                object.put("PULat", tempTripDetails[6]);    //6
                object.put("PULong", tempTripDetails[7]);    //7
                object.put("DOLat", tempTripDetails[8]);    //8
                object.put("DOLong", tempTripDetails[9]);    //9
                object.put("PZONE", tempTripDetails[10]);    //10
                object.put("DZONE", tempTripDetails[11]);    //11
                object.put("SchPUTime", tempTripDetails[12]);    //12
                object.put("SchDOTime", tempTripDetails[13]);    //13
                object.put("OtherDtl", tempTripDetails[14]);    //14
                object.put("Copay", tempTripDetails[15]);    //15
                object.put("SharedKey", tempTripDetails[16]);    //16
                object.put("TripStatus", tempTripDetails[17]);    //17
                object.put("ConfNo", tempTripDetails[18]);    //18
                object.put("CallBackPh", tempTripDetails[19]);    //19
                object.put("EstDist", tempTripDetails[20]);    //20
                object.put("MFST", tempTripDetails[21]);    //21
                object.put("TransID", tempTripDetails[22]);    //22
                object.put("AuthCode", tempTripDetails[23]);    //23
                object.put("JobID", tempTripDetails[24]);    //24
                object.put("DevID", tempTripDetails[25]);    //25
                object.put("ReqID", tempTripDetails[26]);    //26
                object.put("EstCost", tempTripDetails[27]);    //27
                object.put("FS", tempTripDetails[28]);    //28
                object.put("PayMethod", tempTripDetails[29]);    //29
                object.put("CardType", tempTripDetails[30]);    //30
                object.put("PaymentAmt", tempTripDetails[31]);    //31
                object.put("GatewayRefNo", tempTripDetails[32]);    //32
                object.put("PURemarks", tempTripDetails[33]);    //33
                object.put("DORemarks", tempTripDetails[34]);    //34
                object.put("PUApartmentNo", tempTripDetails[35]);    //35
                object.put("DOApartmentNo", tempTripDetails[36]);    //36
                object.put("CallType", tempTripDetails[37]);    //37
                object.put("bIsShuttle", tempTripDetails[38]);    //38
                object.put("IsTipApply", tempTripDetails[39]);    //39
                object.put("IsMaxTipInPercent", tempTripDetails[40]);    //40
                object.put("MaxTip", tempTripDetails[41]);    //41
                object.put("Tip1", tempTripDetails[42]);    //42
                object.put("Tip2", tempTripDetails[43]);    //43
                object.put("Tip3", tempTripDetails[44]);    //44
                object.put("Tip4", tempTripDetails[45]);    //45
                object.put("ActualDist", tempTripDetails[46]);    //46
                object.put("ActualFare", tempTripDetails[47]); //47
                object.put("ActualExtras", tempTripDetails[48]);    //48
                object.put("ActualTip", tempTripDetails[49]);    //49
                object.put("ActualTotal", tempTripDetails[50]);    //50
                object.put("MJMBalance", tempTripDetails[51]);    //51
                object.put("ActualPayment", tempTripDetails[52]);    //52
                object.put("CCNumber", tempTripDetails[53]);    //53
                object.put("AffID", tempTripDetails[54]);    //54
                object.put("GateID", tempTripDetails[55]);    //55
                object.put("bHoldAmount", tempTripDetails[56]);    //56
                object.put("PayStatus", tempTripDetails[57]);    //57
                object.put("bSyncTripList", tempTripDetails[58]);    //58
                object.put("PromoAmount", tempTripDetails[59]);    //59
                // Column 60 is skipped: PromoAmount is column 59 and PromoCode is column 61.
                object.put("PromoCode", tempTripDetails[61]);    //61
                object.put("TipPercent", tempTripDetails[62]);    //62
                object.put("IsWillCallRequest", tempTripDetails[63]);    //63
                object.put("MARSRefID", tempTripDetails[64]);    //64
                object.put("CCGateway", tempTripDetails[65]);    //65
                object.put("Phone", tempTripDetails[66]);    //66
                object.put("bCopayAllowed", tempTripDetails[67]);    //67
                object.put("COSID", tempTripDetails[68]);    //68
                object.put("AptTime", tempTripDetails[69]);    //69
                object.put("PUTime", tempTripDetails[70]);    //70
                object.put("Amb", tempTripDetails[71]);    //71
                object.put("WC", tempTripDetails[72]);    //72
                object.put("MaxAmb", tempTripDetails[73]);    //73
                object.put("MaxWheel", tempTripDetails[74]);    //74
                object.put("CCAffID", tempTripDetails[75]);    //75

                // Each optional column is read only if the array reaches it. For example, a
                // 79-column reply fills JobNumber, AppPromo and BookingFee from columns 76 to 78
                // and gets defaults for the rest. The defaults differ in JSON type: the string "0"
                // for these three, the integer -1 for the stop numbers and FareJson, and the
                // double 0.0 for the fees. Values present in the reply are always strings.
                if (tempTripDetails.length > 76) {
                    object.put("JobNumber", tempTripDetails[76]);
                } else {
                    object.put("JobNumber", "0");
                }

                if (tempTripDetails.length > 77) {
                    object.put("AppPromo", tempTripDetails[77]);
                } else {
                    object.put("AppPromo", "0");
                }

                if (tempTripDetails.length > 78) {
                    object.put("BookingFee", tempTripDetails[78]);
                } else {
                    object.put("BookingFee", "0");
                }

                if (tempTripDetails.length > 79) {
                    object.put("PUStopNumber", tempTripDetails[79]);
                } else {
                    object.put("PUStopNumber", -1);
                }

                if (tempTripDetails.length > 80) {
                    object.put("DOStopNumber", tempTripDetails[80]);
                } else {
                    object.put("DOStopNumber", -1);
                }

                if (tempTripDetails.length > 81) {
                    object.put("TollFee", tempTripDetails[81]);
                } else {
                    object.put("TollFee", 0.0);
                }

                if (tempTripDetails.length > 82) {
                    object.put("AirportFee", tempTripDetails[82]);
                } else {
                    object.put("AirportFee", 0.0);
                }

                if (tempTripDetails.length > 83) {
                    object.put("DispatchFee", tempTripDetails[83]);
                } else {
                    object.put("DispatchFee", 0.0);
                }

                if (tempTripDetails.length > 84) {
                    object.put("SnowEmergencyFee", tempTripDetails[84]);
                } else {
                    object.put("SnowEmergencyFee", 0.0);
                }

                if (tempTripDetails.length > 85) {
                    object.put("FareJson", tempTripDetails[85]);
                } else {
                    object.put("FareJson", -1);
                }

                // Validity is always the last column, whatever the length. With exactly 76 columns
                // it is column 75, the same value as CCAffID; with 87 columns it is column 86, one
                // past FareJson.
                object.put("Validity", tempTripDetails[tempTripDetails.length - 1]);

                // The odometer keys are always set to 0.0 and never read from the reply. A failure
                // here is logged under its own label and still lets ResponseCode be set below.
                try {
                    //set odometervalues to default
                    object.put("PUOdometer", 0.0);
                    object.put("DOOdometer", 0.0);
                } catch (Exception e) {
                    String exception = "[Exception in UdpToJson:translateTripDetailResponse:noOdoMeterValues] "
                            + "\n[" + e.getLocalizedMessage() + "]";
                    LocalExceptions exceptions = new LocalExceptions();
                    exceptions.LogException(context, exception, false);
                }

                object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            // This label is a fixed string, not the stack-frame lookup used in the earlier
            // methods.
            String exception = "[Exception in UdpToJson:translateTripDetailResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }


    /**
     * TranslateNoShow Response
     */
    public JSONObject translateNoShowResponse(String body) {
        String[] noshow = body.split("\\^");
        JSONObject object = new JSONObject();

        // Only JSONException is caught, because every index read below is guarded by the length
        // check.
        try {
            // Exactly three columns are accepted; two or four columns get the localized
            // invalid-response message and FAILURE. Column 0 "A", in either case, marks approval.
            // Any other value still returns SUCCESS with IsApproved false, so callers must read
            // IsApproved, not ResponseCode.
            if (noshow.length == 3) {
                if (noshow[0].equalsIgnoreCase("A")) {
                    object.put("ServiceID", noshow[1]);
                    object.put("Message", noshow[2]);
                    object.put("IsApproved", true);
                    object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
                } else {
                    object.put("ServiceID", noshow[1]);
                    object.put("Message", noshow[2]);
                    object.put("IsApproved", false);
                    object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
                }
            } else {
                object.put("responseMessage", context.getString(R.string.udp_json_noshow_response_invalid));
                object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
            }


        } catch (JSONException e) {
            String exception = "[Exception in UdpToJson:translateTripDetailResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }

    /**
     * TranslateBidOffer Response
     */
    public JSONObject translateBidOfferResponse(String body) {
        String[] bidoffer = body.split("\\^");
        JSONObject object = new JSONObject();

        // ResponseCode SUCCESS is put before the four columns are read. A reply with fewer than
        // four columns therefore still returns SUCCESS but has no CustomData, because the nested
        // object is attached only at the end.
        try {

            // The top-level message texts come from string resources, not from the reply.
            object.put("Message", context.getString(R.string.udp_json_bid_offer_response));
            object.put("responseMessage", context.getString(R.string.udp_json_bid_offer_response));
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            JSONObject customobject = new JSONObject();
            customobject.put("BidOfferID", bidoffer[0]);
            customobject.put("PickUpZone", bidoffer[1]);
            customobject.put("TCGWait_ForAgile", bidoffer[2]);
            customobject.put("OARARegionId", bidoffer[3]);
            customobject.put("Message", context.getString(R.string.udp_json_bid_offer_response));
            object.put("CustomData", customobject);

        } catch (JSONException | IndexOutOfBoundsException e) {

            String exception = "[Exception in UdpToJson:translateBidOfferResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }

    /**
     * TranslateTripOffer Response
     */
    public JSONObject translateTripOfferResponse(String body) {
        String[] tripoffer = body.split("\\^");
        JSONObject object = new JSONObject();

        // Same order as the bid offer: SUCCESS first, then columns 0 to 6 into CustomData. A short
        // reply leaves out CustomData but keeps SUCCESS.
        try {

            object.put("Message", context.getString(R.string.udp_json_trip_offer_message));
            object.put("responseMessage", context.getString(R.string.udp_json_trip_offer_message));
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            JSONObject customobject = new JSONObject();
            customobject.put("TCGWait_ForAgile", tripoffer[0]); //0
            // Inside CustomData, Message is column 1 of the reply, while the top-level Message is
            // the resource string.
            customobject.put("Message", tripoffer[1]); // 1
            customobject.put("PickUpZone", tripoffer[2]); // 2
            customobject.put("DropOffZone", tripoffer[3]); // 3
            customobject.put("PickUpLocation", tripoffer[4]); // 4
            customobject.put("FundingSource", tripoffer[5]); // 5
            customobject.put("ServiceID", tripoffer[6]);    // 6

            object.put("CustomData", customobject);

        } catch (JSONException | IndexOutOfBoundsException e) {

            String exception = "[Exception in UdpToJson:translateTripOfferResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }

    /**
     * TranslateClearTrip Response
     */
    public JSONObject translateClearTripResponse(String body) {
        String[] clearTrip = body.split("\\^");
        JSONObject object = new JSONObject();
        try {
            //SID^M#^A#
            object.put("ServiceID", clearTrip[0]);
            // Column 1 is stored as both Message and responseMessage, and ResponseCode is set only
            // when all three columns exist.
            object.put("Message", clearTrip[1]);
            object.put("Action", clearTrip[2]);
            object.put("responseMessage", clearTrip[1]);
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);

        } catch (JSONException | IndexOutOfBoundsException e) {
            String exception = "[Exception in UdpToJson:translateClearTripResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;

    }

    /**
     * TranslateManifest Response
     */
    public JSONObject translateManifestResponse(String body) {
        // The tilde has no special meaning in a regex, so it needs no escape; trailing empty
        // fields are still dropped.
        String[] manifestOffer = body.split("~");// responses separated by '~'
        JSONObject object = new JSONObject();
        try {
            JSONObject customobject = new JSONObject();
            customobject.put("ManifestNumber", manifestOffer[0]);
            customobject.put("PickUpZone", manifestOffer[1]);
            customobject.put("DropOffZone", manifestOffer[2]);
            customobject.put("firstPUTime", manifestOffer[3]);
            customobject.put("LastDOTime", manifestOffer[4]);
            customobject.put("MaxAmbulatory", manifestOffer[5]);
            customobject.put("TotalNoOfTrip", manifestOffer[6]);
            customobject.put("MaxWC", manifestOffer[7]);
            customobject.put("TotalDistMile", manifestOffer[8]);
            // Column 9 is parsed to a Long, so TCRThreadTimer is numeric while the other columns
            // stay strings; for example, "30" becomes 30L. A non-numeric value throws
            // NumberFormatException, which is why that type is in the catch.
            customobject.put("TCRThreadTimer", Long.valueOf(manifestOffer[9]));
            customobject.put("Message", context.getString(R.string.udp_json_manifest_offer_message));

            // Every key on the outer object is set only after all ten columns are read, so any
            // failure returns a completely empty object.
            object.put("Message", context.getString(R.string.udp_json_manifest_offer_message));
            object.put("CustomData", customobject);
            object.put("responseMessage", context.getString(R.string.udp_json_manifest_offer_message));
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
        } catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
            String exception = "[Exception in UdpToJson:translateManifestResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }

        return object;
    }

    //local response for inactivity request
    public JSONObject translateInactivityResponse(String body) {
        // Column 0 is used twice, as the CustomData Message and as the top-level responseMessage.
        // Column 1 is kept as a string under delayForResponse, and both columns must exist before
        // ResponseCode is set.
        String[] inactivityRequest = body.split("\\^");
        JSONObject object = new JSONObject();
        try {
            JSONObject customobject = new JSONObject();
            customobject.put("Message", inactivityRequest[0]);
            customobject.put("delayForResponse", inactivityRequest[1]);
            object.put("CustomData", customobject);
            object.put("responseMessage", inactivityRequest[0]);
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
        } catch (JSONException | IndexOutOfBoundsException e) {
            String exception = "[Exception in UdpToJson:translateInactivityResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return object;
    }

    //local json for newApp
    public JSONObject translateNewAppResponse(String body) {
        // The dollar sign is escaped because it is a regex end anchor. SUCCESS is put first, so a
        // body without a dollar sign still returns SUCCESS with responseMessage but no link.
        String[] newApp = body.split("\\$");
        JSONObject object = new JSONObject();
        try {

            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            object.put("responseMessage", newApp[0]);
            object.put("link", newApp[1]);

        } catch (JSONException | IndexOutOfBoundsException e) {
            String exception = "[Exception in UdpToJson:translateNewAppResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return object;
    }


    //local json for tripfare
    public JSONObject translateTripFareResponse(String body) {
        String[] tripfare = body.split("\\^");
        JSONObject object = new JSONObject();
        try {
            // With two or more columns, columns 0 and 1 are used as given and any further columns
            // are ignored. Fewer than two gives FAILURE with the fallback cost "0" and fare type
            // "cash". Only JSONException is caught, since the reads are guarded by the length
            // check.
            if (tripfare.length > 1) {

                object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
                object.put("tripCost", tripfare[0]);
                object.put("fareType", tripfare[1]);

            } else {
                object.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
                object.put("tripCost", "0");
                object.put("fareType", "cash");
            }

        } catch (JSONException e) {
            String exception = "[Exception in UdpToJson:translateTripFareResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return object;
    }

    //local json for paymentGateway Response
    public JSONObject translatePaymentResponse(String body) {
        String[] tripPayment = body.split("\\^");
        JSONObject pay = new JSONObject();
        try {

            // Column 0 equal to "1" is the only success marker. Any other value, including "0",
            // gives FAILURE with a localized message and reads nothing else.
            if (tripPayment[0].equalsIgnoreCase("1")) {
                // The success path reads columns 0 to 18, nineteen in all. Column 0 itself is
                // stored as discard, and column 1 as both msg and responseMessage. A shorter reply
                // is caught before ResponseCode is set.
                pay.put("discard", tripPayment[0]);
                pay.put("msg", tripPayment[1]);
                pay.put("Fare", tripPayment[2]);
                pay.put("Tip", tripPayment[3]);
                pay.put("Extra", tripPayment[4]);
                pay.put("Disc", tripPayment[5]);
                pay.put("PaymentType", tripPayment[6]);
                pay.put("PromoCode", tripPayment[7]);
                pay.put("Funding_Source", tripPayment[8]);
                pay.put("dEstimatedCost", tripPayment[9]);
                pay.put("ActualTotalAmount", tripPayment[10]);
                pay.put("ActualPaidAmount", tripPayment[11]);

                pay.put("Credit_Card_Number", tripPayment[12]);
                pay.put("CardType", tripPayment[13]);
                pay.put("CCGateway", tripPayment[14]);
                pay.put("GatewayReferenceNo", tripPayment[15]);
                pay.put("TransactionID", tripPayment[16]);
                pay.put("AuthCode", tripPayment[17]);
                pay.put("iServiceID", tripPayment[18]);
                pay.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
                pay.put("responseMessage", tripPayment[1]);
            } else {

                pay.put("ResponseCode", StaticClasses.ResponseCode.FAILURE);
                pay.put("responseMessage", context.getString(R.string.payment_unsucessful));
            }

        } catch (JSONException | IndexOutOfBoundsException e) {
            String exception = "[Exception in UdpToJson:translatePaymentResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return pay;

    }

    /**
     * Column 0 is the message text, optionally followed by a tilde and a broadcast part. Column 1,
     * if present, is the showAsToast flag.
     */
    public JSONObject translatePopUpMessageResponse(String body) {
        // Only JSONException is caught below. A body made only of carets splits to an empty array,
        // so reading tripPop[0] throws ArrayIndexOutOfBoundsException out to the caller.
        String[] tripPop = body.split("\\^");
        JSONObject object = new JSONObject();
        try {

            String message = tripPop[0];
            String broadcast = "";
            // The message is cut at the first tilde. For example, "Hello~All^T" gives msg "Hello",
            // broadcast "All" and showAsToast "T". Text after a second tilde stays inside
            // broadcast, and without any tilde broadcast remains an empty string.
            if (message.contains("~")) {
                broadcast = message.substring(message.indexOf("~") + 1);
                message = message.substring(0, message.indexOf("~"));
            }

            object.put("msg", message);
            object.put("broadcast", broadcast);

            if (tripPop.length > 1) {
                object.put("showAsToast", tripPop[1]);
            } else {
                // "P" is the fallback flag when the reply has only the message column.
                object.put("showAsToast", "P");
            }

            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            object.put("responseMessage", context.getString(R.string.udp_json_popup_response));


        } catch (JSONException e) {
            String exception = "[Exception in UdpToJson:translatePaymentResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return object;

    }

    public JSONObject translateAdvanceMessageResponse(String body) {

        String[] advMsg = body.split("\\^");
        JSONObject advnceMsgJsobObj = new JSONObject();
        try {

            // Columns 0 to 2 are required; a shorter reply is caught and returned without
            // ResponseCode.
            advnceMsgJsobObj.put("MsgID", advMsg[0]); // 0
            advnceMsgJsobObj.put("Title", advMsg[1]); // 1
            advnceMsgJsobObj.put("text", advMsg[2]); // 2

            // Columns 3 to 5 are button labels, each defaulting to an empty string when absent. A
            // three-column reply therefore yields a message with no button text.
            if (advMsg.length > 3) {
                advnceMsgJsobObj.put("Btn1Text", advMsg[3]);    //3
            } else {
                advnceMsgJsobObj.put("Btn1Text", "");
            }


            if (advMsg.length > 4) {
                advnceMsgJsobObj.put("Btn2Text", advMsg[4]);    //4
            } else {
                advnceMsgJsobObj.put("Btn2Text", "");
            }


            if (advMsg.length > 5) {
                advnceMsgJsobObj.put("Btn3Text", advMsg[5]);    //5
            } else {
                advnceMsgJsobObj.put("Btn3Text", "");
            }

            advnceMsgJsobObj.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            advnceMsgJsobObj.put("responseMessage", context.getString(R.string.advance_dialog_title));

        } catch (JSONException | IndexOutOfBoundsException e) {
            String exception = "[Exception in UdpToJson:translateAdvanceMessage] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return advnceMsgJsobObj;
    }

    public JSONObject translateTextMessageResponse(String body) {
        // Every " Says:" is replaced with a colon, so "Dispatch Says: Hi" and "Dispatch: Hi" parse
        // the same way. This parsing runs outside the try, and only the JSON puts are guarded.
        String s = body.replace(" Says:", ":");
        // The sender name is everything before the first colon. Without a colon, separator is -1,
        // so Name is empty and substring(0) keeps the whole text as the message.
        int separator = s.indexOf(":");
        String Name = separator >= 0 ? s.substring(0, separator) : "";

        // Worked example: "Dispatch Says: Hi~X" becomes "Dispatch: Hi~X" and separator is 8. Name
        // is "Dispatch" and Message is " Hi~X" with its leading space kept, which then gives msg "
        // Hi" and broadcast "X".
        String Message = s.substring(separator + 1);
        String broadcast = "";
        if (Message.contains("~")) {
            broadcast = Message.substring(Message.indexOf("~") + 1);
            Message = Message.substring(0, Message.indexOf("~"));
        }

        JSONObject object = new JSONObject();
        try {

            object.put("msg", Message);
            object.put("broadcast", broadcast);
            object.put("Name", Name);
            object.put("ResponseCode", StaticClasses.ResponseCode.SUCCESS);
            object.put("responseMessage", context.getString(R.string.udp_json_text_message_response));
        } catch (JSONException e) {
            String exception = "[Exception in UdpToJson:translatePaymentResponse] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(context, exception, false);

            e.printStackTrace();
        }
        return object;
    }
}
