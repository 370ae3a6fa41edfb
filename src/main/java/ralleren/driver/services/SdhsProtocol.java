package ralleren.driver.services;

import ralleren.driver.common.AppConstants;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The datagrams exchanged with the dispatch host (SDHS). A frame is a header of fields joined by
 * COL_SEPARATOR, at most MAX_HEADER_LENGTH characters (message code, device number, MsgTag, ack
 * type, priority, validity), then BODY_SEPARATOR, the body, and EOT. Request bodies are the values
 * of the request's columns below, in that order, joined by COL_SEPARATOR; reply and push bodies
 * are the layouts UdpToJson reads. A reply carries the request's code and MsgTag with ack type
 * SACK; a push from the host has ack type NEW and is acknowledged with an empty DACK frame.
 */
public final class SdhsProtocol {

    // requests of the driver app; the host answers each with the same code
    public static final int HANDSHAKE = 1;
    public static final int AVL = 2;
    public static final int BOOK_IN = 3;
    public static final int HEARTBEAT = 4;
    public static final int LOGIN = 5;
    public static final int DEVICE_STATUS = 6;
    public static final int MESSAGES_SINCE = 7;
    public static final int BID_ANSWER = 9;
    public static final int TRIP_STATUS = 11;
    public static final int TEXT_MESSAGE = 17;
    public static final int LOG_OFF = 26;
    public static final int MANIFEST_ANSWER = 33;
    public static final int REGISTER = 38;
    public static final int FARE_ESTIMATE = 43;
    public static final int PENDING_OFFERS = 68;
    public static final int INACTIVITY_ANSWER = 104;
    public static final int BREAK = 105;
    public static final int TRIP_OFFER_ANSWER = 112;
    public static final int ADVANCED_MESSAGE_ANSWER = 115;

    // messages the host sends on its own
    public static final int TRIP_OFFER = 50;
    public static final int BID_OFFER = 51;
    public static final int TRIP_DETAIL = 52;
    public static final int CLEAR_TRIP = 53;
    public static final int MANIFEST_OFFER = 54;
    public static final int INACTIVITY = 55;
    public static final int NEW_APP = 56;
    public static final int TRIP_FARE = 57;
    public static final int APP_PAYMENT = 58;
    public static final int POP_UP = 59;
    public static final int ADVANCED_MESSAGE = 60;
    public static final int DISPATCHER_TEXT = 61;
    public static final int NO_SHOW_DECISION = 62;
    public static final int AUTO_LOG_OFF = 63;
    public static final int FORCE_LOGIN = 64;
    public static final int BACKSEAT_DATA = 66;

    /** The columns of each request body, in order (keys of the map the screens send). */
    public static final Map<Integer, String[]> REQUEST_COLUMNS = new HashMap<>();

    static {
        REQUEST_COLUMNS.put(HANDSHAKE, new String[]{"SDAPPVersion", "PMRegistrationKey", "PhoneNumber"});
        REQUEST_COLUMNS.put(REGISTER, new String[]{"DriverNumber", "PIN", "Vendor", "Model", "PhoneNumber", "ServiceProvider", "SimSerialNumber"});
        REQUEST_COLUMNS.put(LOGIN, new String[]{"DriverNumber", "VehicleNumber", "PIN", "isPrimaryLogin", "LATITUDE", "LONGITUDE", "isOnBreak"});
        REQUEST_COLUMNS.put(LOG_OFF, new String[]{"isPrimaryLogin", "LATITUDE", "LONGITUDE"});
        REQUEST_COLUMNS.put(AVL, new String[]{"LATITUDE", "LONGITUDE", "Speed", "Accuracy", "AppState", "OnBreak"});
        REQUEST_COLUMNS.put(HEARTBEAT, new String[]{"AppState", "IsAppActive"});
        REQUEST_COLUMNS.put(BOOK_IN, new String[]{"Type", "Name", "Auto"});
        REQUEST_COLUMNS.put(DEVICE_STATUS, new String[]{"BatteryLevel", "SDAPPVersion"});
        REQUEST_COLUMNS.put(MESSAGES_SINCE, new String[]{"MessageID"});
        // Empty column list: the body is the empty string, and values() returns an empty map.
        REQUEST_COLUMNS.put(PENDING_OFFERS, new String[]{});
        REQUEST_COLUMNS.put(BID_ANSWER, new String[]{"BidOfferID", "BidStatus", "OaraRegionId"});
        REQUEST_COLUMNS.put(TRIP_OFFER_ANSWER, new String[]{"ServiceID", "TripStatus", "Latitude", "Longitude", "actionType"});
        REQUEST_COLUMNS.put(TRIP_STATUS, new String[]{"ServiceID", "TripStatus", "Latitude", "Longitude", "Distance",
                "OdometerStartValue", "OdometerEndValue", "TripPUZone", "PassengerCount", "WheelChairCount", "DropPassengerCount"});
        REQUEST_COLUMNS.put(MANIFEST_ANSWER, new String[]{"ManifestNo", "TripStatus", "Latitude", "Longitude"});
        REQUEST_COLUMNS.put(FARE_ESTIMATE, new String[]{"tripNumber", "ClassOfServiceID", "estDistance", "LastEstTime",
                "LastPickupLat", "LastPickupLong", "LastDropOffLat", "LastDropOffLong", "RequestAffiliateID"});
        REQUEST_COLUMNS.put(TEXT_MESSAGE, new String[]{"Message"});
        REQUEST_COLUMNS.put(INACTIVITY_ANSWER, new String[]{"Answer"});
        REQUEST_COLUMNS.put(BREAK, new String[]{"OnBreak"});
        REQUEST_COLUMNS.put(ADVANCED_MESSAGE_ANSWER, new String[]{"MsgID", "Button"});
    }

    /** One decoded datagram. */
    public static final class Frame {
        public final int code;
        public final String deviceNum;
        public final String msgTag;
        public final int ackType;
        public final String body;

        public Frame(int code, String deviceNum, String msgTag, int ackType, String body) {
            this.code = code;
            this.deviceNum = deviceNum;
            this.msgTag = msgTag;
            this.ackType = ackType;
            this.body = body;
        }
    }

    private SdhsProtocol() {
    }

    public static byte[] encode(int code, String deviceNum, String msgTag, int ackType, int priority, int validity, String body) {
        String header = code + AppConstants.COL_SEPARATOR + deviceNum + AppConstants.COL_SEPARATOR + msgTag
                + AppConstants.COL_SEPARATOR + ackType + AppConstants.COL_SEPARATOR + priority + AppConstants.COL_SEPARATOR + validity;
        // The limit counts characters of the header only; the body is not limited here.
        if (header.length() > AppConstants.MAX_HEADER_LENGTH)
            throw new IllegalArgumentException("header longer than " + AppConstants.MAX_HEADER_LENGTH + ": " + header);
        return (header + AppConstants.BODY_SEPARATOR + body + AppConstants.EOT).getBytes(StandardCharsets.UTF_8);
    }

    /** A request body from the screen's map: its columns' values in order, absent ones empty. */
    public static String body(int code, Map<String, String> values) {
        StringBuilder body = new StringBuilder();
        // Same precondition as values(): an unknown code has no columns and throws
        // NullPointerException.
        String[] columns = REQUEST_COLUMNS.get(code);
        for (int i = 0; i < columns.length; i++) {
            String value = values.get(columns[i]);
            // A value that itself contains COL_SEPARATOR would shift every later column when
            // values() reads it back. Example: ADVANCED_MESSAGE_ANSWER with only MsgID "7" gives
            // "7", then COL_SEPARATOR, then nothing.
            body.append(i > 0 ? AppConstants.COL_SEPARATOR : "").append(value == null ? "" : value);
        }
        return body.toString();
    }

    /** The named values of a request body, the inverse of body(). */
    public static Map<String, String> values(int code, String body) {
        Map<String, String> values = new HashMap<>();
        // The code must be a key of REQUEST_COLUMNS; for any other code, columns is null and the
        // loop throws NullPointerException.
        String[] columns = REQUEST_COLUMNS.get(code);
        // The separator is escaped for the regex split, so it is taken as one literal character.
        // The limit of -1 keeps trailing empty fields, so empty last values come back as "" rather
        // than being dropped.
        String[] fields = body.split("\\" + AppConstants.COL_SEPARATOR, -1);
        // Fields past the last column are ignored. Columns with no field are left out of the map
        // rather than set to "".
        for (int i = 0; i < columns.length && i < fields.length; i++)
            values.put(columns[i], fields[i]);
        return values;
    }

    /** The frame in a datagram, or null when it is not one. */
    public static Frame decode(byte[] data, int length) {
        String text = new String(data, 0, length, StandardCharsets.UTF_8);
        int bodyStart = text.indexOf(AppConstants.BODY_SEPARATOR);
        // The last EOT ends the body, so an EOT character inside the body stays part of it.
        int end = text.lastIndexOf(AppConstants.EOT);
        // An EOT that comes before the body separator means the datagram is not a frame.
        if (bodyStart < 0 || end < bodyStart)
            return null;
        String[] header = text.substring(0, bodyStart).split("\\" + AppConstants.COL_SEPARATOR, -1);
        // Only code, device number, MsgTag and ack type are read; priority and validity may be
        // absent.
        if (header.length < 4)
            return null;
        try {
            // A non-numeric code or ack type makes the datagram not a frame rather than an error.
            return new Frame(Integer.parseInt(header[0]), header[1], header[2], Integer.parseInt(header[3]),
                    text.substring(bodyStart + 1, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
