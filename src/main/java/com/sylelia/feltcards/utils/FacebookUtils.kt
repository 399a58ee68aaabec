/*
 * Groups the constant event name strings for checkout ad taps, subscriptions, subscription
 * changes, credit purchases and sent cards.
 */
package com.sylelia.feltcards.utils

object FacebookUtils {
    object Events {
        const val TappedCheckoutAd = "Tapped Checkout Ad"
        const val Subscribe = "Subscribe"
        const val CreditsPurchase = "Credits Purchase"
        const val ChangeSubscription = "Change Subscription"
        const val CardSent = "Card Sent"
    }
}
