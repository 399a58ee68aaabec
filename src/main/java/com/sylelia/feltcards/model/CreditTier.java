/*
 * Stores named credit tier tables and turns each entry of the server's tiers map into a Tier with
 * its credit amount, step and discount percent.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

@Table(name = "credit_tiers", id = "_id")
@Type(CreditTier.TYPE)
public class CreditTier extends BaseModel {

    public static final String TYPE = "credit-tiers";

    @Column(name = "name")
    @SerialName("name")
    public String name;

    /**
     * Keys are credit amounts as text. Each value is expected to hold integer "step" and "percent"
     * entries.
     */
    @Column(name = "tiers")
    @SerialName("tiers")
    public Map<String, JSONObject> tiersMap = new HashMap<>();



    @Override
    public void saveFromServer(BaseModel model) {
        CreditTier creditTier = (CreditTier) model;
        this.name = creditTier.name;
        this.tiersMap = creditTier.tiersMap;

        super.saveFromServer(model);
    }

    /**
     * Builds one Tier per key in the HashMap's iteration order, not sorted. A missing or
     * non-integer step or percent is logged and the Tier is still added with whatever was already
     * set. Example: an entry with step 5 and no percent gives a Tier with step 5 and no discount
     * set.
     */
    public List<Tier> getTiers() {
        List<Tier> result = new ArrayList<>();
        for (String key : tiersMap.keySet()) {
            Tier tier = new Tier();
            tier.setCredits(key);
            try {
                JSONObject tierData = tiersMap.get(key);
                tier.setStep(tierData.getInt("step"));
                tier.setDiscount(tierData.getInt("percent"));
            }catch (Exception ex){
                Timber.d(ex);
            }


            result.add(tier);
        }

        return result;
    }
}
