/*
 * A Robolectric test that pays a cart entirely with credits the account already holds, then uses
 * the completion screen. It first buys 30 credits through the account service while
 * TestServer.cardsPay is on, then turns the flag off so the cart can be paid only with credits.
 * Listing, summary and checkout are each built from the intent the previous screen started. The
 * server is then checked for the purchase and the credit balance, and the completion screen's
 * rating dialog, email link and new-order button are tested.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestServer;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying with the credits the account holds (Google Pay not ready), then the completion screen. */
@RunWith(RobolectricTestRunner.class)
public class PayWithCreditsTest {
    @After
    public void unpaid() {
        // The static flag is reset after every test so a failure while it is on cannot leak into
        // other tests.
        TestServer.cardsPay = false;
    }

    @Test
    public void paysWithHeldCreditsThenRatesAndEmails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        // the account holds credits: bought once with a paying card token
        TestServer.cardsPay = true;
        JSONObject buy = new JSONObject();
        buy.put("credits", 30);
        buy.put("card_token", "tok_visa_4242");
        boolean[] bought = new boolean[1];
        Services.getAccountService().performAction(main, null, "purchase-credits", Account.getAccount().id, buy, true, new ApiCallback<Account>() {
            @Override
            public void success(Account data) {
                bought[0] = true;
            }
        });
        // Waits for both the success callback and the locally stored account showing all 30
        // credits, so the checkout starts with a known balance.
        waitFor(() -> bought[0] && Account.getAccount().getCredits() == 30);
        TestServer.cardsPay = false;
        cartItem();
        String cartId = ShoppingCart.getActive().id;

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        listing.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivity() != null);
        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, shadowOf(listing).getNextStartedActivity()).setup().get();
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);

        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        // The Google Pay image is hidden once the app finds Google Pay not ready, and only then is
        // the pay-with-credits row checked.
        waitFor(() -> checkout.findViewById(R.id.ivAndroidPay).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.rlPayWithCredits).getVisibility());
        ((CheckBox) checkout.findViewById(R.id.cbPayWithFeltCredits)).setChecked(true);
        // Ticking the box applies credits to the cart through the server; polling until the total
        // is 0 confirms the credits covered the whole order.
        waitFor(() -> ShoppingCart.getActive().total == 0);
        // Read after the total reaches 0, so it is the amount actually applied, which the balance
        // check below subtracts.
        int used = ShoppingCart.getActive().credits;
        assertTrue(used > 0);
        checkout.findViewById(R.id.submitOrder).performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent done = shadowOf(checkout).getNextStartedActivity();
        assertEquals(CheckoutCompletionActivity.class.getName(), done.getComponent().getClassName());
        // A non-null purchased attribute on the server shows the order was placed with no card
        // charge.
        assertFalse(apiGet("shopping-carts/" + cartId).getAsJsonObject("data").getAsJsonObject("attributes").get("purchased").isJsonNull());
        // The server balance is 30 minus the credits used; for example, 5 credits used leaves 25.
        assertEquals(30 - used, apiGet("accounts/" + Account.getAccount().id).getAsJsonObject("data").getAsJsonObject("attributes").get("credits").getAsInt());

        // the first order asks for a rating (the store app), support by email, a new order
        CheckoutCompletionActivity completion = Robolectric.buildActivity(CheckoutCompletionActivity.class, done).setup().get();
        // The rating dialog is shown when the completion screen opens for the account's first
        // order.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-looper work so the store intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(completion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + completion.getPackageName(), store.getDataString());

        TextView team = completion.findViewById(R.id.tvTeamText);
        Spanned text = (Spanned) team.getText();
        // The first ClickableSpan in the team text is invoked directly, as a tap on the link would
        // do.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(team);
        // The started intent is a chooser, and the email intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(completion).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(completion.getString(R.string.checkout_email_to_text), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account: " + Account.getAccount().id));

        completion.findViewById(R.id.createNewOrder).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(completion).getNextStartedActivity().getComponent().getClassName());
        // Starting a new order goes to MainActivity and finishes the completion screen.
        assertTrue(completion.isFinishing());
    }
}
