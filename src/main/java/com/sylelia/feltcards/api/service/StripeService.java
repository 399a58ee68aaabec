/*
 * Adds a payment card. It first validates the card details locally with Stripe's Card model, then
 * exchanges them for a Stripe token using the key from AppConfig. The token, the current account
 * and the default flag are sent as a new CreditCard record, and the server's response is stored
 * locally before the caller is told of success.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.Utils;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class StripeService {

    public static void addNewCard(final BaseActivity activity, final String cardNum, final int expMonth,
                                  final int expYear, final String cvc, final boolean defaultCard,
                                  final ApiCallback<CreditCard> callback) {
        // When offline it returns without calling the callback.
        if (!Utils.isNetworkAvailable(activity, true)) {
            return;
        }

        Card card = new Card(cardNum, expMonth, expYear, cvc);
        String errorMessage = null;

        // The checks run in order and only the first failing message is kept. For example, a bad
        // number combined with a bad CVC reports only the number error.
        if (!card.validateNumber()) {
            errorMessage = MainApplication.getContext().getResources().getString(R.string.stripe_invalid_card_number);
        } else if (!card.validateExpiryDate()) {
            errorMessage = MainApplication.getContext().getResources().getString(R.string.stripe_invalid_expiry_date);
        } else if (!card.validateCVC()) {
            errorMessage = MainApplication.getContext().getResources().getString(R.string.stripe_invalid_cvc);
        }

        if (Utils.isNotEmpty(errorMessage)) {
            callback.failure(activity, new RuntimeException(errorMessage));
            return;
        }

        // Reaching the else branch means the individual checks passed but the whole-card check did
        // not, so a generic invalid-card message is used.
        if (card.validateCard()) {
            // The dialog is dismissed in exactly one of three places: update's complete, onError,
            // or the catch block.
            final ProgressDialog progressDialog = activity.showProgressDialog();

            try {
                // Exceptions thrown while building the Stripe client or starting token creation
                // land in the catch below.
                String key = AppConfig.get().stripeKey;
                new Stripe(activity, key)
                        .createToken(card, new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                CreditCard c = new CreditCard();
                                c.token = token.getId();
                                c.account = Account.getAccount();
                                c.isDefault = defaultCard;
                                Services.get(CreditCard.class).update(activity, c, new ApiCallback<CreditCard>() {
                                    @Override
                                    public void complete() {
                                        super.complete();
                                        Utils.dismiss(progressDialog);
                                    }

                                    @Override
                                    public void success(CreditCard data) {
                                        // The server copy is saved locally before being handed to
                                        // the caller.
                                        data.saveFromServer();
                                        callback.success(data);
                                    }

                                    @Override
                                    public void failure(Throwable t) {
                                        // Unlike onError, this shows the error itself and uses the
                                        // one-argument failure.
                                        activity.showError(t);
                                        callback.failure(t);
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception error) {
                                callback.failure(activity, error);
                                Utils.dismiss(progressDialog);
                            }
                        });
            } catch (Exception e) {
                // The exception is logged, the dialog is closed and the failure is reported to the
                // caller.
                Utils.logException(e);
                Utils.dismiss(progressDialog);
                callback.failure(activity, e);
            }
        } else {
            callback.failure(activity, new RuntimeException(
                    MainApplication.getContext().getResources().getString(R.string.stripe_invalid_card)));
        }
    }

}
