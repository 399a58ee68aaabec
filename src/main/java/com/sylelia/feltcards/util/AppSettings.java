/*
 * Keeps the app's small persistent state (flags, counters, ids, tokens and codes) in one private
 * SharedPreferences file, read and written through static accessors. Every write uses apply(), so
 * the new value is visible in memory at once and reaches disk asynchronously. Long ids are stored
 * with 0 meaning unset, and their getters turn 0 back into null. Some keys depend on other stored
 * values: the recently added cart item key includes the stored account id, and clearing the cart
 * item id also clears the accordion id. updateAppSettings moves the accordion id to its current
 * key and records the account id from the logged-in account.
 */
package com.sylelia.feltcards.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.google.android.gms.auth.api.credentials.Credential;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class AppSettings {

    private static final String SMART_LOCK_ACTIVATED = "SMART_LOCK_ACTIVATED";

    private static final String GIFT_CARD_TIP_SHOWN = "GIFT_CARD_TIP_SHOWN";

    private static final String WRITING_INTRO_VIDEO_SHOWN = "WRITING_INTRO_VIDEO_SHOWN";

    /**
     * Boolean flags default to false until a setter has written them.
     */
    public static boolean getWritingIntroVideoShown() {
        return preferences.getBoolean(WRITING_INTRO_VIDEO_SHOWN, false);
    }

    public static void setWritingIntroVideoShown(boolean value) {
        preferences.edit().putBoolean(WRITING_INTRO_VIDEO_SHOWN, value).apply();
    }

    public static boolean getGiftCardTipShown() {
        return preferences.getBoolean(GIFT_CARD_TIP_SHOWN, false);
    }

    public static void setGiftCardTipShown(boolean value) {
        preferences.edit().putBoolean(GIFT_CARD_TIP_SHOWN, value).apply();
    }

    /**
     * Created when the class is first loaded, so the application context must already be available
     * at that point.
     */
    private static SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("feltPreferences", Context.MODE_PRIVATE);

    private static final String PERMISSION_KEY = "PERMISSION_ASKED";

    /**
     * The key is the permission string followed by the suffix, so each permission gets its own
     * flag; for example "android.permission.CAMERA" maps to
     * "android.permission.CAMERAPERMISSION_ASKED".
     */
    public static boolean isPermissionAsked(String permission) {
        return preferences.getBoolean(permission + PERMISSION_KEY, false);
    }

    /**
     * Only ever stores true, and nothing in this class clears these flags.
     */
    public static void setPermissionAsked(String permission) {
        preferences.edit().putBoolean(permission + PERMISSION_KEY, true).apply();
    }

    private static final String AUTH_TOKEN = "AUTH_TOKEN";

    public static String getAuthToken() {
        return preferences.getString(AUTH_TOKEN, null);
    }

    public static void setAuthToken(String value) {
        preferences.edit().putString(AUTH_TOKEN, value).apply();
    }

    public static void removeAuthToken() {
        preferences.edit().remove(AUTH_TOKEN).apply();
    }

    private static final String ACTIVE_CART_ITEM_ID = "ACTIVE_CART_ITEM_ID";

    /**
     * A stored 0 and a missing key both return null, so an id of 0 cannot be told apart from no
     * id.
     */
    public static Long getCartItemId() {
        long value = preferences.getLong(ACTIVE_CART_ITEM_ID, 0);
        return value == 0 ? null : value;
    }

    /**
     * The Long is unboxed by putLong, so a null value throws NullPointerException;
     * removeCartItemId is the way to clear it.
     */
    public static void setCartItemId(Long value) {
        preferences.edit().putLong(ACTIVE_CART_ITEM_ID, value).apply();
    }

    /**
     * Clears the accordion id first, so an accordion id never outlives the cart item it belongs
     * to.
     */
    public static void removeCartItemId() {
        removeAccordionId();
        preferences.edit().remove(ACTIVE_CART_ITEM_ID).apply();
    }

    /**
     * updateAppSettings copies any value found under the unsuffixed key into this key and then
     * deletes the unsuffixed key.
     */
    private static final String ACTIVE_ACCORDION_ID = "ACTIVE_ACCORDION_ID_V2";

    public static Long getAccordionId() {
        long value = preferences.getLong(ACTIVE_ACCORDION_ID, 0);
        return value == 0 ? null : value;
    }

    public static void setAccordionId(Long value) {
        preferences.edit().putLong(ACTIVE_ACCORDION_ID, value).apply();
    }

    public static void removeAccordionId() {
        preferences.edit().remove(ACTIVE_ACCORDION_ID).apply();
    }

    private static final String ACTIVE_ENVELOPE_ID = "ACTIVE_ENVELOPE_ID";

    public static Long getEnvelopeId() {
        long value = preferences.getLong(ACTIVE_ENVELOPE_ID, 0);
        return value == 0 ? null : value;
    }

    public static void setEnvelopeId(Long value) {
        preferences.edit().putLong(ACTIVE_ENVELOPE_ID, value).apply();
    }

    private static final String ADD_CARD_GIF = "ADD_CARD_GIF";

    public static void setAddCardGifShown(boolean value) {
        preferences.edit().putBoolean(ADD_CARD_GIF, value).apply();
    }

    public static boolean isAddCardGifShown() {
        return preferences.getBoolean(ADD_CARD_GIF, false);
    }

    private static final String CARD_SWIPE_COUNTER = "Card_SWIPE_COUNTER";

    /**
     * Each call adds one to the stored count, starting from 0 when nothing is stored.
     */
    public static void setSwipeCounter() {
        int curr = preferences.getInt(CARD_SWIPE_COUNTER, 0);
        curr++;
        preferences.edit().putInt(CARD_SWIPE_COUNTER, curr).apply();
    }

    public static int getSwipeCounter() {
        return preferences.getInt(CARD_SWIPE_COUNTER, 0);
    }

    /**
     * Resets by writing 0 rather than removing the key; getSwipeCounter reads both cases as 0.
     */
    public static void removeSwipeCounter() {
        preferences.edit().putInt(CARD_SWIPE_COUNTER, 0).apply();
    }

    private static final String ORDER_SUBMITION_COUNTER = "ORDER_SUBMITION_COUNTER";

    public static void addOrderCount() {
        int cur = preferences.getInt(ORDER_SUBMITION_COUNTER, 0);
        cur++;
        preferences.edit().putInt(ORDER_SUBMITION_COUNTER, cur).apply();
    }

    public static int getOrderCount() {
        return preferences.getInt(ORDER_SUBMITION_COUNTER, 0);
    }

    private static final String GREETING_CARDS_LOADED = "GREETING_CARDS_LOADED";

    public static void setGreetingCardsLoaded(boolean value) {
        preferences.edit().putBoolean(GREETING_CARDS_LOADED, value).apply();
    }

    public static boolean isGreetingCardsLoaded() {
        return preferences.getBoolean(GREETING_CARDS_LOADED, false);
    }

    private static final String PHOTO_CARDS_LOADED = "PHOTO_CARDS_LOADED";

    public static void setPhotoCardsLoaded(boolean value) {
        preferences.edit().putBoolean(PHOTO_CARDS_LOADED, value).apply();
    }

    public static boolean isPhotoCardsLoaded() {
        return preferences.getBoolean(PHOTO_CARDS_LOADED, false);
    }

    private static final String RECENT_PHOTOS_LIST = "RECENT_PHOTOS_LIST";

    /**
     * Photos are kept as one string joined with ",,". When nothing is stored, splitting the empty
     * default yields a one-element array holding an empty string, not an empty array.
     */
    public static String[] getRecentPhotos() {
        return preferences.getString(RECENT_PHOTOS_LIST, "").split(",,");
    }

    /**
     * Moves the URL to the front and drops any earlier copy, then keeps at most 10 entries. For
     * example, adding b to [a, b, c] gives [b, a, c], and an eleventh distinct URL pushes the
     * oldest one out.
     */
    public static void addRecentPhoto(String url) {
        List<String> list = new ArrayList<>(Arrays.asList(getRecentPhotos()));
        list.remove(url);
        list.add(0, url);
        List<String> sublist = list.size() > 10 ? list.subList(0, 10) : list;
        preferences.edit().putString(RECENT_PHOTOS_LIST, Utils.join(sublist, ",,")).apply();
    }

    private static final String RECENTLY_ADDED_CART_ITEM = "RECENTLY_ADDED_CART_ITEM";

    /**
     * Null is stored as 0, which getRecentlyAddedCartItem reads back as null.
     */
    public static void setRecentlyAddedCartItem(Long value) {
        if (value == null) {
            preferences.edit().putLong(getRecentlyAddedCartItemKey(), 0).apply();
        } else {
            preferences.edit().putLong(getRecentlyAddedCartItemKey(), value).apply();
        }
    }

    public static Long getRecentlyAddedCartItem() {
        long value = preferences.getLong(getRecentlyAddedCartItemKey(), 0);
        return value == 0 ? null : value;
    }

    /**
     * With stored account id 42 the key is "RECENTLY_ADDED_CART_ITEM_42", so each account keeps
     * its own value. With no account id, all callers share the plain key.
     */
    private static String getRecentlyAddedCartItemKey() {
        Long accountId = getAccountId();
        if (accountId != null) {
            return RECENTLY_ADDED_CART_ITEM + "_" + accountId;
        } else {
            return RECENTLY_ADDED_CART_ITEM;
        }
    }

    private static final String FIRST_TIME_DATA_FETCHED = "FIRST_TIME_DATA_FETCHED";

    public static void setFirstTimeDataFetched(boolean value) {
        preferences.edit().putBoolean(FIRST_TIME_DATA_FETCHED, value).apply();
    }

    public static boolean isFirstTimeDataFetched() {
        return preferences.getBoolean(FIRST_TIME_DATA_FETCHED, false);
    }

    private static final String SAVE_PROMO_CODE = "SAVE_PROMO_CODE";

    public static void setPromoCode(String value) {
        preferences.edit().putString(SAVE_PROMO_CODE, value).apply();
    }

    public static String getPromoCode() {
        return preferences.getString(SAVE_PROMO_CODE, null);
    }

    public static void removePromoCode() {
        preferences.edit().remove(SAVE_PROMO_CODE).apply();
    }

    private static final String SAVE_CAMPAIGN_ID = "SAVE_CAMPAIGN_ID";

    public static void setCampaignId(String value) {
        preferences.edit().putString(SAVE_CAMPAIGN_ID, value).apply();
    }

    public static String getCampaignId() {
        return preferences.getString(SAVE_CAMPAIGN_ID, null);
    }

    public static void removeCampaignId() {
        preferences.edit().remove(SAVE_CAMPAIGN_ID).apply();
    }

    private static final String LOGIN_ACCOUNT_ID = "LOGIN_ACCOUNT_ID";

    public static void setAccountId(Long value) {
        preferences.edit().putLong(LOGIN_ACCOUNT_ID, value).apply();
    }

    public static Long getAccountId() {
        // The boxed Long is unboxed for the comparison with 0, so the check compares values.
        Long value = preferences.getLong(LOGIN_ACCOUNT_ID, 0);
        return value == 0 ? null : value;
    }

    private static final String DESIGN_FETCH_TIME = "DESIGN_FETCH_TIME";

    public static void setDesignFetchTime(DateTime value) {
        // Stored as epoch milliseconds.
        preferences.edit().putLong(DESIGN_FETCH_TIME, value.getMillis()).apply();
    }

    public static DateTime getDesignFetchTime() {
        // -1 marks "never fetched" and becomes null; any other stored value is rebuilt as a
        // DateTime.
        Long fetchTime = preferences.getLong(DESIGN_FETCH_TIME, -1);
        return fetchTime != -1 ? new DateTime(fetchTime) : null;
    }

    public static void removeAccountId() {
        preferences.edit().remove(LOGIN_ACCOUNT_ID).apply();
    }

    public static void updateAppSettings() {
        /*Migrate app settings*/
        Long accordionId = preferences.getLong("ACTIVE_ACCORDION_ID", 0);
        // Runs only when the unsuffixed key holds a nonzero id. The id is saved as an online mail
        // order together with the active cart item before it is copied to the current key.
        if (accordionId != 0) {
            MailOrder mailOrder = new MailOrder();
            mailOrder.productEntity = Accordion.load(Accordion.class, accordionId);
            mailOrder.cartItem = CartItem.getActive();
            mailOrder.saveOnline();
            setAccordionId(accordionId);
            // The unsuffixed key is removed only after setAccordionId has written the value, so
            // the id is never lost. Removing it also keeps this block from running again on later
            // calls.
            preferences.edit().remove("ACTIVE_ACCORDION_ID").apply();
        }

        /* Get account_id on login*/
        if (getAccountId() == null) {
            // Runs only until an account id has been stored. After recording the id, the account's
            // login flag is set to false and saved, so later calls take the else branch.
            Account account = Account.getAccountByLogin();
            if (account != null) {
                Crashlytics.setUserIdentifier(account.id);
                setAccountId(account.getId());
                account.login = false;
                /*Reset login in account*/
                account.save();
            }
        } else {
            // With an id already stored, only the crash reporter's user identifier is set again
            // for this session.
            Account account = Account.getAccount();
            if (account != null)
                Crashlytics.setUserIdentifier(account.id);
        }
    }


    public static void activateSmartLock() {
        preferences.edit().putBoolean(SMART_LOCK_ACTIVATED, true).apply();
    }

    public static boolean isSmartLockActivated() {
        return preferences.getBoolean(SMART_LOCK_ACTIVATED, false);
    }

    private static final String INFO_ADVERTISEMENTS = "INFO_ADVERTISEMENTS";

    public static void saveAdvertisement(String iniID) {
        HashSet<String> set = new HashSet<>();
        // Copy the stored set: modifying the instance returned by getStringSet is not persisted
        if (preferences.contains(INFO_ADVERTISEMENTS))
            set = new HashSet<>(preferences.getStringSet(INFO_ADVERTISEMENTS, set));
        // A set holds no duplicates, so saving an id that is already stored leaves the set
        // unchanged.
        set.add(iniID);
        preferences.edit().putStringSet(INFO_ADVERTISEMENTS, set).apply();
    }

    public static boolean containsAdvertisement(String iniID) {
        HashSet<String> set = new HashSet<>();
        // Returns false for every id when no set has been stored yet.
        if (preferences.contains(INFO_ADVERTISEMENTS))
            set = (HashSet<String>) preferences.getStringSet(INFO_ADVERTISEMENTS, set);
        return set.contains(iniID);
    }

    public static void removeAdvertisement() {
        preferences.edit().remove(INFO_ADVERTISEMENTS).apply();
    }

    /** * Smartlock */

    public static void saveCredential(Credential credential) {
        // DO NOTHING
    }

    public static Credential getCredential() {
        return null;
    }

    public static void removeCredential() {
        // DO NOTHING
    }

    public static void resetSmartLock() {
        // DO NOTHING
    }
}
