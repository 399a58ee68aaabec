/*
 * Stores countries by code and name, used as selectable items that show the name and return the
 * code. It also provides a US lookup with an unsaved fallback and name-ordered lists.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@Table(name = "countries", id = "_id")
@Type(Country.TYPE)
public class Country extends BaseModel implements SelectableItem {

    public static final String TYPE = "countries";

    @Column(name = "code")
    @SerialName("code")
    public String code;

    @Column(name = "name")
    @SerialName("name")
    public String name;

    /**
     * A copy with an empty name is ignored completely. Nothing is copied, saved or deleted, even
     * when the copy is marked deleted.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        Country country = (Country) model;
        if (Utils.isNotEmpty(country.name)) {
            this.code = country.code;
            this.name = country.name;
            super.saveFromServer(model);
        }
    }

    /**
     * Returns an unsaved Country with code US when no non-deleted row has that code, so callers
     * always get a value. The fallback has no row id.
     */
    public static Country getUs() {
        Country country = from(Country.class).where("code = ?", "US").executeSingle();
        if (country == null) {
            country = new Country();
            country.code = "US";
            country.name = "United States";
        }

        return country;
    }

    /**
     * Exact, case-sensitive match on the code, so "us" is not treated as US.
     */
    public boolean isUs() {
        return this.code.equals("US");
    }

    @Override
    public String getLabel() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Delivers non-deleted countries, including inactive ones, in ascending name order on the main
     * thread.
     */
    public static void fetchAllCountriesAsc(Callback<List<Country>> callback) {
        fetchAll(from(Country.class).orderBy("name ASC"), callback);
    }

    /**
     * Synchronous form of fetchAllCountriesAsc() with the same filter and order.
     */
    public static List<Country> getCountries() {		
	    return from(Country.class).orderBy("name ASC").execute();
    }
}
