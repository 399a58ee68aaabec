/*
 * Marketing text for a subscription, parsed from JSON, with no logic of its own. buttonText
 * carries both a Gson name and a JSON:API name, so either parser fills it from button_text; every
 * other field carries only the JSON:API name.
 */
package com.sylelia.feltcards.model;

import com.google.gson.annotations.SerializedName;
import com.gustavofao.jsonapi.Annotations.SerialName;

import java.util.List;

public class SubscriptionMarketing {
    @SerializedName("button_text")
    @SerialName("button_text")
    public String buttonText;

    @SerialName("terms")
    public String terms;

    @SerialName("conditions")
    public List<String> conditions;

    @SerialName("extra")
    public List<String> extra;

    @SerialName("description")
    public String description;

    @SerialName("color")
    public List<Float> color;

    @SerialName("title")
    public String title;

    @SerialName("per")
    public String per;
}
