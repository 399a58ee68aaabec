package com.sylelia.feltcards.events;

/**
 * Posted when a gift has been taken off an order.
 */
public class GiftRemovedEvent {
}
