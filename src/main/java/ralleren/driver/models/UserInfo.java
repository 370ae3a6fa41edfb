/*
 * A mutable holder filled field by field through setters. Nothing is validated when a value is
 * set, so call isAvailable only after all the setters have run.
 */
package ralleren.driver.models;

import com.portsip.PortSipSdk;

/** The SIP account the driver's extension registers with. */
public class UserInfo {
    private String userName;
    private String userPwd;
    private String sipServer;
    private int sipPort;
    private String stunServer;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getSipServer() {
        return sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    /**
     * Always the PortSip SDK's UDP constant; no setter changes it.
     */
    public int getTransType() {
        return PortSipSdk.TRANSPORT_UDP;
    }

    /** An account can register only with a name, a password and a server. */
    public boolean isAvailable() {
        // An empty string fails just like null, so a user name of "" makes the account unavailable
        // even with a password and server set. sipPort and stunServer are not checked, so a port
        // of 0 still passes.
        return userName != null && !userName.isEmpty() && userPwd != null && !userPwd.isEmpty()
                && sipServer != null && !sipServer.isEmpty();
    }
}
