/*
 * Exercises email sign-up, log-in, password reset and log-out through MainActivity and
 * LoginActivity against the test server. Each test begins logged out. Helpers open the login
 * screen the way MainActivity's Get Started button does, switch it to the sign-up or log-in form,
 * type into fields and read a field's error text. Accounts that exist on the server come from
 * TestSession.signUp, while local effects are read back through Account, ShoppingCart and
 * AppSettings.
 */
package com.sylelia.feltcards.ui.authentication;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestServer;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    /**
     * Logging out before each test clears the account and token an earlier test may have left.
     */
    @Before
    public void loggedOut() {
        AuthService.logout();
    }

    /** MainActivity's Get Started, logged out, opens LoginActivity (started here as the host would). */
    private static LoginActivity openLogin(MainActivity main) {
        // The next started activity must be LoginActivity. It is built by hand, because
        // Robolectric only records started intents.
        main.findViewById(R.id.btnGetStarted).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static LoginActivity openForm(int link) {
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The link switches LoginActivity to the chosen form, and settle(50) gives that switch
        // time before the fields are used.
        login.findViewById(link).performClick();
        TestSession.settle(50);
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error set, so the absence of an error can be asserted
        // with assertNull.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Signs up through the app's AuthService, then logs out: an account that exists on the server only. */
    private static String existingAccount() {
        // signUp runs in a throwaway LoginActivity, and the email it returns names an account the
        // server now holds.
        String email = TestSession.signUp(Robolectric.buildActivity(LoginActivity.class).setup().get());
        AuthService.logout();
        return email;
    }

    @Test
    public void signUpStoresTheAccountItsCartAndTokenThenOpensTheTable() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.buttonSignUp).performClick();
        TestSession.settle(50);
        String email = TestSession.newEmail();
        type(login, R.id.etUsername, "Ann Writer");
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "secret123");
        type(login, R.id.etConfirmPassword, "secret123");
        login.findViewById(R.id.btnSignUp).performClick();

        // Success ends LoginActivity with RESULT_OK after the account, an active cart and a token
        // prefixed "JWT " are stored locally.
        TestSession.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account account = Account.getAccount();
        assertEquals(email, account.email);
        assertEquals("Ann Writer", account.name);
        assertNotNull(ShoppingCart.getActive());
        assertTrue(AppSettings.getAuthToken().startsWith("JWT "));

        // The result is delivered to MainActivity as if LoginActivity had returned it, and
        // RESULT_OK makes MainActivity open HomeActivity.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpChecksShowTheirErrorsAndSendNothing() {
        LoginActivity login = openForm(R.id.buttonSignUp);
        // Round one: a username of only spaces counts as missing, the email is malformed and a
        // five-character password is below the minimum. The empty confirm field gets no error on
        // this round.
        type(login, R.id.etUsername, "  ");
        type(login, R.id.etEmail, "not-an-email");
        type(login, R.id.etPassword, "12345");
        login.findViewById(R.id.btnSignUp).performClick();
        assertEquals(login.getString(R.string.sign_up_username_required), error(login, R.id.etUsername));
        assertEquals(login.getString(R.string.sign_up_email_invalid), error(login, R.id.etEmail));
        assertEquals(login.getString(R.string.sign_up_password_minimum_length), error(login, R.id.etPassword));
        assertNull(error(login, R.id.etConfirmPassword));

        type(login, R.id.etUsername, "Ann");
        // Round two: an empty email gives the required message rather than the invalid one, and
        // differing passwords mark the confirm field.
        type(login, R.id.etEmail, "");
        type(login, R.id.etPassword, "secret123");
        type(login, R.id.etConfirmPassword, "secret124");
        login.findViewById(R.id.btnSignUp).performClick();
        assertEquals(login.getString(R.string.sign_up_email_required), error(login, R.id.etEmail));
        assertEquals(login.getString(R.string.sign_up_password_mis_match), error(login, R.id.etConfirmPassword));

        // After a wait, the missing token and the still-open activity show that neither failed
        // round reached the server.
        TestSession.settle(300);
        assertNull(AppSettings.getAuthToken());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void logInWithAWrongPasswordShowsTheServersErrorThenTheRightOneLogsIn() {
        String email = existingAccount();
        LoginActivity login = openForm(R.id.loginLink);
        type(login, R.id.etUsername, email);
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong-password message is the server's text, shown in a snackbar, and no account id
        // is stored.
        TestSession.waitFor(() -> TestSession.snackbar(login) != null);
        assertEquals("Invalid email or password.", TestSession.snackbar(login));
        assertNull(AppSettings.getAccountId());

        // The test expects "secret123" to be the password the earlier sign-up set.
        type(login, R.id.etPassword, "secret123");
        login.findViewById(R.id.btnLogin).performClick();
        TestSession.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, Account.getAccount().email);
    }

    @Test
    public void logInChecksTheEmailAndPasswordBeforeSending() {
        LoginActivity login = openForm(R.id.loginLink);
        // Submitting empty fields flags both of them before any request is made.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.sign_in_email_required), error(login, R.id.etUsername));
        assertEquals(login.getString(R.string.sign_in_password_required), error(login, R.id.etPassword));

        type(login, R.id.etUsername, "someone@");
        // The forgot-password link validates the email field with the same invalid-email message.
        // Because no reset request goes out, no snackbar appears.
        login.findViewById(R.id.tvForgotPassword).performClick();
        assertEquals(login.getString(R.string.sign_in_invalid_email), error(login, R.id.etUsername));
        TestSession.settle(300);
        assertNull(TestSession.snackbar(login));
    }

    @Test
    public void forgotPasswordIsRecordedByTheServerAndTheAppSaysSo() throws Exception {
        String email = existingAccount();
        LoginActivity login = openForm(R.id.loginLink);
        type(login, R.id.etUsername, email);
        login.findViewById(R.id.tvForgotPassword).performClick();
        TestSession.waitFor(() -> TestSession.snackbar(login) != null);
        assertEquals("We have sent you an email with a link to reset your password.", TestSession.snackbar(login));
        // The test server records reset requests, and this email must be among them.
        assertTrue(TestServer.start().resetRequests().contains(email));
    }

    @Test
    public void logOutFromTheMenuRemovesTheAccountTokenAndContacts() {
        TestSession.signUp(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // A local contact is saved so that log-out can be seen deleting it.
        Contact contact = new Contact();
        contact.name = "Bea Friend";
        contact.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While signed in, the menu button reads the logout text; after a tap it reads the login
        // text again.
        main.findViewById(R.id.moreOptionMenu).performClick();
        TextView button = main.findViewById(R.id.btnLoginLogout);
        assertEquals(main.getString(R.string.logout_button_text), button.getText().toString());

        // The account id, token, contacts and accounts are checked right after the click, with no
        // wait, so the log-out must finish before performClick returns.
        button.performClick();
        assertNull(AppSettings.getAccountId());
        assertNull(AppSettings.getAuthToken());
        assertEquals(0, BaseModel.count(Contact.class));
        assertEquals(0, BaseModel.count(Account.class));
        assertEquals(main.getString(R.string.login_button_text), button.getText().toString());
    }
}
