package com.sylelia.feltcards.events;

/**
 * Posted when an insert (gift) order has been added or changed.
 */
public class InsertOrderUpdatedEvent {
}
