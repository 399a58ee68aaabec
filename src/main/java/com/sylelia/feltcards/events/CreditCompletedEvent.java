package com.sylelia.feltcards.events;

/**
 * Posted when a credits purchase has gone through.
 */
public class CreditCompletedEvent {
}
