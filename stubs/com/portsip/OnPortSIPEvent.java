/* Stand-in for the PortSIP SDK's event callbacks (see PortSipSdk). */
package com.portsip;

public interface OnPortSIPEvent {
    void onRegisterSuccess(String statusText, int statusCode);

    void onRegisterFailure(String statusText, int statusCode);
}
