/*
 * Stand-in for the PortSIP VoIP SDK for Android, which no registry serves: a small SIP user agent
 * over UDP with only the members the app calls. It registers the user given to setUser with the
 * SIP server given there, answering the server's digest challenge with the user's password, and
 * reports the outcome through OnPortSIPEvent on the main thread; it places a call with INVITE and
 * hangs it up with BYE. There is no audio: the sound device is not rebuilt.
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortSipSdk {
    public static final int TRANSPORT_UDP = 0;
    public static final int AUDIOCODEC_PCMU = 0;
    public static final int AUDIOCODEC_PCMA = 8;
    public static final int ECoreNotInitialized = -60001;
    public static final int ECoreUserNotSet = -60002;
    public static final int ECoreNotRegistered = -60098;

    /** How long a request waits for its final answer, and how often it is sent again meanwhile (SIP over UDP). */
    private static final int TIMEOUT_MS = 4000, RESEND_MS = 500;
    private static final Random random = new Random();

    /** What a request is sent for: a copy, so a request in flight outlives DeleteCallManager. */
    private static final class Account {
        final String user, password, server, localIP;
        final int port;

        Account(String user, String password, String server, int port, String localIP) {
            this.user = user;
            this.password = password;
            this.server = server;
            this.port = port;
            this.localIP = localIP;
        }
    }

    private OnPortSIPEvent listener;
    private boolean callManager, initialized;
    private volatile boolean registered;
    private String localIP;
    private Account account;
    private long lastSessionId;
    /** Each call's request URI, Call-ID, From tag, To header and next CSeq, by session id. */
    private final Map<Long, String[]> calls = new HashMap<>();
    private final List<Integer> audioCodecs = new ArrayList<>();

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public void CreateCallManager(Context context) {
        callManager = true;
    }

    public void DeleteCallManager() {
        callManager = false;
        initialized = registered = false;
        account = null;
        calls.clear();
        audioCodecs.clear();
    }

    /**
     * The transport, localSipPort, log, line, agent and device settings are ignored here. The SDK
     * listens on localSipPort, but in this stub each request goes out from a new ephemeral UDP
     * socket.
     */
    public int initialize(int transport, String localIP, int localSipPort, int logLevel, String logPath,
                          int maxLines, String agent, int audioDeviceLayer, int videoDeviceLayer) {
        if (!callManager || localIP == null)
            return ECoreNotInitialized;
        this.localIP = localIP;
        initialized = true;
        return 0;
    }

    /**
     * displayName, authName, userDomain and the STUN and outbound servers are ignored in this
     * stub, and the digest answer is built from userName.
     */
    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunPort,
                       String outboundServer, int outboundPort) {
        if (!initialized)
            return ECoreNotInitialized;
        if (userName == null || userName.isEmpty() || sipServer == null || sipServer.isEmpty())
            return ECoreUserNotSet;
        account = new Account(userName, password, sipServer, sipServerPort, localIP);
        return 0;
    }

    /**
     * Codecs are only recorded: no request carries an SDP body (Content-Length 0), whereas the SDK
     * offers them in the call's SDP.
     */
    public void addAudioCodec(int codec) {
        if (!audioCodecs.contains(codec))
            audioCodecs.add(codec);
    }

    public boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    /** Sends the registration; the server's answer arrives later through OnPortSIPEvent. */
    public int registerServer(final int expires, int retryTimes) {
        // retryTimes is ignored in this stub, and a request left unanswered for TIMEOUT_MS is
        // reported through onRegisterFailure with status 408.
        if (account == null)
            return ECoreUserNotSet;
        final Account user = account;
        inBackground(new Runnable() {
            @Override
            public void run() {
                final String answer = register(user, expires);
                final int status = status(answer);
                registered = status == 200;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null)
                            return;
                        if (answer == null)
                            listener.onRegisterFailure("Request Timeout: no SIP answer from " + user.server + ":" + user.port, 408);
                        else if (status == 200)
                            listener.onRegisterSuccess(reason(answer), status);
                        else
                            listener.onRegisterFailure(reason(answer), status);
                    }
                });
            }
        });
        return 0;
    }

    /** Ends the registration (REGISTER with Expires 0); nothing is reported. */
    public int unRegisterServer() {
        if (!registered)
            return ECoreNotRegistered;
        registered = false;
        final Account user = account;
        inBackground(new Runnable() {
            @Override
            public void run() {
                register(user, 0);
            }
        });
        return 0;
    }

    /** Calls the callee at the SIP server: the session id once the call is answered, else an error code (minus the SIP status). */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        // The SDK returns the session id at once and reports the answer through later events, but
        // this stub blocks the caller until the INVITE gets a final answer, and sendSdp and
        // videoCall are ignored.
        if (!registered)
            return ECoreNotRegistered;
        String uri = "sip:" + callee + "@" + account.server;
        String callId = token() + "@" + account.localIP, fromTag = token();
        String answer = transaction(account, "INVITE", uri, 1, callId, fromTag, "<" + uri + ">", "");
        if (status(answer) != 200)
            return answer == null ? -408 : -status(answer);
        String to = header(answer, "To");
        int cseq = Integer.parseInt(header(answer, "CSeq").split(" ")[0]);
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] ack = request(account, "ACK", uri, cseq, callId, fromTag, to, "", socket.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ack, ack.length, InetAddress.getByName(account.server), account.port));
        } catch (IOException e) {
            e.printStackTrace();
        }
        calls.put(++lastSessionId, new String[]{uri, callId, fromTag, to, String.valueOf(cseq + 1)});
        return lastSessionId;
    }

    /** Ends the call with BYE. */
    public int hangUp(long sessionId) {
        final String[] call = calls.remove(sessionId);
        if (call == null)
            return ECoreNotRegistered;
        final Account user = account;
        inBackground(new Runnable() {
            @Override
            public void run() {
                transaction(user, "BYE", call[0], Integer.parseInt(call[4]), call[1], call[2], call[3], "");
            }
        });
        return 0;
    }

    private static void inBackground(Runnable work) {
        Thread thread = new Thread(work, "SIP");
        thread.setDaemon(true);
        thread.start();
    }

    private static String register(Account user, int expires) {
        String to = "<sip:" + user.user + "@" + user.server + ">";
        return transaction(user, "REGISTER", "sip:" + user.server, 1, token() + "@" + user.localIP, token(), to,
                "Expires: " + expires + "\r\n");
    }

    /** Sends a request until its final answer comes, answering a digest challenge once; null when nothing answers. */
    private static String transaction(Account user, String method, String uri, int cseq, String callId, String fromTag,
                                      String to, String headers) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(RESEND_MS);
            InetAddress server = InetAddress.getByName(user.server);
            String authorization = "";
            for (int attempt = 0; ; attempt++) {
                byte[] request = request(user, method, uri, cseq + attempt, callId, fromTag, to, headers + authorization,
                        socket.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                String answer = null;
                byte[] buffer = new byte[4096];
                for (long end = System.currentTimeMillis() + TIMEOUT_MS; answer == null && System.currentTimeMillis() < end; ) {
                    socket.send(new DatagramPacket(request, request.length, server, user.port));
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        if (status(answer) < 200) // provisional
                            answer = null;
                    } catch (SocketTimeoutException e) {
                        // sent again
                    }
                }
                if (answer == null || status(answer) != 401 || attempt > 0)
                    return answer;
                String realm = parameter(answer, "realm"), nonce = parameter(answer, "nonce");
                authorization = "Authorization: Digest username=\"" + user.user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", uri=\"" + uri + "\", response=\"" + md5(md5(user.user + ":" + realm + ":" + user.password)
                        + ":" + nonce + ":" + md5(method + ":" + uri)) + "\", algorithm=MD5\r\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String request(Account user, String method, String uri, int cseq, String callId, String fromTag,
                                  String to, String headers, int localPort) {
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + user.localIP + ":" + localPort + ";rport;branch=z9hG4bK" + token() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + user.user + "@" + user.server + ">;tag=" + fromTag + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + user.user + "@" + user.localIP + ":" + localPort + ">\r\n"
                + headers
                + "Content-Length: 0\r\n\r\n";
    }

    private static int status(String answer) {
        return answer == null ? 0 : Integer.parseInt(answer.split(" ", 3)[1]);
    }

    private static String reason(String answer) {
        return answer.substring(0, answer.indexOf("\r\n")).split(" ", 3)[2];
    }

    private static String header(String message, String name) {
        Matcher matcher = Pattern.compile("\r\n" + name + ": ([^\r]*)").matcher(message);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String parameter(String message, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(message);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
