package ralleren.driver.classes;

/** A card number typed or swiped on the payment screen, and its brand. */
public class CreditCard {
    /**
     * Empty until set, so the type is UNKNOWN until a number is given.
     */
    private String cardNumber = "";

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public CreditCardType getCardType() {
        return CreditCardType.determineCreditCardType(cardNumber);
    }
}
