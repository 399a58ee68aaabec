/*
 * Opens the address passed under the "URL" extra. Phone and email links go to the dialer or an
 * email app chooser, and the activity finishes at once; any other address is loaded in a
 * WebViewFragment inside this screen. The optional HEADING and CLOSE_COLOR extras shape the top
 * bar: with a heading the back bar shows it and the close button is hidden, otherwise the back bar
 * is hidden.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.fragment.WebViewFragment;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.TopBackBar;

public class WebViewActivity extends CloseableActivity {

    public static final String HEADING = "HEADING";
    public static final String CLOSE_COLOR = "CLOSE_COLOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extra is required, since startsWith is called on it with no null check.
        String url = intent.getStringExtra("URL");
        // The screen follows the device sensor for orientation, so it can rotate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (url.startsWith("tel:")) {
            initiateCall(url);
            finish();
        }
        else if (url.startsWith("mailto:")) {
            sendEmail(url);
            finish();
        }
        else {
            // CLOSE_COLOR is a color resource id defaulting to white, handed with the layout to
            // the two-argument setContentView.
            int closeColor = getIntent().getIntExtra(CLOSE_COLOR, R.color.white);
            setContentView(R.layout.activity_web_view, closeColor);

            // The fragment receives the address through its arguments under the same "URL" key.
            WebViewFragment webViewFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("URL", url);
            webViewFragment.setArguments(bundle);

            FragmentManager fm = getSupportFragmentManager();
            // A screen recreated after a rotation keeps the page it restored.
            if (fm.findFragmentById(R.id.flWebView) == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.flWebView, webViewFragment);
                ft.commit();
            }

            String heading = intent.getStringExtra(HEADING);

            TopBackBar topBackBar = findViewById(R.id.topBar);
            if (Utils.isNotEmpty(heading)) {
                topBackBar.setHeading(heading);
                // With a heading shown, the back bar provides the way out, so the inherited close
                // button is hidden.
                closeButton.setVisibility(View.GONE);
            }
            else {
                topBackBar.setVisibility(View.GONE);
            }
        }
    }

    private void sendEmail(String mailTo) {
        // MailTo splits the link into recipient, subject, cc and body, which are copied into a
        // plain-text send intent.
        MailTo mt = MailTo.parse(mailTo);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        // CC is added only when the link carries one.
        if (mt.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

        try {
            // The chooser lets the user pick an email app; ActivityNotFoundException is caught so
            // having no app to handle it does not crash the screen.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException anfe)
        {
        }
    }

    private void initiateCall(String url) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe)
        {
        }
    }
}
