package com.sylelia.feltcards.events;

/**
 * Tells that the drafts have been fetched from the server.
 */
public class DraftsFetchedEvent {
}
