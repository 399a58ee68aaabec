package com.sylelia.feltcards.events;

/**
 * Posted when the greeting categories have been fetched, before their fronts.
 */
public class GreetingCategoriesLoaded {
}
