/*
 * Signs a user in, or asks for a password-reset email, from an email and password form. Both
 * actions check the trimmed inputs locally, mark each bad field with an inline error, and call
 * AuthService only when every check passes. A successful login tags crash reports and analytics
 * with the account, offers to store the credentials through Google's credentials API, records them
 * in AppSettings and then hands control to the host activity through finishOkAfterCredentialSave.
 * The host activity shows any failure from either request, provided the fragment is still
 * attached.
 */
package com.sylelia.feltcards.ui.authentication;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.crashlytics.android.Crashlytics;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.fragment.BaseFragment;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;

public class SigninFragment extends BaseFragment {
    private EditText etEmail;
    private EditText etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);

        // The email field's view id is etUsername. Both fields are kept so that doSignIn and
        // forgotPassword can later read them and flag errors on them.
        etEmail = view.findViewById(R.id.etUsername);
        etPassword = view.findViewById(R.id.etPassword);
        view.findViewById(R.id.btnLogin).setOnClickListener(v -> doSignIn());

        // Pressing Enter on a hardware keyboard, or the IME Done action, submits the form the same
        // way as tapping the login button.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                doSignIn();
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs after doSignIn starts.
            return false;
        });

        view.findViewById(R.id.tvForgotPassword).setOnClickListener(v -> forgotPassword());

        return view;
    }

    private void doSignIn() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Every check runs even after one fails, so an empty email and an empty password are both
        // flagged in a single attempt.
        boolean validCredentials = true;

        // An empty email gets the "required" error. The format check runs only on a non-empty
        // value, so the field never gets both messages.
        if (Utils.isEmpty(email)) {
            etEmail.setError(getActivity().getResources().getString(R.string.sign_in_email_required));
            validCredentials = false;
        } else {
            if (!Utils.isValidEmail(email)) {
                etEmail.setError(getActivity().getResources().getString(R.string.sign_in_invalid_email));
                validCredentials = false;
            }
        }
        if (Utils.isEmpty(password)) {
            etPassword.setError(getActivity().getResources().getString(R.string.sign_in_password_required));
            validCredentials = false;
        }

        if (validCredentials) {
            getBaseActivity().hideKeyboard();
            AuthService.login(getBaseActivity(), email, password, new ApiCallback<Account>() {
                @Override
                public void failure(Throwable t) {
                    // The request finishes asynchronously, so the fragment may have been detached
                    // by then. getBaseActivity can return null, and the error is shown only when
                    // an activity is present.
                    final BaseActivity activity = getBaseActivity();

                    if (activity != null) {
                        activity.showError(t.getMessage(), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void success(Account account) {
                    // From here on, crash reports and Amplitude events are tied to the account id,
                    // and the identify call also attaches the email.
                    Crashlytics.setUserIdentifier(account.id);

                    Identify identify = new Identify();
                    identify.set("id", account.id);
                    identify.set("email", account.email);
                    Amplitude.getInstance().identify(identify);
                    Amplitude.getInstance().logEvent("User Login");

                    // The credential uses the email as its id and the same trimmed password that
                    // was sent to the server.
                    Credential credential = new Credential.Builder(email)
                            .setPassword(password)
                            .build();

                    CredentialsOptions options = new CredentialsOptions.Builder()
                            .forceEnableSaveDialog()
                            .build();
                    // The client is built with forceEnableSaveDialog, so the save call can bring
                    // up the platform's save prompt for the user.
                    CredentialsClient credentialsClient = Credentials.getClient(getBaseActivity(), options);

                    credentialsClient.save(credential).addOnCompleteListener(getBaseActivity(), task -> {
                        // Whether the save was successful or unsuccessful, continue the sign-in flow
                        AppSettings.saveCredential(credential);
                        // task.getException() is null when the save succeeded, so the host
                        // activity learns the outcome of the save.
                        getBaseActivity().finishOkAfterCredentialSave(task.getException());
                    });
                }
            });
        }
    }

    /**
     * Only the email is needed here. It goes through the same empty and format checks as in
     * doSignIn before AuthService.forgotPassword is called.
     */
    private void forgotPassword() {
        String email = etEmail.getText().toString().trim();
        boolean validCredentials = true;

        if (Utils.isEmpty(email)) {
            etEmail.setError(getActivity().getResources().getString(R.string.sign_in_email_required));
            validCredentials = false;
        } else {
            if (!Utils.isValidEmail(email)) {
                etEmail.setError(getActivity().getResources().getString(R.string.sign_in_invalid_email));
                validCredentials = false;
            }
        }

        if (validCredentials) {
            getBaseActivity().hideKeyboard();
            AuthService.forgotPassword(getBaseActivity(), email, new ApiCallback<Account>() {
                @Override
                public void success(Account data) {
                    final BaseActivity activity = getBaseActivity();

                    if (activity != null) {
                        activity.showMessage("We have sent you an email with a link to reset your password.");
                    }
                }

                @Override
                public void failure(Throwable t) {
                    final BaseActivity activity = getBaseActivity();

                    if (activity != null) {
                        activity.showError(t.getMessage());
                    }
                }
            });
        }
    }
}
