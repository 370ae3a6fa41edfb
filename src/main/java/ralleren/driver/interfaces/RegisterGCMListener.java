/*
 * Single no-argument callback invoked when a registration response arrives.
 */
package ralleren.driver.interfaces;

public interface RegisterGCMListener {
	void GCMRegistrationResponseReceived();
}
