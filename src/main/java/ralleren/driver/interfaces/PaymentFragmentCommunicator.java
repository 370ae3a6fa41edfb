package ralleren.driver.interfaces;

/*This interface passes tip, fare and card data between payment fragments.*/
public interface PaymentFragmentCommunicator {
	/**
	 * Amounts arrive as strings, so parsing them is up to the receiver.
	 */
	public void passData(String tipAmount, String totalFare, String squarecardNumber);
}
