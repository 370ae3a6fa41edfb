package ralleren.driver.interfaces;

public interface ExceptionListener {
	/**
	 * The flag tells the receiver whether the session should close after reporting.
	 */
	void callBackExceptionListener(String exception, boolean shouldClosesession);
}
