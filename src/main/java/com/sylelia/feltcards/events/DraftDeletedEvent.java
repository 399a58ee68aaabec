package com.sylelia.feltcards.events;

/**
 * Posted when a draft card has been deleted.
 */
public class DraftDeletedEvent {
}
