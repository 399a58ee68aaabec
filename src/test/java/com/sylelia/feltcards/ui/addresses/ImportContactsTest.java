/*
 * Runs the address book's contact import end to end under Robolectric. Fake phone contacts are
 * installed, and the Import button leads through a disclaimer and the READ_CONTACTS request to the
 * multi-contact picker. The picker's result is fed back to the book. The pick helper replays the
 * activity results the book would get, and stored counts local rows per first name so the tests
 * can wait for the background import and sync. One test imports, checks the local fields and the
 * server copy, then re-imports a changed contact and accepts the duplicate prompt. The other
 * denies the permission and checks that no picker is started.
 */
package com.sylelia.feltcards.ui.addresses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sylelia.feltcards.PhoneContacts;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.util.AppSettings;
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportContactsTest {

    /** Import, then pick the phone's contacts at these list positions in the picker and hand the choice back. */
    private static void pick(AddressBookActivity book, int... positions) {
        // Earlier for-result starts are skipped one by one. The picker must already have been
        // started, because once the queue is empty the next call returns null and the loop cannot
        // end normally.
        ShadowActivity.IntentForResult started = shadowOf(book).getNextStartedActivityForResult();
        while (!isPicker(started)) { // the system's permission prompt, the book's own start
            started = shadowOf(book).getNextStartedActivityForResult();
        }
        // The picker is built from the exact intent the book sent, so it sees whatever extras the
        // book put on that intent.
        MultiContactPickerActivity picker = Robolectric.buildActivity(MultiContactPickerActivity.class, started.intent).setup().get();
        // Relies on the picker's layout: the first child of the content frame holds the contact
        // list at index 0 and the finish button at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        for (int position : positions) {
            // Each click uses a freshly created row view and passes the position as both the
            // position and the row id, as the list's click handler would receive them.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        root.getChildAt(1).performClick();
        // The finish button is expected to close the picker. Its result code and intent are then
        // read from its shadow and delivered to the book as onActivityResult would deliver them.
        assertTrue(picker.isFinishing());
        shadowOf(book).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Matches only explicit intents that name the picker class. An intent without a component,
     * such as an implicit request, returns false instead of failing on null.
     */
    private static boolean isPicker(ShadowActivity.IntentForResult started) {
        return started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(MultiContactPickerActivity.class.getName());
    }

    /**
     * Counts rows of the signed-in account with this first name that are not marked deleted. A
     * duplicated import would show up as 2, while a soft-deleted copy is not counted.
     */
    private static long stored(String firstName) {
        return new Select().from(Contact.class).where("account = ? AND first_name = ? AND deleted = 0",
                AppSettings.getAccountId(), firstName).count();
    }

    @Test
    public void thePhonesContactsAreImportedAndADuplicateUpdated() {
        PhoneContacts.install();
        // Ann carries a source id, a prefix, a year-less birthday, an email, a phone number and a
        // postal address, so each mapped field can be checked after import. Bob has only a name.
        long ann = PhoneContacts.add("g-ann", "Ann Lee", true);
        PhoneContacts.data(ann, StructuredName.CONTENT_ITEM_TYPE, StructuredName.PREFIX, "Ms.",
                StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee");
        PhoneContacts.data(ann, Event.CONTENT_ITEM_TYPE, Event.TYPE, String.valueOf(Event.TYPE_BIRTHDAY), Event.START_DATE, "--06-03");
        PhoneContacts.data(ann, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com");
        PhoneContacts.data(ann, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0101", Phone.TYPE, "2");
        PhoneContacts.data(ann, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Elm St",
                StructuredPostal.CITY, "Springfield", StructuredPostal.REGION, "IL", StructuredPostal.POSTCODE, "62701");
        long bob = PhoneContacts.add("g-bob", "Bob Ray", false);
        PhoneContacts.data(bob, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob", StructuredName.FAMILY_NAME, "Ray");
        // two contacts kept on the phone alone have no source id, and are still two contacts
        long cy = PhoneContacts.add(null, "Cy Moe", false);
        PhoneContacts.data(cy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Cy", StructuredName.FAMILY_NAME, "Moe");
        long di = PhoneContacts.add(null, "Di Fox", false);
        PhoneContacts.data(di, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Di", StructuredName.FAMILY_NAME, "Fox");

        AddressBookActivity book = ContactEditTest.openAddressBook();
        // the disclaimer, then the system's permission prompt, granted
        book.findViewById(R.id.buttonImport).performClick();
        // The disclaimer is a platform AlertDialog read through ShadowAlertDialog; the later
        // duplicate prompt is the androidx kind and is found a different way.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(book.getString(R.string.import_disclaimer), shadowOf(disclaimer).getMessage().toString());
        disclaimer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work queued by the positive button run before the permission
        // request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(book).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Robolectric shows no system prompt, so the grant is set on the application and the
        // result callback is invoked by hand with the same request code and permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        book.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Positions 0, 1 and 2 choose Ann, Bob and Cy, as the counts below show. Di at position 3
        // is left for the second import.
        pick(book, 0, 1, 2);

        // Waits until each of the three is stored exactly once and Ann's id column is set. That id
        // is the value later used in the server URL, so the server copy can only be fetched after
        // this.
        TestSession.waitFor(() -> stored("Ann") == 1 && stored("Bob") == 1 && stored("Cy") == 1
                && new Select().from(Contact.class).where("first_name = ? AND id IS NOT NULL", "Ann").exists());
        Contact imported = new Select().from(Contact.class).where("account = ? AND first_name = ?", AppSettings.getAccountId(), "Ann").executeSingle();
        // The phone contact's source id is kept under the "android" key of sources.
        assertEquals("g-ann", imported.sources.get("android"));
        assertEquals("Ms.", imported.title);
        assertEquals("555-0101", imported.phoneNumbers.get(0));
        // a birthday without a year gets this one
        assertEquals(new LocalDate(LocalDate.now().getYear(), 6, 3), ContactEvent.getFirstBirthdayEvent(imported.getId()).eventDate);
        assertEquals("Springfield", imported.defaultAddress.city);
        assertEquals("1 Elm St", imported.defaultAddress.address1);
        // The server copy is checked too: the family name and the first email must have reached
        // the API's attributes.
        JsonObject server = TestSession.apiGet("contacts/" + imported.id).getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("Lee", server.get("last_name").getAsString());
        assertEquals("ann@example.com", server.getAsJsonArray("email_addresses").get(0).getAsString());

        // Ann gets a second email address on the phone; importing her again (with Di, who is new) asks, then updates her in place
        PhoneContacts.data(ann, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann.lee@example.com");
        // The second import starts only once the saved-address list is showing again.
        TestSession.waitFor(() -> book.findViewById(R.id.viewSavedAddresses).isShown());
        book.findViewById(R.id.buttonImport).performClick();
        // One of the two picked contacts matches a stored row, so the prompt's count argument is
        // 1.
        pick(book, 0, 3);
        // The duplicate prompt is an androidx AlertDialog, which ShadowAlertDialog's latest
        // platform dialog would not return. The test waits for it to be showing before reading it.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(book.getString(R.string.contacts_import_duplicated_message, 1),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Confirming updates the existing row. The wait keys on Ann's unchanged local _id now
        // holding the new address, and her count stays at 1.
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSession.waitFor(() -> new Select().from(Contact.class).where("_id = ? AND email_addresses LIKE ?",
                imported.getId(), "%ann.lee@example.com%").exists());
        assertEquals(1, stored("Ann"));
        TestSession.waitFor(() -> stored("Di") == 1);
        // Cy was not picked this time and still has exactly one row.
        assertEquals(1, stored("Cy"));
        // The added email must also reach the server copy stored under the same id.
        TestSession.waitFor(() -> TestSession.apiGet("contacts/" + imported.id).getAsJsonObject("data")
                .getAsJsonObject("attributes").getAsJsonArray("email_addresses").toString().contains("ann.lee@example.com"));
    }

    /**
     * Denying READ_CONTACTS must stop the flow before the picker. Every queued for-result start is
     * drained, and none may be the picker.
     */
    @Test
    public void aDeniedPermissionImportsNothing() {
        AddressBookActivity book = ContactEditTest.openAddressBook();
        book.findViewById(R.id.buttonImport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(book).getLastRequestedPermission();
        book.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling again lets anything the denial posts run before the queue is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowActivity.IntentForResult started = shadowOf(book).getNextStartedActivityForResult(); started != null;
             started = shadowOf(book).getNextStartedActivityForResult()) {
            assertFalse(isPicker(started));
        }
    }
}
