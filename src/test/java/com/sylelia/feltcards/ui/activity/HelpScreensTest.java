/*
 * Checks two help flows started from the main screen: the app tour's five pages with its arrow and
 * get-started buttons, and the web view screen. The web view loads the FAQ page, and for a tel: or
 * mailto: address it hands off to a system intent instead and finishes. Each screen is built from
 * the intent the main activity started, or from a hand-made intent with a "URL" extra.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    @Test
    public void appTourPagesThroughToGetStarted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.take_tour).performClick();
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = tour.findViewById(R.id.slidingPager);

        // Five pages, so the last index is 4.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.btn_arrow).getVisibility());
        tour.findViewById(R.id.btn_arrow).performClick();
        // The arrow moves the pager to page 1 and then hides.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, tour.findViewById(R.id.btn_arrow).getVisibility());
        // Jumping straight to the last page is enough for the get-started button to show.
        pager.setCurrentItem(4);
        assertEquals(View.VISIBLE, tour.findViewById(R.id.btnGetStarted).getVisibility());
        tour.findViewById(R.id.btnGetStarted).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void faqOpensInTheWebViewAndCallOrMailLinksGoToTheSystem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvFaqs).performClick();
        WebViewActivity faq = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView webView = faq.findViewById(R.id.webView);
        // Robolectric's WebView records the URL it was asked to load and fetches nothing.
        assertEquals("http://www.cardshop.example/faqs/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // A tel: URL is not loaded: the screen starts ACTION_DIAL with the same URI and finishes.
        WebViewActivity call = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(main, WebViewActivity.class).putExtra("URL", "tel:5551234")).setup().get();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
        assertTrue(call.isFinishing());

        // For mailto: the address and the subject query parameter end up in EXTRA_EMAIL and
        // EXTRA_SUBJECT of a send intent wrapped in a chooser.
        WebViewActivity mail = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(main, WebViewActivity.class).putExtra("URL", "mailto:help@example.com?subject=Hi")).setup().get();
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.isFinishing());
    }
}
