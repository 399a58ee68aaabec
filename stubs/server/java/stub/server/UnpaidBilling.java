// Replacement server standing in for the app's backend, written from the app's callers: billing stand-in that answers unpaid.
package stub.server;

/** Card billing can't be had: every charge is declined. */
public final class UnpaidBilling implements Billing {
    @Override
    public boolean charge(String accountId, int amountCents, String cardToken) {
        return false;
    }
}
