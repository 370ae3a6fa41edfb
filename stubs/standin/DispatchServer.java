/*
 * Stand-in for the dispatch host (SDHS) and the back office, which can't be had here: a server
 * that commands other machines is not rebuilt. It listens on 127.0.0.1 only, reads the datagrams
 * the app's dispatch service sends (ralleren.driver.services.SdhsProtocol) and the back office's
 * HTTP JSON API (BackOffice), and answers each from the request and its data file
 * (dispatch-data.json: company settings, devices, drivers and vehicles, zones and stands, classes
 * of service, trips, promotions, card processors and canned messages). Its SIP server
 * (SipRegistrar) listens on a loopback address of its own. The messages a dispatcher, or the
 * passenger at the back-seat display, sends on their own are given as command lines, on standard
 * input or through command():
 *
 *   offer ID [seconds] | bid ZONE [seconds] | dispatch ID | update ID [FIELD=VALUE_WITH_UNDERSCORES ...]
 *   cancel ID | unassign ID
 *   manifest MANIFEST [seconds] | inactivity [seconds] | newapp | popup TEXT | toast TEXT
 *   broadcast TEXT | advanced TITLE|TEXT|BUTTON1|BUTTON2|BUTTON3 | text TEXT | noshow ID yes|no
 *   fare ID | apppay ID | logoff | forcelogin DRIVER VEHICLE PIN | activate DEVICE | setting NAME=VALUE
 *   backseat [tip=AMOUNT] [promo=CODE] [type=Card|App|Voucher|Cash] [next] | siprestart | help
 *
 * Each goes to every device with a logged-in driver. Run: java standin.DispatchServer UDPPORT HTTPPORT
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ralleren.driver.common.AppConstants;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.common.msgs.AckType;
import ralleren.driver.common.msgs.MsgPriority;
import ralleren.driver.common.msgs.MsgValidity;
import ralleren.driver.services.SdhsProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class DispatchServer {

    /** The 25 handshake columns, in the order UdpToJson reads them. */
    static final String[] HANDSHAKE_COLUMNS = {"GPSATLEAST", "GPSAT", "COMPANYNAME", "AllowableStandDistance",
            "MountedVehicleNo", "IS_COMPANY_PROPERTY", "ShowDropZone", "ITC_WEB_SERVICE", "ForceDeviceOnCradle",
            "AtLocationButton", "TaxiMileagePrompt", "SHOWWALLTRIPS", "isPostAuthDependent", "MaxCCAmount",
            "ShowAddressOnTripOffer", "ShowWallEstimates", "bAllowBookinDRZ", "isCCEnables", "GPSATLEASTFORPING",
            "RapidActionDelayTime", "NTEP_Number", "SDHSApiURL", "ApplicationVersionMessage", "SDAPPLINK", "SDAPPVersion"};

    /** The trip detail columns in the order UdpToJson reads them (column 60 is not read). */
    static final String[] TRIP_COLUMNS = {"ServiceID", "PUPerson", "PUPOI", "DOPOI", "PUAddr", "DOAddr", "PULat",
            "PULong", "DOLat", "DOLong", "PZONE", "DZONE", "SchPUTime", "SchDOTime", "OtherDtl", "Copay", "SharedKey",
            "TripStatus", "ConfNo", "CallBackPh", "EstDist", "MFST", "TransID", "AuthCode", "JobID", "DevID", "ReqID",
            "EstCost", "FS", "PayMethod", "CardType", "PaymentAmt", "GatewayRefNo", "PURemarks", "DORemarks",
            "PUApartmentNo", "DOApartmentNo", "CallType", "bIsShuttle", "IsTipApply", "IsMaxTipInPercent", "MaxTip",
            "Tip1", "Tip2", "Tip3", "Tip4", "ActualDist", "ActualFare", "ActualExtras", "ActualTip", "ActualTotal",
            "MJMBalance", "ActualPayment", "CCNumber", "AffID", "GateID", "bHoldAmount", "PayStatus", "bSyncTripList",
            "PromoAmount", "", "PromoCode", "TipPercent", "IsWillCallRequest", "MARSRefID", "CCGateway", "Phone",
            "bCopayAllowed", "COSID", "AptTime", "PUTime", "Amb", "WC", "MaxAmb", "MaxWheel", "CCAffID", "JobNumber",
            "AppPromo", "BookingFee", "PUStopNumber", "DOStopNumber", "TollFee", "AirportFee", "DispatchFee",
            "SnowEmergencyFee", "FareJson", "Validity"};

    /** What the server knows of one device. */
    static final class Device {
        final String deviceNum;
        boolean activated;
        SocketAddress address;
        String driver, vehicle, token = "", bookedZone = "", bookedStand = "";
        double latitude, longitude;
        boolean onBreak;

        Device(String deviceNum, boolean activated) {
            this.deviceNum = deviceNum;
            this.activated = activated;
        }
    }

    final JSONObject data;
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, JSONObject> trips = new LinkedHashMap<>();
    final Map<String, List<String>> zoneQueues = new LinkedHashMap<>();
    final Map<String, List<String>> standQueues = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<String> log = new ArrayList<>();
    /** The payment screen as the app last posted it to the back-seat display. */
    JSONObject backSeatScreen = new JSONObject();
    private final DatagramSocket socket;
    private final BackOffice backOffice;
    private final SipRegistrar sip;
    private int pushTag = 0;

    /** Port 0 takes a free port; the ports taken are udpPort() and httpPort(). */
    public DispatchServer(int udpPort, int httpPort) throws IOException, JSONException {
        try (InputStream in = DispatchServer.class.getResourceAsStream("dispatch-data.json")) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        JSONArray list = data.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++)
            devices.put(list.getJSONObject(i).getString("DeviceNum"), new Device(list.getJSONObject(i).getString("DeviceNum"), list.getJSONObject(i).getBoolean("Activated")));
        list = data.getJSONArray("trips");
        for (int i = 0; i < list.length(); i++)
            trips.put(list.getJSONObject(i).getInt("ServiceID"), new JSONObject(list.getJSONObject(i).toString()));
        list = data.getJSONArray("zones");
        for (int i = 0; i < list.length(); i++) {
            zoneQueues.put(list.getJSONObject(i).getString("Zone"), new ArrayList<String>());
            JSONArray stands = list.getJSONObject(i).getJSONArray("Stands");
            for (int j = 0; j < stands.length(); j++)
                standQueues.put(stands.getJSONObject(j).getString("Stand"), new ArrayList<String>());
        }
        list = data.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++)
            messages.add(list.getJSONObject(i));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        backOffice = new BackOffice(this, httpPort);
        sip = new SipRegistrar(this);
        data.getJSONObject("settings").put("SDAsteriskServer", sip.address());
    }

    public int udpPort() {
        return socket.getLocalPort();
    }

    public int httpPort() {
        return backOffice.port();
    }

    public void start() {
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "stand-in dispatch host");
        receiver.setDaemon(true);
        receiver.start();
        backOffice.start();
        sip.start();
    }

    public void stop() {
        socket.close();
        backOffice.stop();
        sip.stop();
    }

    /** What the server received, one line per datagram ("udp CODE BODY"), call ("http NAME JSON") or SIP request ("sip METHOD ..."). */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    synchronized void record(String line) {
        log.add(line);
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("dispatch host on 127.0.0.1:" + server.udpPort() + " (UDP), back office on http://127.0.0.1:"
                + server.httpPort() + "/api, SIP server on " + server.sip.address() + ":5060; type help for the dispatcher's commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            System.out.println(server.command(line));
    }

    // -------------------------------------------------------------------------------- datagrams

    private void receive() {
        byte[] buffer = new byte[AppConstants.MAX_RECEIVE_BUFFER_SIZE];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SdhsProtocol.Frame frame = SdhsProtocol.decode(packet.getData(), packet.getLength());
                if (frame != null && frame.ackType == AckType.NEW)
                    handle(frame, packet.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private synchronized void handle(SdhsProtocol.Frame frame, SocketAddress from) throws JSONException, IOException {
        record("udp " + frame.code + " " + frame.body);
        Device device = devices.get(frame.deviceNum);
        if (device != null)
            device.address = from;
        Map<String, String> request = SdhsProtocol.REQUEST_COLUMNS.containsKey(frame.code)
                ? SdhsProtocol.values(frame.code, frame.body) : new LinkedHashMap<String, String>();
        String reply;
        if (frame.code == SdhsProtocol.HANDSHAKE)
            reply = handshake(device, request);
        else if (frame.code == SdhsProtocol.REGISTER)
            reply = register(frame.deviceNum, request);
        else if (device == null || !device.activated)
            reply = "0^Device not registered";
        else
            reply = request(device, frame.code, request);
        send(from, frame.code, frame.deviceNum, frame.msgTag, AckType.SACK, reply);
    }

    private String handshake(Device device, Map<String, String> request) throws JSONException {
        if (device == null)
            return "This device is not registered^Register it with a driver number and PIN";
        if (!device.activated)
            return "This device is waiting for activation by the back office";
        device.token = request.get("PMRegistrationKey");
        if (Double.parseDouble(request.get("SDAPPVersion")) < data.getDouble("minimumAppVersion"))
            return "Please install the new version of the app^" + backOffice.url(data.getString("appLink")) + "^1";
        JSONObject handshake = data.getJSONObject("handshake");
        StringBuilder reply = new StringBuilder();
        for (String column : HANDSHAKE_COLUMNS)
            reply.append(reply.length() > 0 ? "^" : "").append(column.equals("ITC_WEB_SERVICE") // the back-seat display's endpoint
                    ? backOffice.url(handshake.getString(column)) : handshake.get(column));
        return reply.toString();
    }

    private String register(String deviceNum, Map<String, String> request) throws JSONException {
        if (driver(request.get("DriverNumber"), request.get("PIN")) == null)
            return "0^Driver number or PIN is not valid";
        if (!devices.containsKey(deviceNum))
            devices.put(deviceNum, new Device(deviceNum, false));
        return "1^Device " + deviceNum + " registered for driver " + request.get("DriverNumber") + "; the back office will activate it";
    }

    private String request(Device device, int code, Map<String, String> request) throws JSONException, IOException {
        switch (code) {
            case SdhsProtocol.LOGIN:
                return login(device, request);
            case SdhsProtocol.LOG_OFF:
                if (device.driver == null)
                    return "0^No driver is logged in on this device";
                String name = driver(device.driver, null).getString("Name");
                leaveQueues(device);
                device.driver = null;
                return "1^Shift ended, goodbye " + name;
            case SdhsProtocol.AVL:
                device.latitude = Double.parseDouble(request.get("LATITUDE"));
                device.longitude = Double.parseDouble(request.get("LONGITUDE"));
                return zoneState(device, "", false);
            case SdhsProtocol.BOOK_IN:
                return bookIn(device, request);
            case SdhsProtocol.BREAK:
                device.onBreak = "1".equals(request.get("OnBreak"));
                return "1^" + (device.onBreak ? "On break" : "Available");
            case SdhsProtocol.TRIP_STATUS:
                return tripStatus(device, request);
            case SdhsProtocol.TRIP_OFFER_ANSWER:
                String answer = tripStatus(device, request);
                if (answer.startsWith("1") && "ACCEPTED".equals(request.get("TripStatus")))
                    push(device, SdhsProtocol.TRIP_DETAIL, tripColumns(trips.get(Integer.parseInt(request.get("ServiceID")))));
                return answer;
            case SdhsProtocol.MANIFEST_ANSWER:
                return manifestAnswer(device, request.get("ManifestNo"), request.get("TripStatus"));
            case SdhsProtocol.FARE_ESTIMATE:
                return String.format(Locale.US, "%.2f", fare(request.get("ClassOfServiceID"), Double.parseDouble(request.get("estDistance")),
                        Double.parseDouble(request.get("LastEstTime"))));
            case SdhsProtocol.TEXT_MESSAGE:
                messages.add(new JSONObject().put("Driver", device.driver).put("Type", "Driver").put("Name", device.driver)
                        .put("Message", request.get("Message")).put("DateTime", StaticFunctions.getDateTime()));
                return "1^Message sent";
            default: // heartbeat, device status, answers to offers, bids and messages
                return "1^OK";
        }
    }

    private String login(Device device, Map<String, String> request) throws JSONException {
        JSONObject driver = driver(request.get("DriverNumber"), request.get("PIN"));
        if (driver == null)
            return "0^Driver number or PIN is not valid";
        if (!driver.getJSONArray("Vehicles").toString().contains("\"" + request.get("VehicleNumber") + "\""))
            return "0^Vehicle " + request.get("VehicleNumber") + " is not assigned to driver " + request.get("DriverNumber");
        for (Device other : devices.values())
            if (other != device && request.get("DriverNumber").equals(other.driver))
                return "0^Driver " + request.get("DriverNumber") + " is logged in on another device";
        JSONObject vehicle = find("vehicles", "VehicleNumber", request.get("VehicleNumber"));
        device.driver = request.get("DriverNumber");
        device.vehicle = request.get("VehicleNumber");
        device.latitude = Double.parseDouble(request.get("LATITUDE"));
        device.longitude = Double.parseDouble(request.get("LONGITUDE"));
        String[] zone = zoneState(device, "", false).split("\\^");
        return "1^Welcome " + driver.getString("Name") + "^" + zone[0] + "^" + zone[1] + "^" + zone[2] + "^" + zone[3] + "^" + zone[4]
                + "^" + vehicle.getString("Meter") + "^" + vehicle.getInt("Mileage") + "^" + vehicle.getString("Capacity")
                + "^" + driver.getString("Name") + "^1^^8^40^^^" + data.getJSONObject("handshake").getString("COMPANYNAME");
    }

    private String bookIn(Device device, Map<String, String> request) throws JSONException {
        String name = request.get("Name");
        if ("Stand".equals(request.get("Type"))) {
            if (zoneQueues.containsKey(name)) // a zone's stand: the one nearest the vehicle
                name = nearestStand(name, device);
            if (!standQueues.containsKey(name))
                return "1^" + zoneState(device, "Stand " + name + " does not exist", true);
            for (List<String> queue : standQueues.values())
                queue.remove(device.deviceNum);
            standQueues.get(name).add(device.deviceNum);
            device.bookedStand = name;
            return "1^" + zoneState(device, "Booked into stand " + name + ", rank " + standQueues.get(name).size(), true);
        }
        if ("998".equals(name) && "1".equals(request.get("Auto")))
            name = zoneAt(device.latitude, device.longitude);
        if (!zoneQueues.containsKey(name))
            return "1^" + zoneState(device, name.isEmpty() ? "You are not in any zone" : "Zone " + name + " does not exist", true);
        leaveQueues(device);
        zoneQueues.get(name).add(device.deviceNum);
        device.bookedZone = name;
        return "1^" + zoneState(device, "Booked into " + name + ", rank " + zoneQueues.get(name).size(), true);
    }

    private String nearestStand(String zoneName, Device device) throws JSONException {
        JSONArray stands = find("zones", "Zone", zoneName).getJSONArray("Stands");
        String nearest = "";
        double best = Double.MAX_VALUE;
        for (int i = 0; i < stands.length(); i++) {
            JSONObject stand = stands.getJSONObject(i);
            double distance = StaticFunctions.getDistanceMeters(device.latitude, device.longitude, stand.getDouble("Latitude"), stand.getDouble("Longitude"));
            if (distance < best) {
                best = distance;
                nearest = stand.getString("Stand");
            }
        }
        return nearest;
    }

    private void leaveQueues(Device device) {
        for (List<String> queue : zoneQueues.values())
            queue.remove(device.deviceNum);
        for (List<String> queue : standQueues.values())
            queue.remove(device.deviceNum);
        device.bookedZone = "";
        device.bookedStand = "";
    }

    /**
     * The zone columns of the login, book-in and position replies: booked zone, rank in the zone
     * the vehicle is in, booked stand, stand rank, that zone, and the message and the rank in the
     * booked zone (book-in layout when bookIn, position layout otherwise).
     */
    private String zoneState(Device device, String message, boolean bookIn) {
        String avlZone = zoneAt(device.latitude, device.longitude);
        int avlRank = zoneQueues.containsKey(avlZone) ? zoneQueues.get(avlZone).indexOf(device.deviceNum) + 1 : 0;
        int drzRank = device.bookedZone.isEmpty() ? 0 : zoneQueues.get(device.bookedZone).indexOf(device.deviceNum) + 1;
        int standRank = device.bookedStand.isEmpty() ? 0 : standQueues.get(device.bookedStand).indexOf(device.deviceNum) + 1;
        String zones = device.bookedZone + "^" + avlRank + "^" + device.bookedStand + "^" + standRank + "^" + avlZone;
        return bookIn ? message + "^" + zones + "^" + drzRank : zones + "^" + message + "^" + drzRank;
    }

    String zoneAt(double latitude, double longitude) {
        try {
            JSONArray zones = data.getJSONArray("zones");
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                if (StaticFunctions.getDistanceMeters(latitude, longitude, zone.getDouble("Latitude"), zone.getDouble("Longitude")) <= zone.getDouble("Radius"))
                    return zone.getString("Zone");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    String tripStatus(Device device, Map<String, String> request) throws JSONException {
        int serviceId = Integer.parseInt(request.get("ServiceID"));
        String status = request.get("TripStatus");
        JSONObject trip = trips.get(serviceId);
        if (serviceId == 9999 && trip == null) { // a street hail the driver started
            trip = new JSONObject().put("ServiceID", 9999).put("ConfNo", "F9999").put("PUPerson", "Street hail")
                    .put("PUAddr", "").put("DOAddr", "00000").put("PZONE", zoneAt(device.latitude, device.longitude)).put("DZONE", "")
                    .put("PULat", device.latitude).put("PULong", device.longitude).put("DOLat", 0).put("DOLong", 0)
                    .put("SchPUTime", StaticFunctions.getDateTime()).put("EstDist", "0").put("EstCost", 0).put("FS", "Private").put("PayMethod", "Cash");
            trips.put(serviceId, trip);
        }
        if (trip == null)
            return "0^Trip " + serviceId + " does not exist";
        boolean accepting = status.equals("ACCEPTED") && !device.driver.equals(trip.optString("Driver"));
        if (accepting && trip.has("Driver"))
            return "0^Trip " + serviceId + " is taken";
        if (!accepting && !status.equals("REJECTED") && !device.driver.equals(trip.optString("Driver")) && serviceId != 9999)
            return "0^Trip " + serviceId + " is not assigned to you";
        if (status.equals("REJECTED")) {
            if (device.driver.equals(trip.optString("Driver")))
                trip.remove("Driver");
            trip.put("TripStatus", "VACANT");
            return "1^Trip " + serviceId + " rejected";
        }
        trip.put("Driver", device.driver).put("TripStatus", status);
        if (request.containsKey("OdometerStartValue") && !"000".equals(request.get("OdometerStartValue")))
            trip.put("PUOdometer", Double.parseDouble(request.get("OdometerStartValue")));
        if (request.containsKey("OdometerEndValue") && !"000".equals(request.get("OdometerEndValue")))
            trip.put("DOOdometer", Double.parseDouble(request.get("OdometerEndValue")));
        if (request.containsKey("PassengerCount"))
            trip.put("Amb", Integer.parseInt(request.get("PassengerCount")));
        if (request.containsKey("WheelChairCount"))
            trip.put("WC", Integer.parseInt(request.get("WheelChairCount")));
        if (status.equals("DROPPED") && request.containsKey("Distance"))
            trip.put("ActualDist", Double.parseDouble(request.get("Distance")));
        return "1^Trip " + serviceId + " is " + status;
    }

    String manifestAnswer(Device device, String manifest, String status) throws JSONException {
        int taken = 0;
        for (JSONObject trip : trips.values()) {
            if (!manifest.equals(trip.optString("MFST")))
                continue;
            if (status.equals("ACCEPTED") && !trip.has("Driver")) {
                trip.put("Driver", device.driver).put("TripStatus", "ACCEPTED");
                taken++;
            }
        }
        if (status.equals("ACCEPTED"))
            return taken > 0 ? "1^Manifest " + manifest + " assigned, " + taken + " trips" : "0^Manifest " + manifest + " is not available";
        return "1^Manifest " + manifest + " rejected";
    }

    /** Fare by class of service: pick-up fee, then each distance unit past the included distance. */
    double fare(String classOfService, double distance, double minutes) throws JSONException {
        JSONObject cos = find("classesOfService", "iClassOfServiceID", classOfService);
        if (cos == null)
            cos = data.getJSONArray("classesOfService").getJSONObject(0);
        double byDistance = Math.max(0, distance - cos.getDouble("PUM")) / cos.getDouble("ADU") * cos.getDouble("ADC");
        double byTime = Math.max(0, minutes - cos.getDouble("PUT")) / cos.getDouble("ATU") * cos.getDouble("ATC");
        return cos.getDouble("APF") + Math.max(byDistance, byTime);
    }

    // ----------------------------------------------------------------------------- the dispatcher

    /** Runs one dispatcher command line and says what it did. */
    public synchronized String command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        String[] args = arg.split("\\s+");
        try {
            switch (words[0]) {
                case "offer": {
                    JSONObject trip = trip(args[0]);
                    return pushAll(SdhsProtocol.TRIP_OFFER, seconds(args, 1, 30) + "^New trip in " + trip.getString("PZONE")
                            + "^" + trip.getString("PZONE") + "^" + trip.getString("DZONE") + "^" + trip.getString("PUAddr")
                            + "^" + trip.getString("FS") + "^" + trip.getInt("ServiceID"));
                }
                case "bid":
                    return pushAll(SdhsProtocol.BID_OFFER, (7000 + pushTag) + "^" + args[0] + "^" + seconds(args, 1, 30) + "^1");
                case "dispatch":
                case "update": { // update ID [FIELD=VALUE ...]: the dispatcher changed the trip
                    JSONObject trip = trip(args[0]);
                    for (int i = 1; i < args.length && words[0].equals("update"); i++) {
                        String[] field = args[i].split("=", 2);
                        trip.put(field[0], field[1].replace('_', ' '));
                    }
                    String out = "";
                    for (Device device : loggedIn()) {
                        if (words[0].equals("dispatch"))
                            trip.put("Driver", device.driver).put("TripStatus", "DISPATCHED");
                        out = push(device, SdhsProtocol.TRIP_DETAIL, tripColumns(trip));
                    }
                    return out;
                }
                case "cancel":
                case "unassign": {
                    JSONObject trip = trip(args[0]);
                    boolean cancel = words[0].equals("cancel");
                    trip.put("TripStatus", cancel ? "CANCELLED" : "VACANT");
                    trip.remove("Driver");
                    return pushAll(SdhsProtocol.CLEAR_TRIP, args[0] + "^Trip " + trip.getString("ConfNo")
                            + (cancel ? " was cancelled by dispatch" : " was given to another driver") + "^" + (cancel ? "C" : "U"));
                }
                case "manifest":
                    return pushAll(SdhsProtocol.MANIFEST_OFFER, manifestOffer(args[0], seconds(args, 1, 60)));
                case "inactivity":
                    return pushAll(SdhsProtocol.INACTIVITY, "Are you still working?^" + seconds(args, 0, 30));
                case "newapp":
                    return pushAll(SdhsProtocol.NEW_APP, "A new version of the app is available$" + backOffice.url(data.getString("appLink")));
                case "popup":
                case "toast":
                case "broadcast":
                    return pushAll(SdhsProtocol.POP_UP, arg + (words[0].equals("broadcast") ? "~B" : "") + "^" + (words[0].equals("toast") ? "T" : "P"));
                case "advanced":
                    return pushAll(SdhsProtocol.ADVANCED_MESSAGE, (900 + pushTag) + "^" + arg.replace("|", "^"));
                case "text":
                    for (Device device : loggedIn())
                        messages.add(new JSONObject().put("Driver", device.driver).put("Type", "Dispatcher").put("Name", "Dispatch")
                                .put("Message", arg).put("DateTime", StaticFunctions.getDateTime()));
                    return pushAll(SdhsProtocol.DISPATCHER_TEXT, "Dispatch Says: " + arg);
                case "noshow": {
                    JSONObject trip = trip(args[0]);
                    boolean approve = args.length > 1 && args[1].startsWith("y");
                    trip.put("TripStatus", approve ? "NOSHOW" : "CALLOUT");
                    return pushAll(SdhsProtocol.NO_SHOW_DECISION, (approve ? "A" : "R") + "^" + args[0] + "^No-show "
                            + (approve ? "approved" : "rejected, please wait for the passenger"));
                }
                case "fare": {
                    JSONObject trip = trip(args[0]);
                    return pushAll(SdhsProtocol.TRIP_FARE, String.format(Locale.US, "%.2f", trip.getDouble("EstCost")) + "^" + trip.getString("PayMethod"));
                }
                case "apppay":
                    return pushAll(SdhsProtocol.APP_PAYMENT, appPayment(trip(args[0])));
                case "logoff":
                    for (Device device : loggedIn())
                        leaveQueues(device);
                    return pushAll(SdhsProtocol.AUTO_LOG_OFF, "");
                case "forcelogin": // to the devices that shook hands and have no driver logged in
                    int count = 0;
                    for (Device device : devices.values())
                        if (device.driver == null && device.address != null && device.activated) {
                            push(device, SdhsProtocol.FORCE_LOGIN, args[0] + "^" + args[1] + "^" + args[2]);
                            count++;
                        }
                    return "sent message " + SdhsProtocol.FORCE_LOGIN + " to " + count + " device(s)";
                case "activate":
                    devices.get(args[0]).activated = true;
                    return "device " + args[0] + " activated";
                case "setting": { // setting NAME=true|false|TEXT: the back office changed a company setting
                    String[] setting = arg.split("=", 2);
                    JSONObject settings = data.getJSONObject("settings");
                    Object old = settings.get(setting[0]);
                    settings.put(setting[0], old instanceof Boolean ? (Object) Boolean.valueOf(setting[1]) : setting[1]);
                    return "setting " + setting[0] + " is " + settings.get(setting[0]) + " from the next handshake";
                }
                case "backseat": { // the passenger's choice on the back-seat display; what is not given stays as the screen shows it
                    Map<String, String> choice = new HashMap<>();
                    for (String word : args) {
                        String[] pair = word.split("=", 2);
                        choice.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                    String type = choice.get("type");
                    double tip = choice.containsKey("tip") ? Double.parseDouble(choice.get("tip")) : backSeatScreen.optDouble("tip", 0);
                    JSONObject answer = new JSONObject()
                            .put("tip", backSeatScreen.optString("currency", "$") + String.format(Locale.US, "%.2f", tip))
                            .put("PromoCode", choice.containsKey("promo") ? choice.get("promo") : backSeatScreen.optString("PromoCode"))
                            .put("isCreditCardSelected", type == null ? backSeatScreen.optBoolean("isCreditCardSelected") : type.equalsIgnoreCase("Card"))
                            .put("isAppSelected", type == null ? backSeatScreen.optBoolean("appSelected") : type.equalsIgnoreCase("App"))
                            .put("isVoucherSelected", type == null ? backSeatScreen.optBoolean("voucherSelected") : type.equalsIgnoreCase("Voucher"))
                            .put("isCashSelected", type == null ? backSeatScreen.optBoolean("cashSelected") : type.equalsIgnoreCase("Cash"))
                            .put("processPayment", choice.containsKey("next"));
                    return pushAll(SdhsProtocol.BACKSEAT_DATA, answer.toString());
                }
                case "siprestart": // the SIP server restarted and has forgotten every registration
                    sip.forgetRegistrations();
                    return "SIP server restarted, no extension registered";
                default:
                    return "commands: offer, bid, dispatch, update, cancel, unassign, manifest, inactivity, newapp, popup, "
                            + "toast, broadcast, advanced, text, noshow, fare, apppay, logoff, forcelogin, activate, setting, "
                            + "backseat [tip=AMOUNT] [promo=CODE] [type=Card|App|Voucher|Cash] [next], siprestart";
            }
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private static String seconds(String[] args, int index, int otherwise) {
        return args.length > index && !args[index].isEmpty() ? args[index] : String.valueOf(otherwise);
    }

    private JSONObject trip(String serviceId) {
        JSONObject trip = trips.get(Integer.parseInt(serviceId));
        if (trip == null)
            throw new IllegalArgumentException("no trip " + serviceId);
        return trip;
    }

    private String manifestOffer(String manifest, String seconds) throws JSONException {
        List<JSONObject> stops = manifestTrips(manifest);
        if (stops.isEmpty())
            throw new IllegalArgumentException("no manifest " + manifest);
        SimpleDateFormat shown = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);
        double miles = 0;
        int ambulatory = 0, wheelchairs = 0;
        for (JSONObject trip : stops) {
            miles += Double.parseDouble(trip.getString("EstDist"));
            ambulatory = Math.max(ambulatory, tripValue(trip, "Amb").intValue());
            wheelchairs = Math.max(wheelchairs, tripValue(trip, "WC").intValue());
        }
        JSONObject first = stops.get(0), last = stops.get(stops.size() - 1);
        return manifest + "~" + first.getString("PZONE") + "~" + last.getString("DZONE") + "~" + shown.format(date(first.getString("SchPUTime")))
                + "~" + shown.format(date(last.optString("SchDOTime", last.getString("SchPUTime")))) + "~" + ambulatory + "~" + stops.size()
                + "~" + wheelchairs + "~" + Math.round(miles) + "~" + seconds;
    }

    List<JSONObject> manifestTrips(String manifest) {
        List<JSONObject> stops = new ArrayList<>();
        for (JSONObject trip : trips.values())
            if (manifest.equals(trip.optString("MFST")))
                stops.add(trip);
        return stops;
    }

    private String appPayment(JSONObject trip) throws JSONException {
        double fare = trip.getDouble("EstCost");
        JSONObject remarks = tripJson(trip); // with the data file's defaults
        trip.put("TripStatus", "DROPPED").put("PayStatus", 2).put("ActualFare", fare).put("ActualTotal", fare).put("ActualPayment", fare);
        return "1^Paid in the customer app^" + fare + "^0.00^0.00^0.00^App^^" + trip.getString("FS") + "^" + fare + "^" + fare + "^" + fare
                + "^************4242^Visa^SlimCD^G" + trip.getInt("ServiceID") + "^T" + trip.getInt("ServiceID") + "^A12345^" + trip.getInt("ServiceID")
                + "^" + remarks.getString("PURemarks") + "^" + remarks.getString("DORemarks");
    }

    private List<Device> loggedIn() {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values())
            if (device.driver != null && device.address != null)
                list.add(device);
        return list;
    }

    private String pushAll(int code, String body) throws IOException {
        List<Device> targets = loggedIn();
        for (Device device : targets)
            push(device, code, body);
        return "sent message " + code + " to " + targets.size() + " device(s)";
    }

    private String push(Device device, int code, String body) throws IOException {
        send(device.address, code, device.deviceNum, "S" + (++pushTag), AckType.NEW, body);
        return "sent message " + code + " to " + device.deviceNum;
    }

    private void send(SocketAddress to, int code, String deviceNum, String msgTag, int ackType, String body) throws IOException {
        byte[] frame = SdhsProtocol.encode(code, deviceNum, msgTag, ackType, MsgPriority.Normal, MsgValidity.Long, body);
        socket.send(new DatagramPacket(frame, frame.length, to));
    }

    // ------------------------------------------------------------------------------- data access

    JSONObject driver(String number, String pin) throws JSONException {
        JSONObject driver = find("drivers", "DriverNumber", number);
        return driver != null && (pin == null || driver.getString("PIN").equals(pin)) ? driver : null;
    }

    JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray array = data.getJSONArray(list);
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).get(key).toString().equals(value))
                return array.getJSONObject(i);
        return null;
    }

    Device device(String deviceNum) {
        return devices.get(deviceNum);
    }

    /** A trip as the back office sends it: the data file's defaults, then the trip's own values. */
    JSONObject tripJson(JSONObject trip) throws JSONException {
        JSONObject json = new JSONObject(data.getJSONObject("tripDefaults").toString());
        for (java.util.Iterator<String> keys = trip.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, trip.get(key));
        }
        json.put("FareJson", data.getJSONArray("tiers").toString());
        return json;
    }

    Number tripValue(JSONObject trip, String key) throws JSONException {
        return (Number) tripJson(trip).get(key);
    }

    /** A trip in the dispatch host's trip detail layout. */
    String tripColumns(JSONObject trip) throws JSONException {
        JSONObject json = tripJson(trip);
        List<String> columns = new ArrayList<>();
        for (String column : TRIP_COLUMNS)
            columns.add(column.isEmpty() ? "" : json.has(column) ? json.get(column).toString() : "-1");
        return String.join("^", columns);
    }

    static Date date(String dispatchDateTime) {
        try {
            return new SimpleDateFormat("HHmmss MMddyyyy", Locale.US).parse(dispatchDateTime);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
