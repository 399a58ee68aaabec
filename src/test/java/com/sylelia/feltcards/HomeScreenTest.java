/*
 * Drives the launch screen in Robolectric: it waits for the event countdown, follows the top ad
 * into the design picker, then follows the get-started button through sign-up to the signed-in
 * home. Started activities are taken from the shadow's queue in launch order, so each click is
 * read back at once, before the next click adds another intent.
 */
package com.sylelia.feltcards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.ui.authentication.LoginActivity;
import com.sylelia.feltcards.ui.cards.CardSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void showsTheServersAdsAndFollowsThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView countdown = activity.findViewById(R.id.tvEventTime);
        waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        // The countdown text must be a number, a space, then at least one more character: "3 days"
        // passes, "3" or "days" fails.
        assertTrue(countdown.getText().toString().matches("\\d+ .+"));
        assertEquals(View.GONE, activity.findViewById(R.id.llCartButton).getVisibility());

        activity.findViewById(R.id.ivTop).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra(CardSelectionActivity.CATEGORY));
        // the ad's category (Birthday) opens with its sub-categories
        CardSelectionActivity designs = Robolectric.buildActivity(CardSelectionActivity.class, next).setup().get();
        Spinner subCategories = designs.findViewById(R.id.subCatergoryDropDown);
        // The sub-categories load after setup, so the spinner only counts as ready once its
        // adapter holds exactly three entries.
        waitFor(() -> subCategories.getAdapter() != null && subCategories.getAdapter().getCount() == 3);
        assertEquals("Birthday", ((Spinner) designs.findViewById(R.id.categoryDropDown)).getSelectedItem());

        activity.findViewById(R.id.btnGetStarted).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        TestSession.signUp(activity);
        // Hands the login screen a RESULT_OK only after signUp has stored an account; the next
        // started activity must then be HomeActivity.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
