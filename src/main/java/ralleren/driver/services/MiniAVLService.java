/*
 * Runs as a sticky Android service that owns the dispatch datagram socket, a receiver thread per
 * socket, a one-thread executor for every outgoing send and a one-second ticker. Requests arrive
 * as Messages on the main looper. handleRequest turns each one into a map and passes it either to
 * HTTP through route or to send. When a reply is wanted, send records a Pending entry under
 * "code/MsgTag" and arms a timeout. Incoming datagrams are decoded on the receiver thread and
 * posted to the main thread, where handleFrame either matches them to pending entries or
 * acknowledges and dispatches them as pushes. The pending map is touched only on the main thread,
 * because the ticker's sends never await a reply.
 */
package ralleren.driver.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.classes.UdpToJson;
import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.common.msgs.AckType;
import ralleren.driver.common.msgs.MsgPriority;
import ralleren.driver.common.msgs.MsgValidity;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.MiniAVLInterface;
import ralleren.driver.models.CCMappings;
import ralleren.driver.models.CCProcessingCompany;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.models.ManifestOffer;
import ralleren.driver.models.SdGeneralSettings;
import ralleren.driver.models.TripOffer;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to dispatch. Screens send it Messages through getmAVLMessenger(); it sends each to the
 * dispatch host as a datagram (SdhsProtocol) or, where AppConstants.SDApiMessageRouter says
 * "true", to the back office over HTTP, and hands every reply and every message the host sends
 * on its own to the registered listeners as callbackResponseReceived(code, json, isSuccess), on
 * the main thread. isSuccess is 0 for a failure, 1 for a reply, 2 for a push or a reply the
 * service has already applied. It also tracks the position, reports it and keeps the link alive.
 */
public class MiniAVLService extends Service implements CallbackResponseListener, ExceptionListener, MiniAVLInterface {

    /** Messages to the service for what the screens send without a code of their own. */
    public static final int BOOK_IN = SdhsProtocol.BOOK_IN;
    /**
     * Aliases the protocol codes, so callers address the service without referring to
     * SdhsProtocol.
     */
    public static final int SEND_TEXT_MESSAGE = SdhsProtocol.TEXT_MESSAGE;

    /**
     * Static and set in onCreate, so it stays null until the first instance is created.
     */
    public static ConnectivityManager cnn;
    /** Distance moved in the last second, in the company's unit of distance. */
    public static volatile double deltaDistance = 0;
    /**
     * Static, so the receiver loop of every socket sees it. It is set false in onCreate and true
     * in onDestroy. The loop checks it only between receives, so a receiver blocked in receive()
     * stops when its socket is closed.
     */
    public static volatile boolean stopThreads = false;
    /**
     * Static so that isGPSEnabled can answer without an instance. It is null until onCreate runs.
     */
    private static LocationManager locationManager;

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so deliver can iterate while a listener removes itself or another listener
     * during a callback, without ConcurrentModificationException.
     */
    private final List<CallbackResponseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed "code/MsgTag". A request of code c sent with tag t waits under "c/t" until a SACK with
     * the same code and tag arrives or the timeout removes it.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    private Handler mainHandler;
    private Messenger messenger;
    private UdpToJson udpToJson;
    private HttpVolleyRequests httpRequests;
    private ExecutorService network;
    private ScheduledExecutorService ticker;
    /**
     * socket, serverAddress and serverPort are written on the network thread in
     * updateServerAddress and read there by transmit. They are volatile so that reads on other
     * threads see a replacement.
     */
    private volatile DatagramSocket socket;
    private volatile InetAddress serverAddress;
    private volatile int serverPort;
    private Location currentLocation;
    /**
     * Holds a successful handshake reply between the datagram answer and the settings fetch. It is
     * cleared when the settings response arrives.
     */
    private JSONObject handshakeAwaitingSettings;
    /**
     * The previous tick's stored position, starting at 0,0.
     */
    private double tickLat, tickLong;
    /**
     * Throttle state for tick. A null lastAvlLocation forces a report on the first logged-in tick
     * that has a location.
     */
    private Location lastAvlLocation;
    private long lastAvlTime, lastPingTime;

    /** A request waiting for the host's reply. */
    private static final class Pending {
        final int callbackCode;
        /**
         * The request map as sent, kept so that handleReply can copy TripStatus and ManifestNo
         * into the outcome.
         */
        final Map<String, String> request;

        Pending(int callbackCode, Map<String, String> request) {
            this.callbackCode = callbackCode;
            this.request = request;
        }
    }

    /**
     * Returned from onBind, so a component in the same process can call the public methods
     * directly, alongside the Messenger path.
     */
    public class LocalBinder extends Binder {
        public MiniAVLService getServerInstance() {
            return MiniAVLService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset because the static flag keeps the true value that the previous instance's
        // onDestroy left.
        stopThreads = false;
        cnn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        // Every request runs on the main looper. handleRequest therefore shares one thread with
        // frame handling, reply timeouts and the main-thread parts of deliver.
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    handleRequest(msg.what, msg.obj);
                } catch (Exception e) {
                    // A failing request is logged and dropped, and the Messenger goes on serving
                    // later ones.
                    callBackExceptionListener("[Exception in MiniAVLService:handleMessage " + msg.what + "] \n[" + e.getLocalizedMessage() + "]", false);
                }
            }
        });
        udpToJson = new UdpToJson(this);
        httpRequests = new HttpVolleyRequests(this, this, this);
        network = Executors.newSingleThreadExecutor();
        // Queued on the single network thread, so the socket is opened before any transmit queued
        // later; the executor runs tasks in order.
        updateServerAddress(AppConstants.SDHS_IP, AppConstants.SDHS_PORT);
        startLocationUpdates();
        ticker = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: a slow tick pushes the next one back instead of letting runs overlap.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace(); // the next second is tried again
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed. onCreate then
        // reopens the socket, but pending replies and registered listeners are not restored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The flag is set first so that receive loops exit. Closing the socket afterwards wakes a
        // receiver blocked in receive().
        stopThreads = true;
        // shutdownNow discards queued tasks, so datagrams not yet transmitted are lost.
        ticker.shutdownNow();
        network.shutdownNow();
        if (socket != null)
            socket.close();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        listeners.clear();
        // Drops armed reply timeouts and posted frames, so no listener callback from them fires
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public Messenger getmAVLMessenger() {
        return messenger;
    }

    /**
     * Returns false before the first onCreate, since the static manager is still null then.
     */
    public static boolean isGPSEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /** Loads the card processors and the card brand mappings from the back office. */
    public void fetchCCProcessorsList() {
        // Both posts share one map, so they carry the same MsgTag and DeviceNum.
        Map<String, String> data = deviceData();
        httpRequests.postHttp(StaticClasses.APIs.GET_CREDIT_CARD_PROCESSING_COMPANY, data, false, 0);
        httpRequests.postHttp(StaticClasses.APIs.GET_CREDIT_CARD_MAPPINGS, data, false, 0);
    }

    // ---------------------------------------------------------------------------------- requests

    @SuppressWarnings("unchecked")
    private void handleRequest(int what, Object obj) throws JSONException {
        // A non-map payload leaves data null. Cases that read data need a Map in obj; the others
        // use obj directly as a listener, an id or a string.
        Map<String, String> data = obj instanceof Map ? (Map<String, String>) obj : null;
        switch (what) {
            case 200002:
                // Ignores objects that are not listeners and listeners already present, so a
                // screen that registers twice still gets each result once.
                if (obj instanceof CallbackResponseListener && !listeners.contains(obj))
                    listeners.add((CallbackResponseListener) obj);
                break;
            case 200003:
                listeners.remove(obj);
                break;
            case 200001:
                // Reopens the link with the current AppConstants values; datagrams already sent
                // are not resent.
                updateServerAddress(AppConstants.SDHS_IP, AppConstants.SDHS_PORT);
                break;
            case SdhsProtocol.HANDSHAKE:
                // The arguments are router key, HTTP code, datagram code and reply code. A
                // datagram reply reaches listeners as code 0 for the handshake, 1 for register, 2
                // for login and 7 for log-off.
                route("handshake", StaticClasses.APIs.POST_HANDSHAKE, SdhsProtocol.HANDSHAKE, 0, data);
                break;
            case SdhsProtocol.REGISTER:
                route("register", StaticClasses.APIs.POST_REGISTER, SdhsProtocol.REGISTER, 1, data);
                break;
            case SdhsProtocol.LOGIN:
                route("login", StaticClasses.APIs.POST_LOGIN, SdhsProtocol.LOGIN, 2, data);
                break;
            case SdhsProtocol.LOG_OFF:
                route("logoff", StaticClasses.APIs.POST_LOG_OFF, SdhsProtocol.LOG_OFF, 7, data);
                break;
            case SdhsProtocol.MESSAGES_SINCE:
                // obj is turned into text, so an Integer id of 42 goes out as "42". Code -1 means
                // no reply is awaited.
                send(SdhsProtocol.MESSAGES_SINCE, single("MessageID", String.valueOf(obj)), -1);
                break;
            case SdhsProtocol.PENDING_OFFERS:
                send(SdhsProtocol.PENDING_OFFERS, new HashMap<String, String>(), -1);
                break;
            case BOOK_IN:
                // Always sent as a datagram; the reply is delivered under ZONE_BOOKIN_RESPONSE.
                send(BOOK_IN, data, StaticClasses.APIs.ZONE_BOOKIN_RESPONSE);
                break;
            case SdhsProtocol.BID_ANSWER:
                // With reply code -1, the datagram path awaits no answer, while the HTTP path
                // still reports through callbackResponseReceived.
                route("bid", StaticClasses.APIs.POST_BID_OFFER, SdhsProtocol.BID_ANSWER, -1, data);
                break;
            case SdhsProtocol.TRIP_OFFER_ANSWER:
                route("tripoffer", StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, SdhsProtocol.TRIP_OFFER_ANSWER, -1, data);
                break;
            case SdhsProtocol.TRIP_STATUS:
                // data must be a Map here. A null payload throws NullPointerException, which the
                // Messenger handler catches and logs.
                String status = data.get("TripStatus");
                // ServiceID "9999" takes precedence over the status, so a call-out on that service
                // routes under "flagger", not "callout".
                String key = "9999".equals(data.get("ServiceID")) ? "flagger"
                        : StaticClasses.TripStatus.CALLOUT.toString().equals(status) ? "callout"
                        : StaticClasses.TripStatus.NOSHOWREQ.toString().equals(status) ? "noshow" : "tripActions";
                // The datagram reply is delivered under the same code as the HTTP answer, so
                // screens can handle both paths in one place.
                route(key, StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, SdhsProtocol.TRIP_STATUS, StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, data);
                break;
            case 14: // the record of a card payment made on the payment screen
                httpRequests.postHttp(StaticClasses.APIs.POST_PERFORM_PAYMENT, data, false, 0);
                break;
            case SdhsProtocol.MANIFEST_ANSWER:
                route("AcceptManifest", StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS, SdhsProtocol.MANIFEST_ANSWER, StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS, data);
                break;
            case 106: // a manifest taken from the manifest wall
                Map<String, String> manifest = deviceData();
                manifest.put("ManifestNo", String.valueOf(obj));
                manifest.put("TripStatus", StaticClasses.TripStatus.ACCEPTED.toString());
                // The position comes from stored preferences, with 0.0 for each coordinate when
                // none has been saved.
                manifest.put("Latitude", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLAT", 0.0)));
                manifest.put("Longitude", String.valueOf(AppSharedPreferences.getDouble(this, "GPSLONG", 0.0)));
                // Shares the router key and codes with MANIFEST_ANSWER. An accepted reply then
                // finds TripStatus ACCEPTED and the ManifestNo in the kept request and broadcasts
                // TripDetailRequest.
                route("AcceptManifest", StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS, SdhsProtocol.MANIFEST_ANSWER, StaticClasses.APIs.POST_MANIFEST_OFFER_STATUS, manifest);
                break;
            case SdhsProtocol.FARE_ESTIMATE:
                // An HTTP code of -1 keeps this request on the datagram path whatever the router
                // says, because route needs apiCode >= 0 to use HTTP.
                route("getFareEst", -1, SdhsProtocol.FARE_ESTIMATE, StaticClasses.APIs.EST_TRIP_RESP, data);
                break;
            case SEND_TEXT_MESSAGE:
                route("TextMsg", -1, SEND_TEXT_MESSAGE, StaticClasses.APIs.SEND_TEXT_MESSAGE, data);
                break;
            case SdhsProtocol.INACTIVITY_ANSWER:
                send(SdhsProtocol.INACTIVITY_ANSWER, single("Answer", String.valueOf(obj)), -1);
                break;
            case SdhsProtocol.BREAK:
                send(SdhsProtocol.BREAK, single("OnBreak", String.valueOf(obj)), -1);
                break;
            case SdhsProtocol.ADVANCED_MESSAGE_ANSWER:
                // obj is "id^button". The limit of 2 keeps further carets in the button, so
                // "12^Yes^No" gives MsgID "12" and Button "Yes^No", while "12" alone gives an
                // empty Button.
                String[] answer = String.valueOf(obj).split("\\^", 2);
                Map<String, String> reply = single("MsgID", answer[0]);
                reply.put("Button", answer.length > 1 ? answer[1] : "");
                send(SdhsProtocol.ADVANCED_MESSAGE_ANSWER, reply, -1);
                break;
            case 200006: // device status after login
                // Works on a copy, so the caller's map is not changed by the added battery and
                // version entries.
                Map<String, String> device = new HashMap<>(data);
                BatteryManager battery = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                // The remaining battery charge as an integer percentage.
                device.put("BatteryLevel", String.valueOf(battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)));
                device.put("SDAPPVersion", StaticFunctions.getAppVersion());
                send(SdhsProtocol.DEVICE_STATUS, device, -1);
                break;
            case 200015: // class of service rates
                httpRequests.postHttp(StaticClasses.APIs.GET_CLASS_OF_SERVICE_RATES, data, false, 0);
                break;
            case 200007: // vehicle mileage
                httpRequests.postHttp(StaticClasses.APIs.UPDATE_VEHICLE_MILEAGE, data, false, 0);
                break;
            case 200008: // invitation of a customer to the app
                httpRequests.postHttp(StaticClasses.APIs.SEND_APP_INVITATION, data, false, 0);
                break;
            case StaticClasses.APIs.ITC_BACKSEAT_DATA_SEND:
                sendToBackSeat(String.valueOf(obj));
                break;
            case StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE:
                httpRequests.getHttpResponse(StaticClasses.APIs.CALCULATE_DISTANCE_FROM_GOOGLE, String.valueOf(obj));
                break;
            case 500000: // a host message relayed by the push service
                // Builds a NEW frame with an empty tag, so handleFrame skips the acknowledgement
                // and goes straight to handlePush. MsgType must parse as an int, or the request is
                // logged and dropped.
                handleFrame(new SdhsProtocol.Frame(Integer.parseInt(data.get("MsgType")), "", "", AckType.NEW, data.get("UDPMsg")));
                break;
            default:
                // Unknown codes are logged, not thrown, and the Messenger keeps running.
                callBackExceptionListener("[MiniAVLService] unknown request " + what, false);
        }
    }

    /**
     * Sends a request over HTTP when the router marks its name "true", else to the dispatch host;
     * callbackCode is what the listeners get the host's reply as (-1: no reply expected).
     */
    private void route(String routerKey, int apiCode, int sdhsCode, int callbackCode, Map<String, String> data) throws JSONException {
        // Uses HTTP only when a router exists, marks this key as true and an HTTP code is given. A
        // router value of "true" as text also counts, since optBoolean accepts it.
        if (AppConstants.SDApiMessageRouter != null && AppConstants.SDApiMessageRouter.optBoolean(routerKey, false) && apiCode >= 0)
            httpRequests.postHttp(apiCode, data, false, 0);
        else
            send(sdhsCode, data, callbackCode);
    }

    private Map<String, String> single(String key, String value) {
        // Starts from deviceData, so every single-field request still carries MsgTag and
        // DeviceNum.
        Map<String, String> data = deviceData();
        data.put(key, value);
        return data;
    }

    private Map<String, String> deviceData() {
        Map<String, String> data = new HashMap<>();
        // The host echoes MsgTag in its reply, and the pending key is built from it.
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(this));
        return data;
    }

    /** Sends a request datagram; a reply is awaited for CONNECTION_TIMEOUT seconds. */
    private void send(int code, Map<String, String> data, int callbackCode) {
        // The caller's tag and device number are used when present, so the reply matches the tag
        // the caller already holds.
        String msgTag = data.containsKey("MsgTag") ? data.get("MsgTag") : StaticFunctions.getDateTime();
        final String deviceNum = data.containsKey("DeviceNum") ? data.get("DeviceNum") : StaticFunctions.getDeviceID(this);
        final String tag = code + "/" + msgTag;
        // Only requests with a reply code are tracked. Sends that expect no answer leave nothing
        // to time out.
        if (callbackCode >= 0) {
            pending.put(tag, new Pending(callbackCode, data));
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // remove returns null when the reply came first, so a timeout after a reply
                    // does nothing. A reply that arrives after the timeout finds no entry and is
                    // not delivered.
                    Pending timedOut = pending.remove(tag);
                    if (timedOut != null)
                        deliver(timedOut.callbackCode, failure("No reply from the dispatch server"), 0);
                }
            }, AppConstants.CONNECTION_TIMEOUT * 1000L);
        }
        // Encoded on the caller's thread and sent on the network thread.
        transmit(SdhsProtocol.encode(code, deviceNum, msgTag, AckType.NEW, MsgPriority.Normal, MsgValidity.Long, SdhsProtocol.body(code, data)));
    }

    private void transmit(final byte[] frame) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If updateServerAddress failed, socket or serverAddress may be missing. The
                    // exception that follows is reported like any other send failure.
                    socket.send(new DatagramPacket(frame, frame.length, serverAddress, serverPort));
                } catch (Exception e) {
                    final String reason = e.getLocalizedMessage();
                    // Posted back, so exception logging runs on the main thread like every other
                    // report.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBackExceptionListener("[Exception in MiniAVLService:send] \n[" + reason + "]", false);
                        }
                    });
                }
            }
        });
    }

    private void sendToBackSeat(final String json) {
        // Without a handshake, or with an empty web service address, nothing is posted.
        final String url = StaticDeclarations.handShakeResponse == null ? "" : StaticDeclarations.handShakeResponse.getITC_WEB_SERVICE();
        if (url.isEmpty())
            return;
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Reading the response code makes the request complete; the response body is
                    // not read.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // Failures are only printed, and the data is not sent again.
                    e.printStackTrace();
                }
            }
        });
    }

    /** Opens the link to the dispatch host at this address; datagrams already sent are not resent. */
    @Override
    public void updateServerAddress(final String url, final Integer port) {
        // Captured on the calling thread, so the task closes whichever socket was current when the
        // call was made.
        final DatagramSocket old = socket;
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the old socket ends its receiver loop, which stops once isClosed is
                    // true.
                    if (old != null)
                        old.close();
                    serverAddress = InetAddress.getByName(url);
                    serverPort = port;
                    final DatagramSocket opened = new DatagramSocket();
                    // Assigned before the receiver starts, so transmit tasks queued behind this
                    // one use the new socket.
                    socket = opened;
                    // Each receiver is bound to its own socket, so an old receiver never reads
                    // from a newer one.
                    Thread receiver = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            receive(opened);
                        }
                    }, "SDHS receiver");
                    // A daemon thread, so it does not keep the process alive.
                    receiver.setDaemon(true);
                    receiver.start();
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBackExceptionListener("[Exception in MiniAVLService:updateServerAddress] \n[" + e.getLocalizedMessage() + "]", false);
                        }
                    });
                }
            }
        });
    }

    private void receive(DatagramSocket from) {
        // One buffer is reused for every packet, and decode finishes before the next receive
        // overwrites it. A datagram longer than MAX_RECEIVE_BUFFER_SIZE is cut to that size.
        byte[] buffer = new byte[AppConstants.MAX_RECEIVE_BUFFER_SIZE];
        while (!from.isClosed() && !stopThreads) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                from.receive(packet);
                final SdhsProtocol.Frame frame = SdhsProtocol.decode(packet.getData(), packet.getLength());
                // Datagrams that do not decode give null and are dropped.
                if (frame != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFrame(frame);
                        }
                    });
                }
            } catch (Exception e) {
                // An exception after close is the normal way this loop ends, so only other
                // exceptions are printed.
                if (!from.isClosed())
                    e.printStackTrace();
            }
        }
    }

    // --------------------------------------------------------------------------- host messages

    private void handleFrame(SdhsProtocol.Frame frame) {
        try {
            // A SACK answers one of this service's requests; its code and tag rebuild the pending
            // key.
            if (frame.ackType == AckType.SACK) {
                Pending request = pending.remove(frame.code + "/" + frame.msgTag);
                if (request != null)
                    handleReply(frame, request);
                else if (frame.code == SdhsProtocol.AVL) // the zone and ranks after a position report
                    deliver(StaticClasses.APIs.ZONE_BOOKIN_RESPONSE, udpToJson.translateAvlResponse(frame.body), 2);
            } else if (frame.ackType == AckType.NEW) {
                // A push with a tag is acknowledged with a DACK carrying the same code and tag and
                // an empty body. A relayed frame with an empty tag gets no acknowledgement.
                if (!frame.msgTag.isEmpty())
                    transmit(SdhsProtocol.encode(frame.code, StaticFunctions.getDeviceID(this), frame.msgTag, AckType.DACK,
                            MsgPriority.Normal, MsgValidity.Short, ""));
                // Runs after the acknowledgement, so the host gets the DACK even if handling then
                // throws.
                handlePush(frame.code, frame.body);
            }
        } catch (Exception e) {
            callBackExceptionListener("[Exception in MiniAVLService:handleFrame " + frame.code + "] \n[" + e.getLocalizedMessage() + "]", false);
        }
    }

    private void handleReply(SdhsProtocol.Frame frame, Pending request) throws JSONException {
        JSONObject json;
        switch (frame.code) {
            case SdhsProtocol.HANDSHAKE:
                json = udpToJson.translateHandShakeResponse(frame.body);
                // Only ResponseCode 1 counts as success. A missing code reads as 0 and is treated
                // as a failure.
                if (json.optInt("ResponseCode", 0) == 1) {
                    // The datagram carries no company settings: they come from the back office.
                    HandShakeResponse.fromJSon(json, this);
                    // Kept until the settings request answers. Listeners hear of a successful
                    // handshake only then, in callbackResponseReceived.
                    handshakeAwaitingSettings = json;
                    httpRequests.postHttp(StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS, deviceData(), false, 0);
                } else {
                    if (!json.has("responseMessage"))
                        json.put("responseMessage", "Invalid handshake reply");
                    deliver(0, json, 0);
                }
                break;
            case SdhsProtocol.REGISTER:
                deliver(1, udpToJson.translateRegisterResponse(frame.body), 1);
                break;
            case SdhsProtocol.LOGIN:
                json = udpToJson.translateLoginResponse(frame.body, AppSharedPreferences.getTemporaryDriverDetails(this, this));
                boolean loggedIn = json.optInt("ResponseCode", 0) == 1;
                if (loggedIn) {
                    Map<String, String> data = deviceData();
                    // A successful reply needs DriverNumber. Without it, getString throws, the
                    // login result is not delivered and handleFrame logs the error.
                    data.put("DriverNumber", json.getString("DriverNumber"));
                    httpRequests.postHttp(StaticClasses.APIs.GET_LIVE_MISC_INFO, data, false, 0);
                } else if (!json.has("responseMessage")) {
                    json.put("responseMessage", "Invalid login reply");
                }
                // isSuccess is 1 for a successful login and 0 otherwise.
                deliver(2, json, loggedIn ? 1 : 0);
                break;
            case SdhsProtocol.LOG_OFF:
                json = udpToJson.translateLogOffResponse(frame.body);
                // A successful log-off is delivered with isSuccess 2, the same as the HTTP log-off
                // in callbackResponseReceived.
                deliver(7, json, json.optInt("ResponseCode", 0) == 1 ? 2 : 0);
                break;
            case SdhsProtocol.BOOK_IN:
                deliver(StaticClasses.APIs.ZONE_BOOKIN_RESPONSE, udpToJson.translateBookInResponse(frame.body), 1);
                break;
            case SdhsProtocol.FARE_ESTIMATE:
                // The body goes to listeners as fareResp exactly as it came.
                json = new JSONObject().put("fareResp", frame.body).put("ResponseCode", 1).put("responseMessage", "");
                deliver(StaticClasses.APIs.EST_TRIP_RESP, json, 1);
                break;
            default: // TRIP_STATUS, MANIFEST_ANSWER and TEXT_MESSAGE: "flag^message", flag 0 refused
                // The limit of 2 keeps carets inside the message: "1^Trip ^ done" gives flag "1"
                // and message "Trip ^ done". Any flag other than "0", an empty one included,
                // counts as accepted.
                String[] columns = frame.body.split("\\^", 2);
                boolean accepted = !columns[0].equals("0");
                if (accepted && frame.code == SdhsProtocol.MANIFEST_ANSWER && "ACCEPTED".equals(request.request.get("TripStatus")))
                    sendBroadcast(new Intent("TripDetailRequest").putExtra("ManifestNo", request.request.get("ManifestNo")));
                json = new JSONObject().put("ResponseCode", accepted ? 1 : -1)
                        .put("responseMessage", columns.length > 1 ? columns[1] : "");
                // Echoes the TripStatus that was sent, so a screen can tell which step the reply
                // answers.
                if (request.request.containsKey("TripStatus"))
                    json.put("TripStatus", request.request.get("TripStatus"));
                deliver(request.callbackCode, json, accepted ? 1 : 0);
        }
    }

    private void handlePush(int code, String body) throws JSONException {
        JSONObject json;
        switch (code) {
            case SdhsProtocol.TRIP_OFFER:
            case SdhsProtocol.BID_OFFER:
                boolean bid = code == SdhsProtocol.BID_OFFER;
                json = bid ? udpToJson.translateBidOfferResponse(body) : udpToJson.translateTripOfferResponse(body);
                // The offer is stored by TripOffer.tripFromJson before listeners see it.
                TripOffer.tripFromJson(this, json, bid);
                deliver(StaticClasses.APIs.SHOW_OVERLAY_OFFER_WINDOW, json, 1);
                break;
            case SdhsProtocol.TRIP_DETAIL:
                json = udpToJson.translateTripDetailResponse(body);
                // The notification is raised before delivery, and only when the app is not in
                // front.
                notifyInBackground(StaticClasses.NotificationConstants.TRIP_DETAILS, "Trip " + json.optString("ConfNo"), json.optString("TripStatus"));
                deliver(StaticClasses.APIs.GET_TRIP_DETAIL, json, json.optInt("ResponseCode", 0) == 1 ? 1 : 0);
                break;
            case SdhsProtocol.CLEAR_TRIP:
                json = udpToJson.translateClearTripResponse(body);
                notifyInBackground(StaticClasses.NotificationConstants.CLEAR_TRIP, "Trip " + json.optString("ServiceID"), json.optString("Message"));
                deliver(StaticClasses.APIs.CLEAR_TRIP, json, 1);
                break;
            case SdhsProtocol.MANIFEST_OFFER:
                // Manifest offers go out as a broadcast, not to the listeners.
                ManifestOffer offer = ManifestOffer.manifestFromJson(this, udpToJson.translateManifestResponse(body));
                // The sound plays only once the shared sound pool exists.
                if (StaticDeclarations.soundPool != null)
                    StaticDeclarations.soundPool.play(StaticDeclarations.manifest, 1, 1, 0, 0, 1);
                sendBroadcast(new Intent("ManifestOffer").putExtra("manifestOffer", offer));
                break;
            case SdhsProtocol.INACTIVITY:
                json = udpToJson.translateInactivityResponse(body);
                notifyInBackground(StaticClasses.NotificationConstants.INACTIVITY_REQUEST, getString(R.string.ConfirmInactive), json.optString("responseMessage"));
                deliver(StaticClasses.APIs.INACTIVITY_REQUEST, json, 2);
                break;
            case SdhsProtocol.NEW_APP:
                deliver(StaticClasses.APIs.NEW_APP_AVAILABLE, udpToJson.translateNewAppResponse(body), 1);
                break;
            case SdhsProtocol.TRIP_FARE:
                json = udpToJson.translateTripFareResponse(body);
                deliver(StaticClasses.APIs.TRIP_FARE, json, json.optInt("ResponseCode", 0) == 1 ? 1 : 0);
                break;
            case SdhsProtocol.APP_PAYMENT: // the trip's pick-up and drop-off remarks follow the columns UdpToJson reads
                json = udpToJson.translatePaymentResponse(body);
                // With -1, trailing empty columns are kept, so a 21-column body splits into 21
                // parts even when its last columns are empty. Indexes 19 and 20 are then read as
                // the remarks.
                String[] payment = body.split("\\^", -1);
                if (payment.length > 20)
                    json.put("PURemarks", payment[19]).put("DORemarks", payment[20]);
                // A successful payment push is delivered with isSuccess 2; any other ResponseCode
                // gives 0.
                deliver(StaticClasses.APIs.POST_UPDATE_PAYMENT_REQUIRED, json, json.optInt("ResponseCode", 0) == 1 ? 2 : 0);
                break;
            case SdhsProtocol.POP_UP:
                deliver(StaticClasses.APIs.POP_UP_MESSAGE, udpToJson.translatePopUpMessageResponse(body), 1);
                break;
            case SdhsProtocol.ADVANCED_MESSAGE:
                deliver(StaticClasses.APIs.ADVANCED_MESSAGE, udpToJson.translateAdvanceMessageResponse(body), 1);
                break;
            case SdhsProtocol.DISPATCHER_TEXT:
                json = udpToJson.translateTextMessageResponse(body);
                notifyInBackground(StaticClasses.NotificationConstants.TEXT_MESSAGE, json.optString("Name"), json.optString("msg"));
                deliver(StaticClasses.APIs.RECIEVE_TEXT_MESSAGE, json, 1);
                break;
            case SdhsProtocol.NO_SHOW_DECISION:
                deliver(StaticClasses.APIs.POST_UPDATE_TRIP_STATUS, udpToJson.translateNoShowResponse(body), 2);
                break;
            case SdhsProtocol.AUTO_LOG_OFF:
                sendBroadcast(new Intent("AutoLogOff"));
                break;
            case SdhsProtocol.FORCE_LOGIN:
                // Columns 0, 1 and 2 are driver, vehicle and PIN. A body with fewer than three
                // columns throws, which handleFrame logs.
                String[] login = body.split("\\^", -1);
                sendBroadcast(new Intent("PerformLoginRequest").putExtra("DriverNumber", login[0])
                        .putExtra("VehicleNumber", login[1]).putExtra("PIN", login[2]));
                break;
            case SdhsProtocol.BACKSEAT_DATA:
                // The body is already JSON, so it is parsed rather than translated.
                deliver(StaticClasses.APIs.ITC_BACKSEAT_DATA_RECEIVE, new JSONObject(body), 1);
                break;
            default:
                callBackExceptionListener("[MiniAVLService] unknown message " + code, false);
        }
    }

    /** Tells the driver about a message that arrived while the app was not in front. */
    private void notifyInBackground(int id, String title, String text) {
        // When the app is in front, nothing is posted here and only the listeners hear of the
        // message.
        if (MainActivity.isAppOnFront)
            return;
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id serves as both the request code and the notification id. A second notice of the
        // same kind replaces the first, and FLAG_UPDATE_CURRENT refreshes its intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    // ------------------------------------------------------------------------------ back office

    @Override
    public void callbackResponseReceived(int apiCode, JSONObject json, int isSuccess) {
        try {
            switch (apiCode) {
                case StaticClasses.APIs.GET_FETCH_GENERAL_SETTINGS:
                    // Taken and cleared first, so a later settings response with no handshake
                    // waiting is ignored.
                    JSONObject handshake = handshakeAwaitingSettings;
                    handshakeAwaitingSettings = null;
                    if (handshake == null)
                        return;
                    // Success also needs a stored handShakeResponse to carry the settings. A
                    // response without SDGeneralSettings throws, is logged below, and no handshake
                    // result is delivered.
                    if (isSuccess > 0 && StaticDeclarations.handShakeResponse != null) {
                        StaticDeclarations.handShakeResponse.setSDGeneralSettings(new SdGeneralSettings(json.getJSONObject("SDGeneralSettings"), this));
                        deliver(0, handshake, 2);
                    } else {
                        // On failure, the stored handshake is cleared and the back office's JSON
                        // goes to listeners as a failed handshake under code 0.
                        StaticDeclarations.handShakeResponse = null;
                        deliver(0, json, 0);
                    }
                    break;
                case StaticClasses.APIs.GET_CREDIT_CARD_PROCESSING_COMPANY:
                    if (isSuccess > 0)
                        CCProcessingCompany.fromJson(json, this);
                    break;
                case StaticClasses.APIs.GET_CREDIT_CARD_MAPPINGS:
                    if (isSuccess > 0)
                        CCMappings.fromJson(json, this);
                    break;
                case StaticClasses.APIs.GET_ADDRESS_BY_LAT_LONG:
                    // The address is only stored in preferences; listeners are not told.
                    if (isSuccess > 0)
                        AppSharedPreferences.setString(this, "GPSADDRESS", json.getString("Address"));
                    break;
                case StaticClasses.APIs.POST_PERFORM_PAYMENT:
                    // the payment screen completed the trip already; only a failure is news
                    if (isSuccess <= 0)
                        deliver(apiCode, json, 0);
                    break;
                case StaticClasses.APIs.POST_LOG_OFF:
                    // Matches the datagram path, where a successful log-off is delivered with
                    // isSuccess 2.
                    deliver(apiCode, json, isSuccess > 0 ? 2 : 0);
                    break;
                default:
                    // Every other result passes through with its code and success value unchanged.
                    deliver(apiCode, json, isSuccess);
            }
        } catch (JSONException e) {
            callBackExceptionListener("[Exception in MiniAVLService:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]", false);
        }
    }

    @Override
    public void callBackExceptionListener(String exception, boolean isHighPriority) {
        new LocalExceptions().LogException(this, exception, isHighPriority);
    }

    private static JSONObject failure(String message) {
        try {
            // ResponseCode -1 is the same value handleReply uses for refused replies.
            return new JSONObject().put("responseMessage", message).put("ResponseCode", -1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a result to every registered listener, on the main thread. */
    private void deliver(int code, JSONObject json, int isSuccess) {
        // A listener's exception is printed and skipped, so the remaining listeners still receive
        // the result.
        for (CallbackResponseListener listener : listeners) {
            try {
                listener.callbackResponseReceived(code, json, isSuccess);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // -------------------------------------------------------------------------------- position

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Callbacks run on the main looper, as requested in startLocationUpdates.
            currentLocation = location;
            // The stored coordinates feed tick's distance and the manifest request's position.
            AppSharedPreferences.setGPSLatLong(MiniAVLService.this, location.getLatitude(), location.getLongitude());
            AppSharedPreferences.setString(MiniAVLService.this, "GPSSPEED", String.valueOf(location.getSpeed()));
            AppSharedPreferences.setString(MiniAVLService.this, "GPSACCURACY", String.valueOf(location.getAccuracy()));
            AppSharedPreferences.setString(MiniAVLService.this, "GPSDIRECTION", String.valueOf(location.getBearing()));
            AppSharedPreferences.setString(MiniAVLService.this, "GPSALTITUDE", String.valueOf(location.getAltitude()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Updates come every 1000 ms with no minimum distance. A missing permission throws,
            // the exception is logged, and the service keeps running without location updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            callBackExceptionListener("[Exception in MiniAVLService:startLocationUpdates] \n[" + e.getLocalizedMessage() + "]", false);
        }
    }

    /**
     * Once a second: the distance moved for the meters, and while a driver is logged in the
     * position report (after GPSAT metres, at least every GPSATLEAST ms) and the heartbeat (every
     * GPSATLEASTFORPING ms).
     */
    private void tick() {
        double lat = AppSharedPreferences.getDouble(this, "GPSLAT", 0.0);
        double lon = AppSharedPreferences.getDouble(this, "GPSLONG", 0.0);
        // getDistance receives the previous tick's coordinates, because tickLat and tickLong take
        // the new values only afterwards. The first tick passes 0,0.
        deltaDistance = StaticFunctions.getDistance(this, tickLat, tickLong);
        tickLat = lat;
        tickLong = lon;
        // Read once, so a change on another thread during the tick does not mix values.
        final HandShakeResponse handshake = StaticDeclarations.handShakeResponse;
        final Location location = currentLocation;
        // Distance keeps updating when no one is logged in. Reports and heartbeats need both a
        // driver and a handshake.
        if (StaticDeclarations.driver == null || handshake == null)
            return;
        long now = System.currentTimeMillis();
        // For example, with GPSAT 100 and GPSATLEAST 60000, moving 120 m sends a report at once,
        // while standing still sends one report a minute.
        if (location != null && (lastAvlLocation == null || now - lastAvlTime >= handshake.getGPSATLEAST()
                || location.distanceTo(lastAvlLocation) >= handshake.getGPSAT())) {
            lastAvlLocation = location;
            lastAvlTime = now;
            Map<String, String> avl = deviceData();
            avl.put("LATITUDE", String.valueOf(location.getLatitude()));
            avl.put("LONGITUDE", String.valueOf(location.getLongitude()));
            avl.put("Speed", String.valueOf(location.getSpeed()));
            avl.put("Accuracy", String.valueOf(location.getAccuracy()));
            avl.put("AppState", String.valueOf(StaticDeclarations.APP_STATE));
            avl.put("OnBreak", String.valueOf(StaticDeclarations.breakState));
            send(SdhsProtocol.AVL, avl, -1);
            // The same map is posted for the address lookup, and the answer is stored as
            // GPSADDRESS.
            httpRequests.postHttp(StaticClasses.APIs.GET_ADDRESS_BY_LAT_LONG, avl, false, 0);
        }
        // lastPingTime starts at 0, so the first logged-in tick always sends a heartbeat.
        if (now - lastPingTime >= handshake.getGPSATLEASTFORPING()) {
            lastPingTime = now;
            Map<String, String> ping = deviceData();
            ping.put("AppState", String.valueOf(StaticDeclarations.APP_STATE));
            ping.put("IsAppActive", String.valueOf(StaticDeclarations.isAppActive));
            send(SdhsProtocol.HEARTBEAT, ping, -1);
        }
    }
}
