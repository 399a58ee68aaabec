package com.sylelia.feltcards.events;

/**
 * Posted when the home screens have been fetched.
 */
public class HomeScreenLoaded {
}
