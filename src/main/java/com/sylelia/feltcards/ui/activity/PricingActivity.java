/*
 * Pricing menu that shows card prices taken from the product with code a1 and links to the card
 * pricing details, credits and subscriptions. Ellipses fill the price text in onCreate and are
 * replaced on each resume once the product is found. The screen closes itself when a credit
 * purchase or a subscription completes, through EventBus events it is registered for during its
 * lifetime.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.CreditCompletedEvent;
import com.sylelia.feltcards.events.SubscribeCompletedEvent;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.util.DeepLinkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PricingActivity extends BaseActivity {

    private View buttonPricing, buttonCredits, buttonSubscriptions;
    private TextView textPricing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);
        EventBus.getDefault().register(this);

        buttonPricing = findViewById(R.id.buttonPricing);
        buttonCredits = findViewById(R.id.buttonCredits);
        buttonSubscriptions = findViewById(R.id.buttonSubscriptions);
        textPricing = findViewById(R.id.textPricing);

        // Shows ellipses in both price slots until onResume finds the product.
        textPricing.setText(getString(R.string.pricing_text_pricing_for_cards, "...", "..."));

        buttonPricing.setOnClickListener(v -> startActivity(new Intent(PricingActivity.this, PricingCardActivity.class)));

        buttonCredits.setOnClickListener(v -> DeepLinkUtils.openCredits(PricingActivity.this));

        buttonSubscriptions.setOnClickListener(v -> DeepLinkUtils.openSubscription(PricingActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProductModel productModel = ProductModel.getByCode("a1");
        if (productModel != null) {
            // listPrice is divided by 100 and truncated, and the second slot shows that price plus
            // 3; for example, 499 gives 4 and 7.
            int cardPrice = (int) (productModel.listPrice / 100f);
            textPricing.setText(getString(R.string.pricing_text_pricing_for_cards, cardPrice, cardPrice + 3));
        }
    }

    // This method will be called when a CreditCompletedEvent is fired
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreditCompletedEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscribeCompletedEvent event) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register in onCreate, so neither completion event reaches a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}
