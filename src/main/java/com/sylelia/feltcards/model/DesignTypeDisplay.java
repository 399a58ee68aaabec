/*
 * Stores display entries for design types: title, name, category, priority, and map-valued image
 * URLs and deep-link info from the server.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.Map;

@Table(name = DesignTypeDisplay.TABLE, id = "_id")
@Type(DesignTypeDisplay.TYPE)
public class DesignTypeDisplay extends BaseModel {

    public static final String TABLE = "design_type_displays";
    public static final String TYPE = "design-type-displays";

    @Column(name = "title")
    @SerialName("title")
    public String title;

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "category")
    @SerialName("category")
    public String category;

    @Column(name = "image_urls")
    @SerialName("image_urls")
    public Map imageUrls;

    @Column(name = "deep_link_info")
    @SerialName("deep_link_info")
    public Map deepLinkInfo;

    @Column(name = "priority")
    @SerialName("priority")
    public Integer priority;

    /**
     * Copies all six fields as they are, so any value missing on the server clears the local one.
     * The base merge then saves the row.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        DesignTypeDisplay designTypeDisplay = (DesignTypeDisplay) model;
        this.title = designTypeDisplay.title;
        this.name = designTypeDisplay.name;
        this.category = designTypeDisplay.category;
        this.imageUrls = designTypeDisplay.imageUrls;
        this.deepLinkInfo = designTypeDisplay.deepLinkInfo;
        this.priority = designTypeDisplay.priority;

        super.saveFromServer(model);
    }

}
