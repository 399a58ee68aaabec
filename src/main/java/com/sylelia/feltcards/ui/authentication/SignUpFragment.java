/*
 * Collects name, email, password and confirmation, checks them locally, and registers the account
 * through AuthService. On success it records the user in Crashlytics and Amplitude, saves the
 * email and password as a Credential, stores it in AppSettings and finishes the host activity.
 * Failures are shown as an error message on the host activity.
 */
package com.sylelia.feltcards.ui.authentication;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.crashlytics.android.Crashlytics;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.ui.fragment.BaseFragment;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SignUpFragment extends BaseFragment {
    private EditText etName, etEmail, etPassword, etConfirmPassword;

    /**
     * The sign-up button and the keyboard action on the confirm field both run doSignUp.
     */
    private View.OnClickListener signUpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doSignUp();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        this.etName = view.findViewById(R.id.etUsername);
        this.etEmail = view.findViewById(R.id.etEmail);
        this.etPassword = view.findViewById(R.id.etPassword);
        this.etConfirmPassword = view.findViewById(R.id.etConfirmPassword);

        View btnSignUp = view.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(signUpButtonClickListener);

        etConfirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Either a hardware Enter key or the keyboard's Done action submits; returning false
            // lets the default handling of the action still run.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                doSignUp();
            }
            return false;
        });

        return view;
    }

    private void doSignUp() {
        final String name = etName.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        // The password and its confirmation are trimmed like the other fields, so leading and
        // trailing spaces are never part of them.
        final String password = etPassword.getText().toString().trim();
        final String confirmPassword = etConfirmPassword.getText().toString().trim();
        // Every check runs, even after one fails, so all field errors are shown at once; submit
        // stays true only if none failed.
        boolean submit = true;

        if (Utils.isEmpty(name)) {
            etName.setError(getActivity().getResources().getString(R.string.sign_up_username_required));
            submit = false;
        }

        if (Utils.isEmpty(email)) {
            etEmail.setError(getActivity().getResources().getString(R.string.sign_up_email_required));
            submit = false;
        } else if (!Utils.isValidEmail(email)) {
            etEmail.setError(getActivity().getResources().getString(R.string.sign_up_email_invalid));
            submit = false;
        }

        // Password checks are ordered: empty, then shorter than 6 characters, and only then the
        // match; e.g. "abc" with confirmation "xyz" shows only the length error.
        if (Utils.isEmpty(password)) {
            etPassword.setError(getActivity().getResources().getString(R.string.sign_up_password_required));
            submit = false;
        } else if (password.length() < 6) {
            etPassword.setError(getActivity().getResources().getString(R.string.sign_up_password_minimum_length));
            submit = false;
        } else {
            if (!password.equals(confirmPassword)) {
                etConfirmPassword.setError(getActivity().getResources().getString(R.string.sign_up_password_mis_match));
                submit = false;
            }
        }

        if (submit) {
            // Reached only when every field passed; the keyboard is hidden before the network
            // call.
            getBaseActivity().hideKeyboard();

            AuthService.register(this.getBaseActivity(), name, email, password, new ApiCallback<Account>() {
                @Override
                public void failure(Throwable error) {
                    if (getBaseActivity() == null) {
                        return;
                    }
                    // Shows the exception's message text, with 0 passed as the second argument.
                    getBaseActivity().showError(error.getMessage(), 0);
                }

                @Override
                public void success(Account response) {
                    Crashlytics.setUserIdentifier(response.id);
                    Identify identify = new Identify();
                    identify.set("id", response.id);
                    identify.set("email", response.email);
                    Amplitude.getInstance().identify(identify);
                    Amplitude.getInstance().logEvent("Account Created");
                    // Builds the credential from the email and password as they were entered, not
                    // from the account the server returned.
                    final Credential credential = new Credential.Builder(email)
                            .setPassword(password)
                            .build();
                    // Runs whether or not the save worked: the credential is kept in AppSettings
                    // either way and any save error is passed on to finishOkAfterCredentialSave.
                    Credentials.getClient(getBaseActivity()).save(credential).addOnCompleteListener(getBaseActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            AppSettings.saveCredential(credential);
                            getBaseActivity().finishOkAfterCredentialSave(task.getException());
                        }
                    });
                }
            });
        }
    }
}
