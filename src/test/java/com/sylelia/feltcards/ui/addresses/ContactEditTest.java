/*
 * Covers adding, editing and deleting a contact through AddContactActivity, opened from the
 * address book that the home screen's address icon leads to. A contact is saved with a typed name
 * and a picked birthday; the test waits until it has a server id and then compares it with the
 * server's copy. The second test adds an anniversary, removes it in a later edit, and checks that
 * both the local row and the server drop it while the birthday stays. The waits poll stored rows
 * through SQL conditions, because saving and syncing finish after the clicks return.
 */
package com.sylelia.feltcards.ui.addresses;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.ui.activity.HomeActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

    static AddressBookActivity openAddressBook() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSession.signUp(home);
        TestSession.fetchCountries();
        // The address book is built from the intent the address icon started, so it gets the same
        // extras.
        home.findViewById(R.id.ibAddressIcon).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(AddressBookActivity.class, next).setup().get();
    }

    static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run 0 to 11 while Joda months run 1 to 12, so June 3, 1985 becomes
        // updateDate(1985, 5, 3).
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the positive button's handler before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address book's new-contact screen, with the name typed and a birthday picked. */
    static AddContactActivity newContactWithABirthday(AddressBookActivity book, String name) {
        book.findViewById(R.id.buttonCreateContact).performClick();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                shadowOf(book).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.editName)).setText(name);
        // Opens the picker that pickDate then takes as the latest dialog.
        add.findViewById(R.id.viewAddEvent).performClick();
        pickDate(new LocalDate(1985, 6, 3));
        return add;
    }

    @Test
    public void aContactIsAddedWithABirthdayThenDeleted() {
        AddressBookActivity book = openAddressBook();
        AddContactActivity add = newContactWithABirthday(book, "Ann Marie Lee");
        // the address hand-written
        TestSession.fetchStartupData(add);
        add.findViewById(R.id.imageAddress).performClick();
        TestSession.writeAStroke(add);
        add.findViewById(R.id.buttonSaveContact).performClick();
        // The screen finishes once the contact is saved.
        TestSession.waitFor(add::isFinishing);
        Contact contact = Contact.load(Contact.class, add.contact.getId());
        // The typed name is split on spaces into first, middle and last names.
        assertEquals("Ann", contact.firstName);
        assertEquals("Marie", contact.middleName);
        assertEquals("Lee", contact.lastName);
        ContactEvent event = contact.getContactEvents().get(0);
        assertEquals(EventType.BIRTHDAY, event.eventType);
        // The address image is produced after saving, so the test waits for its flag.
        TestSession.waitFor(() -> Address.load(Address.class, contact.defaultAddress.getId()).isImageGenerated);
        // its strokes are kept for the next time it is written on
        assertTrue(WritingPoints.load(contact.defaultAddress.writingPointsId).points.length > 0);
        // id stays null until the server has the contact.
        TestSession.waitFor(() -> Contact.load(Contact.class, contact.getId()).id != null);
        String serverId = Contact.load(Contact.class, contact.getId()).id;
        assertEquals("Lee", TestSession.apiGet("contacts/" + serverId).getAsJsonObject("data")
                .getAsJsonObject("attributes").get("last_name").getAsString());

        // the address book lists it; its row opens the contact again, which is deleted on confirmation
        TestSession.waitFor(() -> book.findViewById(R.id.viewSavedAddresses).getVisibility() == android.view.View.VISIBLE);
        // Opened with the local row id under CONTACT_ID, which is what the book's row passes.
        Intent edit = new Intent(book, AddContactActivity.class).putExtra(AddContactActivity.CONTACT_ID, contact.getId());
        AddContactActivity again = Robolectric.buildActivity(AddContactActivity.class, edit).setup().get();
        assertEquals("Ann Marie Lee", ((EditText) again.findViewById(R.id.editName)).getText().toString());
        again.findViewById(R.id.buttonDeleteContact).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // marked deleted, then gone once the server has deleted it
        TestSession.waitFor(() -> Contact.load(Contact.class, contact.getId()) == null);
    }

    @Test
    public void aRemovedAnniversaryStaysRemoved() {
        AddressBookActivity book = openAddressBook();
        AddContactActivity add = newContactWithABirthday(book, "Ann Lee");
        add.findViewById(R.id.viewAddEvent).performClick();
        // the picker's type drop-down: its second row is the anniversary
        ViewGroup picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The last child of the picker is taken as the type spinner, and its drop-down row 1 is
        // clicked directly.
        Spinner types = (Spinner) picker.getChildAt(picker.getChildCount() - 1);
        types.getAdapter().getDropDownView(1, null, types).performClick();
        pickDate(new LocalDate(2010, 9, 18));
        add.findViewById(R.id.buttonSaveContact).performClick();
        TestSession.waitFor(add::isFinishing);
        Long rowId = add.contact.getId();
        // Both events, the birthday and the anniversary, must have server ids and be synced, so
        // the count is two.
        TestSession.waitFor(() -> TestSession.storedRow(Contact.class, rowId, "id IS NOT NULL AND needs_sync = 'Synced'")
                && new Select().from(ContactEvent.class).where("contact = ? AND id IS NOT NULL AND needs_sync = 'Synced'", rowId).count() == 2);
        assertTrue(TestSession.storedRow(Contact.class, rowId, "birthday IS NOT NULL AND anniversary IS NOT NULL"));
        // Gives pending work a second before the contact is reopened.
        TestSession.settle(1000);

        Intent edit = new Intent(book, AddContactActivity.class).putExtra(AddContactActivity.CONTACT_ID, rowId);
        AddContactActivity again = Robolectric.buildActivity(AddContactActivity.class, edit).setup().get();
        // Row 1 is the anniversary; it is scrolled to and idled so its holder exists.
        again.recyclerEvents.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = again.recyclerEvents.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Anniversary", ((EditText) row.findViewById(R.id.tvOccasionName)).getText().toString());
        row.findViewById(R.id.ibDeleteOccasion).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.buttonSaveContact).performClick();
        TestSession.waitFor(again::isFinishing);
        // The edit is done once the contact is synced and none of its events, including the
        // removed anniversary, is left unsynced.
        TestSession.waitFor(() -> TestSession.storedRow(Contact.class, rowId, "needs_sync = 'Synced'")
                && !new Select().from(ContactEvent.class).where("contact = ? AND needs_sync != 'Synced'", rowId).exists());
        TestSession.settle(1000);

        assertTrue(TestSession.storedRow(Contact.class, rowId, "anniversary IS NULL AND birthday IS NOT NULL"));
        // Only non-deleted rows count, so a removed anniversary that is kept with its deleted flag
        // set still passes.
        assertFalse(new Select().from(ContactEvent.class).where("contact = ? AND event_type = 'ANNIVERSARY' AND deleted = 0", rowId).exists());
        JsonObject server = TestSession.apiGet("contacts/" + again.contact.id).getAsJsonObject("data").getAsJsonObject("attributes");
        // The server's attributes carry no anniversary key but keep the birthday.
        assertFalse(server.has("anniversary"));
        assertTrue(server.has("birthday"));
    }
}
