package com.sylelia.feltcards.events;

/**
 * Asks the home screen to close.
 */
public class FinishHomeActivity {
}
