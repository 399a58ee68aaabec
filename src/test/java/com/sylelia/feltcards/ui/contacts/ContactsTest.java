/*
 * Drives the contacts list and edit screens, checking both the local ActiveAndroid rows and the
 * JSON that TestSession.apiGet reads back. A fake phone address book is imported, skipping a
 * contact already stored. One contact is then edited with a place-search address, a default
 * address and a new group, and the test polls until the server agrees. The second test walks the
 * required-field checks on a new contact and adds two typed and hand-written addresses. Rows gain
 * a server id once synced, so many waits poll for "id IS NOT NULL".
 */
package com.sylelia.feltcards.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.google.gson.JsonObject;
import com.sylelia.feltcards.PhoneContacts;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The second contacts screens: declared, opened by their intent (nothing in the app links them). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** Lays the list out as the screen would draw it and returns the row at that position. */
    private static View row(RecyclerView list, int position) {
        // Measured at 1080 by 1920 so the early rows are bound; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * setText fires the field's text watchers as typing would, so search filters and form fields
     * react.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static long stored(String name, String lastName) {
        // Counts the account's non-deleted contacts with that exact first and last name. An import
        // that duplicated a contact would give 2 instead of 1.
        return new Select().from(Contact.class).where("account = ? AND name = ? AND last_name = ? AND deleted = 0",
                Account.getAccount().getId(), name, lastName).count();
    }

    private static ContactsActivity openContacts() {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // A fresh account is signed up on the list screen, and countries are fetched before any
        // address is edited.
        TestSession.signUp(contacts);
        TestSession.fetchCountries();
        return contacts;
    }

    @Test
    public void thePhonesContactsAreSyncedThenOneIsEditedWithTwoAddressesAndAGroup() {
        // The fake address book holds two people. The first has a name, a postal address and a
        // birthday event; the second has a name only.
        PhoneContacts.install();
        long cara = PhoneContacts.add("g-cara", "Cara Diaz", false);
        PhoneContacts.data(cara, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Cara", StructuredName.FAMILY_NAME, "Diaz");
        PhoneContacts.data(cara, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Elm St",
                StructuredPostal.CITY, "Springfield", StructuredPostal.REGION, "IL", StructuredPostal.POSTCODE, "62701");
        PhoneContacts.data(cara, Event.CONTENT_ITEM_TYPE, Event.TYPE, String.valueOf(Event.TYPE_BIRTHDAY), Event.START_DATE, "1990-06-03");
        long dan = PhoneContacts.add("g-dan", "Dan Ode", false);
        PhoneContacts.data(dan, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Dan", StructuredName.FAMILY_NAME, "Ode");
        ContactsActivity contacts = openContacts();
        // The second person is stored locally before the import, so the import must skip them.
        Contact known = new Contact();
        known.name = "Dan";
        known.lastName = "Ode";
        known.account = Account.getAccount();
        known.save();

        // sync the phone's contacts: Dan Ode is already there, so only Cara Diaz is added
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The counts are read straight after the tap with no wait, so the import writes its rows
        // before performClick returns.
        contacts.findViewById(R.id.imageContactsImport).performClick();
        assertEquals(1, stored("Cara", "Diaz"));
        assertEquals(1, stored("Dan", "Ode"));
        assertTrue(contacts.findViewById(R.id.viewContactsFilled).getVisibility() == View.VISIBLE);
        RecyclerView list = contacts.findViewById(R.id.recyclerContacts);
        // A lower-case search on both names narrows the list to her single row.
        type(contacts, R.id.editSearch, "cara diaz");
        // the edit screen finds her by her client id, which her first sync gives her
        TestSession.waitFor(() -> list.getAdapter().getItemCount() == 1
                && new Select().from(Contact.class).where("name = ? AND client_id IS NOT NULL", "Cara").exists());
        // her birthday, sent with her, comes back as a yearly event
        TestSession.waitFor(() -> new Select().from(ContactEvent.class).where("event_type = 'BIRTHDAY'").exists());
        // The birthday sent with her comes back flagged annual.
        assertTrue(((ContactEvent) new Select().from(ContactEvent.class).where("event_type = 'BIRTHDAY'").executeSingle()).annual);

        // edit her: a salutation, a second address found through the place search, made the default, a group
        row(list, 0).findViewById(R.id.textEdit).performClick();
        // The edit intent is replayed into a controller, so the edit screen runs on the same
        // extras.
        Intent started = shadowOf(contacts).getNextStartedActivity();
        ActivityController<ContactEditActivity> controller = Robolectric.buildActivity(ContactEditActivity.class, started).setup();
        ContactEditActivity edit = controller.get();
        assertEquals("Cara", ((EditText) edit.findViewById(R.id.editFirstName)).getText().toString());
        ((Spinner) edit.findViewById(R.id.spinnerSalutation)).setSelection(3);
        type(edit, R.id.editMiddleName, "Ann");
        RecyclerView addresses = edit.findViewById(R.id.recyclerAddresses);
        assertEquals(2, addresses.getAdapter().getItemCount());
        // Row 0 opens the form for a new address, as the second test shows by adding through it
        // twice. The form appears once the clock has moved a second.
        row(addresses, 0).findViewById(R.id.frameAddressContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutAddress).getVisibility());
        // the address looked up: "oak" matches two places, "oak dayton" one, picked; its details fill the form
        edit.findViewById(R.id.editAddress1).performClick();
        Intent search = shadowOf(edit).getNextStartedActivity();
        PlaceAutocompleteActivity picker = Robolectric.buildActivity(PlaceAutocompleteActivity.class, search).setup().get();
        // The picker's views are taken by position: the search field is child 0 and the result
        // list child 1 of its content root.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView places = (ListView) pickerRoot.getChildAt(1);
        ((EditText) pickerRoot.getChildAt(0)).setText("oak");
        TestSession.waitFor(() -> places.getCount() == 2);
        ((EditText) pickerRoot.getChildAt(0)).setText("Oak Dayton");
        TestSession.waitFor(() -> places.getCount() == 1);
        // Picking the single result finishes the picker, which sets its result.
        places.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result is handed back to the edit screen as the platform would deliver it,
        // and the form fills from it.
        shadowOf(edit).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSession.waitFor(() -> "9 Oak Ave".equals(((TextView) edit.findViewById(R.id.editAddress1)).getText().toString()));
        assertEquals("Dayton", ((EditText) edit.findViewById(R.id.editCity)).getText().toString());
        assertEquals("OH", ((EditText) edit.findViewById(R.id.editState)).getText().toString());
        assertEquals("45402", ((EditText) edit.findViewById(R.id.editZipCode)).getText().toString());
        // Saving hides the form and adds the third row.
        edit.findViewById(R.id.buttonSaveAddress).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, edit.findViewById(R.id.layoutAddress).getVisibility());
        assertEquals(3, addresses.getAdapter().getItemCount());
        // the contact's send links only addresses that the server already knows
        TestSession.waitFor(() -> new Select().from(Address.class).where("city = ? AND id IS NOT NULL", "Dayton").exists());
        // The default is set only after the wait above, so the default address already has a
        // server id when the contact is sent.
        row(addresses, 2).findViewById(R.id.textSetAsDefault).performClick();
        // The new group name is added before saving, and saving finishes the edit screen.
        type(edit, R.id.editAddNewGroup, "Family");
        edit.findViewById(R.id.buttonAddNewGroup).performClick();
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(edit.isFinishing());

        Contact contact = new Select().from(Contact.class).where("account = ? AND name = ?", Account.getAccount().getId(), "Cara").executeSingle();
        assertEquals("Ms.", contact.title);
        assertEquals("Dayton", contact.defaultAddress.city);
        assertTrue(Account.getAccount().contactGroups.contains("Family"));
        // The server is asked only once the contact has a server id and none of its addresses
        // lacks one.
        TestSession.waitFor(() -> new Select().from(Contact.class).where("_id = ? AND id IS NOT NULL", contact.getId()).exists()
                && new Select().from(Address.class).where("contact_id = ? AND id IS NULL", contact.getId()).count() == 0);
        TestSession.waitFor(() -> {
            // The server copy must list the group, two linked addresses, and a default address
            // whose id equals the picked place's local server id.
            JsonObject server = TestSession.apiGet("contacts/" + contact.id).getAsJsonObject("data");
            return server.getAsJsonObject("attributes").get("groups").toString().contains("Family")
                    && server.getAsJsonObject("relationships").getAsJsonObject("addresses").getAsJsonArray("data").size() == 2
                    && server.getAsJsonObject("relationships").getAsJsonObject("default_address").getAsJsonObject("data")
                    .get("id").getAsString().equals(((Address) new Select().from(Address.class)
                    .where("contact_id = ? AND city = ?", contact.getId(), "Dayton").executeSingle()).id);
        });

        // back on the list, the new group filters it
        shadowOf(contacts).receiveResult(started, Activity.RESULT_OK, null);
        type(contacts, R.id.editSearch, "");
        Spinner groups = contacts.findViewById(R.id.spinnerSort);
        // Position 1 of the sort spinner is the new group. idle runs the selection's posted work
        // before the list is checked for her single row.
        groups.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Family", groups.getSelectedItem().toString());
        TestSession.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aNewContactNeedsANameAnAddressItsLineOrHandwritingAndATagItsNameThenKeepsItsTwoAddresses() {
        ContactsActivity contacts = openContacts();
        contacts.findViewById(R.id.imageContactsManual).performClick();
        ContactEditActivity edit = Robolectric.buildActivity(ContactEditActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
        // Saving with no name shows the name message and keeps the screen open.
        edit.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSession.waitFor(() -> "Contact Name is a required field...".equals(TestSession.snackbar(edit)));
        assertTrue(!edit.isFinishing());
        // the message stays until closed
        edit.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestSession.waitFor(() -> TestSession.snackbar(edit) == null);

        row(edit.findViewById(R.id.recyclerAddresses), 0).findViewById(R.id.frameAddressContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Saving an empty address form is refused with a message, and the form stays visible.
        edit.findViewById(R.id.buttonSaveAddress).performClick();
        TestSession.waitFor(() -> "Please, type the address or hand write it...".equals(TestSession.snackbar(edit)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutAddress).getVisibility());

        // An empty group name sets the "Required field" error on its field instead of adding a
        // group.
        edit.findViewById(R.id.buttonAddNewGroup).performClick();
        assertEquals("Required field", ((EditText) edit.findViewById(R.id.editAddNewGroup)).getError().toString());

        // each typed address is shown as the new contact's, and both reach the server with it
        RecyclerView addresses = edit.findViewById(R.id.recyclerAddresses);
        // Startup data is fetched with the edit screen as context before any address is added.
        TestSession.fetchStartupData(edit);
        // Each pass opens a new form from row 0, types the line, opens writing inside the form,
        // draws a stroke and saves. Two passes bring the list to three rows.
        for (String line : new String[] {"1 Elm St", "2 Oak Ave"}) {
            row(addresses, 0).findViewById(R.id.frameAddressContainer).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            type(edit, R.id.editAddress1, line);
            // and hand-written
            edit.findViewById(R.id.layoutAddress).findViewById(R.id.frameAddressContainer).performClick();
            TestSession.writeAStroke(edit);
            edit.findViewById(R.id.buttonSaveAddress).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(3, addresses.getAdapter().getItemCount());
        // the strokes are kept for the next time the address is written on
        for (Address written : new Select().from(Address.class).where("address1 IN ('1 Elm St', '2 Oak Ave')").<Address>execute()) {
            assertTrue(WritingPoints.load(written.writingPointsId).points.length > 0);
        }
        // Both addresses must hold server ids before the contact is saved.
        TestSession.waitFor(() -> new Select().from(Address.class).where("address1 IN ('1 Elm St', '2 Oak Ave') AND id IS NOT NULL").count() == 2);
        type(edit, R.id.editFirstName, "Ada");
        edit.findViewById(R.id.buttonSave).performClick();
        // Saving links both addresses to the new local contact, and the wait then checks the
        // server lists two addresses for it.
        Contact ada = new Select().from(Contact.class).where("name = ?", "Ada").executeSingle();
        assertEquals(2, new Select().from(Address.class).where("contact_id = ?", ada.getId()).count());
        TestSession.waitFor(() -> new Select().from(Contact.class).where("_id = ? AND id IS NOT NULL", ada.getId()).exists()
                && TestSession.apiGet("contacts/" + ada.id).getAsJsonObject("data").getAsJsonObject("relationships")
                .getAsJsonObject("addresses").getAsJsonArray("data").size() == 2);
    }
}
