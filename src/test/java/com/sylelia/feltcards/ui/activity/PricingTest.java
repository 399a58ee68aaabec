/*
 * A Robolectric test that fetches the product models, reads the list price of model "a1", and
 * checks that the pricing screen, its card breakdown and its links are all based on that price.
 * The breakdown screen is built from the intent the pricing button started, and the credits and
 * subscriptions buttons are checked by the activity class they start.
 */
package com.sylelia.feltcards.ui.activity;

import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.ProductModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Pricing from the card model "a1", the card breakdown, and the links to credits and subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class PricingTest {

    @Test
    public void pricesFromTheCardModelAndLinksToCreditsAndSubscriptions() {
        // the product models, as the sign-in sync fetches them
        Services.get(ProductModel.class).fetchAll(RuntimeEnvironment.getApplication(), false, (Executor) null);
        // The fetch is asynchronous and stores the models, so this polls until "a1" can be read
        // back.
        waitFor(() -> ProductModel.getByCode("a1") != null);
        // listPrice is in cents and the int cast truncates, so 500 gives 5 and 499 would give 4.
        int price = (int) (ProductModel.getByCode("a1").listPrice / 100f);

        PricingActivity pricing = Robolectric.buildActivity(PricingActivity.class).setup().get();
        // The text takes the card price and that price plus 3; the breakdown below shows a fixed
        // $1 line and the same total.
        assertEquals(pricing.getString(R.string.pricing_text_pricing_for_cards, price, price + 3),
                ((TextView) pricing.findViewById(R.id.textPricing)).getText().toString());

        pricing.findViewById(R.id.buttonPricing).performClick();
        PricingCardActivity card = Robolectric.buildActivity(PricingCardActivity.class, shadowOf(pricing).getNextStartedActivity()).setup().get();
        assertEquals("$" + price, ((TextView) card.findViewById(R.id.textCard1)).getText().toString());
        assertEquals("$1", ((TextView) card.findViewById(R.id.textCard4)).getText().toString());
        assertEquals("$" + (price + 3), ((TextView) card.findViewById(R.id.textTotal)).getText().toString());

        // The pricing screen is not finished by opening the breakdown, so its other buttons can
        // still be tapped.
        pricing.findViewById(R.id.buttonCredits).performClick();
        assertEquals(CreditsActivity.class.getName(), shadowOf(pricing).getNextStartedActivity().getComponent().getClassName());
        pricing.findViewById(R.id.buttonSubscriptions).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(pricing).getNextStartedActivity().getComponent().getClassName());
    }
}
