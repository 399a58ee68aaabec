/*
 * Base for categories whose card list is built from stored card ids plus those of their
 * sub-categories. Subclasses supply card lookup and the loading of ids and sub-categories.
 * preLoadCardIds orders the category's own ids by the priorities map, then appends each
 * sub-category behind a negated-id marker, while subCategoriesMapping records where each block
 * starts.
 */
package com.sylelia.feltcards.model;

import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class BaseCategory extends BaseModel {

    @Column(name = "name")
    @SerialName("name")
    public String name;

    public int selectedSubCategory = 0;

    @Column(name = "priority", index = true)
    @SerialName("priority")
    public int priority;

    /**
     * Maps a numeric priority, stored as a string key, to a card's remote id. preLoadCardIds
     * parses the keys with Long.parseLong, so a non-numeric key throws NumberFormatException.
     */
    @Column(name = "priorities")
    @SerialName("priorities")
    public Map<String, String> priorities;

    @Column(name = "style")
    @SerialName("style")
    public String style;

    private List<? extends BaseCategory> subCategories;

    /**
     * Pairs of (start position in cardIds, sub-category index), with index 0 for the category's
     * own cards. They are ordered and deduplicated by start position only, so a pair whose start
     * already exists is not added.
     */
    public TreeSet<Pair<Integer, Integer>> subCategoriesMapping = new TreeSet<>(new Comparator<Pair<Integer, Integer>>() {
        @Override
        public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
            return lhs.first.compareTo(rhs.first);
        }
    });

    public List<Long> cardIds;

    @Override
    public void saveFromServer(BaseModel baseModel) {
        BaseCategory category = (BaseCategory) baseModel;

        this.name = category.name;
        this.priority = category.priority;
        this.priorities = category.priorities;
        this.style = category.style;

        super.saveFromServer(baseModel);
    }

    public List<? extends BaseCategory> getSubCategories() {
        // Loads once and caches; a null result is loaded again on the next call.
        if (subCategories == null)
            subCategories = loadSubCategories();

        return subCategories;
    }

    public void preLoadCardIds() {
        subCategoriesMapping.clear();
        subCategoriesMapping.add(new Pair<>(0, 0));

        List<Long> cardIds = new ArrayList<>();
        this.cardIds = loadCardIds();

        if (priorities != null && priorities.size() > 0) {
            // Highest priority first
            Map<Long, String> temp = new TreeMap<>(Collections.reverseOrder());
            for (String cardId : priorities.keySet()) {
                temp.put(Long.parseLong(cardId), priorities.get(cardId));
            }

            if (temp.size() > 0) {
                List<Long> baseList = new ArrayList<>(this.cardIds);

                // Walks priorities from highest down, keeping only active cards that are among the
                // loaded ids. For example, ids [5, 7, 9] with priorities {"1": a, "3": b}, where b
                // is row 5 and a is row 9, give [5, 9]; the size check below then appends 7, for
                // [5, 9, 7].
                for (long priority : temp.keySet()) {
                    DesignFront card = getCardByRemoteId(temp.get(priority));
                    if (card != null && card.active && baseList.contains(card.getId())) {
                        cardIds.add(card.getId());
                    }
                }

                if (cardIds.size() != this.cardIds.size()) {
                    for (Long id : this.cardIds) {
                        if (!cardIds.contains(id)) {
                            cardIds.add(id);
                        }
                    }
                }

                this.cardIds = cardIds;
            }
        }

        subCategories = getSubCategories();

        if (subCategories != null && this.cardIds != null) {
            int subCatIndex = 1;

            for (BaseCategory subCategory : getSubCategories()) {
                try {
                    if (subCategoriesMapping != null) {
                        // Negated sub category id marks where its cards begin
                        subCategoriesMapping.add(new Pair<>(this.cardIds.size(), subCatIndex++));
                        this.cardIds.add(-subCategory.getId());
                        this.cardIds.addAll(subCategory.loadCardIds());
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        }
    }

    public abstract DesignFront getCard(Long id);

    public abstract DesignFront getCardByRemoteId(String remoteId);

    protected abstract List<? extends BaseCategory> loadSubCategories();

    protected abstract List<Long> loadCardIds();
}
