package com.sylelia.feltcards.events;

/**
 * Asks the home screen to refresh and swipe back to its cards.
 */
public class SwipeHomeScreenEvent {
}
