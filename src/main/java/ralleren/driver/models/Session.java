package ralleren.driver.models;

/**
 * The call state of one SIP line: the SDK's session id, whether a call is up or ringing in, and
 * whether it carries video.
 */
public class Session {
    /**
     * 0 while the line is idle; reset() puts it back to 0.
     */
    private long sessionId;
    /**
     * True while a call is up; reset() clears it together with the id.
     */
    private boolean sessionState;
    private boolean recvCallState;
    private boolean videoState;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Cleared by reset() after every hang-up.
     */
    public boolean getRecvCallState() {
        return recvCallState;
    }

    public void setVideoState(boolean videoState) {
        this.videoState = videoState;
    }

    /** Back to an idle line after a hang-up. */
    public void reset() {
        sessionId = 0;
        sessionState = false;
        recvCallState = false;
        videoState = false;
    }
}
