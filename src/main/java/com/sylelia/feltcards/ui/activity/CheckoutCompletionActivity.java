/*
 * Shows the order-complete screen with three features: a button that returns to the home or main
 * screen, a team message whose "Email Us!" phrase opens a prefilled email chooser, and a rating
 * prompt on the first order that opens the app's store page. onCreate sets up all three.
 * makeRateIntent builds the store intent for both the market scheme and the web fallback. The two
 * animation overrides pick this screen's transitions.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.UserAgent;
import com.sylelia.feltcards.util.Utils;

public class CheckoutCompletionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout_completion);

        findViewById(R.id.createNewOrder).setOnClickListener(view -> {
            // The destination depends on whether any accordion panels are active: HomeActivity
            // when the count is above zero, otherwise MainActivity.
            Intent intent = new Intent(CheckoutCompletionActivity.this, AccordionPanel.getActivePanelsCount() > 0 ? HomeActivity.class : MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an instance of the target already in the back stack
            // and removes the activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // Finishing also drops this screen, so Back from the destination does not return to
            // the confirmation.
            finish();
        });

        TextView tvTeamText = findViewById(R.id.tvTeamText);

        // Turn "Email Us!" into a link
        String string_content = getResources().getString(R.string.checkout_felt_team_text);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.checkout_felt_team_text));

        // The link covers only the first occurrence of this exact English phrase, so the string
        // resource must contain it verbatim; the span is placed at that offset.
        int startIndexOfLink = string_content.indexOf("Email Us!");
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {

                String sendToStr = getResources().getString(R.string.checkout_email_to_text);
                String subject = getResources().getString(R.string.checkout_email_subject_text);


                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("text/plain");

                // EXTRA_EMAIL takes an array of addresses; here it holds the single address from
                // resources.
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{sendToStr});
                Email.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The body starts with blank lines so the user can type above the account id and
                // app version appended below them.
                Email.putExtra(Intent.EXTRA_TEXT, "\n \nFelt Universal for Android, Account: " + Account.getAccount().id + ", App Version: " + UserAgent.getInstance().appVersion);
                // A chooser lets the user pick any app that accepts a text/plain ACTION_SEND.
                startActivity(Intent.createChooser(Email, "Send mail..."));
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                // Calling super first keeps the default link styling, and the underline and red
                // color then override it.
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(CheckoutCompletionActivity.this, R.color.redColor));
            }
        };

        String emailString = "Email Us!";
        int lengthOfEmailString = emailString.length();
        spanString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + lengthOfEmailString, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTeamText.setText(spanString);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan; the
        // transparent highlight below hides the selection color that would otherwise flash on tap.
        tvTeamText.setMovementMethod(LinkMovementMethod.getInstance());
        tvTeamText.setHighlightColor(Color.TRANSPARENT);

        // The rating prompt appears only when the stored order count is exactly 1.
        if (AppSettings.getOrderCount() == 1) {
            AppDialogs.showRating(CheckoutCompletionActivity.this, new Callback<Boolean>() {
                @Override
                public void call(Boolean value) {
                    if (Boolean.TRUE.equals(value)) {
                        try {
                            // The market: URI opens the Play Store app; if no activity handles it,
                            // startActivity throws ActivityNotFoundException and the same page is
                            // opened through the https URL instead.
                            Intent mRateIntent = makeRateIntent("market://details?id=");
                            startActivity(mRateIntent);
                        } catch (ActivityNotFoundException e) {
                            Intent mRateIntent = makeRateIntent("https://play.google.com/store/apps/details?id=");
                            startActivity(mRateIntent);
                        }
                    }
                }
            });
        }
    }

    private Intent makeRateIntent(String uri) {
        Uri mRateUri = Uri.parse(uri + getPackageName());
        Intent mRateIntent = new Intent(Intent.ACTION_VIEW, mRateUri);

        // appFlags collects the version-dependent flag; NO_HISTORY keeps the store page out of the
        // back stack once left, and MULTIPLE_TASK lets a new task start even if one already
        // exists.
        int appFlags = 0;

        // On Lollipop and later the store page opens as a separate document task; older versions
        // get the flag that clears it when the task is reset.
        if (Utils.hasLollipop()) {
            appFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            appFlags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }

        //Sets the mRateIntent flags
        mRateIntent.addFlags(appFlags
                | Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return mRateIntent;
    }

    /**
     * Entering slides this screen in from the right while the previous one slides out to the left.
     */
    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

    }

    /**
     * Leaving slides this screen out to the top with no animation for the screen underneath.
     */
    @Override
    protected void endAnimation() {
        animation(R.anim.nothing, R.anim.slide_out_to_top);
    }
}
