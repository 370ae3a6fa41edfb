/*
 * Sets up process-wide state at start: a static handle to itself for code with no context, a cache
 * of asset fonts, eight call lines and one SIP engine whose register events come back here. Each
 * register event sets the online flag first and then goes on to StaticDeclarations.portSip when
 * one is set, so the flag is right even with no listener. getContext returns null until onCreate
 * has run.
 */
package ralleren.driver;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.models.Line;
import ralleren.driver.models.Session;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: a context for code that holds none, the custom fonts, and the SIP engine with
 * its call lines, whose registration events it hands on to the app's PortSip.
 */
public class CabDispatch extends Application implements OnPortSIPEvent {

    private static final int MAX_LINES = 8;
    private static CabDispatch instance;
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public PortSipSdk portSipSdk;
    public int callConnected = 0;
    private final Line[] lines = new Line[MAX_LINES];
    private Line currentLine;
    private boolean sipOnline = false;
    private boolean sipLoginState = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        for (int i = 0; i < MAX_LINES; i++)
            lines[i] = new Line("Line " + (i + 1));
        portSipSdk = new PortSipSdk();
        portSipSdk.setOnPortSIPEvent(this);
    }

    public static Context getContext() {
        return instance;
    }

    /** A typeface from the app's assets, loaded once per path. */
    public static Typeface getFont(Context context, String assetPath) {
        // Locking the map makes the lookup and the load one step, so two threads asking for the
        // same path share one Typeface.
        synchronized (fonts) {
            Typeface font = fonts.get(assetPath);
            if (font == null) {
                font = Typeface.createFromAsset(context.getAssets(), assetPath);
                fonts.put(assetPath, font);
            }
            return font;
        }
    }

    /**
     * The array itself is returned, not a copy.
     */
    public Line[] getLines() {
        return lines;
    }

    public Session findSessionByIndex(int index) {
        return lines[index];
    }

    public void setCurrentLine(Line line) {
        currentLine = line;
    }

    public boolean isSipOnline() {
        return sipOnline;
    }

    public void setLoginState(boolean state) {
        sipLoginState = state;
    }

    /** This device's first address of the family that is not a loopback one, else its loopback. */
    public String getLocalIP(boolean ipv6) {
        String loopback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Keeps only the family asked for: with ipv6 false every Inet6Address is
                    // skipped, with it true every IPv4 one is.
                    if ((address instanceof Inet6Address) != ipv6)
                        continue;
                    if (!address.isLoopbackAddress())
                        return address.getHostAddress();
                    loopback = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Any failure while listing is printed, and the fallback found so far, possibly null,
            // is returned.
            e.printStackTrace();
        }
        return loopback;
    }

    @Override
    public void onRegisterSuccess(String statusText, int statusCode) {
        sipOnline = true;
        if (StaticDeclarations.portSip != null)
            StaticDeclarations.portSip.onRegisterSuccess(statusText, statusCode);
    }

    @Override
    public void onRegisterFailure(String statusText, int statusCode) {
        sipOnline = false;
        if (StaticDeclarations.portSip != null)
            StaticDeclarations.portSip.onRegisterFailure(statusText, statusCode);
    }
}
