/*
 * Signs up through MainActivity, then opens the third tab of a freshly built MyFeltActivity. It
 * submits four empty card fields and checks that each field carries its own error. After
 * TestSession.savedCard stores a card, it builds the activity again and checks that the saved-card
 * panel shows the last digits and the expiry. paymentTab reassigns the static felt field on every
 * call, and the test reads its strings from felt only after that call.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.activity.MyFeltActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.savedCard;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.snackbar;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The saved payment card in the account screen: a new card's checks (a valid card goes on to Stripe's own server, which no test reaches), then the saved card shown. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSettingTest {

    /**
     * Holds whichever MyFeltActivity paymentTab built last. Nothing else sets it, so it is null
     * until paymentTab has run.
     */
    private static MyFeltActivity felt;

    /** The payment tab's view (the account tab has card fields of its own). */
    private static View paymentTab() {
        felt = Robolectric.buildActivity(MyFeltActivity.class).setup().get();
        ((TabLayout) felt.findViewById(R.id.myFeltTabLayout)).getTabAt(2).select();
        // Selecting a tab commits its fragment asynchronously. Draining the main looper attaches
        // the fragment so that the search below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the view of the first PaymentSettingFragment found. If the tab produced none, it
        // fails the test instead of returning null.
        for (Fragment f : felt.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaymentSettingFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no payment tab");
    }

    /**
     * The felt parameter hides the static field, so every lookup here is inside the tab view
     * passed in. The click runs the fragment's validation on whatever text was set.
     */
    private static void type(View felt, String number, String cvc, String month, String year) {
        ((EditText) felt.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) felt.findViewById(R.id.etCardCsc)).setText(cvc);
        ((EditText) felt.findViewById(R.id.etExpiryMonth)).setText(month);
        ((EditText) felt.findViewById(R.id.etExpiryYear)).setText(year);
        felt.findViewById(R.id.btnUpdateSetting).performClick();
    }

    @Test
    public void newCardEndsUnpaidThenTheSavedCardShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);

        View tab = paymentTab();
        // Nothing has been saved for this new user yet, so the saved-card panel starts hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.llSavedCard).getVisibility());
        // Four empty strings make every field fail at once, so one click checks all four errors
        // below.
        type(tab, "", "", "", "");
        assertEquals(felt.getString(R.string.credit_card_no_empty_validation), ((EditText) tab.findViewById(R.id.etCardNumber)).getError().toString());
        assertEquals(felt.getString(R.string.credit_card_cvc_empty_validation), ((EditText) tab.findViewById(R.id.etCardCsc)).getError().toString());
        assertEquals(felt.getString(R.string.credit_card_month_empty_validation), ((EditText) tab.findViewById(R.id.etExpiryMonth)).getError().toString());
        assertEquals(felt.getString(R.string.credit_card_year_empty_validation), ((EditText) tab.findViewById(R.id.etExpiryYear)).getError().toString());


        // Once a card is stored, a second paymentTab builds a new activity whose tab is laid out
        // after the card exists.
        savedCard(main);
        View again = paymentTab();
        assertEquals(View.VISIBLE, again.findViewById(R.id.llSavedCard).getVisibility());
        assertEquals("4242", ((TextView) again.findViewById(R.id.tvLastDigits)).getText().toString());
        assertEquals("12/2040", ((TextView) again.findViewById(R.id.tvExpiry)).getText().toString());
    }
}
