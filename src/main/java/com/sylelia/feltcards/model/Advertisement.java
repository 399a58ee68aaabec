/*
 * Stores an advertisement from the server and flattens its deep-link map into the page and
 * categoryId columns, so they can be read without parsing the map.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(name = Advertisement.TYPE, id = "_id")
@Type(Advertisement.TYPE)
public class Advertisement extends BaseModel {

    public static final String TYPE = "advertisements";

    @Column(name = "text")
    @SerialName("text")
    public String text;

    @Column(name = "image")
    @SerialName("image")
    public String image;

    @Column(name = "deep_link_info")
    @SerialName("deep_link_info")
    public Map deepLinkInfo;

    @Column(name = "page")
    public String page;

    @Column(name = "categoryId")
    public String categoryId;

    @Column(name = "force_login")
    @SerialName("force_login")
    public boolean forceLogin = false;

    @Column(name = "tags")
    @SerialName("tags")
    public List<String> tags = new ArrayList<>();

    @Override
    public void saveFromServer(BaseModel baseModel) {
        Advertisement advertisement = (Advertisement) baseModel;

        this.text = advertisement.text;
        this.image = advertisement.image;

        // With no deep-link map, deepLinkInfo, page and categoryId keep their earlier values,
        // while text, image, forceLogin and tags are always overwritten. Each map value is cast to
        // String, so a non-string value throws ClassCastException.
        if (Objects.nonNull(advertisement.deepLinkInfo)) {
            this.deepLinkInfo = advertisement.deepLinkInfo;
            this.page = (String) advertisement.deepLinkInfo.get("page");

            // categoryId changes only when the key is present: {page: "category", categoryId:
            // "12"} sets both fields, while {page: "home"} leaves the old categoryId.
            if (advertisement.deepLinkInfo.containsKey("categoryId")) {
                this.categoryId = (String) advertisement.deepLinkInfo.get("categoryId");
            }
        }

        this.forceLogin = advertisement.forceLogin;
        this.tags = advertisement.tags;

        super.saveFromServer(baseModel);
    }
}
