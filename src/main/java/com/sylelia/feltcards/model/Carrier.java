/*
 * Stores a shipping carrier that can be chosen in selection lists, where both label and value are
 * its provider name. The account id list arrives from the server as accountIds and is stored as
 * comma-joined text.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@Table(id = "_id", name = "carriers")
@Type(Carrier.TYPE)
public class Carrier extends BaseModel implements SelectableItem {

    public static final String TYPE = "carriers";

    @Column(name = "provider_name")
    @SerialName("provider_name")
    public String providerName;

    /**
     * The only stored form of the account ids; accountIds has no column, so a row loaded from the
     * database has it null.
     */
    @Column(name = "account_ids")
    public String accountIdsString;

    /**
     * Filled from the server copy; saveFromServer() copies it here only when it is not empty.
     */
    @SerialName("account_ids")
    public List<String> accountIds;

    @Override
    public void saveFromServer(BaseModel model) {
        Carrier carrier = (Carrier) model;
        this.providerName = carrier.providerName;

        // Reset first, so a missing or empty list stores "" instead of keeping the old ids.
        // Example: ["4","9"] becomes "4,9".
        this.accountIdsString = "";
        if (Utils.isNotEmpty(carrier.accountIds)) {
            this.accountIds = carrier.accountIds;
            for (String id : carrier.accountIds) {
                if (Utils.isEmpty(this.accountIdsString)) {
                    this.accountIdsString += id;
                } else {
                    this.accountIdsString += ("," + id);
                }
            }
        }

        super.saveFromServer(model);
    }

    @Override
    public String getLabel() {
        return providerName;
    }

    @Override
    public String getValue() {
        return providerName;
    }
}
