package com.sylelia.feltcards.events;

/**
 * Posted when photo frame fronts have been fetched: for one category when photoFrameId is set,
 * for all of them when it is null.
 */
public class PhotoFrameCategoryEvent {
    public String photoFrameId;

    public PhotoFrameCategoryEvent() {
    }

    public PhotoFrameCategoryEvent(String photoFrameId) {
        this.photoFrameId = photoFrameId;
    }
}
