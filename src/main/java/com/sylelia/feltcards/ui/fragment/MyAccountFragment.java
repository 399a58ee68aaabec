/*
 * Account settings screen: it shows the current email, lets the user change it, cancels a
 * subscription, and emails a copy of the local database for diagnostics. The account is read once
 * from local storage when the view is built. The email line and the subscription section are later
 * redrawn from the account the service returns or from a fresh local read. Server calls go through
 * performAction with an action name, the account id and a JSON body. The subscription text depends
 * on whether the subscription is cancelled, whether it is still valid, and whether it grants card
 * credits or a card discount.
 */
package com.sylelia.feltcards.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.UserSubscription;
import com.sylelia.feltcards.ui.common.PermissionsCallback;
import com.sylelia.feltcards.ui.common.PermissionsRequest;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

import org.joda.time.DateTime;

import timber.log.Timber;

public class MyAccountFragment extends BaseFragment {

    private View btnSendDiagnostics;
    /**
     * Set by reload(). It is a field so the change-email callback can update it after the view is
     * built.
     */
    private TextView currentEmail;
    private TextView textVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        currentEmail = view.findViewById(R.id.tvCurrentEmail);
        textVersion = view.findViewById(R.id.textVersion);

        // Read once here. Both click handlers capture this instance, so its id is the one sent to
        // the server even after the screen reloads.
        final Account account = Account.getAccount();
        reload(account);

        // Hides the whole bottom section when the account has no subscription.
        checkSubscription(account, view);

        final EditText emailEditText = view.findViewById(R.id.etEmail);
        final EditText confirmEmailEditText = view.findViewById(R.id.etConfirmEmail);

        Button btnUpdateSettings = view.findViewById(R.id.btnUpdateSetting);

        view.findViewById(R.id.btnCancelSubscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().showConfirmation("Are you sure to cancel the subscription?", new Callback<Boolean>() {
                    @Override
                    public void call(Boolean isOk) {
                        // Nothing is sent unless the user confirms.
                        if(isOk) {
                            JSONObject jsonObject = new JSONObject();
                            // The JSON body is empty, so the action name alone carries the
                            // request.
                            Services.getAccountService().performAction(getBaseActivity(), null, "cancel-subscription", account.id, jsonObject, true, new ApiCallback<Account>() {
                                @Override
                                public void success(Account model) {
                                    super.success(model);
                                }

                                @Override
                                public void complete() {
                                    super.complete();
                                    // Redrawn in complete() from Account.getAccount() rather than
                                    // from the model passed to success. Once the stored account
                                    // has cancelledAt set, the cancel button is disabled.
                                    checkSubscription(Account.getAccount(), view);
                                }
                            });
                        }
                    }
                });
            }
        });

        btnUpdateSettings.setOnClickListener(v -> {
            String email = emailEditText.getText().toString().trim();
            String confirmEmail = confirmEmailEditText.getText().toString().trim();

            // Every check runs before the result is used, so each invalid field shows its own
            // error on the same tap.
            boolean isValid = true;
            if (Utils.isEmpty(email)) {
                emailEditText.setError(getActivity().getResources().getString(R.string.account_email_error));
                isValid = false;
            } else {
                // Only checked when the field is not empty, so an empty field gets the "required"
                // message instead of the "invalid" one.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEditText.setError(getActivity().getResources().getString(R.string.sign_up_email_invalid));
                    isValid = false;
                }
            }

            if (Utils.isEmpty(confirmEmail)) {
                confirmEmailEditText.setError(getActivity().getResources().getString(R.string.account_empty_confirm_email_error));
                isValid = false;
            } else if (!email.equals(confirmEmail)) {
                confirmEmailEditText.setError(getActivity().getResources().getString(R.string.account_confirm_email_error));
                isValid = false;
            }

            if (isValid) {
                getBaseActivity().hideKeyboard();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", email);

                // On success both fields are cleared and the email line shows the returned
                // account's email. On failure the exception message is shown.
                Services.getAccountService().performAction(getBaseActivity(), null, "change-email", account.id, jsonObject, true, new ApiCallback<Account>() {
                    @Override
                    public void success(Account model) {
                        confirmEmailEditText.setText("");
                        emailEditText.setText("");
                        reload(model);
                    }

                    @Override
                    public void failure(Throwable throwable) {
                        getBaseActivity().showMessage(throwable.getMessage());
                    }
                });
            }
        });

        btnSendDiagnostics = view.findViewById(R.id.btnSendDiagnostics);
        btnSendDiagnostics.setOnClickListener(v -> {
            // The backup runs only if the first requested permission, write access to external
            // storage, is granted. results[0] holds that permission's result.
            PermissionsRequest.request(getBaseActivity(), R.string.permissions_file_storage,
                    true,
                    new PermissionsCallback() {
                        @Override
                        public void onResult(Boolean... results) {
                            if(results[0]) {
                                backupDatabase();
                            }
                        }
                    }, "android.permission.WRITE_EXTERNAL_STORAGE");

        });

        // The version text is a fixed literal, the same one placed in the diagnostics email body.
        textVersion.setText(String.format("Version: %s (%s)", "2.2.65", 22065000));

        return view;
    }

    /**
     * Copies the app's database file into the cache under a name built from the package name and
     * the current time in milliseconds. It then opens a mail chooser addressed to the support
     * address with that file attached. Any exception is only logged, so on failure the user sees
     * neither a chooser nor a message.
     */
    final void backupDatabase() {

        try {
            // The copy goes to the app's private cache, which the file provider shares
            File cache = MainApplication.getContext().getCacheDir();
            FileChannel sourceChannel;
            FileChannel destinationChannel;

                String packageName = MainApplication.getContext().getApplicationInfo().packageName;
                // The millisecond timestamp gives each copy a distinct name, so earlier copies are
                // not overwritten.
                String newDbName = String.format("debug_%s_%s.db", packageName, String.valueOf(new Date().getTime()));
                File currentDB = MainApplication.getContext().getDatabasePath("felt-cards.db");
                File newDB = new File(cache, newDbName);

                if (currentDB.exists()) {
                    sourceChannel = new FileInputStream(currentDB).getChannel();
                    try {
                        destinationChannel = new FileOutputStream(newDB).getChannel();
                        try {
                            // Copies the whole file in one call, from position 0 through
                            // sourceChannel.size() bytes.
                            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                        } finally {
                            // The nested finally blocks close the destination before the source,
                            // and each channel is closed even if the transfer throws.
                            destinationChannel.close();
                        }
                    } finally {
                        sourceChannel.close();
                    }
                }

            // The receiving mail app cannot open a path in this app's cache, so it gets a content
            // URI from the provider. FLAG_GRANT_READ_URI_PERMISSION below grants it temporary read
            // access.
            Uri path = FileProvider.getUriForFile(MainApplication.getContext(), getString(R.string.file_provider_authorities), newDB);

            String supportEmail = getResources().getString(R.string.subscribig_felt_email);
            String appVersionName = String.format("Version: %s (%s)", "2.2.65", 22065000);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
            i.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics Information");
            i.putExtra(Intent.EXTRA_TEXT, appVersionName);
            i.putExtra(Intent.EXTRA_STREAM, path);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Send mail..."));


        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * A null account leaves the previous text in place.
     */
    public void reload(Account account) {
        if (account != null) {
            currentEmail.setText("Current email address: " + account.email);
        }
    }

    /**
     * Fills the subscription message and sets the cancel button from the account's subscription.
     * With no account or no subscription, it hides the bottom section instead.
     */
    private void checkSubscription(Account account, View view) {
        TextView tvSubscriptionThankYou = view.findViewById(R.id.tvSubscriptionoThankyou);

        UserSubscription currentUserSubscription = account == null ? null : account.userSubscription;
        if (currentUserSubscription != null) {
            // For a cancelled subscription: while validUntil is still in the future, the message
            // says which benefits remain until that date. Once the date has passed, a fixed
            // message is shown.
            if (currentUserSubscription.cancelledAt != null) {
                String message = "";

                // new DateTime() is the current instant, so the benefits text switches to the
                // fixed message at the exact moment validUntil passes.
                if(currentUserSubscription.validUntil.isAfter(new DateTime())) {
                    // Credits are checked before the discount. Example: freeCards 3 with
                    // cardDiscount 0 gives the credits-only text. freeCards 0 with cardDiscount 0
                    // leaves the message empty.
                    if (currentUserSubscription.subscription.freeCards != null && currentUserSubscription.subscription.freeCards > 0) {
                        if (currentUserSubscription.subscription.cardDiscount != null && currentUserSubscription.subscription.cardDiscount > 0) {
                            message = String.format("Your subscription has been cancelled. Your card discount and remaining card credits are available until %s", DateUtils.formatDateTime(currentUserSubscription.validUntil, "MM/dd/yyyy"));
                        } else {
                            message = String.format("Your subscription has been cancelled. Your remaining card credits are available until %s", DateUtils.formatDateTime(currentUserSubscription.validUntil, "MM/dd/yyyy"));
                        }
                    } else {
                        if (currentUserSubscription.subscription.cardDiscount != null && currentUserSubscription.subscription.cardDiscount > 0) {
                            message = String.format("our subscription has been cancelled. Your card discount will be available until %s", DateUtils.formatDateTime(currentUserSubscription.validUntil, "MM/dd/yyyy"));
                        }
                    }
                } else {
                    message = "Your subscription has been cancelled. Turn It On.";
                }

                tvSubscriptionThankYou.setText(message);

            } else {
                // For an active subscription, credits take precedence. A plan with both credits
                // and a discount shows the credit renewal text. A plan with neither leaves the
                // template, and so the view, empty.
                String messageTemplate = "";
                if (currentUserSubscription.subscription.freeCards != null && currentUserSubscription.subscription.freeCards > 0) {
                    messageTemplate = String.format("Thank you for subscribing to Felt!\nYour card credits renew on %s.\nIf you need anything, please email us: hi@cards.example", DateUtils.formatDateTime(currentUserSubscription.validUntil, "MM/dd/yyyy"));
                } else {
                    if (currentUserSubscription.subscription.cardDiscount != null && currentUserSubscription.subscription.cardDiscount > 0) {
                        messageTemplate = String.format("Thank you for subscribing to Felt!\nour subscription will renew on %s.\nIf you need anything, please email us: hi@cards.example", DateUtils.formatDateTime(currentUserSubscription.validUntil, "MM/dd/yyyy"));
                    }
                }
                SpannableString emailText = new SpannableString(messageTemplate);
                // Only the support address inside the text becomes clickable. indexOf returns -1
                // for an empty template, so no span is added in that case.
                int emailStart = messageTemplate.indexOf("hi@cards.example");
                if (emailStart >= 0) {
                    emailText.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            // A tap opens a mail chooser with a plain-text message to the support
                            // address and subject taken from string resources.
                            String supportEmail = getResources().getString(R.string.subscribig_felt_email);
                            String supportSubject = getResources().getString(R.string.checkout_email_subject_text);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                            i.putExtra(Intent.EXTRA_SUBJECT, supportSubject);
                            i.putExtra(Intent.EXTRA_TEXT, "Text");
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Drawn as an underlined, red link so it stands out from the rest of
                            // the message.
                            ds.setUnderlineText(true);
                            ds.setColor(ContextCompat.getColor(getContext(), R.color.redColor));
                        }
                    }, emailStart, emailStart + "hi@cards.example".length(), 33);
                }

                tvSubscriptionThankYou.setText(emailText);
                // The ClickableSpan only receives taps when LinkMovementMethod is set.
                tvSubscriptionThankYou.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Checked apart from the message branches, so the button is disabled for every
            // cancelled subscription, whether or not its date has passed.
            if (currentUserSubscription.cancelledAt != null) {
                Button btnCancelSubscription = view.findViewById(R.id.btnCancelSubscription);
                btnCancelSubscription.setText("Subscription Cancelled");
                btnCancelSubscription.setEnabled(false);
            }
        } else {
            // With no subscription, the whole section is hidden, including the cancel button.
            view.findViewById(R.id.rlbottomHalf).setVisibility(View.GONE);
        }
    }
}
