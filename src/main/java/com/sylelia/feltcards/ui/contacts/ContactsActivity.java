/*
 * Shows the locally stored contacts in a filterable, selectable list, and imports the device
 * address book into local storage. onCreate binds the views, the ContactsAdapter and the
 * listeners, then toggleContactsVisibility, loadContacts and loadGroups fill the screen from the
 * local database and the account's group list. An import goes through validateContactsPermission,
 * through onRequestPermissionsResult when a prompt is needed, and then syncContacts. syncContacts
 * reads device contacts through the content resolver, saves the ones not already present as
 * Contact and Address rows, then calls SyncService.syncAll and reloads. The contacts list is
 * shared with the adapter, so it is changed in place and followed by notifyDataSetChanged.
 * EventBus events reload it or patch one contact's image, which is why the activity registers in
 * onCreate and unregisters in onDestroy.
 */
package com.sylelia.feltcards.ui.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.SyncService;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.events.AddressBookRefreshEvent;
import com.sylelia.feltcards.events.ContactImageFetched;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.contacts.adapter.ContactsAdapter;
import com.sylelia.feltcards.ui.contacts.viewmodels.ContactViewModel;
import com.sylelia.feltcards.util.Constants;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import timber.log.Timber;

public class ContactsActivity extends BaseActivity {

    /**
     * Passed to ContactsAdapter in onCreate. loadContacts clears and refills this same list, and
     * onContactCheckedChanged compares the adapter's selection size against its size.
     */
    List<Contact> contacts = new ArrayList<>();
    private CheckBox checkBoxSelectAll;
    private EditText editSearch;
    private ImageView buttonBack;
    private RecyclerView recyclerContacts;
    private View imageContactsManual;
    private View imageContactsImport;
    private View imageContactsUpload;
    private View buttonHelp;
    private View buttonAdd;
    private View buttonSync;
    private View buttonUpload;
    private View layoutBarActions;
    private View viewContactsEmpty;
    private View viewContactsFilled;
    private Spinner spinnerSort;
    private ContactsAdapter contactsAdapter;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the READ_CONTACTS prompt
     * from other permission results.
     */
    private final int PERMISSION_ACCESS_CONTACT_REQUEST = 1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any event can reach the @Subscribe methods below; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_contacts);

        buttonBack = findViewById(R.id.buttonBack);
        buttonHelp = findViewById(R.id.buttonHelp);
        layoutBarActions = findViewById(R.id.layoutBarActions);
        buttonAdd = findViewById(R.id.buttonAdd);
        buttonSync = findViewById(R.id.buttonSync);
        buttonUpload = findViewById(R.id.buttonUpload);
        imageContactsManual = findViewById(R.id.imageContactsManual);
        imageContactsImport = findViewById(R.id.imageContactsImport);
        imageContactsUpload = findViewById(R.id.imageContactsUpload);
        spinnerSort = findViewById(R.id.spinnerSort);
        editSearch = findViewById(R.id.editSearch);
        viewContactsEmpty = findViewById(R.id.viewContactsEmpty);
        viewContactsFilled = findViewById(R.id.viewContactsFilled);
        checkBoxSelectAll = findViewById(R.id.checkBoxSelectAll);
        recyclerContacts = findViewById(R.id.recyclerContacts);
        // The select-all box is ticked only when the selection covers every loaded contact. For
        // example, 3 of 3 selected ticks it, and 2 of 3 clears it. An edit request opens
        // ContactEditActivity for that contact's id.
        contactsAdapter = new ContactsAdapter(contacts, new ContactsAdapter.ContactsViewHolderActions() {
            @Override
            public void onContactCheckedChanged() {
                checkBoxSelectAll.setChecked(contactsAdapter.getSelectedItems().size() == contacts.size());
            }

            @Override
            public void onContactEdit(String contactId) {
                ContactEditActivity.open(ContactsActivity.this, contactId);
            }
        });
        recyclerContacts.setLayoutManager(new LinearLayoutManager(this));
        recyclerContacts.setAdapter(contactsAdapter);

        //actions
        buttonBack.setOnClickListener(v -> finish());

        // Each action below is the lambda handed to doAfterLogin. None of these lambdas uses the
        // account argument it receives.
        buttonAdd.setOnClickListener(v -> doAfterLogin((account) -> ContactEditActivity.open(this)));

        // Sync and import both lead to the same permission check, which ends in syncContacts.
        buttonSync.setOnClickListener(v -> doAfterLogin((account) -> {
            validateContactsPermission();
        }));

        buttonUpload.setOnClickListener(v -> doAfterLogin((account) -> {

        }));

        imageContactsManual.setOnClickListener(v -> doAfterLogin((account) ->ContactEditActivity.open(this)));

        imageContactsImport.setOnClickListener(v -> doAfterLogin((account) ->validateContactsPermission()));

        imageContactsUpload.setOnClickListener(v -> doAfterLogin((account) ->{

        }));

        // Reads the checkbox state after the click has toggled it, selects or clears every item to
        // match, then redraws all rows.
        checkBoxSelectAll.setOnClickListener(v -> {

            contactsAdapter.toggleSelectAll(checkBoxSelectAll.isChecked());
            contactsAdapter.notifyDataSetChanged();

        });
        // Each filter call passes both the current search text and the selected group name, so
        // changing one keeps the other applied. The "-" entry that loadGroups puts first is passed
        // as a group name like any other.
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String groupName = spinnerSort.getSelectedItem().toString();
                contactsAdapter.filter(editSearch.getText().toString(), groupName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Filters on every keystroke, using the new text together with the spinner's current
        // group.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String groupName = spinnerSort.getSelectedItem().toString();
                contactsAdapter.filter(charSequence.toString(), groupName);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        // The visibility check runs a synchronous count. The list load happens inside a
        // subscription, and the groups are rebuilt right after it is started.
        toggleContactsVisibility();
        loadContacts();
        loadGroups();


    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops EventBus from keeping a reference to this destroyed activity and from delivering
        // events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults (prompt dismissed) or a denial simply skips the import, with no
        // message.
        if (requestCode == PERMISSION_ACCESS_CONTACT_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                syncContacts();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Contacts reload only for an OK result from the edit or new screens. The groups and the
        // adapter refresh run for every result code, including cancelled ones.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.Requests.ContactEdit) {
                //reload contacts
                loadContacts();
                loadContacts();
            } else if (requestCode == Constants.Requests.ContactNew) {
                loadContacts();
            }
        }
        loadGroups();
        contactsAdapter.notifyDataSetChanged();

    }

    /**
     * Chooses between the empty-state view and the filled list with its action bar, based on a
     * count of Contact rows. Unlike the loadContacts query, this count does not filter on deleted,
     * so deleted rows still count toward showing the list.
     */
    private void toggleContactsVisibility() {

        long contactCount = new Select().from(Contact.class).where("name is not null OR name != ''").orderBy("name").count();
        if (contactCount > 0) {
            layoutBarActions.setVisibility(View.VISIBLE);
            viewContactsEmpty.setVisibility(View.GONE);
            viewContactsFilled.setVisibility(View.VISIBLE);
        } else {
            layoutBarActions.setVisibility(View.GONE);
            viewContactsEmpty.setVisibility(View.VISIBLE);
            viewContactsFilled.setVisibility(View.GONE);
        }
    }

    private void loadContacts() {

        // The dialog is dismissed in both the success and the error branch.
        ProgressDialog progressDialog = showProgressDialog();

        // Observable.just("") only starts the chain; map ignores the string.
        disposables.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(str -> {
                    List<Contact> result = new ArrayList<>();
                    // Builds a fresh list of non-deleted contacts ordered by name, so the shared
                    // contacts list is untouched until subscribe.
                    result.addAll(new Select().from(Contact.class).where("(name is not null OR name != '') AND deleted = 0").orderBy("name").execute());
                    return result;
                })
                .subscribe(contactList -> {

                    // The list is cleared and refilled instead of reassigned, because the adapter
                    // was built with this list object.
                    contacts.clear();

                    contacts.addAll(contactList);

                    contactsAdapter.notifyDataSetChanged();

                    progressDialog.dismiss();

                }, error -> {

                    // A failed query is logged, the dialog is closed and showError reports it. The
                    // previously shown contacts stay in the list.
                    Timber.d(error);

                    progressDialog.dismiss();

                    showError(error);

                }));

    }

    /**
     * Rebuilds the spinner items with "-" first, then account.contactGroups in stored order. With
     * no account or no groups the spinner holds only "-". Setting a new adapter puts the selection
     * back on position 0.
     */
    private void loadGroups() {

        List<String> items = new ArrayList<>();
        items.add("-");

        Account account = Account.getAccount();
        if (account != null && account.contactGroups != null)
            items.addAll(account.contactGroups);

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.view_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.view_spinner_item_dropdown);
        spinnerSort.setAdapter(adapter);

    }

    /**
     * Without READ_CONTACTS the method asks for it, and syncContacts then waits for
     * onRequestPermissionsResult. Otherwise the import starts at once.
     */
    private void validateContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, PERMISSION_ACCESS_CONTACT_REQUEST);
        } else {
            syncContacts();
        }
    }

    /**
     * Runs the whole import on the calling thread. It first reads every device contact into a
     * ContactViewModel with name parts, birthday, emails, postal addresses and phones. It then
     * saves the ones that are not duplicates. The finally block always syncs, refreshes the
     * visibility and reloads, whether or not the import failed.
     */
    private void syncContacts() {

        ProgressDialog progressDialog = showProgressDialog();

        // This local list hides the field of the same name, so inside this method contacts means
        // device view models, not the displayed list.
        List<ContactViewModel> contacts = new ArrayList<>();

        Cursor cursor = null;
        try {
            // With no projection and no selection, the query returns every column of every
            // aggregated device contact.
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContactViewModel contactModel = new ContactViewModel();

                    // This _ID is bound as the CONTACT_ID argument of each per-contact query
                    // below.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactModel.setId(contactId);
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactModel.setName(contactName);

                    // Selects this contact's Data rows that have the event mime type and the
                    // birthday type. The two constants are concatenated into the selection, while
                    // contactId is bound through the ? placeholder.
                    Cursor contactEvent = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Event.START_DATE
                            },
                            ContactsContract.CommonDataKinds.Event.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" +
                                    " AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                                    + " AND " + ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);

                    // When a structured-name row exists, its given name replaces the DISPLAY_NAME
                    // set above; a contact with no given name gets an empty name, as one saved
                    // with a last name only does. Only the first row is read.
                    Cursor contactName2 = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
                                    + " AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    if (contactName2 != null) {

                        if (contactName2.moveToNext()) {
                            String prefix = contactName2.getString(contactName2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                            // The structured-name prefix is kept as the title.
                            contactModel.setTitle(prefix);

                            String firstName = contactName2.getString(contactName2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            contactModel.setName(firstName != null ? firstName : "");

                            String middleName = contactName2.getString(contactName2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            contactModel.setMiddleName(middleName);

                            String lastName = contactName2.getString(contactName2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            contactModel.setLastName(lastName);
                        }

                        contactName2.close();
                    }

                    if (contactEvent != null) {

                        // Only the first birthday row is read. START_DATE stays a raw string until
                        // DateTime.parse runs during saving.
                        if (contactEvent.moveToNext()) {
                            String date = contactEvent.getString(contactEvent.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                            contactModel.setBirthDate(date);
                        }

                        contactEvent.close();
                    }

                    Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);
                    if (emailCursor != null) {

                        // Every email row is collected, and all of them are later copied onto the
                        // saved contact.
                        while (emailCursor.moveToNext()) {
                            String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            contactModel.getEmailAddresses().add(email);
                        }

                        emailCursor.close();
                    }

                    Cursor addressCursor = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[]{contactId}, null);
                    if (addressCursor != null) {

                        // Every postal address is collected here, but only the first one in list
                        // order is turned into an Address row when saving.
                        while (addressCursor.moveToNext()) {

                            ContactViewModel.AddressViewModel addressModel = new ContactViewModel.AddressViewModel();

                            String address1 = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            addressModel.setAddress1(address1);

                            String city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            addressModel.setCity(city);

                            String state = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            addressModel.setState(state);

                            String zipCode = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            addressModel.setZipCode(zipCode);

                            String country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                            addressModel.setCountry(country);

                            contactModel.getAddresses().add(addressModel);

                        }

                        addressCursor.close();
                    }

                    // Integer.parseInt throws on a null or non-numeric value. That exception
                    // reaches the outer catch, which ends the loop and skips saving. A value of 0
                    // skips the phone query.
                    String hasPhoneNumberRaw = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    int hasPhoneNumber = Integer.parseInt(hasPhoneNumberRaw);
                    if (hasPhoneNumber > 0) {

                        Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
                        if (phoneCursor != null) {

                            while (phoneCursor.moveToNext()) {

                                ContactViewModel.PhoneViewModel phoneModel = new ContactViewModel.PhoneViewModel();

                                String phoneValue = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneModel.setNumber(phoneValue);

                                String phoneTypeRaw = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                // The phone TYPE column is stored as its raw string, without
                                // mapping it to a label.
                                phoneModel.setType(phoneTypeRaw);

                                contactModel.getPhones().add(phoneModel);

                            }

                            phoneCursor.close();
                        }

                    }

                    contacts.add(contactModel);
                }
            }

            // Saving starts only after every device contact has been read, so an exception while
            // reading means nothing from this run is saved.
            if (contacts.size() > 0) {

                for (ContactViewModel contactModel : contacts) {
                    // A device contact counts as a duplicate if a non-deleted local contact has
                    // the same name, plus the same lastName when the name is set and the
                    // lastName is non-empty. Locally
                    // deleted contacts are ignored, so a matching device contact is imported
                    // again.
                    boolean exists = false;
                    // Worked example: a device "Ana" with last name "Ruiz" matches only a local
                    // non-deleted "Ana" "Ruiz". A device "Ana" with no last name matches any local
                    // non-deleted contact named "Ana".
                    if(contactModel.getName() != null && !TextUtils.isEmpty(contactModel.getLastName())){
                        exists = new Select().from(Contact.class)
                                .where("name = ?", contactModel.getName())
                                .and("last_name = ?", contactModel.getLastName())
                                .and("deleted = ?", 0).count() > 0;
                    }else{
                        exists = new Select().from(Contact.class)
                                .where("name = ?", contactModel.getName())
                                .and("deleted = ?", 0).count() > 0;
                    }


                    if (!exists) {
                        // The contact is saved first so it has an id for address.contact_id. The
                        // second save, after the address, stores the defaultAddress link.
                        Contact contact = new Contact();

                        contact.title = contactModel.getTitle();
                        contact.name = contactModel.getName();
                        // name and firstName both receive the given name, or the DISPLAY_NAME when
                        // the contact has no structured-name row.
                        contact.firstName = contactModel.getName();
                        contact.middleName = contactModel.getMiddleName();
                        contact.lastName = contactModel.getLastName();
                        contact.account = Account.getAccount();
                        try {
                            // A birthday that DateTime.parse rejects is only logged, and the
                            // contact is still saved without a birthday.
                            if(contactModel.getBirthDate()!= null && !contactModel.getBirthDate().equals("")){
                                contact.birthday = DateTime.parse(contactModel.getBirthDate());
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                        if (contactModel.getEmailAddresses().size() > 0) {
                            contact.emailAddresses.addAll(contactModel.getEmailAddresses());
                        }
                        contact.save();

                        if (contactModel.getAddresses().size() > 0) {
                            ContactViewModel.AddressViewModel addressViewModel = contactModel.getAddresses().get(0);

                            Address address = new Address();
                            address.name = contact.getFullName();
                            address.contact_id = contact.getId();
                            address.address1 = addressViewModel.getAddress1();
                            address.address2 = addressViewModel.getAddress2();
                            address.city = addressViewModel.getCity();
                            address.state = addressViewModel.getState();
                            // The new address is marked NeedSync before it is saved.
                            address.localImageSyncStatus = SyncStatus.NeedSync;
                            if (addressViewModel.getCountry()!= null){
                                // LIKE is used here without wildcards, so it matches a country
                                // name that is equal apart from ASCII case; for example, "france"
                                // finds "France". When nothing matches, the address is saved
                                // without a country.
                                Country country = new Select().from(Country.class).where("name like ?", addressViewModel.getCountry()).executeSingle();
                                if (country != null)
                                    address.country = country;
                            }
                            address.account = Account.getAccount();
                            address.save();

                            contact.defaultAddress = address;
                        }

                        contact.save();
                    }
                }

            }

        } catch (Exception ex) {
            // Any failure is logged. Contacts saved before the failure stay saved, and the finally
            // block still runs.
            Timber.e(ex);
        } finally {
            // Closes the outer device cursor even when an exception ended the loop early.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // Runs after both success and failure. loadContacts opens its own progress dialog,
            // separate from the one dismissed here.
            SyncService.syncAll();
            toggleContactsVisibility();
            loadContacts();
            progressDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressBookRefreshEvent event) {

        // Delivered on the main thread, so reloading here can touch the views and the adapter
        // directly.
        loadContacts();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ContactImageFetched event) {

        // Loads the current row by the event's id and copies only writingImage onto the displayed
        // contact with the same id. It stops at the first match and redraws only when a match is
        // found.
        Contact newContact = BaseModel.load(Contact.class, event.getId());
        for (Contact contact : contacts) {
            if (newContact.id.equals(contact.id)){
                contact.writingImage =  newContact.writingImage;
                contactsAdapter.notifyDataSetChanged();
                break;
            }

        }
    }

    /**
     * Starts this screen with no extras; everything it shows is loaded from local data.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        context.startActivity(intent);
    }
}
