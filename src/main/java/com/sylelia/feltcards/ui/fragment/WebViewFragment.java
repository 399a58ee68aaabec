/*
 * Loads the page named by the URL argument into a WebView with JavaScript enabled. A tinted
 * progress bar replaces the page while it loads, and the page scrolls to its top once its content
 * is visible. A missing or empty URL finishes the fragment instead.
 */
package com.sylelia.feltcards.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.util.Utils;

public class WebViewFragment extends BaseFragment {

    public static final String URL = "URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        final ProgressBar progressBar = rootView.findViewById(R.id.webProgressBar);
        // The progress bar's spinner is tinted by multiplying its drawable with the configured
        // color.
        int colorValue = ContextCompat.getColor(getActivity(), R.color.webViewProgressBarColor);
        progressBar.getIndeterminateDrawable().setColorFilter(colorValue, PorterDuff.Mode.MULTIPLY);

        String url = getArguments().getString(URL);

        if (Utils.isNotEmpty(url)) {

            final WebView webView = rootView.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // With this client set, links load inside the WebView, and each navigation hides the
            // page behind the progress bar until it finishes.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    progressBar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // Each newly visible page starts at its top instead of keeping the earlier
                    // scroll position.
                    view.scrollTo(0, 0);
                }
            });

            // The hardware layer is set only when Utils.hasKitKat() reports true.
            if (Utils.hasKitKat()) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            Log.d("Loading Page", url);

            webView.loadUrl(url);

        } else {
            finish();
        }

        return rootView;
    }
}
