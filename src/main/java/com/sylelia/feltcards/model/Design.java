/*
 * Abstract base for card designs: a name, an image URL and edit settings taken from the server. It
 * also builds the local PNG path from the server id and reads the guides flag from the settings.
 */
package com.sylelia.feltcards.model;

import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.util.FileUtils;
import com.gustavofao.jsonapi.Annotations.SerialName;

import timber.log.Timber;

public abstract class Design extends BaseModel {

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "image_url")
    @SerialName("image_url")
    public String imageUrl;

    @Column(name = "edit_settings")
    @SerialName("edit_settings")
    public EditSettings editSettings;


    /**
     * Not a column, so it is never stored with the row.
     */
    public Uri uri;



    @Override
    public void saveFromServer(BaseModel model) {
        Design design = (Design) model;
        this.name = design.name;
        if (design.imageUrl != null) {
            // Drops any query string, so "a.png?v=2" is stored as "a.png". A null URL in the copy
            // leaves the current one in place.
            this.imageUrl = design.imageUrl.split("\\?")[0];
        }
        this.editSettings = design.editSettings;

        super.saveFromServer(model);
    }

    /**
     * Uses the server id, so id "42" gives the base path plus "/42.png". A null id gives
     * "/null.png".
     */
    public String getLocalPath() {
        return FileUtils.getFileBasePath() + "/" + this.id + ".png";
    }

    /**
     * True when there are no settings. False when the guides_on key is absent or reading it fails.
     */
    public boolean shouldShowGuides() {
        if (editSettings == null) {
            return true;
        }

        boolean result = false;
        try {
            if (editSettings.has("guides_on")) {
                result = editSettings.getBoolean("guides_on");
            }
        }catch (Exception ex) {
            Timber.d(ex, "Empty EditSettings on Design");
        }

        return result;
    }
}
