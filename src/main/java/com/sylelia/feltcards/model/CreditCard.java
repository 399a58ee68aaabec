/*
 * Stores saved payment cards, each with a token, expiry, last four digits, brand and default flag.
 * getDefaultCard() picks the default card of the account held in settings.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

@Table(name = "credit_cards", id = "_id")
@Type(CreditCard.TYPE)
public class CreditCard extends BaseAccountModel {

    public static final String TYPE = "credit-cards";

    @Column(name = "token")
    @SerialName("card_token")
    public String token;

    @Column(name = "exp_month")
    @SerialName("exp_month")
    public Integer expMonth;

    @Column(name = "exp_year")
    @SerialName("exp_year")
    public Integer expYear;

    @Column(name = "last_four")
    @SerialName("last_four")
    public String lastFourDigits;

    @Column(name = "is_default")
    @SerialName("is_default")
    public boolean isDefault;

    @Column(name = "brand")
    @SerialName("brand")
    public String brand;

    /**
     * A copy without last four digits is ignored: nothing is copied, saved or deleted.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        CreditCard creditCard = (CreditCard) model;
        if (Utils.isNotEmpty(creditCard.lastFourDigits)) {
            this.token = creditCard.token;
            this.isDefault = creditCard.isDefault;
            this.expMonth = creditCard.expMonth;
            this.expYear = creditCard.expYear;
            this.lastFourDigits = creditCard.lastFourDigits;
            this.isDefault = creditCard.isDefault;
            this.brand = creditCard.brand;

            super.saveFromServer(model);
        }
    }

    /**
     * Returns null when settings hold no account id. If several of the account's cards are flagged
     * default, the most recently updated one is returned. Deleted rows are not filtered, because
     * the query does not start from from().
     */
    public static CreditCard getDefaultCard() {
        Long accountId = AppSettings.getAccountId();

        if (accountId == null) {
            return null;
        }

        return new Select().from(CreditCard.class)
                .where("is_default = ?", true)
                .and("account = ?", accountId)
                .orderBy("updated desc").executeSingle();
    }
}
