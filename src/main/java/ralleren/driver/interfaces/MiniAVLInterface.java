/*
 * Callback contract receiving a new server URL and port number.
 */
package ralleren.driver.interfaces;

public interface MiniAVLInterface {
	void updateServerAddress(String url, Integer port);
}
