// Stand-in for Google Pay (play-services-wallet, not served by any registry): how the payment gateway tokenizes the card.
package com.google.android.gms.wallet;

import android.os.Bundle;

/**
 * There are no public getters such as getParameters, unlike the Google Pay class, so the values
 * can be read only from this package.
 */
public final class PaymentMethodTokenizationParameters {

    int tokenizationType;
    final Bundle parameters = new Bundle();

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final PaymentMethodTokenizationParameters params = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int tokenizationType) {
            params.tokenizationType = tokenizationType;
            return this;
        }

        public Builder addParameter(String name, String value) {
            params.parameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return params;
        }
    }
}
