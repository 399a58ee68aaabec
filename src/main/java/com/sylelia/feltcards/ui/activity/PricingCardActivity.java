/*
 * Card pricing breakdown that slides in from the bottom and slides back out when finished. Its
 * text fields start as ellipses in onCreate and are filled on each resume from the product with
 * code a1. The first card is shown at its list price and three more cards at a fixed 1 each,
 * followed by the total.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.ProductModel;

public class PricingCardActivity extends BaseActivity {

    private TextView textCard1, textCard2, textCard3, textCard4, textTotal, textPricing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_pricing);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        textCard1 = findViewById(R.id.textCard1);
        textCard2 = findViewById(R.id.textCard2);
        textCard3 = findViewById(R.id.textCard3);
        textCard4 = findViewById(R.id.textCard4);
        textTotal = findViewById(R.id.textTotal);
        textPricing = findViewById(R.id.textPricing);

        textCard1.setText("...");
        textCard2.setText("...");
        textCard3.setText("...");
        textCard4.setText("...");
        textTotal.setText("...");
        textPricing.setText(getString(R.string.pricing_card_heading_text, "..."));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProductModel productModel = ProductModel.getByCode("a1");
        if (productModel != null) {
            // Uses the same truncating conversion as the pricing menu; with listPrice 499, the
            // cards show $4, $1, $1, $1 and the total is 4 + 3 * 1 = $7.
            int cardPrice = (int) (productModel.listPrice / 100f);
            int completeJobPriceFor1Card = 1;
            textCard1.setText(String.format("$%s", cardPrice));
            textCard2.setText(String.format("$%s", completeJobPriceFor1Card));
            textCard3.setText(String.format("$%s", completeJobPriceFor1Card));
            textCard4.setText(String.format("$%s", completeJobPriceFor1Card));
            textTotal.setText(String.format("$%s", cardPrice + 3 * completeJobPriceFor1Card));
            textPricing.setText(getString(R.string.pricing_card_heading_text, String.valueOf(cardPrice)));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so that closing the screen uses the slide-out-to-bottom
        // animation.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }
}
