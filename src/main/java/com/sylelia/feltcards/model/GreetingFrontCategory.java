/*
 * Join rows linking greeting card fronts to greeting categories, with helpers to test for a link
 * and to delete links. Both foreign keys are declared with cascade on delete, so removing a front
 * or category also removes its link rows.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * Join table between {@link GreetingFront} and {@link GreetingCategory}
 */
@Table(name = "greeting_front_categories", id = "_id")
public class GreetingFrontCategory extends Model {

    @Column(name = "greeting_front", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public GreetingFront greetingCard;

    @Column(name = "greeting_category", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public GreetingCategory greetingCategory;

    /**
     * ActiveAndroid needs the no-argument constructor to build rows read from the database.
     */
    public GreetingFrontCategory() {
    }

    /**
     * Relation between greeting card and category
     * @param greetingCard
     * @param greetingCategory
     */
    public GreetingFrontCategory(GreetingFront greetingCard, GreetingCategory greetingCategory) {
        this.greetingCard = greetingCard;
        this.greetingCategory = greetingCategory;
    }
    /**
     * Both arguments are local row ids, not server ids.
     */
    public static boolean exists(Long greetingCard, Long greetingCategory) {
        return new Select().from(GreetingFrontCategory.class)
                .where("greeting_front = ?", greetingCard)
                .and("greeting_category = ?", greetingCategory).exists();
    }

    /**
     * Removes only the links of one category; GreetingCategory.saveFromServer calls this before
     * rebuilding them.
     */
    public static void deleteAll(Long category) {
        new Delete().from(GreetingFrontCategory.class)
                .where("greeting_category = ?", category).execute();
    }

    /**
     * Clears every link row, whatever the category.
     */
    public static void deleteAll() {
        new Delete().from(GreetingFrontCategory.class)
                .execute();
    }
}
