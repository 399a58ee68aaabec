/*
 * Subscription plan saved from server JSON and listed for display. saveFromServer ignores a server
 * copy whose name Utils.isNotEmpty rejects, so the record is left unchanged and unsaved. Otherwise
 * it copies every field, including the marketing object, and runs the base save. fetchAll hands
 * the active plans to a callback, highest priority first.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@com.activeandroid.annotation.Table(name = "subscription", id = "_id")
@Type(Subscription.TYPE)
public class Subscription extends BaseModel {
    public static final String TYPE = "subscriptions";

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "cost")
    @SerialName("cost")
    public Integer cost;

    /**
     * The column is named processingFee while the JSON key is processing_fee.
     */
    @Column(name = "processingFee")
    @SerialName("processing_fee")
    public Integer processingFee;

    @Column(name = "terms")
    @SerialName("terms")
    public String terms;

    @Column(name = "interval")
    @SerialName("interval")
    public String interval;

    @Column(name = "free_cards")
    @SerialName("free_cards")
    public Integer freeCards;

    @Column(name = "credit_discount")
    @SerialName("credit_discount")
    public Integer creditDiscount;

    @Column(name = "priority")
    @SerialName("priority")
    public Integer priority;

    @Column(name = "card_discount")
    @SerialName("card_discount")
    public Integer cardDiscount;

    /**
     * A whole SubscriptionMarketing object kept in a single column.
     */
    @Column(name = "marketing")
    @SerialName("marketing")
    public SubscriptionMarketing marketing;

    @Override
    public void saveFromServer(BaseModel dto) {
        Subscription subscription = (Subscription) dto;

        // Returning before super.saveFromServer means nothing is written for a plan with no name.
        if (!Utils.isNotEmpty(subscription.name)) return;

        this.name = subscription.name;
        this.cost = subscription.cost;
        this.processingFee = subscription.processingFee;
        this.terms = subscription.terms;
        this.interval = subscription.interval;
        this.freeCards = subscription.freeCards;
        this.creditDiscount = subscription.creditDiscount;
        this.priority = subscription.priority;
        this.marketing = subscription.marketing;
        this.cardDiscount = subscription.cardDiscount;

        super.saveFromServer(dto);
    }

    public static void fetchAll(Callback<List<Subscription>> callback) {
        // Query building and result delivery both go through BaseModel.fetchAll.
        BaseModel.fetchAll(
            BaseModel.fromActive(Subscription.class).orderBy("priority desc"),
            callback);
    }
}
