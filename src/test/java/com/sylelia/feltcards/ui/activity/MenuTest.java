/*
 * Taps each entry of the main screen's menu and checks which activity it starts, first logged out
 * and then signed up, and finally logs out from the drawer. tap pops the started intent, so each
 * assertion sees only the intent from its own tap. The test logs out before building the activity
 * so the address book and login button take their logged-out paths; signUp then changes the same
 * activity's behavior without rebuilding it.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.widget.Button;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.ui.addresses.AddressBookActivity;
import com.sylelia.feltcards.ui.authentication.LoginActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Returns the intent the click started; if nothing was started it returns null and the
     * caller's getComponent fails.
     */
    private static Intent tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        // Logging out before the activity is built lets the logged-out checks below hold.
        AuthService.logout();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(AppTourActivity.class.getName(), tap(activity, R.id.take_tour).getComponent().getClassName());
        assertEquals(CreditsActivity.class.getName(), tap(activity, R.id.llFeltCredits).getComponent().getClassName());
        assertEquals(SubscribeActivity.class.getName(), tap(activity, R.id.viewSubscription).getComponent().getClassName());
        assertEquals(PricingActivity.class.getName(), tap(activity, R.id.pricing).getComponent().getClassName());
        assertEquals(MyFeltActivity.class.getName(), tap(activity, R.id.myFelt).getComponent().getClassName());
        Intent faq = tap(activity, R.id.tvFaqs);
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        // The "URL" extra carries the FAQ address that WebViewActivity loads.
        assertEquals("http://www.cardshop.example/faqs/", faq.getStringExtra("URL"));

        // Logged out: the address book asks for a login first, and the button logs in.
        assertEquals(LoginActivity.class.getName(), tap(activity, R.id.textAddressBook).getComponent().getClassName());
        Button loginLogout = activity.findViewById(R.id.btnLoginLogout);
        assertEquals(activity.getString(R.string.login_button_text), loginLogout.getText().toString());
        assertEquals(LoginActivity.class.getName(), tap(activity, R.id.btnLoginLogout).getComponent().getClassName());

        TestSession.signUp(activity);
        // After signUp the same entry reaches the address book.
        assertEquals(AddressBookActivity.class.getName(), tap(activity, R.id.textAddressBook).getComponent().getClassName());

        // Opening the drawer redraws it for the signed-in account; the button then logs out.
        // Robolectric draws no frames, so the drawer's slide is finished without its animation.
        activity.findViewById(R.id.moreOptionMenu).performClick();
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // The label is checked only after the drawer opens, since that redraw is what shows the
        // logout text.
        assertEquals(activity.getString(R.string.logout_button_text), loginLogout.getText().toString());
        loginLogout.performClick();
        // Logging out clears both the stored account id and the account, and the label goes back
        // to the login text.
        assertNull(AppSettings.getAccountId());
        assertNull(Account.getAccount());
        assertEquals(activity.getString(R.string.login_button_text), loginLogout.getText().toString());
    }
}
