/*
 * Robolectric tests for buying credits and a subscription with the saved card, for credits
 * preselected by the caller, and for the new-card form's checks. Each test signs up first. The
 * paying tests switch the static TestServer.cardsPay on, and the @After hook switches it off, so
 * submits in other tests get the unpaid answer. refetched reloads the account from the server and
 * returns the stored copy, so credit and subscription checks read what the app saved.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestServer;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.Account;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.savedCard;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.snackbar;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy credits and subscribe, paid with the saved card, and the unpaid answer. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @After
    public void unpaid() {
        TestServer.cardsPay = false;
    }

    /**
     * Fetches the account through the service, waits for the callback, then returns
     * Account.getAccount() rather than the callback's object, so the checks read the locally
     * stored account.
     */
    private static Account refetched(BaseActivity activity) {
        Account[] out = new Account[1];
        Services.getAccountService().fetch(activity, new ApiCallback<Account>() {
            @Override
            public void success(Account data) {
                out[0] = data;
            }
        });
        waitFor(() -> out[0] != null);
        return Account.getAccount();
    }

    @Test
    public void buysCreditsWithTheSavedCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        savedCard(main);

        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // The continue button is enabled only once the screen has loaded, so clicks before that
        // would be lost.
        waitFor(() -> credits.findViewById(R.id.continueWithCreditButton).isEnabled());
        credits.findViewById(R.id.increment_credit).performClick();
        // One increment from the starting amount gives 40 credits at 10% off.
        assertEquals("40 Credits / 10% Off", ((TextView) credits.findViewById(R.id.credit_percentage_counter)).getText().toString());
        credits.findViewById(R.id.continueWithCreditButton).performClick();
        Intent intent = shadowOf(credits).getNextStartedActivity();
        // The discount extra carries the discounted price: 40 credits less 10% is 36.
        assertEquals(36, intent.getIntExtra(CheckoutActivity.DISCOUNT, 0));

        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        checkout.findViewById(R.id.submitOrder).performClick();
        // With cards not paying, the progress dialog closes, the checkout stays open and the
        // balance stays at 0.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(checkout.isFinishing());
        assertEquals(0, refetched(main).getCredits());

        // The same checkout screen is submitted again, now with cards paying, so a failed submit
        // leaves it usable.
        TestServer.cardsPay = true;
        checkout.findViewById(R.id.submitOrder).performClick();
        waitFor(checkout::isFinishing);
        // A successful purchase also finishes the credits screen that opened the checkout.
        assertTrue(credits.isFinishing());
        assertEquals(40, refetched(main).getCredits());
    }

    @Test
    public void theCreditsTheCheckoutAsksForArePreSelected() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        Intent asked = new Intent(main, CreditsActivity.class).putExtra(CreditsActivity.PRE_SELECTED_CREDITS, 120);
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, asked).setup().get();
        waitFor(() -> credits.findViewById(R.id.continueWithCreditButton).isEnabled());
        // 120 preselected credits come with 15% off.
        assertEquals("120 Credits / 15% Off", ((TextView) credits.findViewById(R.id.credit_percentage_counter)).getText().toString());
    }

    @Test
    public void subscribesThenCancels() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        savedCard(main);
        TestServer.cardsPay = true;

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        RecyclerView plans = subscribe.findViewById(R.id.subscription_offers_recycler);
        waitFor(() -> plans.getChildCount() > 0);
        Button first = plans.getChildAt(0).findViewById(R.id.buttonSubscribe);
        assertEquals("Subscribe", first.getText().toString());
        first.performClick();
        Intent intent = shadowOf(subscribe).getNextStartedActivity();
        // The subscribe screen starts checkout with type 2; the form test below uses type 1 with
        // credit extras.
        assertEquals(2, intent.getIntExtra(CheckoutActivity.CHECKOUT_TYPE, 0));
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        checkout.findViewById(R.id.submitOrder).performClick();
        waitFor(checkout::isFinishing);
        assertTrue(subscribe.isFinishing());
        Account account = refetched(main);
        int freeCards = account.getSubscription().freeCards;
        // The stored subscription id matches the one the checkout was given, and its free cards
        // are the cards available.
        assertEquals(intent.getStringExtra(CheckoutActivity.SUBSCRIPTION_ID), account.getSubscription().id);
        assertEquals(freeCards, account.getSubscriptionCards());

        // A new MainActivity is built so the menu reads the refetched subscription cards.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(freeCards + " Cards Left", ((TextView) menu.findViewById(R.id.tvMenuCardsLeft)).getText().toString());
        SubscribeActivity again = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        RecyclerView plansAgain = again.findViewById(R.id.subscription_offers_recycler);
        waitFor(() -> plansAgain.getChildCount() > 0);
        // The plan that is now held shows "Active" instead of "Subscribe".
        assertEquals("Active", ((Button) plansAgain.getChildAt(0).findViewById(R.id.buttonSubscribe)).getText().toString());

        MyFeltActivity felt = Robolectric.buildActivity(MyFeltActivity.class).setup().get();
        ((TabLayout) felt.findViewById(R.id.myFeltTabLayout)).getTabAt(1).select();
        // Idling the main looper lets the selected tab's page be built before its cancel button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Button cancel = felt.findViewById(R.id.btnCancelSubscription);
        cancel.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button is disabled and relabelled once the cancel has been confirmed by the server.
        waitFor(() -> !cancel.isEnabled());
        assertEquals("Subscription Cancelled", cancel.getText().toString());
        assertNotNull(refetched(main).userSubscription.cancelledAt);
    }

    /**
     * Fills all four card fields, even with empty strings, then submits, so each case starts from
     * a fully replaced form.
     */
    private static void type(CheckoutActivity checkout, String number, String cvc, String month, String year) {
        ((EditText) checkout.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) checkout.findViewById(R.id.etCardCsc)).setText(cvc);
        ((EditText) checkout.findViewById(R.id.etExpiryMonth)).setText(month);
        ((EditText) checkout.findViewById(R.id.etExpiryYear)).setText(year);
        checkout.findViewById(R.id.submitOrder).performClick();
    }

    /** A new card: each empty field, then Stripe's number, expiry and CVC checks (a valid card goes on to Stripe's own server, which no test reaches). */
    @Test
    public void newCardFormChecks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        // Checkout for 30 credits at the discounted 27, which is 30 less 10%.
        Intent intent = new Intent(main, CheckoutActivity.class).putExtra(CheckoutActivity.CHECKOUT_TYPE, 1)
                .putExtra(CheckoutActivity.CREDITS, 30).putExtra(CheckoutActivity.DISCOUNT, 27);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // Submitting all-empty fields sets an error on each of the four fields.
        type(checkout, "", "", "", "");
        assertEquals(checkout.getString(R.string.credit_card_no_empty_validation), ((EditText) checkout.findViewById(R.id.etCardNumber)).getError().toString());
        assertEquals(checkout.getString(R.string.credit_card_cvc_empty_validation), ((EditText) checkout.findViewById(R.id.etCardCsc)).getError().toString());
        assertEquals(checkout.getString(R.string.credit_card_month_empty_validation), ((EditText) checkout.findViewById(R.id.etExpiryMonth)).getError().toString());
        assertEquals(checkout.getString(R.string.credit_card_year_empty_validation), ((EditText) checkout.findViewById(R.id.etExpiryYear)).getError().toString());

        // Each row is a card with one field made invalid: the number, the expiry in the past, or a
        // one-digit CVC; the last item is the expected message.
        String[][] cases = {
                {"4242424242424241", "123", "12", "2040", checkout.getString(R.string.stripe_invalid_card_number)},
                {"4242424242424242", "123", "1", "2001", checkout.getString(R.string.stripe_invalid_expiry_date)},
                {"4242424242424242", "1", "12", "2040", checkout.getString(R.string.stripe_invalid_cvc)},
        };
        for (String[] c : cases) {
            type(checkout, c[0], c[1], c[2], c[3]);
            // Stripe's check reports through a snackbar rather than a field error, so the test
            // polls for its text.
            waitFor(() -> c[4].equals(snackbar(checkout)));
            // a message stays until closed and holds back the next
            checkout.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            // Waits for the snackbar to leave so the next case's message is not confused with this
            // one.
            waitFor(() -> snackbar(checkout) == null);
        }
    }
}
