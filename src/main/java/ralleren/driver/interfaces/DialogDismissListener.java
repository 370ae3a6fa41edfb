package ralleren.driver.interfaces;

/**
 * Actions a dialog can ask its host to perform once it is dismissed.
 */
public interface DialogDismissListener {
	/*Posts a log off request to the server */
	void postLogOffRequest();

	/*Updates the server address and restarts the application*/
	void updateServerAddressAndRestartApplication();
}
