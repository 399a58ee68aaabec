/*
 * Blank-tolerant wrappers that HTML-escape text or turn HTML markup into plain text, with the
 * Html.fromHtml overload chosen by platform level.
 */
package com.sylelia.feltcards.util;

import android.os.Build;
import android.text.Html;

public class TextUtils {

    public static String htmlEncode(String text) {
        // Null and whitespace-only input come back unchanged, because Utils.isEmpty trims before
        // it checks.
        if (Utils.isEmpty(text)) {
            return text;
        }
        return android.text.TextUtils.htmlEncode(text);
    }

    public static String htmlDecode(String text) {
        if (Utils.isEmpty(text)) {
            return text;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(text).toString();
    }
}
