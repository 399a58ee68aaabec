package com.sylelia.feltcards.events;

/**
 * Posted when the active cart has been checked out.
 */
public class CheckoutCompletedEvent {
}
