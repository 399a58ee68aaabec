package com.sylelia.feltcards.events;

/**
 * Posted when greeting fronts have been fetched. With a greeting id only that greeting's category
 * needs refreshing; without one, every category does.
 */
public class GreetingLoadedEvent {
    public String greetingId;
    public String categoryId;
}
