// Stand-in for MultiContactPicker (com.github.broakenmedia, not served by any registry): one picked contact.
package com.wafflecopter.multicontactpicker;

public class ContactResult {

    private final String contactID;

    ContactResult(String contactID) {
        this.contactID = contactID;
    }

    /**
     * The contact's ContactsContract.Contacts._ID.
     */
    public String getContactID() {
        return contactID;
    }
}
