/*
 * A Robolectric test that walks one cart item from the order listing to the summary and into its
 * detail page, then deletes it. Each screen is built from the intent the previous one started,
 * taken with shadowOf(...).getNextStartedActivity(), so the steps must run in this order. Screen
 * text is checked against the stored CartItem and against the server's cart JSON read through
 * apiGet. Each waitFor polls until asynchronous loading or server calls have finished.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The order summary with the stored deep-link promo, an order's details, and removing it. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    @Test
    public void deepLinkPromoOnOpenThenDetailsThenRemove() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem item = cartItem();
        // The id is read now so the server lookups at the start and at the end of the test both
        // target this same cart.
        String cartId = ShoppingCart.getActive().id;
        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        listing.findViewById(R.id.continueButton).performClick();
        // The continue tap may start the summary asynchronously, so this polls; peek leaves the
        // intent queued for the summary build below to take.
        waitFor(() -> shadowOf(listing).peekNextStartedActivity() != null);
        // The code is stored in lowercase before the summary is created, and the summary is
        // expected to pick it up when it opens.
        AppSettings.setPromoCode("welcome10");

        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, shadowOf(listing).getNextStartedActivity()).setup().get();
        EditText code = summary.findViewById(R.id.promoCode);
        // The field is disabled once the code has been applied, so waiting for that lets the
        // uppercase text and the server's promo_code be checked without racing.
        waitFor(() -> !code.isEnabled());
        assertEquals("WELCOME10", code.getText().toString());
        // Kept so the detail page's promo line can later be compared with this discount message.
        String message = ((TextView) summary.findViewById(R.id.tvDiscount)).getText().toString();
        assertEquals("WELCOME10", apiGet("shopping-carts/" + cartId).getAsJsonObject("data").getAsJsonObject("attributes").get("promo_code").getAsString());

        RecyclerView rows = summary.findViewById(R.id.recyclerOrders);
        // The single cart item gives two rows; its view-details link is in the second child, and
        // the intent below shows that this link maps to item index 0.
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.tvViewDetails).performClick();
        Intent details = shadowOf(summary).getNextStartedActivity();
        assertEquals(0, details.getIntExtra(OrderDetailActivity.INDEX, -1));
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, details).setup().get();
        ViewPager pager = detail.findViewById(R.id.orderDetailPager);
        // The pager fills asynchronously, so this waits for exactly one page and for that page's
        // total view to be attached before reading it.
        waitFor(() -> pager.getAdapter().getCount() == 1 && pager.findViewById(R.id.tvOrderTotal) != null);
        CartItem stored = CartItem.load(CartItem.class, item.getId());
        assertEquals("Card Order #1: ", ((TextView) pager.findViewById(R.id.tvOrderNo)).getText().toString());
        // The subtotal is in cents, so a subtotal of 499 gives 4.99 and the text "$4.99".
        assertEquals(String.format(Locale.getDefault(), "$%.2f", stored.subtotal / 100.0f), ((TextView) pager.findViewById(R.id.tvOrderTotal)).getText().toString());
        assertEquals(stored.formattedDescription, ((TextView) pager.findViewById(R.id.tvOrderDetail)).getText().toString());
        TextView promo = pager.findViewById(R.id.tvPromoCode);
        assertEquals(View.VISIBLE, promo.getVisibility());
        assertEquals(message, promo.getText().toString());

        detail.findViewById(R.id.ibDeleteOrder).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to remove this order?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed removal finishes the detail screen, which marks the point where the delete
        // call has been made.
        waitFor(detail::isFinishing);
        // The server's cart now lists no cart_items, so the removal reached the server and did not
        // only change local state.
        assertEquals(0, apiGet("shopping-carts/" + cartId).getAsJsonObject("data").getAsJsonObject("relationships")
                .getAsJsonObject("cart_items").getAsJsonArray("data").size());
        // With no items left, the summary is expected to disable both continue and the tick mark.
        waitFor(() -> !summary.findViewById(R.id.continueButton).isEnabled());
        assertFalse(summary.findViewById(R.id.ivTickMark).isEnabled());
    }
}
