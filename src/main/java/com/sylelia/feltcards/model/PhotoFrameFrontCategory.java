/*
 * Join table linking photo frame fronts to photo frame categories; both columns are indexed and
 * declared to cascade when either side is deleted. deleteAll with a category id clears that
 * category's links before they are rebuilt, and the form with no argument clears them all.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;

@com.activeandroid.annotation.Table(name = "photo_frame_front_categories", id = "_id")
public class PhotoFrameFrontCategory extends Model {
    /**
     * ActiveAndroid needs this constructor with no arguments to create the rows it loads.
     */
    public PhotoFrameFrontCategory() {}

    public PhotoFrameFrontCategory(PhotoFrameFront front, PhotoFrameCategory category) {
        this.photoFrameFront = front;
        this.photoFrameCategory = category;
    }

    @Column(name = "photo_frame_front", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public PhotoFrameFront photoFrameFront;

    @Column(name = "photo_frame_category", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public PhotoFrameCategory photoFrameCategory;

    public static void deleteAll(Long categoryId) {
        new Delete().from(PhotoFrameFrontCategory.class)
                .where("photo_frame_category = ?", categoryId)
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(PhotoFrameFrontCategory.class).execute();
    }
}
