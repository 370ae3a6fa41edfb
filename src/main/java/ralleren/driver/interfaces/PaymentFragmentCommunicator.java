package ralleren.driver.interfaces;

/*This interface passes the result of a card payment to the payment fragment.*/
public interface PaymentFragmentCommunicator {
	/**
	 * The values arrive as strings, so parsing them is up to the receiver.
	 */
	public void passData(String transactionId, String cardNumber, String authCode);
}
