package com.sylelia.feltcards.events;

/**
 * Posted when a shipping order has been created.
 */
public class ShippingOrderCreatedEvent {
}
