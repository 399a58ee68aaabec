/*
 * Photo frame front design that, when saved from the server, turns the JSON back relation into a
 * stored PhotoFrameBack and keeps a reference to it. getBack returns that stored back, and
 * getCategory finds the owning category through the link table.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

@com.activeandroid.annotation.Table(name = "photo_frame_fronts", id = "_id")
@Type(PhotoFrameFront.TYPE)
public class PhotoFrameFront extends DesignFront {
    public static final String TYPE = "photo-frame-fronts";
    public static final String INCLUDE_GET = "back,designer";

    /**
     * Read only from JSON; the stored side of the back is photoFrameBack.
     */
    @SerialName("back")
    public GreetingBack virtualBack;

    @Column(name = "photo_frame_back")
    public PhotoFrameBack photoFrameBack;

    @Override
    public void saveFromServer(BaseModel dto) {
        PhotoFrameFront front = (PhotoFrameFront) dto;

        if(front.virtualBack != null) {
            PhotoFrameBack photoFrameBack =
                    new PhotoFrameBack(front.virtualBack);
            this.photoFrameBack = (PhotoFrameBack) photoFrameBack.saveFromServer();
        }

        super.saveFromServer(dto);
    }

    @Override public DesignBack getBack() {
        return photoFrameBack;
    }

    @Override public BaseCategory getCategory() {
        return PhotoFrameCategory.findParentByCardId(getId());
    }

    /**
     * Clears every front; the link table declares cascade delete on its front column.
     */
    public static void deleteAll() {
        new Delete().from(PhotoFrameFront.class).execute();
    }
}
