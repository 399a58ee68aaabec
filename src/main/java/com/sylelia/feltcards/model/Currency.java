/*
 * Stores exchange rates by currency code for selection lists, where the label is the code and the
 * value is the rate as text. us() always returns a USD currency, using an unsaved one with rate
 * 1.0 when no row exists. equals and hashCode add the code to the parent's comparison.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

@Table(id = "_id", name = "currencies")
@Type(Currency.TYPE)
public class Currency extends BaseModel implements SelectableItem {

    /**
     * The JSON:API type name differs from the table name "currencies".
     */
    public static final String TYPE = "currency-rates";

    @Column(name = "symbol")
    @SerialName("symbol")
    public String symbol;

    @Column(name = "code")
    @SerialName("code")
    public String code;

    @Column(name = "rate")
    @SerialName("rate")
    public Double rate;

    /**
     * A copy with an empty code is ignored: nothing is copied, saved or deleted.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        Currency currency = (Currency) model;
        if (Utils.isNotEmpty(currency.code)) {
            this.code = currency.code;
            this.rate = currency.rate;
            this.symbol = currency.symbol;
            super.saveFromServer(model);
        }
    }

    /**
     * The fallback has no row id, so saving it would create a new row.
     */
    public static Currency us() {
        Currency currency =  fetchUSD();
        if (currency == null) {
            currency = new Currency();
            currency.symbol = "$";
            currency.code = "USD";
            currency.rate = 1.0;
        }

        return currency;
    }

    @Override
    public String getLabel() {
        return code;
    }

    @Override
    public String getValue() {
        // The rate as text, for example 1.0 becomes "1.0".
        return rate.toString();
    }

    public static Currency fetchUSD() {
        return fetchByCode("USD");
    }

    /**
     * Queries the table directly, so deleted and inactive rows can match. Returns the first match,
     * or null when there is none.
     */
    public static Currency fetchByCode(String code) {
        return (Currency) new Select().from(Currency.class).where("code = ?", code).executeSingle();
    }

    /**
     * True for the same object, or for another Currency that passes the parent's equals and has
     * the same code. Two null codes count as the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Currency)) return false;

        if (!super.equals(o)) return false;

        Currency currency = (Currency) o;

        return code != null ? code.equals(currency.code) : currency.code == null;
    }

    /**
     * Combines the parent's hash with the code's (31 * parentHash + codeHash, with 0 for a null
     * code), matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }
}
