/*
 * Lets the user enter a new payment card and shows the default saved card. onCreateView binds the
 * views, calls refresh to show the saved card, and wires the update button to addCard. addCard
 * checks that the four input fields are filled, then passes the values to
 * StripeService.addNewCard. On success it clears the inputs and calls refresh again so the new
 * default card appears; on failure it shows the error message through the base activity.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.StripeService;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.util.Utils;

public class PaymentSettingFragment extends BaseFragment {

    /**
     * These fields show the saved card and are filled by refresh; the EditText fields below hold
     * the new card being entered.
     */
    private LinearLayout llSaveCard;
    private TextView tvSavedCardHeading;
    private TextView tvLastDigits;
    private TextView tvExpiry;

    private EditText etCardNumber;
    private EditText etCardCsc;
    private EditText etExpiryMonth;
    private EditText etExpiryYear;

    private ImageView ivCreditCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_setting, container, false);

        llSaveCard = rootView.findViewById(R.id.llSavedCard);
        tvSavedCardHeading = rootView.findViewById(R.id.tvSavedCardHeading);
        tvLastDigits = rootView.findViewById(R.id.tvLastDigits);
        tvExpiry = rootView.findViewById(R.id.tvExpiry);

        etCardNumber = rootView.findViewById(R.id.etCardNumber);
        etCardCsc = rootView.findViewById(R.id.etCardCsc);
        etExpiryMonth = rootView.findViewById(R.id.etExpiryMonth);
        etExpiryYear = rootView.findViewById(R.id.etExpiryYear);

        ivCreditCard = rootView.findViewById(R.id.ivCreditCard);

        // refresh reads the view fields, so it must run after they are bound above.
        refresh();

        rootView.findViewById(R.id.btnUpdateSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });

        etExpiryYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden on an Enter key event or on the Done action. Returning
                // false leaves the event unconsumed, so default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    getBaseActivity().hideKeyboard();
                }

                return false;
            }
        });

        return rootView;
    }

    private void addCard() {
        // The checks run one after another without returning early, so every empty field gets its
        // error in a single pass, not just the first one.
        boolean dataIsValid = true;
        String cardNumber = etCardNumber.getText().toString().trim();
        String cardCsc = etCardCsc.getText().toString().trim();
        String cardExpMonth = etExpiryMonth.getText().toString().trim();
        String cardExpYear = etExpiryYear.getText().toString().trim();

        if (Utils.isEmpty(cardNumber)) {
            etCardNumber.setError(getResources().getString(R.string.credit_card_no_empty_validation));
            dataIsValid = false;
        }

        if (Utils.isEmpty(cardCsc)) {
            etCardCsc.setError(getResources().getString(R.string.credit_card_cvc_empty_validation));
            dataIsValid = false;
        }

        if (Utils.isEmpty(cardExpMonth)) {
            etExpiryMonth.setError(getResources().getString(R.string.credit_card_month_empty_validation));
            dataIsValid = false;
        }

        if (Utils.isEmpty(cardExpYear)) {
            etExpiryYear.setError(getResources().getString(R.string.credit_card_year_empty_validation));
            dataIsValid = false;
        }

        if (dataIsValid) {
            getBaseActivity().hideKeyboard();
            // The month and year are parsed only after the empty checks have passed.
            int nExpYear = Integer.parseInt(cardExpYear);
            int nExpMonth = Integer.parseInt(cardExpMonth);

            StripeService.addNewCard(getBaseActivity(), cardNumber, nExpMonth, nExpYear,
                    cardCsc, true, new ApiCallback<CreditCard>() {

                        @Override
                        public void success(CreditCard creditCard) {
                            // The inputs are cleared only on success, so after a failure the
                            // entered values stay for another attempt.
                            etCardNumber.setText("");
                            etCardCsc.setText("");
                            etExpiryMonth.setText("");
                            etExpiryYear.setText("");

                            refresh();
                        }

                        @Override
                        public void failure(Throwable throwable) {
                            getBaseActivity().showError(throwable.getMessage());
                        }
                    }
            );

        }
    }

    private void refresh() {
        // With no default card the saved-card section and its heading are hidden, and the card
        // icon is left unchanged.
        CreditCard creditCard = CreditCard.getDefaultCard();

        if (creditCard == null) {
            llSaveCard.setVisibility(View.GONE);
            tvSavedCardHeading.setVisibility(View.GONE);
        }
        else {
            llSaveCard.setVisibility(View.VISIBLE);
            tvSavedCardHeading.setVisibility(View.VISIBLE);

            tvLastDigits.setText(creditCard.lastFourDigits);
            // The expiry is month, slash, year with no padding, so month 7 and year 2027 are shown
            // as "7/2027".
            tvExpiry.setText(creditCard.expMonth.toString() + "/" + creditCard.expYear.toString());

            // The brand is matched against string resources; a brand that matches none of them, or
            // a null brand, gets the default card icon.
            if (creditCard.brand != null) {
                if (creditCard.brand.equals(getString(R.string.credit_card_visa))) {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_visa));
                }
                else if (creditCard.brand.equals(getString(R.string.credit_card_mastercard))) {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_mastercard));
                }
                else if (creditCard.brand.equals(getString(R.string.credit_card_american_express))) {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_american_express));
                }
                else if (creditCard.brand.equals(getString(R.string.credit_card_discover))) {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_discover));
                }
                else if (creditCard.brand.equals(getString(R.string.credit_card_jcb))) {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_jcb));
                }
                else {
                    ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_default_card));
                }
            }
            else {
                ivCreditCard.setImageDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.icon_default_card));
            }
        }
    }

}
