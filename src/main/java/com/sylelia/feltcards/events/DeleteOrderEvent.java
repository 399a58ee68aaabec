package com.sylelia.feltcards.events;

/**
 * Posted when an order has been deleted.
 */
public class DeleteOrderEvent {
}
