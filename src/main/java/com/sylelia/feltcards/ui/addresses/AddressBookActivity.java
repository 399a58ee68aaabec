/*
 * Shows the current account's stored contacts as a searchable, sectioned list. The user either
 * selects contacts to pass to AddToOrderActivity or, when the active cart item has a
 * ShippingOrder, picks one contact for its delivery method. Device contacts can be imported
 * through a picker once READ_CONTACTS is granted. processContacts reads each picked contact from
 * the contacts provider on an io thread, and saveContacts stores new ones and offers to update
 * those already imported, matched by source id. Each import then reloads the list and runs
 * SyncService.syncAll. The contacts list is shared in place with the adapter, and progressDialog
 * is shared by the refresh, import and load paths.
 */
package com.sylelia.feltcards.ui.addresses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.api.service.SyncService;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.events.AddressBookRefreshEvent;
import com.sylelia.feltcards.events.AddressImageGenerated;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.ui.activity.AddToOrderActivity;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.activity.ShippingInfoActivity;
import com.sylelia.feltcards.ui.addresses.adapters.AddressBookAdapter;
import com.sylelia.feltcards.ui.contacts.viewmodels.ContactViewModel;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.RecyclerSectionItemDecoration;
import com.sylelia.feltcards.util.Utils;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.LimitColumn;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import timber.log.Timber;

public class AddressBookActivity extends BaseActivity {

    private EditText editSearch;
    private TextView tvSelectedAddsCount;
    private TextView textNoAddressesFound;
    private TextView buttonAddToEnvelope;
    private View viewNoSavedAddresses;
    private View viewSavedAddresses;
    private CheckBox checkSortByBirthday;
    private CheckBox checkSelectAll;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerContacts;
    private AddressBookAdapter addressBookAdapter;
    private View buttonImport;
    /**
     * The same list instance is handed to the adapter in onCreate, so every reload and re-sort
     * changes it in place (clear, addAll, sort, remove) and then notifies the adapter, rather than
     * assigning a new list.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Maps a contact's database id to its index in contacts as filled by loadContacts; the
     * AddressImageGenerated handler uses it to redraw a single row.
     */
    private Map<Long, Integer> contactsMap = new HashMap<>();
    /**
     * Used only in shipping mode: the last contact checked, which the confirm button writes into
     * the shipping order's delivery method; null until a contact is checked.
     */
    private Contact shippingContact;

    /**
     * Intent extra key whose presence alone matters: with it, confirming a shipping contact
     * finishes this screen, and without it ShippingInfoActivity is opened next.
     */
    public static final String IS_SHIPPING = "IS_SHIPPING";
    /**
     * Assigned only in onCreate, true exactly when ShippingOrder.getByActiveCartItem returned an
     * order.
     */
    private boolean isShipping = false;
    private View llAddButtonsContainer;
    /**
     * Shared by pull-to-refresh, import and loadContacts; those paths dismiss it but never set it
     * back to null, so loadContacts can reuse and re-show the same dialog.
     */
    ProgressDialog progressDialog = null;
    /**
     * The two request codes route the permission answer to onRequestPermissionsResult and the
     * picker's result to onActivityResult.
     */
    private final int PERMISSION_ACCESS_CONTACT_REQUEST = 1000;
    private final int IMPORT_CONTACT_REQUEST = 1001;

    /**
     * Starts the screen without the IS_SHIPPING extra, so a confirmed shipping contact leads on to
     * ShippingInfoActivity.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, AddressBookActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The EventBus registration here pairs with the unregister in onDestroy. All views are
        // bound and the adapter is built before loadContacts runs at the end, because its callback
        // touches those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);
        EventBus.getDefault().register(this);
        viewNoSavedAddresses = findViewById(R.id.viewNoSavedAddresses);
        viewSavedAddresses = findViewById(R.id.viewSavedAddresses);
        checkSelectAll = findViewById(R.id.checkSelectAll);
        textNoAddressesFound = findViewById(R.id.textNoAddressesFound);
        llAddButtonsContainer = findViewById(R.id.llAddButtonsContainer);
        buttonAddToEnvelope = findViewById(R.id.buttonAddToEnvelope);
        editSearch = findViewById(R.id.editSearch);
        checkSortByBirthday = findViewById(R.id.checkSortByBirthday);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The swipe spinner is stopped at once and replaced by the modal progress dialog. On
        // success the returned list is not used; the screen reloads from the local database
        // through loadContacts.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            progressDialog = showProgressDialog();
            Services.getContactService().fetchForceContacts(this, new ApiCallback<List<Contact>>() {
                @Override
                public void success(List<Contact> model) {
                    super.success(model);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    loadContacts();
                }

                @Override
                public void failure(Throwable error) {
                    super.failure(error);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // On failure the list is left as it was, and only the error's localized
                    // message is shown.
                    showError(error.getLocalizedMessage());
                }
            });
        });

        // The adapter is given the activity's own contacts list, so loadContacts and the sort
        // methods change what it displays.
        addressBookAdapter = new AddressBookAdapter(contacts, new AddressBookAdapter.AddressViewHolderActions() {
            @Override
            public void onContactCheckedChanged(boolean isChecked, Contact contact) {
                hideKeyboard();
                // In shipping mode only the last checked contact is kept. Unchecking that contact
                // clears it.
                if (isChecked) {
                    if (isShipping)
                        shippingContact = contact;
                }
                else
                {
                    if (isShipping && shippingContact != null &&
                            shippingContact.getId().equals(contact.getId())) shippingContact = null;
                }
                // Recomputes the count label and the confirm button's state after every check
                // change, in both modes.
                setContactsCount();
            }

            @Override
            public void onContactEdit(Long id) {
                hideKeyboard();
                Intent i = new Intent(AddressBookActivity.this, AddContactActivity.class);
                // The contact's database id goes to AddContactActivity under the CONTACT_ID extra.
                // onResume only notifies the adapter, so this screen does not reload its data on
                // return.
                i.putExtra("CONTACT_ID", id);
                startActivity(i);
            }
        });
        recyclerContacts = findViewById(R.id.recyclerContacts);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerContacts.setLayoutManager(llm);
        // Lets the RecyclerView skip relayout of itself when only the adapter's items change.
        recyclerContacts.setHasFixedSize(true);
        recyclerContacts.setAdapter(addressBookAdapter);
        // Draws section headers scaled_20_dp tall, using the adapter's section callback to decide
        // where each header falls.
        RecyclerSectionItemDecoration sectionItemDecoration =
                new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.scaled_20_dp),
                        true,
                        addressBookAdapter.getSectionCallback());
        recyclerContacts.addItemDecoration(sectionItemDecoration);
        // Raises the add-contact container above the list so it is drawn over the rows.
        findViewById(R.id.viewAddContactContainer).bringToFront();
        findViewById(R.id.buttonCreateContact).setOnClickListener(v ->
                startActivity(new Intent(this, AddContactActivity.class)));
        findViewById(R.id.buttonAddContact).setOnClickListener(v -> {
            llAddButtonsContainer.setVisibility(View.VISIBLE);
            // The confirm button is enabled only when something is chosen. For example, with no
            // shipping contact and an empty selection it is disabled and grey; with one selected
            // row it is enabled and red.
            if (shippingContact == null &&
                    Utils.isEmpty(addressBookAdapter.getSelectedItems())) {
                buttonAddToEnvelope.setEnabled(false);
                buttonAddToEnvelope.setTextColor(getColorRes(R.color.lightGrey));
            } else {
                buttonAddToEnvelope.setEnabled(true);
                buttonAddToEnvelope.setTextColor(getColorRes(R.color.redColor));
            }
        });
        // isShipping is set only here, so inside the confirm listener below, isShipping being true
        // means shippingOrder is not null.
        ShippingOrder shippingOrder = ShippingOrder.getByActiveCartItem();
        isShipping = shippingOrder != null;
        tvSelectedAddsCount = findViewById(R.id.tvSelectedAddsCount);
        if (isShipping) {
            // Shipping mode keeps a single contact, so the select-all box and the selected count
            // are hidden and the button takes the select_all_text label.
            buttonAddToEnvelope.setText(getString(R.string.select_all_text));
            checkSelectAll.setVisibility(View.GONE);
            tvSelectedAddsCount.setVisibility(View.GONE);
        } else {
            buttonAddToEnvelope.setText(getString(R.string.address_book_add_to_envelope));
            checkSelectAll.setVisibility(View.VISIBLE);
            tvSelectedAddsCount.setVisibility(View.VISIBLE);
        }
        buttonAddToEnvelope.setOnClickListener(v -> {
            // Confirming needs at least one active AccordionPanel or a chosen shipping contact;
            // otherwise only the no-panel error dialog appears, and nothing is saved or opened.
            if ((AccordionPanel.getActivePanelsCount() > 0) ||
                    shippingContact != null) {
                doAfterLogin(doUpdate -> {
                    if (isShipping) {
                        shippingOrder.deliveryMethod.contact = shippingContact;
                        // The chosen contact is stored on the order's delivery method and saved
                        // before leaving the screen.
                        shippingOrder.deliveryMethod.save();
                        if (getIntent().hasExtra(IS_SHIPPING)) {
                            finish();
                        } else {
                            startActivity(new Intent(AddressBookActivity.this,
                                    ShippingInfoActivity.class));
                        }
                    } else {
                        Intent intent = new Intent(AddressBookActivity.this,
                                AddToOrderActivity.class);
                        // toArray() gives an Object[], which Java passes as a Serializable extra,
                        // not a long[]; the receiver must read CONTACT_IDS with
                        // getSerializableExtra.
                        intent.putExtra("CONTACT_IDS",
                                addressBookAdapter.getSelectedItems().toArray());
                        startActivity(intent);
                    }
                });
            } else {
                showErrorDialog(getString(R.string.no_panel_added_error));
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is filtered on every keystroke, so the list already matches the text
                // before any editor action.
                addressBookAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Enter, Back or the keyboard's search action only close the keyboard. Returning true
            // consumes the event, so Back here does not reach the activity.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BACK)) ||
                    (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                hideKeyboard();
                return true;
            }
            return false;
        });
        // Tapping the "no addresses found" text only hides the add-buttons container.
        textNoAddressesFound.setOnClickListener(v ->
                llAddButtonsContainer.setVisibility(View.GONE));
        // Both check boxes use the same selected and deselected drawables, built through
        // DrawableUtils.checkedStateDrawable.
        checkSortByBirthday.setButtonDrawable(
                DrawableUtils
                        .checkedStateDrawable(ContextCompat.getDrawable(this,
                                        R.drawable.selected_check_btn),
                                ContextCompat.getDrawable(this, R.drawable.deselected_check_btn)));
        checkSortByBirthday.setOnCheckedChangeListener((buttonView, isChecked) ->
                sortContactsByBirthday(isChecked));
        checkSelectAll.setButtonDrawable(
                DrawableUtils
                        .checkedStateDrawable(ContextCompat.getDrawable(this,
                                        R.drawable.selected_check_btn),
                                ContextCompat.getDrawable(this, R.drawable.deselected_check_btn)));

        // Selects or clears every row through the adapter, redraws all rows and recounts. This box
        // is hidden in shipping mode.
        checkSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            addressBookAdapter.toggleSelectAll(isChecked);
            addressBookAdapter.notifyDataSetChanged();
            setContactsCount();
        });
        buttonImport = findViewById(R.id.buttonImport);
        buttonImport.setOnClickListener(view -> {
            // Login is required before the permission check and import.
            doAfterLogin(doUpdate -> {
                validateContactsPermission();
            });
        });
        loadContacts();
    }

    /**
     * Only redraws rows from the current in-memory list; it does not query the database again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addressBookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is needed so the bus holds no reference to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since exactly one permission is requested. A
        // denial, or an empty result from a cancelled request, does nothing.
        if (requestCode == PERMISSION_ACCESS_CONTACT_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importContacts();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code is ignored.
        if (resultCode == RESULT_OK && requestCode == IMPORT_CONTACT_REQUEST) {
            List<ContactResult> results = MultiContactPicker.obtainResult(data);
            processContacts(results);
        }
    }

    /**
     * Shows or hides the add-buttons container and the count label, and enables the confirm
     * button, from the adapter's selection. The shipping check runs last so it can override the
     * first branch: in shipping mode with a chosen contact and zero adapter selections, the
     * container is hidden and then shown again with the button enabled. The label always reads the
     * adapter's count, for example "0 Selected".
     */
    private void setContactsCount() {
        TextView tvSelectedAddsCount = findViewById(R.id.tvSelectedAddsCount);
        buttonAddToEnvelope.setEnabled(false);
        if (addressBookAdapter.getSelectedItems().size() > 0) {
            llAddButtonsContainer.setVisibility(View.VISIBLE);
            buttonAddToEnvelope.setEnabled(true);
            buttonAddToEnvelope.setTextColor(getColorRes(R.color.redColor));
            tvSelectedAddsCount.setVisibility(View.VISIBLE);
        } else {
            tvSelectedAddsCount.setVisibility(View.GONE);
            llAddButtonsContainer.setVisibility(View.GONE);
        }
        if (isShipping && shippingContact != null) {
            llAddButtonsContainer.setVisibility(View.VISIBLE);
            buttonAddToEnvelope.setEnabled(true);
            buttonAddToEnvelope.setTextColor(getColorRes(R.color.redColor));
        }
        tvSelectedAddsCount.setText(addressBookAdapter.getSelectedItems().size() + " Selected");
    }

    /**
     * Without the permission, a disclaimer is shown first. OK asks the system, whose answer
     * arrives in onRequestPermissionsResult, and Cancel stops there. With the permission already
     * granted, the picker opens at once.
     */
    private void validateContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Captured because inside the anonymous listener, this refers to the listener and not
            // the activity.
            Activity currentActivity = this;

            new AlertDialog.Builder(this)
                    .setMessage(R.string.import_disclaimer)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(currentActivity,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    PERMISSION_ACCESS_CONTACT_REQUEST);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .create().show();

        } else {
            importContacts();
        }
    }

    private void importContacts() {
        // The picked contacts come back in onActivityResult under IMPORT_CONTACT_REQUEST, and
        // MultiContactPicker.obtainResult reads them there.
        new MultiContactPicker.Builder(this)
                .hideScrollbar(false)
                .showTrack(true)
                .searchIconColor(Color.WHITE)
                .setChoiceMode(0)
                .handleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .bubbleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .bubbleTextColor(Color.WHITE)
                .setTitleText("Select Contacts")
                .setLoadingType(0)
                .limitToColumn(LimitColumn.NONE)
                .showPickerForResult(IMPORT_CONTACT_REQUEST);
    }

    /**
     * An empty pick only dismisses the dialog. Otherwise a ContactViewModel is built for each
     * picked contact on an io thread, and saveContacts takes the list on the main thread and
     * closes the dialog itself.
     */
    private void processContacts(List<ContactResult> results) {
        progressDialog = showProgressDialog();
        if (results.size() > 0) {
            disposables.add(Observable.just("").subscribeOn(Schedulers.io())
                    .map(unused -> {
                        List<ContactViewModel> models = new ArrayList<>();
                        List<String> ids = new ArrayList<>();
                        // Collects the picked contact ids for a single query. For example, ids 12
                        // and 40 give the selection "_id IN (12,40)".
                        for (ContactResult r : results) ids.add(r.getContactID());
                        Cursor cursor = null;
                        String id = null;
                        ContactViewModel model;
                        try {
                            cursor = getContentResolver().query(
                                    ContactsContract.Contacts.CONTENT_URI, null,
                                    ContactsContract.Contacts._ID + " IN (" + TextUtils.join(",", ids) + ")",
                                    null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    // Every query below uses the provider's contact id held in id,
                                    // even after the model's id has been replaced by a source id.
                                    model = new ContactViewModel();
                                    id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                    model.setId(id);
                                    // The display name is a fallback; a structured-name row below
                                    // overwrites it with the given name.
                                    model.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                                    // Only the first raw contact of the aggregate is read. Its
                                    // SOURCE_ID, when set, becomes the model id, and it is the key later used
                                    // to detect contacts that were already imported.
                                    Cursor rawContactCursor = getContentResolver()
                                            .query(ContactsContract.RawContacts.CONTENT_URI,
                                                    null,
                                                    ContactsContract.RawContacts.CONTACT_ID + " = ?",
                                                    new String[]{id}, null);
                                    if (rawContactCursor != null) {
                                        if (rawContactCursor.moveToFirst()) {
                                            String sourceId = rawContactCursor.getString(rawContactCursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID));
                                            if (sourceId != null) model.setId(sourceId);
                                        }
                                        rawContactCursor.close();
                                    }

                                    // Only the first birthday event row is read, and its
                                    // START_DATE text is kept as is; saveContact parses it later.
                                    Cursor birthdayCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                            new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE},
                                            ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                                                    + " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (birthdayCur != null) {
                                        if (birthdayCur.moveToFirst()) {
                                            model.setBirthDate(birthdayCur.getString(birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)));
                                        }
                                        birthdayCur.close();
                                    }
                                    // Reads the first structured-name row into title and name
                                    // parts. GIVEN_NAME replaces the display name even when it is
                                    // null.
                                    Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                            null,
                                            ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (nameCur != null) {
                                        if (nameCur.moveToFirst()) {
                                            model.setTitle(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
                                            model.setName(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                                            model.setMiddleName(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                                            model.setLastName(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                                        }
                                        nameCur.close();
                                    }
                                    // Every relation row is collected, not just the first.
                                    Cursor relationCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                            null,
                                            ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (relationCur != null) {
                                        while (relationCur.moveToNext()) {
                                            model.getRelations().add(relationCur.getString(relationCur.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME)));
                                        }
                                        relationCur.close();
                                    }
                                    // Every email row for the contact is collected.
                                    Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (emailCur != null) {
                                        while (emailCur.moveToNext()) {
                                            model.getEmailAddresses().add(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
                                        }
                                        emailCur.close();
                                    }
                                    // Every postal address is collected as street, city, region,
                                    // postcode and country, but saveContact uses only the first.
                                    Cursor addrCur = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if (addrCur != null) {
                                        ContactViewModel.AddressViewModel addressViewModel;
                                        while (addrCur.moveToNext()) {
                                            addressViewModel = new ContactViewModel.AddressViewModel();
                                            addressViewModel.setAddress1(addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                                            addressViewModel.setCity(addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                                            addressViewModel.setState(addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                                            addressViewModel.setZipCode(addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                                            addressViewModel.setCountry(addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                                            model.getAddresses().add(addressViewModel);
                                        }
                                        addrCur.close();
                                    }
                                    ContactViewModel.PhoneViewModel phoneViewModel;
                                    // HAS_PHONE_NUMBER is read as text and parsed, and the phone
                                    // table is queried only when it is above zero.
                                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                new String[]{id}, null);
                                        if (pCur != null) {
                                            while (pCur.moveToNext()) {
                                                phoneViewModel = new ContactViewModel.PhoneViewModel();
                                                phoneViewModel.setNumber(pCur.getString(pCur
                                                        .getColumnIndex(ContactsContract
                                                                .CommonDataKinds.Phone.NUMBER)));
                                                // The phone type is kept on the view model, but
                                                // saveContact copies only the number.
                                                phoneViewModel.setType(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                                                model.getPhones().add(phoneViewModel);
                                            }
                                            pCur.close();
                                        }
                                    }
                                    // Each model is added only after all of its per-contact
                                    // cursors are closed.
                                    models.add(model);
                                }
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        } finally {
                            // The main cursor is closed here whatever happens; the per-contact
                            // cursors are closed inside the loop.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        return models;
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(models -> saveContacts(models), error -> {
                        Timber.e(error);
                        showError(error);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }));
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * observeOn comes before map, so the database work in map runs on the main thread. A model
     * counts as a duplicate when its id appears among any loaded contact's source values.
     * Duplicates are held back for the dialog and the rest are saved as new contacts. For example,
     * with three picked and one already imported, two are saved and the dialog reports one.
     */
    private void saveContacts(List<ContactViewModel> models) {
        Observable.just("").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(unused -> {
                    List<ContactViewModel> duplicatedContacts = new ArrayList<>();
                    // Duplicates are judged against the in-memory contacts list from the last
                    // load, not by querying the database.
                    for (ContactViewModel c : models)
                        if (isContactImported(c.getId())) duplicatedContacts.add(c);
                    // Removal runs after the scan, because removing from models while iterating it
                    // would throw ConcurrentModificationException. The caller's list is changed.
                    for (ContactViewModel c : duplicatedContacts) models.remove(c);
                    if (models.size() > 0) {
                        for (ContactViewModel c : models) {
                            Contact contact = new Contact();
                            saveContact(contact, c);
                        }
                    }
                    return duplicatedContacts;
                })
                .subscribe(duplicatedContacts -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The list is reloaded and a sync started at once when there were no duplicates.
                    // Otherwise that happens after the user answers the update dialog.
                    if (duplicatedContacts.size() == 0) {
                        loadContacts();
                        SyncService.syncAll();
                    } else {
                        new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle(getString(R.string.contacts_import_title))
                                .setMessage(getString(R.string.contacts_import_duplicated_message,
                                duplicatedContacts.size()))
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                    updateContacts(duplicatedContacts);
                                })
                                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                    loadContacts();
                                    SyncService.syncAll();
                                })
                                .show();
                    }
                }, error -> {
                    Timber.e(error);
                    showError(error);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * For each duplicate model, the already imported contact is found by source id and its fields
     * are written again. A model with no match is skipped. The reload and sync wait until every
     * model has been handled.
     */
    private void updateContacts(List<ContactViewModel> models) {
        ProgressDialog dialog = showProgressDialog();
        Observable.just("").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(unused -> {
                    Contact contact;
                    for (ContactViewModel c : models) {
                        contact = findContactBySourceId(c.getId());
                        if (contact != null) {
                            saveContact(contact, c);
                        }
                    }
                    return "";
                })
                .subscribe(unused -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    loadContacts();
                    SyncService.syncAll();
                }, error -> {
                    Timber.e(error);
                    showError(error);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Writes the model onto a new or existing contact, in this order: name fields, first save,
     * birthday event, default address, saveOnline, then address image generation. The first save
     * has to come before the event and the address because both use the contact's database id.
     */
    private void saveContact(Contact contact, ContactViewModel c) {
        contact.title = c.getTitle();
        contact.firstName = c.getName();
        contact.middleName = c.getMiddleName();
        contact.lastName = c.getLastName();
        // The stored name is derived from the name parts set just above, so it must follow them.
        contact.name = contact.getFullName();
        contact.account = Account.getAccount();
        if (c.getBirthDate() != null && !c.getBirthDate().equals("")) {
            // A full date is tried first; a failure is ignored so the yearless form can be tried
            // next.
            try {
                contact.birthday = DateTime.parse(c.getBirthDate());
            } catch (Exception e) {
            }
            // Birthdays stored without a year ("--MM-DD") get the current year
            if (contact.birthday == null && c.getBirthDate().startsWith("--")) {
                String dateString = c.getBirthDate().replace("--", DateTime.now().year().getAsString() + "-");
                try {
                    contact.birthday = DateTime.parse(dateString);
                } catch (Exception e2) {
                    Timber.e(e2);
                }
            }
        }
        // Relations, emails and phone numbers are appended to what the contact already holds; an
        // existing contact's earlier entries stay.
        if (c.getRelations().size() > 0) {
            contact.relations.addAll(c.getRelations());
        }
        if (c.getEmailAddresses().size() > 0) {
            contact.emailAddresses.addAll(c.getEmailAddresses());
        }
        if (c.getPhones().size() > 0) {
            for (ContactViewModel.PhoneViewModel p : c.getPhones()) {
                contact.phoneNumbers.add(p.getNumber());
            }
        }
        // The source id, or the provider id when there is none, is stored under the "android" key;
        // isContactImported and findContactBySourceId match on these values.
        contact.sources.put("android", c.getId());
        contact.save();
        if (contact.birthday != null) {
            // The contact's first birthday event is reused if there is one, so repeated imports
            // update a single event rather than adding another; otherwise a new event is created.
            ContactEvent contactEvent = null;
            if (contact.getId() != null)
                contactEvent = ContactEvent.getFirstBirthdayEvent((contact.getId()));
            if (contactEvent == null) {
                contactEvent = new ContactEvent();
            }
            contactEvent.setEventType(EventType.BIRTHDAY);
            contactEvent.eventDate = new LocalDate(contact.birthday);
            contactEvent.contact = contact;
            contactEvent.save();
        }
        // Only the first device address is used. An existing default address is updated in place,
        // so no second address row is created for the contact.
        if (c.getAddresses().size() > 0) {
            ContactViewModel.AddressViewModel addressViewModel = c.getAddresses().get(0);
            Address address = new Address();
            if (contact.defaultAddress != null) address = contact.defaultAddress;
            address.contact_id = contact.getId();
            address.address1 = addressViewModel.getAddress1();
            address.address2 = addressViewModel.getAddress2();
            address.city = addressViewModel.getCity();
            address.state = addressViewModel.getState();
            address.zipcode = addressViewModel.getZipCode();
            address.name = contact.name;
            // The address text is the contact's name on the first line, followed by
            // address.getFormatted().
            address.text = address.name + "\n" + address.getFormatted();
            if (addressViewModel.getCountry() != null) {
                // The device's country string goes to LIKE with no wildcards added, so it must
                // match a whole country name; SQLite compares ASCII letters without case. With no
                // match, the address keeps any country it already had.
                Country country = new Select()
                        .from(Country.class)
                        .where("name like ?",
                                addressViewModel.getCountry())
                        .executeSingle();
                if (country != null) {
                    address.country = country;
                }
            }
            // The same settings object becomes both the address's and the contact's edit settings,
            // with the address text, font, size and alignment, and was_updated_on_client set to
            // false.
            EditSettings editSettings = new EditSettings();
            editSettings.put("font_size", 17);
            editSettings.put("font_name", "idealist_sans");
            editSettings.put("text", address.text);
            editSettings.put("text_alignment", 1);
            editSettings.put("was_updated_on_client", false);
            address.editSettings = editSettings;
            contact.editSettings = address.editSettings;
            address.account = Account.getAccount();
            address.save();
            contact.defaultAddress = address;
            // The contact is saved again so that its link to the default address is stored.
            contact.save();
        }
        // Called only after all local saves, so the contact it works on already has its event and
        // address.
        contact.saveOnline();
        if (contact.defaultAddress != null) {
            // The shared generator is stopped before this contact's default address is queued.
            AddressImageGenerator.getInstance().stop();
            AddressImageGenerator.getInstance().add(contact.defaultAddress);
        }
    }

    /**
     * Reloads the non-deleted contacts of the current account, or those with no account when there
     * is no account id, leaving out ones named "Unnamed". They are sorted by full name, their
     * positions are recorded and missing address images are queued. map follows observeOn, so the
     * query runs on the main thread.
     */
    final void loadContacts() {
        // The dialog is created once and then re-shown, because the other paths dismiss it without
        // clearing the field.
        if (progressDialog == null) {
            progressDialog = showProgressDialog();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        disposables.add(Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(unused -> {
                    From from = Contact.fromActive(Contact.class)
                            .where("deleted = ?", false);
                    Long accountId = AppSettings.getAccountId();
                    if (accountId != null) {
                        from.where("account = ?", accountId).and("name != ?", "Unnamed");
                    } else {
                        from.where("account is null").and("name != ?", "Unnamed");
                    }
                    // The list is cleared and refilled in place because the adapter holds this
                    // same instance.
                    contacts.clear();
                    contacts.addAll(from.execute());
                    Collections.sort(contacts,
                            (c1, c2) -> c1.getFullName().compareToIgnoreCase(c2.getFullName()));
                    Contact contact;
                    for (int i = 0; i < contacts.size(); i++) {
                        contact = contacts.get(i);
                        // Entries are overwritten by position on each load but never removed, so
                        // ids from earlier loads can remain.
                        contactsMap.put(contact.getId(), i);
                        // Only default addresses whose image is not yet generated are queued, so
                        // images that already exist are not made again.
                        if (contact.defaultAddress != null &&
                                !contact.defaultAddress.isImageGenerated) {
                            AddressImageGenerator.getInstance().add(contact.defaultAddress);
                        }
                    }
                    Timber.d("Total Contacts: %s", contacts.size());
                    return "";
                }).subscribe(unused -> {
                    textNoAddressesFound.setVisibility(View.GONE);
                    // An empty result shows the empty-state view and hides select-all. Otherwise
                    // the list is shown, with select-all only outside shipping mode.
                    if (contacts.size() == 0) {
                        viewNoSavedAddresses.setVisibility(View.VISIBLE);
                        viewSavedAddresses.setVisibility(View.GONE);
                        checkSelectAll.setVisibility(View.GONE);
                    } else {
                        viewNoSavedAddresses.setVisibility(View.GONE);
                        viewSavedAddresses.setVisibility(View.VISIBLE);
                        if (!isShipping) checkSelectAll.setVisibility(View.VISIBLE);
                    }
                    setContactsCount();
                    addressBookAdapter.notifyDataSetChanged();
                    // The swipe spinner is stopped here as well, since a reload can also come from
                    // the refresh event.
                    swipeRefreshLayout.setRefreshing(false);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }, error -> {
                    Timber.d(error);
                    swipeRefreshLayout.setRefreshing(false);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showError(error);
                }));
    }

    /**
     * When checked, contacts with a birthday event move to the front, ordered by months until
     * their birthday month and then by day, and the rest follow alphabetically. For example, in
     * month 11 the keys are November 0, December 1, January (1-11+12)%12 = 2 and October 11. A
     * birthday earlier in the current month still gets key 0. Unchecking restores plain
     * alphabetical order.
     */
    private void sortContactsByBirthday(boolean isChecked) {
        if (isChecked) {
            // The alphabetical sort runs first so that contacts left without events stay in name
            // order after the others are pulled to the front.
            Collections.sort(contacts,
                    (c1, c2) -> c1.getFullName().compareToIgnoreCase(c2.getFullName()));
            Integer currentMonth = new LocalDate().getMonthOfYear();
            // Events are fetched for every contact. Only those whose contact is in the current
            // list are kept, further down.
            List<ContactEvent> contactEvents = ContactEvent.fromActive(ContactEvent.class)
                    .where("event_type = 'BIRTHDAY'")
                    .and("deleted = 0")
                    .and("active = 1")
                    .execute();
            if (contactEvents != null && contactEvents.size() > 0) {
                // A snapshot taken before the removals, so the membership test below sees the list
                // as it was loaded.
                List<Contact> loadedContacts = new ArrayList<>(contacts);
                Collections.sort(contactEvents,
                        (event, event2) -> {
                            int months = Integer.compare(
                                    (event.eventDate.getMonthOfYear() - currentMonth + 12) % 12,
                                    (event2.eventDate.getMonthOfYear() - currentMonth + 12) % 12);
                            if (months != 0) return months;
                            return Integer.compare(event.eventDate.getDayOfMonth(),
                                    event2.eventDate.getDayOfMonth());
                        });
                for (int i = 0; i < contactEvents.size(); i++) {
                    ContactEvent contactEvent = contactEvents.get(i);
                    // Each event's contact is removed from the list so that it can be put back
                    // once at the front.
                    if (contactEvent.contact != null && contactEvent.contact.getId() != null) {
                        removeContact(contactEvent.contact.getId());
                    }
                }
                List<Contact> c = new ArrayList<>();
                for (int i = 0; i < contactEvents.size(); i++) {
                    ContactEvent contactEvent = contactEvents.get(i);
                    if (contactEvent.contact != null &&
                            isContactInList(contactEvent.contact.getId(), loadedContacts) &&
                            !isContactInList(contactEvent.contact.getId(), c)) {
                        c.add(contactEvent.contact);
                    }
                }
                contacts.addAll(0, c);
            }
        } else {
            Collections.sort(contacts,
                    (c1, c2) -> c1.getFullName().compareToIgnoreCase(c2.getFullName()));
        }
        addressBookAdapter.notifyDataSetChanged();
    }

    /**
     * Removes only the first contact with this id. The break is required, because continuing the
     * for-each loop after remove would throw ConcurrentModificationException.
     */
    private void removeContact(Long id) {
        for (Contact c : contacts) if (c.getId().equals(id)) {
            contacts.remove(c);
            break;
        }
    }

    /**
     * Matches the source id against every value in a contact's sources map, not only the "android"
     * entry, and looks only at the in-memory list.
     */
    private boolean isContactImported(String sourceId) {
        for (Contact c : contacts) {
            if (c.sources != null && c.sources.containsValue(sourceId)) return true;
        }
        return false;
    }

    /**
     * Returns the first contact in the current list with this source id, or null when none has it.
     */
    private Contact findContactBySourceId(String sourceId) {
        for (Contact c : contacts) {
            if (c.sources != null && c.sources.containsValue(sourceId)) return c;
        }
        return null;
    }

    /**
     * Compares with Long.equals, so every contact in c must have a non-null id.
     */
    private boolean isContactInList(Long id, List<Contact> c) {
        for (Contact contact : c) {
            if (contact.getId().equals(id)) return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressBookRefreshEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        swipeRefreshLayout.setRefreshing(false);
        AddressImageGenerator.getInstance().stop();
        loadContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressImageGenerated event) {
        // Ids that are not in the map are ignored; a known id redraws only the row at the position
        // recorded by the last load.
        if (event.getId() != null && contactsMap.containsKey(event.getId())) {
            int position = contactsMap.get(event.getId());
            addressBookAdapter.notifyItemChanged(position);
        }
    }
}
