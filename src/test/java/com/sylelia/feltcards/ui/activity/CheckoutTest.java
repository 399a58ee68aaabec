/*
 * Runs checkout end to end against the test server. In the first test a signed-up account with a
 * saved card and one cart item goes from the order listing to the summary, where the promo field
 * is tried empty, with an unknown code and with a valid one, then to checkout, where one
 * submission is declined and a second, after TestServer.cardsPay is switched on, completes. In the
 * second test the server refuses uploads, so a front image cannot sync and the listing stays put
 * with a snackbar. TestServer settings are static and outlive a test, so the @After method puts
 * them back. Started intents are peeked while polling and popped only once present.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestServer;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.savedCard;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.snackbar;
import static com.sylelia.feltcards.TestSession.storedRow;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart, the order summary with its promo code, checkout with the saved card, the completion screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * JUnit runs this after each test, even a failed one, so the next test starts with payment off
     * and uploads accepted.
     */
    @After
    public void unpaid() throws java.io.IOException {
        TestServer.cardsPay = false;
        // start() hands back the server so its upload refusal can be switched off in the same
        // statement.
        TestServer.start().refuseUploads(false);
    }

    @Test
    public void checksOutTheCartWithThePromoAndTheSavedCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        savedCard(main);
        cartItem();
        // The active cart's server id is kept so the end of the test can show checkout replaced it
        // and marked the old one purchased.
        String cartId = ShoppingCart.getActive().id;

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        RecyclerView rows = listing.findViewById(R.id.recyclerOrders);
        // A single row, the item made by cartItem.
        assertEquals(1, rows.getAdapter().getItemCount());
        listing.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivity() != null);
        Intent summaryIntent = shadowOf(listing).getNextStartedActivity();
        assertEquals(OrderSummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());

        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, summaryIntent).setup().get();
        EditText code = summary.findViewById(R.id.promoCode);
        // With the field still empty the tick sets an inline error on the EditText instead of
        // showing a snackbar.
        summary.findViewById(R.id.ivTickMark).performClick();
        assertEquals(summary.getString(R.string.order_summary_promo_code_error), code.getError().toString());
        code.setText("bogus");
        summary.findViewById(R.id.ivTickMark).performClick();
        waitFor(() -> snackbar(summary) != null);
        // The snackbar carries the server's rejection text word for word.
        assertEquals("Promo has already been redeemed or it's invalid", snackbar(summary));
        code.setText("welcome10");
        summary.findViewById(R.id.ivTickMark).performClick();
        // The field is disabled once a code is accepted, so that is what the poll waits on.
        waitFor(() -> !code.isEnabled());
        assertEquals("10% off your whole order", ((TextView) summary.findViewById(R.id.tvDiscount)).getText().toString());
        ShoppingCart cart = ShoppingCart.getActive();
        // Both sides are truncated to int, so the 10% is taken with integer division: a subTotal
        // of 1999 gives 1999 - 199 = 1800 as the expected total.
        assertEquals((int) cart.subTotal - (int) cart.subTotal * 10 / 100, (int) cart.total);
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent checkoutIntent = shadowOf(summary).getNextStartedActivity();
        // 0 is the default for a missing extra; 3 is the type the summary must pass to checkout.
        assertEquals(3, checkoutIntent.getIntExtra(CheckoutActivity.CHECKOUT_TYPE, 0));

        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, checkoutIntent).setup().get();
        checkout.findViewById(R.id.submitOrder).performClick();
        // cardsPay is switched on only below, so this first submission must come back with a
        // snackbar containing "declined".
        waitFor(() -> snackbar(checkout) != null && snackbar(checkout).contains("declined"));
        TestServer.cardsPay = true;
        checkout.findViewById(R.id.submitOrder).performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals(CheckoutCompletionActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());

        Account account = Account.getAccount();
        // A completed purchase leaves a different cart active.
        assertNotEquals(cartId, ShoppingCart.getActive().id);
        // A one-element array lets the anonymous callback hand its result out, since a lambda or
        // inner class may only capture effectively final locals.
        ShoppingCart[] old = new ShoppingCart[1];
        Services.getShoppingCartService().fetch(main, cartId, false, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart data) {
                old[0] = data;
            }
        });
        waitFor(() -> old[0] != null);
        // The old cart, fetched back from the server, now carries a purchased value.
        assertNotNull(old[0].purchased);
        assertNotNull(account);
    }

    /** A side whose upload the store refuses keeps the cart from the summary: the cart is updated again and again, then the error. */
    @Test
    public void refusedWhileTheUploadsAreNotSynced() throws java.io.IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem item = cartItem();
        AccordionPanelSide front = ((Accordion) item.getMailOrder().productEntity).getAccordionPanels().get(0).getFront();
        // A small temp file gives the front a real local image path for the sync to try to upload.
        File image = File.createTempFile("front", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // Refusal is switched on before the online save so the front's image upload fails from its
        // first attempt.
        TestServer.start().refuseUploads(true);
        front.writingImage = image.getPath();
        front.resetS3();
        front.saveOnline();

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        listing.findViewById(R.id.continueButton).performClick();
        // Waiting for either outcome means a wrong navigation fails the asserts below rather than
        // leaving the poll to hang.
        waitFor(() -> snackbar(listing) != null || shadowOf(listing).peekNextStartedActivity() != null);
        assertEquals("This is taking longer then usual. Please check your connection and try again...", snackbar(listing));
        assertNull(shadowOf(listing).getNextStartedActivity());
        // storedRow checks the local row against that where clause: the front's image is still not
        // marked Synced.
        assertTrue(storedRow(AccordionPanelSide.class, front.getId(), "writing_image_sync_status != 'Synced'"));
    }
}
