/*
 * Robolectric tests of the account screen. Each test signs up from MainActivity and opens
 * MyFeltActivity from the intent MainActivity starts. The email tests fill both fields, submit,
 * and then compare the field errors, the local Account and the server's copy fetched through
 * TestSession.apiGet. The diagnostics test follows the storage permission request, grants it by
 * hand, and then inspects the mail chooser intent and the database copy it attaches.
 */
package com.sylelia.feltcards.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Clicking myFelt only records the intent in Robolectric. The activity is then built from that
     * intent so it gets the same extras.
     */
    private static MyFeltActivity openAccount(MainActivity main) {
        main.findViewById(R.id.myFelt).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MyFeltActivity.class, intent).setup().get();
    }

    /**
     * Both fields are filled and both errors are cleared before the click, so any error read
     * afterwards was set by this submit and not by an earlier one.
     */
    private static void submit(MyFeltActivity activity, String email, String confirm) {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etConfirmEmail)).setText(confirm);
        ((EditText) activity.findViewById(R.id.etEmail)).setError(null);
        ((EditText) activity.findViewById(R.id.etConfirmEmail)).setError(null);
        activity.findViewById(R.id.btnUpdateSetting).performClick();
    }

    /**
     * Reads data.attributes.email of the signed-in account from the server, to confirm what was
     * stored remotely and not only locally.
     */
    private static String serverEmail() {
        return TestSession.apiGet("accounts/" + Account.getAccount().id).getAsJsonObject("data")
                .getAsJsonObject("attributes").get("email").getAsString();
    }

    @Test
    public void changesTheEmail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.signUp(main);
        MyFeltActivity activity = openAccount(main);
        String newEmail = TestSession.newEmail();

        submit(activity, newEmail, newEmail);
        TextView current = activity.findViewById(R.id.tvCurrentEmail);
        // The label only changes once the server has answered, so the test polls it instead of
        // asserting right away.
        TestSession.waitFor(() -> ("Current email address: " + newEmail).equals(current.getText().toString()));
        assertEquals(newEmail, Account.getAccount().email);
        assertEquals(newEmail, serverEmail());
        // A successful change leaves the email field empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void emailChecks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first account's email is kept as one already in use; after logout, the second
        // sign-up is the account whose email is being changed.
        String taken = TestSession.signUp(main);
        AuthService.logout();
        String own = TestSession.signUp(main);
        MyFeltActivity activity = openAccount(main);
        EditText email = activity.findViewById(R.id.etEmail);
        EditText confirm = activity.findViewById(R.id.etConfirmEmail);

        // Empty input sets a separate error on each field.
        submit(activity, "", "");
        assertEquals(activity.getString(R.string.account_email_error), email.getError().toString());
        assertEquals(activity.getString(R.string.account_empty_confirm_email_error), confirm.getError().toString());

        // A malformed address stops at the email check, so the confirm field gets no error.
        submit(activity, "not-an-email", "not-an-email");
        assertEquals(activity.getString(R.string.sign_up_email_invalid), email.getError().toString());
        assertNull(confirm.getError());

        String other = TestSession.newEmail();
        // Two different valid addresses fail only the confirm check.
        submit(activity, other, TestSession.newEmail());
        assertNull(email.getError());
        assertEquals(activity.getString(R.string.account_confirm_email_error), confirm.getError().toString());
        // Waits a short while, then confirms that nothing reached the server after the mismatch.
        TestSession.settle(300);
        assertEquals(own, serverEmail());

        // Another account's email: the server refuses it and the screen shows its message.
        submit(activity, taken, taken);
        // Polls until the snackbar's text view is attached to the activity's views, then reads the
        // server's refusal message from it.
        TestSession.waitFor(() -> com.google.android.material.snackbar.Snackbar.class != null
                && activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("That email address is already in use.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // After the refusal, both the server and the local account still hold the second account's
        // own email.
        assertEquals(own, serverEmail());
        assertEquals(own, Account.getAccount().email);
    }

    @Test
    public void sendsDiagnosticsAfterAskingForStorage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.signUp(main);
        MyFeltActivity activity = openAccount(main);

        activity.findViewById(R.id.btnSendDiagnostics).performClick();
        // Robolectric records the permission request and also records it as a started activity
        // with the system's request-permissions action.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        Application app = RuntimeEnvironment.getApplication();
        // The grant is set first so a permission check inside the handler passes. The result is
        // then delivered by hand with the request code that was recorded.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient is the first EXTRA_EMAIL entry, taken from a string resource.
        assertEquals(activity.getString(R.string.subscribig_felt_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // the copy stays in the app's own cache: the mail app may read it through the file provider
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached copy's name is the last segment of the content URI, and its length must match
        // the app's database file.
        File copy = new File(activity.getCacheDir(), attached.getLastPathSegment());
        assertEquals(activity.getDatabasePath("felt-cards.db").length(), copy.length());
    }
}
