package com.sylelia.feltcards.events;

/**
 * Posted when a new order has been added to the cart.
 */
public class NewOrderAdded {
}
