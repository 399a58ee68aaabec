// Replacement server standing in for the app's backend, written from the app's callers: the card-charge hook.
package stub.server;

/**
 * Charges a card for checkout, credit and subscription purchases. Real billing can't be had here:
 * the server's own implementation is {@link UnpaidBilling}; a test may pass its own.
 */
public interface Billing {
    /**
     * @param accountId   the paying account's id
     * @param amountCents the amount in US cents, above zero
     * @param cardToken   the card's token (a stored credit card's card_token or the card_token sent with the action)
     * @return true when the charge went through
     */
    boolean charge(String accountId, int amountCents, String cardToken);
}
