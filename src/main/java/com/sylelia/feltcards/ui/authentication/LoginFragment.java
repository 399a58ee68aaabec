/*
 * Offers Facebook and Google sign-in plus links to the sign-in and sign-up screens of
 * LoginActivity. Each provider's token is sent to AuthService; on success the user id goes to
 * Crashlytics and Amplitude, and the host activity is finished with an OK result. The Facebook
 * callback is registered in onCreate, the Google client is built in onViewCreated, and
 * onActivityResult passes every result to the Facebook callback manager and handles Google's by
 * its request code. A Google login also saves a Credential before finishing.
 */
package com.sylelia.feltcards.ui.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.ui.fragment.BaseFragment;
import com.sylelia.feltcards.util.AppSettings;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import timber.log.Timber;

public class LoginFragment extends BaseFragment {

    /**
     * Created once per fragment in onCreate and fed every activity result, which is how Facebook
     * delivers the login outcome to the registered callback.
     */
    private CallbackManager callbackManager;

    private View loginLink;
    private Button buttonSignUp;
    private SignInButton buttonGoogleSignIn;
    private View buttonFacebookSignIn;

    /**
     * Built in onViewCreated, so it exists by the time the Google button can be tapped.
     */
    private GoogleSignInClient googleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String accessToken = loginResult.getAccessToken().getToken();
                // Exchanges the Facebook access token for an app account on the backend.
                AuthService.fbLogin(getBaseActivity(), accessToken, new ApiCallback<Account>() {
                    @Override
                    public void success(Account response) {
                        Crashlytics.setUserIdentifier(response.id);
                        String email = TextUtils.isEmpty(response.email) ? "facebook-" + response.id + "@users.example" : response.email;
                        Identify identify = new Identify();
                        identify.set("id", response.id);
                        identify.set("email", email);
                        Amplitude.getInstance().identify(identify);
                        Amplitude.getInstance().logEvent("User Login");
                        getBaseActivity().finishOk();
                    }

                    @Override
                    public void failure(Throwable e) {
                        // The fragment may be detached by the time the call returns, so a null
                        // activity means there is no screen left to show the error on.
                        if (getBaseActivity() == null) {
                            return;
                        }
                        getBaseActivity().showError(e);
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        buttonGoogleSignIn = view.findViewById(R.id.buttonGoogleSignIn);
        buttonFacebookSignIn = view.findViewById(R.id.buttonFacebookSignIn);
        buttonSignUp = view.findViewById(R.id.buttonSignUp);
        loginLink = view.findViewById(R.id.loginLink);

        // Captured once when the view is created; the click handlers null-check it, since
        // getActivity can return null.
        LoginActivity loginActivity = (LoginActivity) getActivity();


        buttonGoogleSignIn.setSize(SignInButton.SIZE_WIDE);
        buttonGoogleSignIn.setOnClickListener((v) -> {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            // The request code here must match the one checked in onActivityResult.
            startActivityForResult(signInIntent, 1011);
        });
        buttonFacebookSignIn.setOnClickListener((v) -> {
            // Only the email read permission is requested; the result comes back through
            // onActivityResult and callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
        });
        buttonSignUp.setOnClickListener((v -> {
            if (loginActivity != null) {
                loginActivity.showSignUp();
            }
        }));
        loginLink.setOnClickListener((v -> {
            if (loginActivity != null) {
                loginActivity.showSignIn();
            }
        }));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build();
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, not only Facebook ones; the callback manager handles only
        // results that are its own.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1011) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when the Google sign-in failed or was cancelled; that is caught
            // below and only logged, so the user stays on this screen.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();

            AuthService.googleLogin(getBaseActivity(), idToken, new ApiCallback<Account>() {
                @Override
                public void success(Account response) {
                    Crashlytics.setUserIdentifier(response.id);
                    // Reads the same completed task again; it already succeeded above, so this
                    // second call returns the account directly.
                    GoogleSignInAccount acct = completedTask.getResult();
                    final Credential credential = new Credential.Builder(acct.getEmail())
                            .setAccountType(IdentityProviders.GOOGLE)
                            .setName(acct.getDisplayName())
                            .setProfilePictureUri(acct.getPhotoUrl())
                            .build();
                    // The completion listener is tied to the activity's lifecycle and runs whether
                    // or not the save worked; the credential is stored in AppSettings either way,
                    // and any save error is passed to finishOkAfterCredentialSave.
                    Credentials.getClient(getBaseActivity()).save(credential).addOnCompleteListener(getBaseActivity(), task -> {
                        AppSettings.saveCredential(credential);
                        LoginFragment.this.getBaseActivity().finishOkAfterCredentialSave(task.getException());
                    });
                }

                @Override
                public void failure(Throwable e) {
                    if (getBaseActivity() == null) {
                        return;
                    }
                    getBaseActivity().showError(e);
                }
            });
        } catch (ApiException e) {
            Timber.e(e);
        }
    }
}
