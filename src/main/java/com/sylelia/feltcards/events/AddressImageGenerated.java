package com.sylelia.feltcards.events;

/**
 * Posted when the address image of a contact has been made or fetched; the id is the contact's
 * local id.
 */
public class AddressImageGenerated {
    private final Long id;

    public AddressImageGenerated(Long contactId) {
        this.id = contactId;
    }

    public Long getId() {
        return id;
    }
}
