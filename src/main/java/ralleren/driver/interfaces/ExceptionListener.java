package ralleren.driver.interfaces;

public interface ExceptionListener {
	/**
	 * The flag asks for the exception to be posted to the server even when detailed logs are off.
	 */
	void callBackExceptionListener(String exception, boolean isHighPriority);
}
