/*
 * Keeps the app's small persistent settings in one private SharedPreferences file through static
 * getters and setters: text alignment per card type, whether each tool tip should show, the saved
 * palette colors, the last picked color and a one-time zoom popup flag. init must run once with a
 * Context before any other method, because every method reads the static preferences field, which
 * stays null until then. Each setter writes with apply, so the next getter sees the new value at
 * once while the disk write happens in the background. Card-type lookups route Front and Back to
 * one shared key and each address type to its own.
 */
package com.sylelia.writeview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.sylelia.writeview.models.CardType;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {

    /**
     * Shared by every method and set only by init, so a call made before init throws a
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Name of the preferences file, opened in private mode.
     */
    private static final String WRITE_VIEW_PREFERENCES = "WRITE_VIEW_PREFERENCES";

    /**
     * Front and Back share this one key, so changing the alignment on one card side changes it for
     * the other.
     */
    private static final String CARD_TEXT_H_ALIGNMENT = "card_text_h_alignment";
    private static final String RECIPIENT_TEXT_H_ALIGNMENT = "recipient_text_h_alignment";
    private static final String RETURN_TEXT_H_ALIGNMENT = "return_text_h_alignment";

    private static final String SHOW_ZOOM_IN = "show_zoom_tool_tip";
    private static final String SHOW_AUTO_MOVE = "show_auto_move_tool_tip";
    private static final String SHOW_MOVE = "show_move_tool_tip";
    private static final String SHOW_ERASER = "show_eraser_tool_tip";
    private static final String RETURN_TIP_SHOWN = "RETURN_TIP_SHOWN";
    private static final String RECIPINET_TIP_SHOWN = "RECIPINET_TIP_SHOWN";

    public static void init(Context context) {
        preferences = context.getSharedPreferences(WRITE_VIEW_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Gives -1 when nothing was stored; getTextAlignmentFor turns that into a default that depends
     * on the card side.
     */
    public static int getCardTextHAlignment() {
        return preferences.getInt(CARD_TEXT_H_ALIGNMENT, -1);
    }

    public static void setCardTextHAlignment(int alignment) {
        preferences.edit().putInt(CARD_TEXT_H_ALIGNMENT, alignment).apply();
    }

    /**
     * Defaults to 1 when unset, unlike the card key, which defaults to -1.
     */
    public static int getRecipientTextHAlignment() {
        return preferences.getInt(RECIPIENT_TEXT_H_ALIGNMENT, 1);
    }

    public static void setRecipientTextHAlignment(int alignment) {
        preferences.edit().putInt(RECIPIENT_TEXT_H_ALIGNMENT, alignment).apply();
    }

    public static int getReturnTextHAlignment() {
        return preferences.getInt(RETURN_TEXT_H_ALIGNMENT, 1);
    }

    public static void setReturnTextHAlignment(int alignment) {
        preferences.edit().putInt(RETURN_TEXT_H_ALIGNMENT, alignment).apply();
    }

    /**
     * Example: with nothing stored, Back gets 0 and Front gets 1; after setTextAlignmentFor(Front,
     * 2), both Front and Back return 2. Any type other than Front, Back or RecipientAddress, null
     * included, reads the return-address key.
     */
    public static int getTextAlignmentFor(CardType cardType) {
        if (cardType == CardType.Front || cardType == CardType.Back) {
            int mail_text_align = AppSettings.getCardTextHAlignment();
            // -1 means no alignment was stored yet
            if (mail_text_align == -1)
                mail_text_align = cardType == CardType.Back ? 0 : 1;
            return mail_text_align;
        } else if (cardType == CardType.RecipientAddress) {
            return AppSettings.getRecipientTextHAlignment();
        } else {
            return AppSettings.getReturnTextHAlignment();
        }
    }

    /**
     * Routes types the same way as getTextAlignmentFor, so the value written for a type is the one
     * read back for it.
     */
    public static void setTextAlignmentFor(CardType cardType, int alignment) {
        if (cardType == CardType.Front || cardType == CardType.Back) {
            setCardTextHAlignment(alignment);
        } else if (cardType == CardType.RecipientAddress) {
            setRecipientTextHAlignment(alignment);
        } else {
            setReturnTextHAlignment(alignment);
        }
    }

    /**
     * The four tool-tip flags default to true when unset.
     */
    public static boolean getShowZoomIn() {
        return preferences.getBoolean(SHOW_ZOOM_IN, true);
    }

    public static void setShowZoomIn(boolean value) {
        preferences.edit().putBoolean(SHOW_ZOOM_IN, value).apply();
    }

    public static boolean getShowAutoMove() {
        return preferences.getBoolean(SHOW_AUTO_MOVE, true);
    }

    public static void setShowAutoMove(boolean value) {
        preferences.edit().putBoolean(SHOW_AUTO_MOVE, value).apply();
    }

    public static boolean getShowMove() {
        return preferences.getBoolean(SHOW_MOVE, true);
    }

    public static void setShowMove(boolean value) {
        preferences.edit().putBoolean(SHOW_MOVE, value).apply();
    }

    public static boolean getShowEraser() {
        return preferences.getBoolean(SHOW_ERASER, true);
    }

    public static void setShowEraser(boolean value) {
        preferences.edit().putBoolean(SHOW_ERASER, value).apply();
    }

    /**
     * The two address tip flags default to false and are set through setToolTip with the opposite
     * sense.
     */
    public static boolean isReturnTipShown() {
        return preferences.getBoolean(RETURN_TIP_SHOWN, false);
    }

    public static void setReturnTipShown(boolean value) {
        preferences.edit().putBoolean(RETURN_TIP_SHOWN, value).apply();
    }

    public static boolean isRecipientTipShown() {
        return preferences.getBoolean(RECIPINET_TIP_SHOWN, false);
    }

    public static void setRecipientTipShown(boolean value) {
        preferences.edit().putBoolean(RECIPINET_TIP_SHOWN, value).apply();
    }

    /**
     * Picks the flag by a substring of the tip text, checked in this order, so text holding
     * several markers hits the first match. For the two mailing tips the value is negated before
     * it is stored: setToolTip with text containing "To mailing" and true stores
     * RECIPINET_TIP_SHOWN as false. Text matching no marker writes the eraser flag.
     */
    public static void setToolTip(String tool, boolean value) {
        if (tool.contains("Zoom In")) {
            setShowZoomIn(value);
        } else if (tool.contains("automove tool")) {
            setShowAutoMove(value);
        } else if (tool.contains("move around")) {
            setShowMove(value);
        } else if (tool.contains("To mailing")) {
            setRecipientTipShown(!value);
        } else if (tool.contains("From mailing")) {
            setReturnTipShown(!value);
        } else {
            setShowEraser(value);
        }
    }

    /**
     * Uses the same first three markers as setToolTip; any other text, including the two mailing
     * tips, reads the eraser flag.
     */
    public static boolean getToolTip(String tool) {
        boolean value;
        if (tool.contains("Zoom In")) {
            value = getShowZoomIn();
        } else if (tool.contains("automove tool")) {
            value = getShowAutoMove();
        } else if (tool.contains("move around")) {
            value = getShowMove();
        } else {
            value = getShowEraser();
        }
        return value;
    }

    /**
     * Holds the palette as one string of decimal color ints joined by ###.
     */
    private static final String SAVED_COLORS = "SAVED_COLORS";

    /**
     * Example: the colors -16777216 and -1 are stored as "-16777216###-1". If an exception is
     * thrown, it is logged and the previously stored value stays.
     */
    public static void saveColors(List<Integer> colors) {
        try {
            String str = TextUtils.join("###", colors);
            preferences.edit().putString(SAVED_COLORS, str).apply();
        } catch (Exception e) {
            Log.e("Colors", "Error Saving Colors", e);
        }
    }

    /**
     * Returns an empty list when nothing was saved. If a piece fails to parse, the catch logs it
     * and the list keeps only the colors parsed before that piece.
     */
    public static List<Integer> getSavedColors() {
        List<Integer> list = new ArrayList<>();
        try {
            String str = preferences.getString(SAVED_COLORS, null);
            if (str != null) {
                String[] arr = str.split("###");
                for (String s : arr) {
                    list.add(Integer.valueOf(s));
                }
            }
        } catch (Exception e) {
            Log.e("Colors", "Error Reading Colors", e);
        }
        return list;
    }

    private static final String FIRST_ZOOM_POPUP_SHOWN = "FIRST_ZOOM_POPUP_SHOWN";

    /**
     * False until setFirstZoomPopupShown runs, and nothing here sets it back to false.
     */
    public static boolean isFirstZoomPopUpShown() {
        return preferences.getBoolean(FIRST_ZOOM_POPUP_SHOWN, false);
    }

    public static void setFirstZoomPopupShown() {
        preferences.edit().putBoolean(FIRST_ZOOM_POPUP_SHOWN, true).apply();
    }

    private static final String LAST_SELECTED_COLOR = "LAST_SELECTED_COLOR";

    public static void saveLastColor(int color) {
        preferences.edit().putInt(LAST_SELECTED_COLOR, color).apply();
    }

    public static int getLastColor() {
        // Color.BLACK is returned until a color has been saved.
        return preferences.getInt(LAST_SELECTED_COLOR, Color.BLACK);
    }
}
