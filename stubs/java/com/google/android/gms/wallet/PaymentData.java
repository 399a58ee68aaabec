// Stand-in for Google Pay (play-services-wallet, not served by any registry): the payment method token of a payment.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    private static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";

    private final PaymentMethodToken paymentMethodToken;

    private PaymentData(String token) {
        this.paymentMethodToken = new PaymentMethodToken(token);
    }

    /**
     * Null when the intent carries no payment.
     */
    public static PaymentData getFromIntent(Intent data) {
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        return token != null ? new PaymentData(token) : null;
    }

    void putInto(Intent data) {
        data.putExtra(EXTRA_TOKEN, paymentMethodToken.getToken());
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
