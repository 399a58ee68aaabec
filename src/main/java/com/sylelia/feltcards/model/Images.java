package com.sylelia.feltcards.model;

import android.text.TextUtils;

import com.gustavofao.jsonapi.Annotations.SerialName;

import org.json.JSONArray;

/**
 * Contains product related images from server.
 */
public class Images {
    /**
     * icon of the product. used to show to the user.
     */
    @SerialName("icon")
    public String icon;

    /**
     * product image
     */
    @SerialName("product")
    public String productImage;

    /**
     * card selection imege
     */
    @SerialName("selection")
    public String selection;

    /**
     * card selection image, used on ipad
     */
    @SerialName("selection_ipad")
    public String selectionIpad;

    /**
     * card full screen selection image
     */
    @SerialName("full_screen_selection")
    public String fullScreenSelection;

    /**
     * card full screen selection image, used on ipad
     */
    @SerialName("full_screen_selection_ipad")
    public String fullScreenSelectionIpad;

    @SerialName("table")
    public String tableImage;

    @SerialName("table_ipad")
    public String tableIpad;

    /**
     * Contains image urls for slides in design.
     */
    @SerialName("slides")
    public JSONArray slides;

    @SerialName("slides_ipad")
    public JSONArray slidesIpad;

    public Images() {
    }

    /**
     * Constructor taking a string, the value is ignored
     *
     * @param json ignored
     */
    public Images(String json) {
    }

    /**
     * Prefers the full-screen image. Falls back to selection when it is null or empty, and may
     * return null.
     */
    public String getSelection() {
        if (!TextUtils.isEmpty(fullScreenSelection)) {
            return fullScreenSelection;
        } else {
            return selection;
        }
    }

    /**
     * Same fallback as getSelection, using the iPad images.
     */
    public String getSelectionForIpad() {
        if (!TextUtils.isEmpty(fullScreenSelectionIpad)) {
            return fullScreenSelectionIpad;
        } else {
            return selectionIpad;
        }
    }
}
