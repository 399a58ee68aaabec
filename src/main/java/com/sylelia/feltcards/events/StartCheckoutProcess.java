package com.sylelia.feltcards.events;

/**
 * Posted when the user goes on to checkout after adding to the order.
 */
public class StartCheckoutProcess {
}
