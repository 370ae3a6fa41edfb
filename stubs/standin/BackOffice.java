/*
 * Stand-in for the back office's HTTP JSON API (see DispatchServer), on 127.0.0.1: each API the
 * app posts to .../api/<group>/<name> is answered from the request and the dispatch server's
 * state, with the ResponseType the app routes replies by. It also answers the directions request
 * of the payment screen when the JVM's HTTP proxy (http.proxyHost/http.proxyPort) points here, so
 * the app's fixed directions URL stays as it is, and it serves the app download and the driver
 * schedule page its settings name, and takes the payment screen's state for the back-seat display.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ralleren.driver.common.StaticFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BackOffice {
    private final DispatchServer server;
    private final HttpServer http;

    BackOffice(DispatchServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    int port() {
        return http.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    void start() {
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            if (path.equals("/maps/api/directions/json")) {
                server.record("http directions " + exchange.getRequestURI().getRawQuery());
                reply = directions(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/downloads/")) {
                reply = ("stand-in package " + path).getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.android.package-archive";
            } else if (path.equals("/backseat")) { // the back-seat display gets the payment screen's state
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                server.record("http backseat " + body);
                synchronized (server) {
                    server.backSeatScreen = new JSONObject(body);
                }
                reply = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/schedule")) {
                reply = ("<html><body><h1>Schedule</h1><p>" + exchange.getRequestURI().getQuery() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                String name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                server.record("http " + name + " " + request);
                JSONObject answer;
                synchronized (server) {
                    answer = api(name, request);
                }
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject().put("MessageDetail", "No API " + name);
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = ("{\"Message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    private static JSONObject ok(String api, String message) throws JSONException {
        return new JSONObject().put("ResponseType", api + "Response").put("ResponseCode", 1).put("responseMessage", message);
    }

    private static JSONObject refused(String api, int code, String message) throws JSONException {
        return new JSONObject().put("ResponseType", api + "Response").put("ResponseCode", code).put("responseMessage", message);
    }

    /** The answer to one API call, or null for an API the back office does not have. */
    private JSONObject api(String api, JSONObject request) throws JSONException {
        JSONObject data = server.data;
        DispatchServer.Device device = server.device(request.optString("DeviceNum"));
        switch (api) {
            case "SDFetchGeneralSettings": {
                JSONObject settings = new JSONObject(data.getJSONObject("settings").toString());
                settings.put("InLoadAPI_URL", url(settings.getString("InLoadAPI_URL")));
                settings.put("SDMiscInfoPage_URL", url(settings.getString("SDMiscInfoPage_URL")));
                if (!settings.getString("SecondarySDHS").isEmpty()) // the second company is served here too
                    settings.put("SecondaryPort", String.valueOf(server.udpPort())).put("SecondaryWebSDHS", "127.0.0.1:" + port() + "/api");
                return ok(api, "").put("SDGeneralSettings", settings);
            }
            case "SDRegisterPushNotification":
                if (device == null)
                    return refused(api, -5, "Device not registered");
                device.token = request.getString("PMRegistrationKey");
                return ok(api, "Push notifications registered");
            case "SDGetCreditCardProcessingCompany":
                return ok(api, "").put("ccMaps", data.getJSONArray("cardProcessors"));
            case "SDGetCreditCardMappings":
                return ok(api, "").put("ccMaps", data.getJSONArray("cardMappings"));
            case "SDGetLiveMiscInfo": {
                JSONObject driver = server.driver(request.optString("DriverNumber"), null);
                JSONArray info = new JSONArray();
                if (driver != null)
                    info.put(new JSONObject().put("TotalBreakCounts", driver.getInt("BreaksToday")));
                return ok(api, "").put("LiveMiscInfo", info);
            }
            case "SDGetClassOfServiceRates":
                return ok(api, "").put("ClassOfServiceRates", data.getJSONArray("classesOfService")).put("ExtrasList", data.getJSONArray("extras"));
            case "SDUpdateVehicleMileage": {
                JSONObject vehicle = device == null || device.vehicle == null ? null : server.find("vehicles", "VehicleNumber", device.vehicle);
                if (vehicle == null)
                    return refused(api, -2, "No vehicle is logged in on this device");
                double mileage = Double.parseDouble(request.getString("EndMilage"));
                // a reading below the one on file, or more than 1000 above it, is a typing error
                if (mileage < vehicle.getDouble("Mileage") || mileage > vehicle.getDouble("Mileage") + 1000)
                    return refused(api, -1, "The mileage on file for vehicle " + device.vehicle + " is " + vehicle.getInt("Mileage"))
                            .put("FileMileage", String.valueOf(vehicle.getInt("Mileage")));
                vehicle.put("Mileage", mileage);
                return ok(api, "Mileage saved");
            }
            case "SendAppInvitationToCustomer":
                if (!request.getString("customerno").matches("\\d{10}"))
                    return refused(api, -1, request.getString("customerno") + " is not a ten-digit phone number");
                return new JSONObject().put("InvitationSent", true).put("ResponseMessage", "Invitation sent to " + request.getString("customerno"));
            case "SDReverseGeoCodeByLatLong": {
                String zone = server.zoneAt(request.getDouble("LATITUDE"), request.getDouble("LONGITUDE"));
                return ok(api, "").put("Address", String.format(Locale.US, "%.5f, %.5f%s", request.getDouble("LATITUDE"),
                        request.getDouble("LONGITUDE"), zone.isEmpty() ? "" : " (" + zone + ")"));
            }
            case "SDGetAssignedAndPendingTrips": {
                JSONArray list = new JSONArray();
                for (JSONObject trip : server.trips.values())
                    if (request.getString("DriverNumber").equals(trip.optString("Driver")))
                        list.put(server.tripJson(trip));
                if (list.length() == 0)
                    return refused(api, -4, "No trips");
                return ok(api, "").put("TripList", list);
            }
            case "SDGetManifestDetail": {
                JSONArray list = new JSONArray();
                for (JSONObject trip : server.manifestTrips(request.getString("manifestNo")))
                    list.put(server.tripJson(trip));
                return ok(api, "").put("ManifestDetailsList", list);
            }
            case "SDGetSpecializedWallTrips": {
                JSONArray list = new JSONArray();
                for (JSONObject trip : server.trips.values()) {
                    if (!trip.optBoolean("Wall") || trip.has("Driver"))
                        continue;
                    JSONObject full = server.tripJson(trip);
                    list.put(new JSONObject().put("ServiceID", full.getString("ServiceID")).put("ConfNumb", full.getString("ConfNo"))
                            .put("PickupDateTime", full.getString("SchPUTime")).put("PickupAddress", full.getString("PUAddr"))
                            .put("PickupZone", full.getString("PZONE")).put("PickupLat", full.getString("PULat"))
                            .put("PickupLong", full.getString("PULong")).put("DropZone", full.getString("DZONE"))
                            .put("EstMiles", full.getString("EstDist")).put("EstFare", full.getString("EstCost"))
                            .put("PhoneNumber", full.getString("Phone")).put("CustomerName", full.getString("PUPerson"))
                            .put("AMBPassengers", full.getString("Amb")).put("WheelChairPassengers", full.getString("WC"))
                            .put("LOS", "Sedan"));
                }
                if (list.length() == 0)
                    return refused(api, -4, "No wall trips");
                return ok(api, "").put("WallTrips", list);
            }
            case "SDGetManifestSummaryInfo": {
                JSONArray list = new JSONArray();
                Map<String, Boolean> seen = new HashMap<>();
                for (JSONObject trip : server.trips.values()) {
                    String manifest = trip.optString("MFST");
                    if (manifest.isEmpty() || seen.containsKey(manifest) || trip.has("Driver"))
                        continue;
                    seen.put(manifest, true);
                    list.put(manifestSummary(manifest, server.manifestTrips(manifest)));
                }
                if (list.length() == 0)
                    return refused(api, -4, "No manifests");
                return ok(api, "").put("RouteSummaryList", list);
            }
            case "SDUpdateTripStatus":
            case "SDManifestAcceptOrReject":
            case "SDBidAcceptOrReject": {
                if (device == null || device.driver == null)
                    return refused(api, -1, "No driver is logged in on this device");
                Map<String, String> values = new HashMap<>();
                for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, request.getString(key));
                }
                String answer = api.equals("SDUpdateTripStatus") ? server.tripStatus(device, values)
                        : api.equals("SDManifestAcceptOrReject") ? server.manifestAnswer(device, values.get("ManifestNo"), values.get("TripStatus"))
                        : "1^Bid recorded";
                String[] reply = answer.split("\\^", 2);
                return reply[0].equals("1") ? ok(api, reply[1]).put("TripStatus", values.get("TripStatus")) : refused(api, -1, reply[1]);
            }
            case "SDPerformPayment": {
                JSONObject trip = server.trips.get(Integer.parseInt(request.getString("ServiceID")));
                if (trip == null)
                    return refused(api, -1, "Trip " + request.getString("ServiceID") + " does not exist");
                double total = Double.parseDouble(request.getString("Total"));
                trip.put("TripStatus", "DROPPED").put("PayStatus", 2).put("ActualFare", Double.parseDouble(request.getString("Fare")))
                        .put("ActualTip", Double.parseDouble(request.getString("Tip"))).put("ActualTotal", total).put("ActualPayment", total);
                return ok(api, String.format(Locale.US, "Payment of %.2f by %s recorded", total, request.getString("PayType")));
            }
            case "SDUpdatePaymentRequired": {
                JSONObject trip = server.trips.get(Integer.parseInt(request.getString("ServiceID")));
                if (trip == null)
                    return refused(api, -1, "Trip " + request.getString("ServiceID") + " does not exist");
                trip.put("PayStatus", 1).put("ActualTotal", Double.parseDouble(request.getString("totaldue")));
                return ok(api, "The customer was asked to pay " + request.getString("totaldue") + " in the app");
            }
            case "CheckPromotionValidity": {
                JSONObject promo = server.find("promoCodes", "PromoCode", request.getString("PromoCode").trim().toUpperCase(Locale.US));
                if (promo == null)
                    return ok(api, "Promo code is not valid").put("IsValid", false).put("DiscountAmount", "0").put("AppPromo", "0");
                double discount = Math.min(promo.getDouble("DiscountAmount"), Double.parseDouble(request.getString("TripCost")));
                return ok(api, "").put("IsValid", true).put("DiscountAmount", String.valueOf(discount))
                        .put("AppPromo", String.valueOf(promo.getDouble("AppPromo")));
            }
            case "SDGetZoneFareTable": {
                JSONArray list = new JSONArray();
                JSONArray zones = data.getJSONArray("zones");
                for (int i = 0; i < zones.length(); i++) {
                    JSONObject zone = zones.getJSONObject(i);
                    JSONArray stands = zone.getJSONArray("Stands");
                    for (int j = 0; j < stands.length(); j++)
                        list.put(new JSONObject().put("Zone", zone.getString("Zone")).put("Stand", stands.getJSONObject(j).getString("Stand"))
                                .put("Fares", String.valueOf(zone.getInt("Fare"))).put("Taxis", String.valueOf(server.zoneQueues.get(zone.getString("Zone")).size()))
                                .put("Stand_Latitude", String.valueOf(stands.getJSONObject(j).getDouble("Latitude")))
                                .put("Stand_Longitude", String.valueOf(stands.getJSONObject(j).getDouble("Longitude"))));
                }
                return ok(api, "").put("SDZonesList", list);
            }
            case "SDGetCannedMessages":
                return ok(api, "").put("CannedMessages", data.getJSONArray("cannedMessages"));
            case "SDGetMessageHistory": {
                JSONArray list = new JSONArray();
                for (JSONObject message : server.messages)
                    if (request.getString("DriverNumber").equals(message.getString("Driver")))
                        list.put(message);
                return ok(api, "").put("Messages", list);
            }
            case "SDDriverEmergencyRequest":
                return ok(api, "Emergency of driver " + request.getString("DriverNumber") + " at " + request.getString("LATITUDE")
                        + "," + request.getString("LONGITUDE") + " passed to dispatch");
            case "SDLogExceptionFromDevice":
            case "SDAddD2CHistoryInOutLoad":
            case "SDUpdateFareBreakdown":
                return ok(api, "Recorded");
            default:
                return null;
        }
    }

    private JSONObject manifestSummary(String manifest, List<JSONObject> stops) throws JSONException {
        double miles = 0, cost = 0;
        int ambulatory = 0, wheelchairs = 0;
        for (JSONObject trip : stops) {
            JSONObject full = server.tripJson(trip);
            miles += Double.parseDouble(full.getString("EstDist"));
            cost += full.getDouble("EstCost");
            ambulatory = Math.max(ambulatory, full.getInt("Amb"));
            wheelchairs = Math.max(wheelchairs, full.getInt("WC"));
        }
        JSONObject first = server.tripJson(stops.get(0)), last = server.tripJson(stops.get(stops.size() - 1));
        long minutes = (DispatchServer.date(last.getString("SchDOTime")).getTime() - DispatchServer.date(first.getString("SchPUTime")).getTime()) / 60000;
        return new JSONObject().put("ManifestNumber", manifest).put("PickZoneName", first.getString("PZONE"))
                .put("DropZoneName", last.getString("DZONE")).put("RouteStartTime", first.getString("SchPUTime"))
                .put("RouteEndTime", last.getString("SchDOTime")).put("stRouteStartTime", first.getString("SchPUTime"))
                .put("stRouteEndTime", last.getString("SchDOTime")).put("MaxWC", wheelchairs).put("MaxAmbulatory", ambulatory)
                .put("TotalNoOfTrip", stops.size()).put("TotalDistMile", Math.round(miles)).put("TotalRouteMin", minutes)
                .put("TotalCost", Math.round(cost));
    }

    /** Driving distance and time between the query's origin and destination, one or two routes. */
    private JSONObject directions(Map<String, String> query) throws JSONException {
        // Origin and destination must each be "latitude,longitude" here. A missing one raises an
        // exception that serve turns into an HTTP 500. The Google Directions API, by contrast,
        // also accepts addresses and place IDs and reports a missing parameter as status
        // INVALID_REQUEST.
        String[] from = query.get("origin").split(","), to = query.get("destination").split(",");
        // Distance is the one getDistanceMeters gives between the two points, stretched by a
        // quarter, unlike the Google Directions API, which measures along the roads: a 1000 m
        // straight line gives a first route of 1250 m, shown as "0.8 mi".
        double meters = StaticFunctions.getDistanceMeters(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                Double.parseDouble(to[0]), Double.parseDouble(to[1])) * 1.25; // streets are longer than the straight line
        JSONArray routes = new JSONArray();
        // With alternatives=true exactly two routes come back, the second 10% longer (1375 m, "0.9
        // mi" in that example), while the Google Directions API returns as many alternatives as it
        // finds; the key, travel mode, waypoints and other parameters are ignored here.
        int count = "true".equals(query.get("alternatives")) ? 2 : 1;
        for (int i = 0; i < count; i++) {
            double length = meters * (1 + 0.1 * i);
            // Time is the length over a fixed 11 m/s, or 9 m/s when an avoid parameter of any
            // value is present, where the Google service plans a different route instead: 1250 m
            // gives 114 s ("1 mins"), or 139 s with avoid.
            long seconds = Math.round(length / (query.containsKey("avoid") ? 9.0 : 11.0)); // about 40 km/h, slower off highways
            routes.put(new JSONObject().put("legs", new JSONArray().put(new JSONObject()
                    .put("distance", new JSONObject().put("value", Math.round(length)).put("text", String.format(Locale.US, "%.1f mi", length / 1609.0)))
                    .put("duration", new JSONObject().put("value", seconds).put("text", (seconds / 60) + " mins")))));
        }
        // Status is always OK and each leg holds only distance and duration, while the Google
        // Directions API can answer ZERO_RESULTS, NOT_FOUND and other statuses and fills its legs
        // with steps, addresses and coordinates.
        return new JSONObject().put("status", "OK").put("routes", routes);
    }
}
