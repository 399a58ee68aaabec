package com.sylelia.feltcards.events;

/**
 * Posted when a card has been picked for the order being built.
 */
public class CardSelectedEvent {
}
