/*
 * Each test starts logged out and reaches LoginActivity through MainActivity's Get Started intent.
 * It taps a provider button and checks which activity the hand-off intent names. It then builds
 * the result that provider's SDK would return and delivers it with receiveResult. Both tests
 * expect LoginActivity to finish with RESULT_OK and a stored account named after the provider.
 */
package com.sylelia.feltcards.ui.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google and Facebook sign-in up to the provider's hand-off; the provider's answer is handed back as its SDK would. */
@RunWith(RobolectricTestRunner.class)
public class ProviderLoginTest {
    @Before
    public void loggedOut() {
        AuthService.logout();
    }

    private static LoginActivity openLogin() {
        // Same route as the app: MainActivity's Get Started starts LoginActivity, and that intent
        // is used to build it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnGetStarted).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void googleSignInHandsOffToGoogleAndItsIdTokenLogsIn() {
        LoginActivity login = openLogin();
        // The tap lands on the button inside Google's SignInButton.
        ((ViewGroup) login.findViewById(R.id.buttonGoogleSignIn)).getChildAt(0).performClick();
        // The hand-off must target Google's sign-in hub activity, checked by class name.
        Intent handOff = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", handOff.getComponent().getClassName());

        // The prefix plus a fresh email makes each run's token distinct.
        String token = "google-id-token-" + TestSession.newEmail();
        // zaa is given an expiry one hour ahead, in seconds: the current millis / 1000 + 3600.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", token, "ann@gmail.example", "Ann G",
                null, null, null, System.currentTimeMillis() / 1000 + 3600, "g-1", Collections.emptySet());
        // The built account is returned with RESULT_OK under the "googleSignInAccount" extra.
        shadowOf(login).receiveResult(handOff, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        TestSession.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored name is expected to be "Google user", not the display name in the account
        // passed back.
        assertEquals("Google user", Account.getAccount().name);
        assertTrue(AppSettings.getAuthToken().startsWith("JWT "));
    }

    @Test
    public void facebookSignInHandsOffToFacebookAndItsTokenLogsIn() throws Exception {
        // The SDK's executor is swapped for one that drops every task. The finally block puts the
        // original back so later tests get it.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(runnable -> { }); // the SDK's own Graph calls stay off the network
        try {
            LoginActivity login = openLogin();
            login.findViewById(R.id.buttonFacebookSignIn).performClick();
            Intent handOff = shadowOf(login).getNextStartedActivityForResult().intent;
            assertEquals(FacebookActivity.class.getName(), handOff.getComponent().getClassName());

            // What FacebookActivity hands back on success: the login request with the user's token.
            Bundle bundle = handOff.getBundleExtra("com.facebook.LoginFragment:Request");
            Object request = bundle.getParcelable("request");
            // The token expires one hour from now (3600000 ms) and grants only the email
            // permission.
            AccessToken token = new AccessToken("fb-token-" + TestSession.newEmail(), FacebookSdk.getApplicationId(), "fb-1",
                    Collections.singletonList("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(System.currentTimeMillis() + 3600000), new Date(), null);
            // createTokenResult is not public, so it is found by reflection and made accessible.
            // Its result is a Parcelable put under the LoginFragment result key.
            Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
            Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
            create.setAccessible(true);
            Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
            shadowOf(login).receiveResult(handOff, Activity.RESULT_OK, data);

            TestSession.waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals("Facebook user", Account.getAccount().name);
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
    }
}
