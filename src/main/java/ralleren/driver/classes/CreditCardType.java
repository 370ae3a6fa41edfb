/*
 * Classifies a card number by its leading digits after stripping every non-digit, testing the
 * brands in a fixed order so the first match wins. cardTypeFullNames repeats the full names of
 * every brand but UNKNOWN, in declaration order.
 */
package ralleren.driver.classes;

/**
 * Card brands, told apart by the leading digits (the issuer number) of the card number. The full
 * names are the ones the back office maps card processors to.
 */
public enum CreditCardType {
    VISA("Visa"),
    MASTERCARD("MasterCard"),
    AMEX("American Express"),
    DISCOVER("Discover"),
    DINERS_CLUB("Diners Club"),
    JCB("JCB"),
    UNKNOWN("Unknown");

    public static String[] cardTypeFullNames = {"Visa", "MasterCard", "American Express", "Discover", "Diners Club", "JCB"};

    private final String fullName;

    CreditCardType(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public static CreditCardType determineCreditCardType(String cardNumber) {
        String number = cardNumber.replaceAll("[^0-9]", "");
        if (number.length() < 2)
            return UNKNOWN;
        int two = Integer.parseInt(number.substring(0, 2));
        // With fewer than four digits, four stays 0, so only the shorter tests can match: "37"
        // gives AMEX, "35" gives UNKNOWN.
        int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : 0;
        if (number.startsWith("4"))
            return VISA;
        // For example, "2221 0000" becomes "22210000": two is 22 and four is 2221, so MASTERCARD.
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
            return MASTERCARD;
        if (two == 34 || two == 37)
            return AMEX;
        if (number.startsWith("6011") || number.startsWith("65") || (two == 64 && number.length() >= 3 && number.charAt(2) >= '4'))
            return DISCOVER;
        if (two == 36 || two == 38 || (two == 30 && number.length() >= 3 && number.charAt(2) <= '5'))
            return DINERS_CLUB;
        if (four >= 3528 && four <= 3589)
            return JCB;
        return UNKNOWN;
    }
}
