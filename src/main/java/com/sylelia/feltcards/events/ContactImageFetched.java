package com.sylelia.feltcards.events;

/**
 * Posted when the handwriting image of a contact has been downloaded; the id is the contact's
 * local id.
 */
public class ContactImageFetched {
    private final Long id;

    public ContactImageFetched(Long contactId) {
        this.id = contactId;
    }

    public Long getId() {
        return id;
    }
}
