/*
 * Stand-in for the PortSIP VoIP SDK for Android, which no registry serves. It keeps the state the
 * app reads (initialised, user set, audio codecs) and answers as the SDK does
 * when the configured SIP server does not speak SIP: a registration is sent and then fails with a
 * timeout, so the extension never comes online and calls are refused. Only the members the app
 * calls are here.
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PortSipSdk {
    public static final int TRANSPORT_UDP = 0;
    public static final int AUDIOCODEC_PCMU = 0;
    public static final int AUDIOCODEC_PCMA = 8;
    public static final int ECoreNotInitialized = -60001;
    public static final int ECoreUserNotSet = -60002;
    public static final int ECoreNotRegistered = -60098;

    private OnPortSIPEvent listener;
    private boolean callManager, initialized, userSet;
    private String sipServer;
    private int sipServerPort;
    private final List<Integer> audioCodecs = new ArrayList<>();

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public void CreateCallManager(Context context) {
        callManager = true;
    }

    public void DeleteCallManager() {
        callManager = false;
        initialized = userSet = false;
        audioCodecs.clear();
    }

    public int initialize(int transport, String localIP, int localSipPort, int logLevel, String logPath,
                          int maxLines, String agent, int audioDeviceLayer, int videoDeviceLayer) {
        if (!callManager || localIP == null)
            return ECoreNotInitialized;
        initialized = true;
        return 0;
    }

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunPort,
                       String outboundServer, int outboundPort) {
        if (!initialized)
            return ECoreNotInitialized;
        if (userName == null || userName.isEmpty() || sipServer == null || sipServer.isEmpty())
            return ECoreUserNotSet;
        this.sipServer = sipServer;
        this.sipServerPort = sipServerPort;
        userSet = true;
        return 0;
    }

    public void addAudioCodec(int codec) {
        if (!audioCodecs.contains(codec))
            audioCodecs.add(codec);
    }

    public boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    /** Sends the registration; the server's answer arrives later through OnPortSIPEvent. */
    public int registerServer(int expires, int retryTimes) {
        if (!userSet)
            return ECoreUserNotSet;
        final String server = sipServer + ":" + sipServerPort;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRegisterFailure("Request Timeout: no SIP answer from " + server, 408);
            }
        });
        return 0;
    }

    public int unRegisterServer() {
        return 0;
    }

    /** Never registered, so no call can be placed. */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        return ECoreNotRegistered;
    }

    public int hangUp(long sessionId) {
        return 0;
    }
}
