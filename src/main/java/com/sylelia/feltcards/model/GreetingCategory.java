/*
 * Stores a tree of greeting categories locally and reads back top-level categories, subcategories
 * and the card fronts linked to each. Categories nest through the parent column, and fronts are
 * tied to categories by GreetingFrontCategory rows whose insertion order sets card order. A
 * category whose id is "-1" is special: its cards come from the logged-in account's own designs
 * and it has no subcategories. saveFromServer stores the parent first, then this category, then
 * rebuilds its card links in one transaction.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.JSONList;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents single greeting category.
 * Category can have subcategories or greeting card designs.
 */
@Table(name = "greeting_categories", id = "_id")
@Type("greeting-categories")
public class GreetingCategory extends BaseCategory {

    public static final String TYPE = "greeting-categories";

    @Column(name = "parent", index = true)
    @SerialName("parent")
    public GreetingCategory parentCategory;
    /**
     * List of loaded greeting designs
     */
    @SerialName("designs")
    public JSONList<GreetingFront> designs;

    /**
     * Takes a local front row id and returns the highest-priority top-level category linked to it;
     * if the front is linked only to subcategories, no category is found.
     */
    public static GreetingCategory findParentByCardId(Long id) {
        return new Select().from(GreetingCategory.class)
                .innerJoin(GreetingFrontCategory.class)
                .on("greeting_categories._id = greeting_front_categories.greeting_category")
                .where("greeting_front_categories.greeting_front = ?", id)
                .and("parent is null")
                .orderBy("priority desc")
                .executeSingle();
    }

    /**
     * Gets saved top level categories
     *
     * @return list of categories
     */
    public static List<? extends BaseCategory> fetchCategories() {
        return fromActive(GreetingCategory.class)
                .where("parent is null")
                .and("name is not null")
                .orderBy("priority desc").execute();
    }

    @Override
    protected List<Long> loadCardIds() {
        List<Long> list;
        // The "-1" category lists the account's own GreetingFront designs by local id, each once,
        // instead of joined rows, so it needs a stored account.
        if ("-1".equals(id)) {
            Account account = Account.getAccount();
            list = new ArrayList<>();
            List<AccountDesign> myDesigns = AccountDesign.fetchAll(account.getId());
            if (Utils.isNotEmpty(myDesigns)) {
                for (AccountDesign myDesign : myDesigns) {
                    if (myDesign != null && myDesign.design instanceof GreetingFront
                            && !list.contains(myDesign.design.getId())) {
                        list.add(myDesign.design.getId());
                    }
                }
            }
        } else {
            // Ordering by the link row _id returns fronts in the order their links were inserted,
            // which is the order of designs in the last saveFromServer.
            list = ids(GreetingFront.class, fromActive(GreetingFront.class)
                    .innerJoin(GreetingFrontCategory.class)
                    .on("greeting_fronts._id = greeting_front_categories.greeting_front")
                    .where("greeting_front_categories.greeting_category = ?", getId())
                    .orderBy("greeting_front_categories._id"));
        }
        return list;
    }

    @Override
    protected List<? extends BaseCategory> loadSubCategories() {
        List<? extends BaseCategory> list;
        // The "-1" category never has subcategories; others are the rows whose parent is this
        // category's local id.
        if ("-1".equals(id)) {
            list = new ArrayList<>();
        } else {
            list = fromActive(GreetingCategory.class).where("parent = ?", getId()).execute();
        }
        return list;
    }

    @Override
    public DesignFront getCard(Long id) {
        // Looks up by local row id, while getCardByRemoteId below matches the server id column.
        return BaseModel.load(GreetingFront.class, id);
    }

    @Override
    public DesignFront getCardByRemoteId(String id) {
        return new Select().from(GreetingFront.class).where("id = ?", id).executeSingle();
    }

    /**
     * Saves parent category and greeting card designs to database
     *
     * @param item model with fetched data
     */
    @Override
    public void saveFromServer(BaseModel item) {
        GreetingCategory category = (GreetingCategory) item;

        // The parent is saved before this category so that this row can reference a stored parent
        // record.
        if (category.parentCategory != null) {
            category.parentCategory.fetchNotExists = false;
            this.parentCategory = (GreetingCategory) category.parentCategory.saveFromServer();
        } else {
            this.parentCategory = null;
        }

        // The base save runs before links are written, because each new GreetingFrontCategory row
        // needs this category's local id.
        super.saveFromServer(item);

        // A missing or empty designs list leaves the existing card links untouched.
        if (Utils.isNotEmpty(designs)) {
            ActiveAndroid.getDatabase().beginTransactionNonExclusive();
            try {
                // Old links are removed so the rebuilt set mirrors the server list; a null local
                // id means there are no stored links to remove.
                if (getId() != null) {
                    GreetingFrontCategory.deleteAll(getId());
                }

                for (GreetingFront front : designs) {
                    front.fetchNotExists = AppSettings.isGreetingCardsLoaded();
                    GreetingFront greetingFront = (GreetingFront) front.saveFromServer();

                    // One link row per listed design, so a design listed twice gets two rows.
                    new GreetingFrontCategory(greetingFront, this).save();
                }
                ActiveAndroid.getDatabase().setTransactionSuccessful();
            } finally {
                // If any save throws, the transaction ends without being marked successful,
                // rolling back both the deletion and the new links.
                ActiveAndroid.getDatabase().endTransaction();
            }
        }
    }
}
