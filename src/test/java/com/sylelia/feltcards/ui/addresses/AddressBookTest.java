/*
 * Checks the address book screen against locally stored contacts: listing, search filtering,
 * sorting by birthday, selecting all, and pull to refresh from the server. contact() saves a
 * contact, then an address pointing at its row id, then saves the contact again with that default
 * address. The order matters because the address needs the contact's id first. The shown list is
 * read from the activity's private contacts field through ReflectionHelpers.
 */
package com.sylelia.feltcards.ui.addresses;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.ui.addresses.adapters.AddressBookAdapter;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    static Contact contact(String first, String last) {
        Contact contact = new Contact();
        contact.account = Account.getAccount();
        contact.firstName = first;
        contact.lastName = last;
        contact.name = contact.getFullName();
        contact.save();
        Address address = new Address();
        address.account = contact.account;
        address.contact_id = contact.getId();
        address.text = contact.name + "\n1 Main St\nSpringfield, IL 62701";
        address.save();
        contact.defaultAddress = address;
        contact.save();
        return contact;
    }

    private static String name(AddressBookActivity book, int position) {
        java.util.List<Contact> shown = ReflectionHelpers.getField(book, "contacts");
        return shown.get(position).name;
    }

    @Test
    public void theBookIsBrowsedSearchedSortedSelectedAndRefreshed() {
        AddressBookActivity book = ContactEditTest.openAddressBook();
        contact("Bob", "Brown");
        Contact zoe = contact("Zoe", "Adams");
        ContactEvent birthday = new ContactEvent();
        birthday.setEventType(EventType.BIRTHDAY);
        // Only Zoe has a birthday, dated in the current month; once sorting by birthday is on she
        // is listed first, ahead of Bob, who has none.
        birthday.eventDate = new LocalDate(1990, LocalDate.now().getMonthOfYear(), 1);
        birthday.contact = zoe;
        birthday.save();
        // The list later counts two, so this contact with no last name is not among those listed.
        contact("Unnamed", null);
        // one only on the server: the pull to refresh brings it
        Contact carl = contact("Carl", "Cole");
        // Saved online and then deleted locally once it has a server id, so only the server still
        // holds it.
        carl.saveOnline();
        TestSession.waitFor(() -> Contact.load(Contact.class, carl.getId()).id != null);
        carl.delete();

        // Posting the refresh event reloads the book; the wait ends when the saved-addresses view
        // is shown.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.sylelia.feltcards.events.AddressBookRefreshEvent());
        TestSession.waitFor(() -> book.findViewById(R.id.viewSavedAddresses).isShown());
        RecyclerView list = book.findViewById(R.id.recyclerContacts);
        AddressBookAdapter adapter = (AddressBookAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Bob Brown", name(book, 0));

        ((EditText) book.findViewById(R.id.editSearch)).setText("zoe");
        assertEquals(1, adapter.getItemCount());
        ((EditText) book.findViewById(R.id.editSearch)).setText("");

        ((CheckBox) book.findViewById(R.id.checkSortByBirthday)).setChecked(true);
        assertEquals("Zoe Adams", name(book, 0));

        ((CheckBox) book.findViewById(R.id.checkSelectAll)).setChecked(true);
        assertEquals("2 Selected", ((TextView) book.findViewById(R.id.tvSelectedAddsCount)).getText().toString());
        assertTrue(book.findViewById(R.id.buttonAddToEnvelope).isEnabled());
        // no card on the table: nothing to put in the envelopes
        book.findViewById(R.id.buttonAddToEnvelope).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(book.getString(R.string.no_panel_added_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) book.findViewById(R.id.checkSelectAll)).setChecked(false);
        book.findViewById(R.id.buttonAddContact).performClick();
        assertFalse(book.findViewById(R.id.buttonAddToEnvelope).isEnabled());

        SwipeRefreshLayout swipe = book.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Carl comes back from the server, making three rows, and is listed second.
        TestSession.waitFor(() -> adapter.getItemCount() == 3);
        assertEquals("Carl Cole", name(book, 1));
    }
}
