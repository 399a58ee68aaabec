package com.sylelia.feltcards.events;

/**
 * Posted when stored contacts changed, so the address book lists reload.
 */
public class AddressBookRefreshEvent {
}
