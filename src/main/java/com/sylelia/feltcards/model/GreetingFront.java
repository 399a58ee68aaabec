package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

/**
 * Model representing single greeting card design. Has {@link GreetingBack} object and also
 * is associated with multiple {@link GreetingCategory} through {@link GreetingFrontCategory}
 */
@Table(name = "greeting_fronts", id = "_id")
@Type("greeting-fronts")
public class GreetingFront extends DesignFront {
    public static final String TYPE = "greeting-fronts";

    /**
     * Relationships included in GET requests for this type.
     */
    public static final String INCLUDE_GET = "back,designer";

    @Column(name = "greeting_back")
    @SerialName("back")
    public GreetingBack greetingBack;

    /**
     * Saves {@link GreetingFront} and its {@link GreetingBack} to database from fetched model.
     *
     * @param item model from server
     */
    @Override
    public void saveFromServer(BaseModel item) {
        GreetingFront card = (GreetingFront) item;

        // The back is replaced only when the server sends one. Otherwise the stored back is kept.
        if (card.greetingBack != null) {
            this.greetingBack = (GreetingBack) card.greetingBack.saveFromServer();
        }

        // The back is saved first, so the greeting_back column refers to a stored row.
        super.saveFromServer(item);
    }

    @Override
    public DesignBack getBack() {
        return greetingBack;
    }

    @Override
    public BaseCategory getCategory() {
        // Resolved through the join table. Returns null when the card has no top-level category.
        return GreetingCategory.findParentByCardId(getId());
    }

    public static void deleteAll() {
        new Delete().from(GreetingFront.class).execute();
    }
}
