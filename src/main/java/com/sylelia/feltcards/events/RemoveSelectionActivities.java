package com.sylelia.feltcards.events;

/**
 * Asks the card selection screens to close.
 */
public class RemoveSelectionActivities {
}
