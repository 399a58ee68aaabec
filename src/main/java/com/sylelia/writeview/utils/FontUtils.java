/*
 * Supplies the fonts offered for each card type as ordered maps from a key to a CustomFont, which
 * holds a display name, a font file name and two size arrays of three entries each.
 * getFontValuesFor picks the map by CardType, and the two address types share one list. Each call
 * builds a new LinkedHashMap, so changes a caller makes to its map affect no other caller, and the
 * insertion order below is the order in which callers iterate.
 */
package com.sylelia.writeview.utils;

import android.content.Context;

import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.CustomFont;

import java.util.LinkedHashMap;
import java.util.Map;

public class FontUtils {

    private static final String FONT_ELEPHANT = "Elephant";
    private static final String FONT_DESIGNER = "Designer";
    private static final String FONT_FUTURA = "Futura";
    private static final String FONT_MOA = "Moa";
    private static final String FONT_MODERN = "Modern";
    private static final String FONT_SCRIPT = "Script";
    private static final String FONT_OLD_SCHOOL = "Old School";
    private static final String FONT_HANDMADE = "Hand Made";
    private static final String FONT_MARKET = "Market";

    /**
     * Same as fontValuesFront except for the last entry, which uses the baskerville key and file
     * under the Old School name.
     */
    public static Map<String, CustomFont> fontValuesBack() {
        Map<String, CustomFont> map = new LinkedHashMap<>();

        // In every entry except the address baskerville one, the second array is half the first:
        // for example 24, 32, 40 against 12, 16, 20.
        map.put("idealist_sans", new CustomFont(FONT_MODERN, "font_modern.ttf",
                new int[]{24, 32, 40},
                new int[]{12, 16, 20}));

        map.put("lpscript_casual", new CustomFont(FONT_SCRIPT, "font_script.otf",
                new int[]{28, 36, 44},
                new int[]{14, 18, 22}));

        map.put("naive_inline_bold", new CustomFont(FONT_DESIGNER, "font_designer.otf",
                new int[]{24, 32, 40},
                new int[]{12, 16, 20}));

        map.put("the_hand", new CustomFont(FONT_HANDMADE, "font_handmade.otf",
                new int[]{24, 44, 60},
                new int[]{12, 22, 30}));

        map.put("baskerville", new CustomFont(FONT_OLD_SCHOOL, "font_baskerville.ttf",
                new int[]{24, 40, 54},
                new int[]{12, 20, 27}));

        return map;
    }

    /**
     * The last entry is keyed pinto and loads font_pinto.otf, also under the Old School name.
     */
    public static Map<String, CustomFont> fontValuesFront() {
        Map<String, CustomFont> map = new LinkedHashMap<>();

        map.put("idealist_sans", new CustomFont(FONT_MODERN, "font_modern.ttf",
                new int[]{24, 32, 40},
                new int[]{12, 16, 20}));

        map.put("lpscript_casual", new CustomFont(FONT_SCRIPT, "font_script.otf",
                new int[]{28, 36, 44},
                new int[]{14, 18, 22}));

        map.put("naive_inline_bold", new CustomFont(FONT_DESIGNER, "font_designer.otf",
                new int[]{24, 32, 40},
                new int[]{12, 16, 20}));

        map.put("the_hand", new CustomFont(FONT_HANDMADE, "font_handmade.otf",
                new int[]{24, 44, 60},
                new int[]{12, 22, 30}));

        map.put("pinto", new CustomFont(FONT_OLD_SCHOOL, "font_pinto.otf",
                new int[]{24, 40, 54},
                new int[]{12, 20, 27}));

        return map;
    }

    /**
     * Used for both address types. Its sizes differ from the card lists; Modern, for example, has
     * 24, 34, 42 here instead of 24, 32, 40.
     */
    public static Map<String, CustomFont> fontValuesAddress() {
        Map<String, CustomFont> map = new LinkedHashMap<>();

        map.put("idealist_sans", new CustomFont(FONT_MODERN, "font_modern.ttf",
                new int[]{24, 34, 42},
                new int[]{12, 17, 21}));

        map.put("baskerville", new CustomFont(FONT_OLD_SCHOOL, "font_baskerville.ttf",
                new int[]{32, 34, 40},
                new int[]{16, 20, 27}));

        map.put("moa_1", new CustomFont(FONT_MOA, "font_moa.ttf",
                new int[]{24, 34, 42},
                new int[]{12, 17, 21}));

        map.put("kg_chelsea_market_script", new CustomFont(FONT_FUTURA, "font_futura.ttf",
                new int[]{24, 34, 42},
                new int[]{12, 17, 21}));

        return map;
    }

    /**
     * Any CardType other than the four listed gets the Front list, and a null type throws from the
     * switch.
     */
    public static Map<String, CustomFont> getFontValuesFor(CardType type) {
        switch (type) {
            case Front:
                return fontValuesFront();
            case Back:
                return fontValuesBack();
            case RecipientAddress:
            case ReturnAddress:
                return fontValuesAddress();
            default:
                return fontValuesFront();
        }
    }

    /**
     * Returns size multiplied by a fixed 2.8; for example, 16 gives 44.8.
     */
    public static float dimenValueForSize(int size, Context context) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return size * 2.8f;
    }
}
