package com.sylelia.feltcards.events;

/**
 * Posted when the image of a synced object has reached storage; the id is the object's server id.
 */
public class ObjectUploadedEvent {

    public enum ObjectUploadedEventType {
        AccordionPanelSide,
        Envelope,
        Contact,
        Address
    }

    private final ObjectUploadedEventType type;
    private final String id;

    public ObjectUploadedEvent(ObjectUploadedEventType type, String id) {
        this.type = type;
        this.id = id;
    }

    public ObjectUploadedEventType getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
