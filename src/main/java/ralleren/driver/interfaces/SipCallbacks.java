/*
 * Single callback reporting a connected invite, with a registered flag.
 */
package ralleren.driver.interfaces;

public interface SipCallbacks {
	public void onInviteConnected(boolean registered);
}
