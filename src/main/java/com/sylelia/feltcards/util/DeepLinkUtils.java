/*
 * Maps a page name to a screen and starts it from the given activity, carrying deep-link arguments
 * as intent extras. checkDeepLink dispatches on the lowercased page to the public open methods,
 * which take only the activity and can be called on their own. Arguments come from an untyped map
 * through value, which turns any present value into its string form. For example, an Integer
 * categoryId 12 arrives as the string "12", and a missing key or a null map gives a null extra.
 */
package com.sylelia.feltcards.util;

import android.app.Activity;
import android.content.Intent;

import com.sylelia.feltcards.ui.activity.AppTourActivity;
import com.sylelia.feltcards.ui.activity.CreditsActivity;
import com.sylelia.feltcards.ui.activity.MyFeltActivity;
import com.sylelia.feltcards.ui.activity.PricingActivity;
import com.sylelia.feltcards.ui.activity.SubscribeActivity;
import com.sylelia.feltcards.ui.activity.WebViewActivity;
import com.sylelia.feltcards.ui.addresses.AddressBookActivity;
import com.sylelia.feltcards.ui.cards.CardSelectionActivity;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;

import java.util.Locale;
import java.util.Map;

/**
 * Opens the screen an advertisement, a card type or a menu entry points at. Advertisements name
 * the screen in deep_link_info "page"; the other keys of deep_link_info carry its arguments.
 */
public class DeepLinkUtils {

    /**
     * Page that openFAQ loads in the web view screen.
     */
    private static final String FAQ_URL = "http://www.cardshop.example/faqs/";

    /**
     * Unknown pages do nothing. The page name is matched ignoring case.
     */
    public static void checkDeepLink(Activity activity, String page, Map deepLinkInfo) {
        // A null page matches no screen, and returning here keeps toLowerCase from being called on
        // null.
        if (page == null) {
            return;
        }
        // Locale.ROOT makes the lowercasing independent of the device language, so "CREDITS"
        // becomes "credits" under any locale.
        switch (page.toLowerCase(Locale.ROOT)) {
            case "card_type":
                activity.startActivity(new Intent(activity, CardTypeActivity.class));
                break;
            case "greeting_card":
                // Greeting cards get only the category extra. No TYPE or PHOTO_STYLE is set,
                // unlike the photo cases. {"categoryId": 5} gives CATEGORY "5".
                Intent intent = new Intent(activity, CardSelectionActivity.class);
                intent.putExtra(CardSelectionActivity.CATEGORY, value(deepLinkInfo, "categoryId"));
                activity.startActivity(intent);
                break;
            case "photo_card":
            // Both photo page names open the same frame selection with type 2. The page name
            // itself is not passed on.
            case "full_photo_card":
                openPhotoFrameCategory(activity, 2, deepLinkInfo);
                break;
            case "credits":
                openCredits(activity);
                break;
            case "subscription":
                openSubscription(activity);
                break;
            case "pricing":
                openPricing(activity);
                break;
            case "take_tour":
                openTakeTour(activity);
                break;
            case "account":
                openAccountSettings(activity);
                break;
            case "address_book":
                AddressBookActivity.open(activity);
                break;
            case "faq":
                openFAQ(activity);
                break;
        }
    }

    /**
     * Opens the card selection on the photo frames of deep_link_info "categoryId". Its "style"
     * limits the frames to that style; without one only frames that have no style are listed.
     */
    public static void openPhotoFrameCategory(Activity activity, int type, Map deepLinkInfo) {
        // Both string extras may be null. With no "style" key, PHOTO_STYLE is put as a null
        // String.
        Intent intent = new Intent(activity, CardSelectionActivity.class);
        intent.putExtra(CardSelectionActivity.TYPE, type);
        intent.putExtra(CardSelectionActivity.CATEGORY, value(deepLinkInfo, "categoryId"));
        intent.putExtra(CardSelectionActivity.PHOTO_STYLE, value(deepLinkInfo, "style"));
        activity.startActivity(intent);
    }

    public static void openTakeTour(Activity activity) {
        activity.startActivity(new Intent(activity, AppTourActivity.class));
    }

    public static void openCredits(Activity activity) {
        activity.startActivity(new Intent(activity, CreditsActivity.class));
    }

    public static void openSubscription(Activity activity) {
        activity.startActivity(new Intent(activity, SubscribeActivity.class));
    }

    public static void openPricing(Activity activity) {
        activity.startActivity(new Intent(activity, PricingActivity.class));
    }

    public static void openAccountSettings(Activity activity) {
        activity.startActivity(new Intent(activity, MyFeltActivity.class));
    }

    public static void openFAQ(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("URL", FAQ_URL);
        intent.putExtra(WebViewActivity.HEADING, "FAQs");
        activity.startActivity(intent);
    }

    /**
     * A null map and a missing key both give null, and any other value gives its toString. The raw
     * Map is looked up with the given String key.
     */
    private static String value(Map deepLinkInfo, String key) {
        Object value = deepLinkInfo != null ? deepLinkInfo.get(key) : null;
        return value != null ? value.toString() : null;
    }
}
