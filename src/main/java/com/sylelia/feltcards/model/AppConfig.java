/*
 * Holds the app-wide configuration, with one row cached in a static field. get reads the first
 * stored row on first use, and saveFromServer replaces the cache with the freshly saved object, so
 * later get calls return it without a query. saveFromServer also resolves the three advertisements
 * against ones already stored. buildCardGuides turns the raw card_guides JSON entries into
 * CardGuide objects sorted by level.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.writeview.models.CardGuide;
import com.google.gson.JsonObject;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

import timber.log.Timber;

@Table(name = "app_configs", id = "_id")
@Type(AppConfig.TYPE)
public class AppConfig extends BaseModel {

    public static final String TYPE = "app-configs";
    public static final String DEFAULT_ID = "default";
    public static final String INCLUDE_GET = "default_credit_card,subscription,shopping_cart,designs,default_credit_tier,table_advertisement,add_to_order_advertisement,checkout_advertisement";
    private static AppConfig current = null;

    @Column(name = "stripe_key")
    @SerialName("stripe_key")
    public String stripeKey;

    @Column(name = "s3_bucket_info")
    @SerialName("s3_bucket_info")
    public S3BucketInfo bucketInfo;

    @Column(name = "default_credit_tier")
    @SerialName("default_credit_tier")
    public CreditTier defaultCreditTier;

    @Column(name = "table_advertisement")
    @SerialName("table_advertisement")
    public Advertisement tableAdvertisement;

    @Column(name = "add_to_order_advertisement")
    @SerialName("add_to_order_advertisement")
    public Advertisement addToOrderAdvertisement;

    @Column(name = "checkout_advertisement")
    @SerialName("checkout_advertisement")
    public Advertisement checkoutAdvertisement;

    @Column(name = "pen_last_modified")
    @SerialName("pen_last_modified")
    public DateTime penLastModified;

    @Column(name = "pen_last_modified_v2")
    @SerialName("pen_last_modified_v2")
    public DateTime penLastModifiedV2;

    @Column(name = "envelope_guides_url")
    @SerialName("envelope_guides_url")
    public String envelopeGuidesUrl;

    @Column(name = "envelope_url")
    @SerialName("envelope_url")
    public String envelopeUrl;

    /**
     * Raw JSON entries, converted on demand by buildCardGuides.
     */
    @Column(name = "card_guides")
    @SerialName("card_guides")
    public List<JsonObject> cardGuides = new ArrayList<>();

    public static AppConfig get() {
        // A null result from an empty table is not cached, so each call queries again until a
        // config has been saved.
        if (current == null) {
            current = new Select().from(AppConfig.class).executeSingle();
        }

        return current;
    }

    @Override
    public void saveFromServer(BaseModel baseModel) {
        AppConfig appConfig = (AppConfig) baseModel;

        this.stripeKey = appConfig.stripeKey;
        this.bucketInfo = appConfig.bucketInfo;
        this.defaultCreditTier = appConfig.defaultCreditTier;
        this.tableAdvertisement = appConfig.tableAdvertisement;
        this.addToOrderAdvertisement = appConfig.addToOrderAdvertisement;
        this.checkoutAdvertisement = appConfig.checkoutAdvertisement;
        this.penLastModified = appConfig.penLastModified;
        this.penLastModifiedV2 = appConfig.penLastModifiedV2;
        this.envelopeGuidesUrl = appConfig.envelopeGuidesUrl;
        this.envelopeUrl = appConfig.envelopeUrl;
        this.cardGuides = appConfig.cardGuides;

        // The credit tier is saved from its own data by calling saveFromServer on itself.
        if (Objects.nonNull(this.defaultCreditTier)) this.defaultCreditTier.saveFromServer(this.defaultCreditTier);

        if (Objects.nonNull(this.tableAdvertisement)) {
            // An advertisement whose id is already stored is swapped for the stored copy, which
            // discards the incoming fields; only unknown ones are saved. The same check runs for
            // each of the three slots.
            Advertisement advertisement = Advertisement.fetchById(Advertisement.class, this.tableAdvertisement.id);
            if (Objects.isNull(advertisement)) this.tableAdvertisement.saveFromServer(this.tableAdvertisement);
            else this.tableAdvertisement = advertisement;
        }

        if (Objects.nonNull(this.addToOrderAdvertisement)) {
            Advertisement advertisement = Advertisement.fetchById(Advertisement.class, this.addToOrderAdvertisement.id);
            if (Objects.isNull(advertisement)) this.addToOrderAdvertisement.saveFromServer(this.addToOrderAdvertisement);
            else this.addToOrderAdvertisement = advertisement;
        }

        if (Objects.nonNull(this.checkoutAdvertisement)) {
            Advertisement advertisement = Advertisement.fetchById(Advertisement.class, this.checkoutAdvertisement.id);
            if (Objects.isNull(advertisement)) this.checkoutAdvertisement.saveFromServer(this.checkoutAdvertisement);
            else this.checkoutAdvertisement = advertisement;
        }

        // current is set only after super.saveFromServer returns, so an exception there leaves the
        // previous cache in place.
        super.saveFromServer(baseModel);

        current = this;
    }

    public List<CardGuide> buildCardGuides() {
        List<CardGuide> cards = new ArrayList<>();

        try {
            // A null cardGuides list fails the loop itself and is caught by the outer handler,
            // giving an empty result.
            for (JsonObject jsonObject : cardGuides) {
                try {
                    // Each entry needs level, url and guideline_count. A missing key makes get
                    // return null, and the resulting exception skips just that entry after a debug
                    // log.
                    Integer level = jsonObject.get("level").getAsInt();
                    String url = jsonObject.get("url").getAsString();
                    Integer guidelineCount = jsonObject.get("guideline_count").getAsInt();

                    cards.add(new CardGuide(level, url, guidelineCount));
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }

        // Ascending by level, so entries with levels 3, 1, 2 come out as 1, 2, 3.
        Collections.sort(cards, (Comparator<CardGuide>) (lhs, rhs) -> Integer.compare(lhs.getLevel(), rhs.getLevel()));

        return cards;
    }
}
