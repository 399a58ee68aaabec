package com.sylelia.feltcards.events;

/**
 * Posted when a subscription purchase has gone through.
 */
public class SubscribeCompletedEvent {
}
