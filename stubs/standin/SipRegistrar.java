/*
 * Stand-in for the company's SIP server (see DispatchServer), which can't be had here: a small
 * registrar on UDP port 5060 of a loopback address of its own (the first of 127.0.0.2 upwards where
 * the port is free), which the dispatch server names as SDAsteriskServer in its settings. It
 * registers the extension of a logged-in driver, derived from the company settings as the app
 * derives it (SIPExtPattern, SIPPwdPattern, OutLoadAPI_Token), once the digest answer to its
 * challenge matches the derived password, and answers 403 to any other; it answers an INVITE from a
 * registered extension and a BYE with 200. No audio is relayed. Each request goes into the dispatch
 * server's log as "sip METHOD EXTENSION ... -> STATUS".
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SipRegistrar {
    private static final String REALM = "standin";

    private final DispatchServer server;
    private final DatagramSocket socket;
    /** The password of each registered extension. */
    private final Map<String, String> registered = new HashMap<>();
    private final String nonce = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);

    SipRegistrar(DispatchServer server) throws IOException {
        this.server = server;
        socket = bind(2);
    }

    private static DatagramSocket bind(int host) throws IOException {
        try {
            return new DatagramSocket(new InetSocketAddress("127.0.0." + host, 5060));
        } catch (BindException e) {
            if (host == 254)
                throw e;
            return bind(host + 1);
        }
    }

    String address() {
        return socket.getLocalAddress().getHostAddress();
    }

    void start() {
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        synchronized (server) {
                            handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
                        }
                    } catch (Exception e) {
                        if (!socket.isClosed())
                            e.printStackTrace();
                    }
                }
            }
        }, "stand-in SIP server");
        receiver.setDaemon(true);
        receiver.start();
    }

    void stop() {
        socket.close();
    }

    /** As a restarted server: an INVITE is refused until its extension registers again. */
    void forgetRegistrations() {
        registered.clear();
    }

    private void handle(String request, SocketAddress from) throws JSONException, IOException, java.security.NoSuchAlgorithmException {
        String[] line = request.substring(0, request.indexOf("\r\n")).split(" ");
        if (line[0].equals("SIP/2.0") || line[0].equals("ACK")) // answers and acknowledgements are not answered
            return;
        String extension = user(header(request, "From"));
        String challenge = "";
        int status;
        String what = line[0] + " " + extension;
        if (line[0].equals("REGISTER")) {
            String expires = header(request, "Expires");
            String password = passwordOf(extension);
            if (password == null && expires.equals("0")) // the driver's shift ended before the registration
                password = registered.get(extension);
            what += " Expires " + expires;
            if (password != null && !request.contains("\r\nAuthorization: ")) {
                status = 401;
                challenge = "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
            } else if (password != null && parameter(request, "response").equals(md5(md5(extension + ":" + REALM + ":" + password)
                    + ":" + nonce + ":" + md5("REGISTER:" + parameter(request, "uri"))))) {
                status = 200;
                if (expires.equals("0"))
                    registered.remove(extension);
                else
                    registered.put(extension, password);
            } else {
                status = 403;
            }
        } else if (line[0].equals("INVITE")) {
            what += " to " + user(line[1]);
            status = registered.containsKey(extension) ? 200 : 403;
        } else if (line[0].equals("BYE")) {
            status = 200;
        } else {
            status = 501;
        }
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 403 ? "Forbidden" : "Not Implemented";
        if (status != 401)
            server.record("sip " + what + " -> " + status + " " + reason);
        String to = header(request, "To");
        byte[] answer = ("SIP/2.0 " + status + " " + reason + "\r\n"
                + "Via: " + header(request, "Via") + "\r\n"
                + "From: " + header(request, "From") + "\r\n"
                + "To: " + to + (to.contains(";tag=") ? "" : ";tag=" + Integer.toHexString(request.hashCode())) + "\r\n"
                + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                + "CSeq: " + header(request, "CSeq") + "\r\n"
                + challenge
                + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(answer, answer.length, from));
    }

    /** The password of this extension when it is a logged-in driver's, as the app derives both; else null. */
    private String passwordOf(String extension) throws JSONException {
        JSONObject settings = server.data.getJSONObject("settings");
        String pattern = settings.getString("SIPExtPattern"), passwordPattern = settings.getString("SIPPwdPattern");
        for (DispatchServer.Device device : server.devices.values()) {
            if (device.driver == null)
                continue;
            // the company id and then the driver's (or, where a third digit other than 1 says so, the vehicle's), each zero-padded
            String id = pattern.length() == 3 && pattern.charAt(2) != '1' ? device.vehicle : device.driver;
            String ext = String.format("%0" + pattern.charAt(0) + "d%0" + pattern.charAt(1) + "d",
                    Integer.parseInt(settings.getString("OutLoadAPI_Token")), Integer.parseInt(id));
            if (!ext.equals(extension))
                continue;
            // a digit d of the password pattern takes the d-th character of the extension, any other character stays
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < pattern.charAt(0) - '0' + pattern.charAt(1) - '0'; i++) {
                char ch = passwordPattern.charAt(i);
                password.append(Character.isDigit(ch) ? ext.charAt(ch - '1') : ch);
            }
            return password.toString();
        }
        return null;
    }

    /** The user part of a SIP address ("<sip:00700101@127.0.0.2>;tag=..." gives 00700101). */
    private static String user(String address) {
        return find("sip:([^@>;]*)", address);
    }

    private static String header(String message, String name) {
        return find("\r\n" + name + ": ([^\r]*)", message);
    }

    private static String parameter(String message, String name) {
        return find(name + "=\"([^\"]*)\"", message);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String md5(String text) throws java.security.NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
