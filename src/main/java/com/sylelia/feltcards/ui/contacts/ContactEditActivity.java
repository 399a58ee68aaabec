/*
 * Screen for creating or editing one contact: its salutation and name, a sideways list of
 * addresses, reminders and group tags, plus a slide-in panel for editing a single address.
 * onCreate loads or creates the contact, and later edits go into that shared contact object.
 * save() writes the contact locally, then calls saveOnline on each address and on the contact.
 * updateAddress opens the address panel and dismissEditAddress closes it; while it is open,
 * selectedAddress and imageData describe the address being edited. Typed addresses can be filled
 * from a Places autocomplete pick followed by a details request, handwritten ones come from the
 * WriteView editor, and group tags are shared with the account and toggled into contact.groups.
 */
package com.sylelia.feltcards.ui.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.contacts.adapter.AddressAdapter;
import com.sylelia.feltcards.ui.contacts.adapter.ReminderAdapter;
import com.sylelia.feltcards.util.Constants;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.writeview.SimpleResultListener;
import com.sylelia.writeview.WriteView;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nex3z.flowlayout.FlowLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * onCreate rebuilds all edit state from the intent extras and the stored records.
 */
public class ContactEditActivity extends BaseActivity {

    private TextView textTitle;
    private ImageView buttonBack;
    private ImageView buttonDelete;
    private ImageView buttonSave;
    private TabLayout tabs;
    private ScrollView scrollContact;
    private View layoutInformation;
    private Spinner spinnerSalutation;
    private EditText editFirstName;
    private EditText editMiddleName;
    private EditText editLastName;
    private RecyclerView recyclerAddresses;
    private View layoutReminders;
    private RecyclerView recyclerReminders;
    private TextView textGroupTagsTitle;
    private View layoutTags;
    private View textEditTags;
    private FlowLayout flowGroups;
    private EditText editAddNewGroup;
    private Button buttonAddNewGroup;
    private View layoutAddress;
    private View viewAddress2;
    private View viewAddress3;
    private EditText editAddress2;
    private EditText editCity;
    private EditText editState;
    private EditText editZipCode;
    private Spinner spinnerCountry;
    private View textDeleteAddress;
    private Button buttonSaveAddress;
    private View frameAddressContainer;
    /**
     * Each update shows one of viewEmptyAddress and imageAddress and hides the other: the
     * placeholder when there is no handwriting image, the preview otherwise.
     */
    View viewEmptyAddress;
    ImageView imageAddress;

    /**
     * Client id of the contact being edited; stays null when the screen was opened to add a
     * contact.
     */
    private String contactId;
    /**
     * The contact being edited, set in both branches of onCreate; all form edits are copied into
     * this object.
     */
    private Contact contact;

    /**
     * Backing list handed to addressAdapter, so loadAddress refills it in place instead of
     * replacing it.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private AddressAdapter addressAdapter;

    /**
     * Tag names shown in flowGroups, copied from the account and extended by addNewGroupTag.
     */
    private List<String> groups = new ArrayList<>();
    private List<Country> countries;
    private ReminderAdapter remindersAdapter;

    /**
     * Handwriting for the address open in the panel; updateAddress and each WriteView result
     * replace it.
     */
    ImageData imageData;
    private TextView editAddress1;
    /**
     * True while tag editing mode is on; only enableEditTags and disableEditTags change it.
     */
    private boolean editingTags;


    /**
     * Starts the screen in add mode; with no client id extra, onCreate creates a new Contact.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        activity.startActivityForResult(intent, Constants.Requests.ContactNew);
    }

    /**
     * Starts the screen in edit mode; onCreate reads the id back to load the stored contact.
     */
    public static void open(Activity activity, String contactId) {
        Intent intent = new Intent(activity, ContactEditActivity.class);
        intent.putExtra(Constants.Parameters.ClientId, contactId);
        activity.startActivityForResult(intent, Constants.Requests.ContactEdit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);

        buttonBack = findViewById(R.id.buttonBack);
        textTitle = findViewById(R.id.textTitle);
        buttonDelete = findViewById(R.id.buttonDelete);
        buttonSave = findViewById(R.id.buttonSave);
        tabs = findViewById(R.id.tabs);
        scrollContact = findViewById(R.id.scrollContact);
        layoutInformation = findViewById(R.id.layoutInformation);
        spinnerSalutation = findViewById(R.id.spinnerSalutation);
        editFirstName = findViewById(R.id.editFirstName);
        editMiddleName = findViewById(R.id.editMiddleName);
        editLastName = findViewById(R.id.editLastName);
        recyclerAddresses = findViewById(R.id.recyclerAddresses);
        layoutReminders = findViewById(R.id.layoutReminders);
        recyclerReminders = findViewById(R.id.recyclerReminders);
        layoutTags = findViewById(R.id.layoutTags);
        textGroupTagsTitle = findViewById(R.id.textGroupTagsTitle);
        flowGroups = findViewById(R.id.flowGroups);
        editAddNewGroup = findViewById(R.id.editAddNewGroup);
        buttonAddNewGroup = findViewById(R.id.buttonAddNewGroup);
        textEditTags = findViewById(R.id.textEditTags);
        layoutAddress = findViewById(R.id.layoutAddress);
        editAddress1 = findViewById(R.id.editAddress1);
        editAddress2 = findViewById(R.id.editAddress2);
        editCity = findViewById(R.id.editCity);
        editState = findViewById(R.id.editState);
        editZipCode = findViewById(R.id.editZipCode);
        spinnerCountry = findViewById(R.id.spinnerCountry);
        viewAddress2 = findViewById(R.id.viewAddress2);
        viewAddress3 = findViewById(R.id.viewAddress3);
        textDeleteAddress = findViewById(R.id.textDeleteAddress);
        buttonSaveAddress = findViewById(R.id.buttonSaveAddress);
        frameAddressContainer = findViewById(R.id.frameAddressContainer);
        viewEmptyAddress = findViewById(R.id.viewEmptyAddress);
        imageAddress = findViewById(R.id.imageAddress);

        // The address panel starts at its resting offset; dismissEditAddress slides it down by its
        // own height and updateAddress slides it back to zero.
        layoutAddress.setTranslationY(0);

        // The toolbar back button reports RESULT_CANCELED, while save and delete report RESULT_OK.
        buttonBack.setOnClickListener(x -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        buttonDelete.setOnClickListener(x -> delete());

        buttonSave.setOnClickListener(x -> save());

        // Tapping the first address line opens full-screen Places autocomplete instead of the
        // keyboard, and the pick comes back in onActivityResult. Any exception while building or
        // starting the intent is shown as an error.
        editAddress1.setOnClickListener(x -> {
            try {
                startActivityForResult(new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(this), Constants.Requests.SearchAddress);
            } catch (Exception e) {
                showError(e.getLocalizedMessage());
            }
        });

        // Marks the open address deleted, refreshes the list and then closes the panel; this order
        // matters because dismissEditAddress clears selectedAddress.
        textDeleteAddress.setOnClickListener(x -> {
            deleteAddress();
            loadAddress();
            dismissEditAddress();
        });

        buttonSaveAddress.setOnClickListener(x -> saveAddress());

        // Opens the handwriting editor on the current imageData; its result replaces imageData and
        // refreshes the preview.
        frameAddressContainer.setOnClickListener(x -> {
            WriteView.builder(ContactEditActivity.this)
                    .with(imageData)
                    .withEnvelopeGuidesUrl(AppConfig.get().envelopeGuidesUrl)
                    .showGuideLines(true)
                    .withPens(Pen.getPens("envelope"))
                    .cardType(CardType.RecipientAddress)
                    .showSelectContactAddressButton(false)
                    .listener(new SimpleResultListener() {
                        @Override
                        public void onResult(ImageData data) {
                            imageData = data;
                            if (imageData.isEmpty()) {
                                viewEmptyAddress.setVisibility(View.VISIBLE);
                                imageAddress.setVisibility(View.GONE);
                                imageAddress.setImageBitmap(null);
                            } else {
                                viewEmptyAddress.setVisibility(View.GONE);
                                imageAddress.setVisibility(View.VISIBLE);

                                // Memory and disk caches are skipped, so a redrawn image written
                                // to the same path is read fresh and not served from a cache.
                                Glide.with(ContactEditActivity.this).load(new File(imageData.getWriteImagePath()))
                                        .apply(new RequestOptions()
                                                .priority(Priority.IMMEDIATE)
                                                .fitCenter()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .skipMemoryCache(true))
                                        .into(imageAddress);
                            }
                        }
                    })
                    .show();
        });
        // The edit-tags text switches tag editing mode on and off.
        buttonAddNewGroup.setOnClickListener(x -> addNewGroupTag());
        textEditTags.setOnClickListener(x -> {
            if (editingTags) {
                disableEditTags();
            } else {
                enableEditTags();
            }
        });

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                processScroll(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                processScroll(tab.getPosition());
            }

            // Scrolls to the section for the tab: index 1 goes to reminders, 2 to tags, and 0 or
            // any other index to information. Posting defers the scroll until the current tab
            // event has been handled.
            private void processScroll(int index) {
                switch (index) {
                    default: {
                        scrollContact.post(() -> scrollContact.smoothScrollTo(0, layoutInformation.getTop()));
                        break;
                    }
                    case 1: {
                        scrollContact.post(() -> scrollContact.smoothScrollTo(0, layoutReminders.getTop()));
                        break;
                    }
                    case 2: {
                        scrollContact.post(() -> scrollContact.smoothScrollTo(0, layoutTags.getTop()));
                        break;
                    }
                }
            }
        });

        // Salutation choices come from a string array; save() compares the selected text with "-".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.contacts_salutation, R.layout.view_spinner_item);
        adapter.setDropDownViewResource(R.layout.view_spinner_item_dropdown);
        spinnerSalutation.setAdapter(adapter);

        countries = Country.getCountries();
        ArrayAdapter adapter1 = new ArrayAdapter<Country>(this, R.layout.view_spinner_item, countries);
        adapter1.setDropDownViewResource(R.layout.view_spinner_item_dropdown);
        spinnerCountry.setAdapter(adapter1);
        // The country spinner defaults to the first country whose isUs() is true; with none, the
        // spinner keeps its current selection.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).isUs()) {
                spinnerCountry.setSelection(i);
                break;
            }
        }

        addressAdapter = new AddressAdapter(addresses, new AddressAdapter.AddressViewHolderActions() {
            @Override
            public void onAddressClicked(String clientId) {
                updateAddress(clientId);
            }

            // Only the in-memory contact changes here; the new default is stored when the contact
            // is next saved.
            @Override
            public void onSetAsDefaultCheckedChange(String clientId) {
                Address a = Address.fetchByClientId(clientId);
                if (a != null) {
                    contact.defaultAddress = a;
                    addressAdapter.setSelectedAddressClientId(clientId);

                    // The refresh is posted so it runs after this callback returns, not inside the
                    // adapter's own event handling.
                    new Handler().post(() -> addressAdapter.notifyDataSetChanged());
                }
            }
        });

        LinearLayoutManager llmAddresses = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerAddresses.setLayoutManager(llmAddresses);
        recyclerAddresses.setAdapter(addressAdapter);

        remindersAdapter = new ReminderAdapter();
        // Reminders are laid out in two rows that scroll sideways.
        GridLayoutManager lm = new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false);
        recyclerReminders.setLayoutManager(lm);
        recyclerReminders.setAdapter(remindersAdapter);

        int position;

        // Whether the client id extra is present decides edit or add mode, and with it the title.
        if (getIntent().hasExtra(Constants.Parameters.ClientId)) {
            contactId = getIntent().getStringExtra(Constants.Parameters.ClientId);
            textTitle.setText(R.string.contacts_edit_activity_title_edit);
        } else {
            textTitle.setText(R.string.contacts_edit_activity_title_add);
        }

        if (contactId != null) {
            contact = Contact.fetchByClientId(contactId);
            // A null group list becomes an empty one, so the tag code can call contains, add and
            // remove on it.
            if (contact.groups == null) {
                contact.groups = new ArrayList<>();
            }

            if (!TextUtils.isEmpty(contact.title)) {
                // Selects the spinner entry whose text equals the stored title.
                position = adapter.getPosition(contact.title);
                spinnerSalutation.setSelection(position);
            }
            editFirstName.setText(contact.firstName);
            editMiddleName.setText(contact.middleName);
            editLastName.setText(contact.lastName);

            if (contact.defaultAddress != null) {
                // The default address is reloaded by its row id to get its client id, which the
                // adapter uses to mark the selected card.
                Address a = Address.load(Address.class, contact.defaultAddress.getId());
                addressAdapter.setSelectedAddressClientId(a.clientId);
            }
        } else {
            // Delete is disabled for a contact that has never been stored.
            buttonDelete.setEnabled(false);
            contact = new Contact();
            contact.groups = new ArrayList<>();
        }

        // The account's tag list is set to an empty list when null and then saved, so
        // loadGroupTags and addNewGroupTag can read it and add to it.
        Account account = Account.getAccount();
        if (account.contactGroups == null) {
            account.contactGroups = new ArrayList<>();
        }
        account.save();

        loadAddress();
        loadGroupTags();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the address search result is handled here; a cancelled search matches neither
        // branch and changes nothing.
        if (requestCode == Constants.Requests.SearchAddress) {
            if (resultCode == RESULT_OK) {
                // The place id starts a details lookup that fills the form fields.
                Place place = PlaceAutocomplete.getPlace(this, data);
                findAddress(place.getId());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                showError(status.getStatusMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the address panel is open, back closes the panel instead of the screen.
        if (layoutAddress.getVisibility() == View.VISIBLE) {
            dismissEditAddress();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refills the shared addresses list from the contact's stored addresses, so the adapter keeps
     * working on the same list object.
     */
    private void loadAddress() {
        addresses.clear();
        if (contact != null) {
            if (contact.getAddresses() != null) {
                addresses.addAll(contact.getAddresses());
            }
            addressAdapter.notifyDataSetChanged();
        }
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation; only the positive answer marks the contact deleted and returns
     * RESULT_OK.
     */
    private void delete() {
        if (contact != null) {
            new MaterialDialog.Builder(this)
                    .title(R.string.contacts_edit_activity_action_delete)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive((dialog, which) -> {
                        contact.markDelete();
                        setResult(RESULT_OK);
                        finish();
                    })
                    .show();
        }
    }

    /**
     * Checks the name, copies the form into the contact and stores it locally. It then sends each
     * address and the contact online and closes with RESULT_OK.
     */
    private void save() {
        String salutation = spinnerSalutation.getSelectedItem().toString();
        String firstName = editFirstName.getText().toString();
        String middleName = editMiddleName.getText().toString();
        String lastName = editLastName.getText().toString();

        // At least one of first or last name is required; for example, a middle name alone fails
        // here.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            showError("Contact Name is a required field...");
            return;
        }

        // "-" stands for no salutation and is stored as null.
        if (!salutation.equals("-")) {
            contact.title = salutation;
        } else {
            contact.title = null;
        }
        contact.name = firstName;
        contact.firstName = firstName;
        contact.middleName = middleName;
        contact.lastName = lastName;
        // With no default yet, the first stored address becomes the default; a contact with no
        // addresses keeps none.
        if (contact.defaultAddress == null && contact.getAddresses().size() > 0) {
            contact.defaultAddress = contact.getAddresses().get(0);
        }
        contact.save();

        for (Address a : contact.getAddresses()) {
            a.saveOnline();
        }

        contact.saveOnline();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Enables or disables each tab by walking the views inside the tab layout's first child, which
     * this code treats as the strip of tab views.
     */
    private void toggleTabStatus(boolean enabled) {
        LinearLayout tabStrip = ((LinearLayout) tabs.getChildAt(0));
        tabStrip.setEnabled(enabled);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setEnabled(enabled);
            tabStrip.getChildAt(i).setClickable(enabled);
        }
    }

    /**
     * Writes the panel's fields onto the selected Address, or onto a new one when none is
     * selected. It then links the address to the contact, refreshes the list and closes the panel.
     */
    private void saveAddress() {
        // Either a typed first line or a non-empty drawing is enough; for example, a drawing alone
        // with all text fields empty passes.
        if (TextUtils.isEmpty(editAddress1.getText().toString()) && imageData.isEmpty()) {
            showError("Please, type the address or hand write it...");
            return;
        }

        if (selectedAddress == null)
            selectedAddress = new Address();

        // The image is flagged for syncing on every save, even when the drawing did not change.
        selectedAddress.localImageSyncStatus = SyncStatus.NeedSync;
        selectedAddress.address1 = editAddress1.getText().toString();
        selectedAddress.address2 = editAddress2.getText().toString();
        selectedAddress.city = editCity.getText().toString();
        selectedAddress.state = editState.getText().toString();
        selectedAddress.zipcode = editZipCode.getText().toString();
        selectedAddress.country = (Country) spinnerCountry.getSelectedItem();
        selectedAddress.account = Account.getAccount();
        selectedAddress.editSettings = EditSettings.from(imageData.getTypeSettings());

        // The drawn points are stored in the address's points record, or in a new one when the
        // stored record is gone or there is none. With no points, the id is cleared.
        WritingPoints oldPoints = WritingPoints.load(selectedAddress.writingPointsId);
        if (imageData.getPointsData() != null) {
            if (oldPoints == null) oldPoints = new WritingPoints();
            oldPoints.points = imageData.getPointsData();
            selectedAddress.writingPointsId = oldPoints.save();
        } else {
            selectedAddress.writingPointsId = null;
        }

        // The local image path is updated only when the written file exists; when it is missing,
        // any earlier path is kept.
        if (FileUtils.exists(imageData.getWriteImagePath())) {
            selectedAddress.localImage = imageData.getWriteImagePath();
        }
        // A new contact is stored here, so that its addresses are linked to its id.
        selectedAddress.contact_id = contact.save();

        // The address is stored locally before it is sent online.
        selectedAddress.save();
        selectedAddress.saveOnline();

        // The first address saved for a contact with no default becomes that default.
        if (contact.defaultAddress == null)
            contact.defaultAddress = selectedAddress;

        // The list is refreshed before the panel closes; dismissEditAddress then clears
        // selectedAddress.
        loadAddress();
        dismissEditAddress();
    }

    /**
     * Opens the address panel. An empty client id gives a blank form for a new address; any other
     * id fills the form and the drawing from that stored address. Tabs stay disabled while the
     * panel is open.
     */
    private void updateAddress(String addressClientId) {
        toggleTabStatus(false);
        // setListener replaces any listener from an earlier animation, so only this opening's
        // callbacks run. The panel is shown and the contact scroll hidden as the slide starts.
        layoutAddress.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        scrollContact.setVisibility(View.GONE);
                        layoutAddress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        toggleTabStatus(false);
                    }
                });

        // Each opening gets a fresh writing file, so a drawing from an earlier panel session is
        // not carried over.
        imageData = new ImageData(FileUtils.createAddressFile(FileUtils.FileType.Writing));

        // selectedAddress is left unchanged here; dismissEditAddress clears it on each close, and
        // saveAddress creates a new Address when it is null.
        if (TextUtils.isEmpty(addressClientId)) {
            editAddress1.setText("");
            editAddress2.setText("");
            editCity.setText("");
            editState.setText("");
            editZipCode.setText("");
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).isUs()) {
                    spinnerCountry.setSelection(i);
                    break;
                }
            }
            viewEmptyAddress.setVisibility(View.VISIBLE);
            imageAddress.setVisibility(View.GONE);
            imageAddress.setImageBitmap(null);
        } else {
            selectedAddress = Address.fetchByClientId(addressClientId);
            editAddress1.setText(selectedAddress.address1);
            editAddress2.setText(selectedAddress.address2);
            editCity.setText(selectedAddress.city);
            editState.setText(selectedAddress.state);
            editZipCode.setText(selectedAddress.zipcode);

            // Points and type settings are restored from the stored address, and the stored image
            // path is attached to the new ImageData.
            imageData = new ImageData(FileUtils.createAddressFile(FileUtils.FileType.Writing));
            WritingPoints points = WritingPoints.load(selectedAddress.writingPointsId);
            if (points != null) {
                imageData.setPointsData(points.points);
            }
            imageData.setTypeSettings(EditSettings.to(selectedAddress.editSettings));
            imageData.setOnlyWriteImagePath(selectedAddress.localImage);

            // The country spinner is matched by country code; with no stored country it keeps its
            // current selection.
            if (selectedAddress.country != null) {
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).code.equals(selectedAddress.country.code)) {
                        spinnerCountry.setSelection(i);
                        break;
                    }
                }
            }

            // With no stored image path the placeholder is shown; otherwise the stored file is
            // loaded, again bypassing both caches.
            if (TextUtils.isEmpty(imageData.getOnlyWriteImagePath())) {
                viewEmptyAddress.setVisibility(View.VISIBLE);
                imageAddress.setVisibility(View.GONE);
                imageAddress.setImageBitmap(null);
            } else {

                viewEmptyAddress.setVisibility(View.GONE);
                imageAddress.setVisibility(View.VISIBLE);
                Glide.with(ContactEditActivity.this).load(new File(imageData.getOnlyWriteImagePath()))
                        .apply(new RequestOptions()
                                .priority(Priority.IMMEDIATE)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(imageAddress);
            }
        }
    }

    /**
     * The address open in the panel, or null for a new one; dismissEditAddress clears it.
     */
    private Address selectedAddress;

    /**
     * Only marks the record deleted; the caller refreshes the list through loadAddress.
     */
    private void deleteAddress() {
        if (selectedAddress != null) {
            selectedAddress.markDelete();
        }
    }

    /**
     * Clears the selection and slides the panel down by its height. When the slide ends, it hides
     * the panel and restores the contact scroll and the tabs.
     */
    private void dismissEditAddress() {
        selectedAddress = null;
        layoutAddress.animate()
                .translationY(layoutAddress.getHeight())
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        layoutAddress.setVisibility(View.GONE);
                        scrollContact.setVisibility(View.VISIBLE);
                        toggleTabStatus(true);
                    }
                });
    }

    private void findAddress(String placeId) {
        // The base URL comes from a system property when set, otherwise the public Places
        // endpoint. Only address components are requested, with the key taken from resources.
        HttpUrl.Builder builder = HttpUrl.parse(System.getProperty("feltcards.places.url", "https://maps.googleapis.com/maps/api/place") + "/details/json").newBuilder();
        builder.addQueryParameter("placeid", placeId);
        builder.addQueryParameter("fields", "address_components");
        builder.addQueryParameter("key", getString(R.string.places_key));
        String url = builder.build().toString();

        Request request = new okhttp3.Request.Builder().url(url).build();
        OkHttpClient newClient = new OkHttpClient();
        ProgressDialog progressDialog = showProgressDialog();

        // The blocking call runs on the io scheduler, and parsing and form updates run on the main
        // thread. The progress dialog is dismissed on both success and error, and the disposable
        // is kept in disposables.
        Disposable disposable = Observable.fromCallable(newClient.newCall(request)::execute)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String body = response.body().string();
                    // The response is read as an object whose result member holds the address
                    // components.
                    JsonObject result = new Gson().fromJson(body, JsonElement.class).getAsJsonObject().get("result").getAsJsonObject();
                    JsonArray addressComponents = result.getAsJsonArray("address_components");

                    // Street parts use short names; for example, number 12 and route Main St give
                    // a first line of "12 Main St".
                    String streetNumber = getAddressPart(addressComponents, "street_number", "short_name");
                    String route = getAddressPart(addressComponents, "route", "short_name");

                    String neighborhood = getAddressPart(addressComponents, "neighborhood", "long_name");
                    String city = getAddressPart(addressComponents, "locality", "short_name");

                    // When there is no locality, the long name of the first-level administrative
                    // area is used as the city.
                    if (TextUtils.isEmpty(city))
                        city = getAddressPart(addressComponents, "administrative_area_level_1", "long_name");

                    String state = getAddressPart(addressComponents, "administrative_area_level_1", "short_name");
                    String zipcode = getAddressPart(addressComponents, "postal_code", "short_name");
                    String country = getAddressPart(addressComponents, "country", "short_name");

                    editAddress1.setText(String.format("%s %s", streetNumber, route));
                    editCity.setText(city);
                    editState.setText(state);
                    editZipCode.setText(zipcode);
                    // The country spinner is matched by the short country code; with no match it
                    // keeps its selection.
                    for (int i = 0; i < countries.size(); i++) {
                        if (countries.get(i).code.equals(country)) {
                            spinnerCountry.setSelection(i);
                            break;
                        }
                    }
                    progressDialog.dismiss();
                }, error -> {
                    progressDialog.dismiss();
                    showError(error.getLocalizedMessage());
                });
        disposables.add(disposable);
    }

    /**
     * Adds a tag typed by the user, or checks the existing button when the name is already in
     * groups; matching is exact and case-sensitive.
     */
    private void addNewGroupTag() {
        editAddNewGroup.setError(null);
        String tagName = editAddNewGroup.getText().toString();
        if (TextUtils.isEmpty(tagName)) {
            editAddNewGroup.setError("Required field");
            return;
        }

        editAddNewGroup.setText("");

        if (groups.contains(tagName)) {
            // the group exists. Update UI to be selected
            for (int i = 0; i < flowGroups.getChildCount(); i++) {
                ToggleButton b = (ToggleButton) flowGroups.getChildAt(i);
                String t = b.getTag().toString();
                if (t.equals(tagName)) {
                    b.setChecked(true);
                    break;
                }
            }
            return;
        }

        // Add group tag
        groups.add(0, tagName);
        ToggleButton b = createGroupTag(tagName);
        b.setChecked(true);
        Account account = Account.getAccount();
        account.contactGroups.add(0, tagName);
        account.save();
    }

    /**
     * Builds one button per account tag, each inserted at index 0 of the flow, so the layout shows
     * them in reverse order: account tags a, b appear as b, a. Checking a button runs its
     * listener, which may save the contact.
     */
    private void loadGroupTags() {
        groups.addAll(Account.getAccount().contactGroups);
        for (String g : groups) {
            ToggleButton b = createGroupTag(g);
            if (contact.groups.contains(g)) {
                b.setChecked(true);
            }
        }
    }

    private void enableEditTags() {
        editingTags = true;
        toggleTabStatus(false);
        textGroupTagsTitle.setText(R.string.view_contacts_tags_title_3);
        // The listener consumes touches sent to the scroll view itself, so it stops scrolling
        // while tags are edited; disableEditTags removes it.
        scrollContact.setOnTouchListener((v, event) -> true);
    }

    private void disableEditTags() {
        editingTags = false;
        toggleTabStatus(true);
        textGroupTagsTitle.setText(R.string.view_contacts_tags_title_1);
        scrollContact.setOnTouchListener(null);
    }

    private ToggleButton createGroupTag(String tagName) {
        // 32 dp is converted to pixels for the current density; for example, at density 2.0 the
        // height is 64 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_regular.ttf");

        ToggleButton b = new ToggleButton(this);
        b.setPadding(20, 0, 5, 0);
        b.setTypeface(font);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
        b.setAllCaps(false);
        b.setText(tagName);
        b.setTextOn(tagName);
        b.setTextOff(tagName);
        b.setTextColor(getResources().getColorStateList(R.color.tags));
        b.setTag(tagName);
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_tag, 0);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen._9ssp));
        b.setBackgroundResource(R.drawable.background_tags);
        // Keeps contact.groups in step with the button without adding duplicates. A stored contact
        // (non-null id) is saved at once; a new one keeps the change until save().
        b.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String btnTagName = buttonView.getTag().toString();
            if (isChecked) {
                if (!contact.groups.contains(btnTagName))
                    contact.groups.add(btnTagName);
            } else {
                contact.groups.remove(btnTagName);
            }
            if (contact.getId() != null) {
                contact.save();
            }
        });

        // Index 0 puts the newest button first in the flow.
        flowGroups.addView(b, 0);

        return b;
    }

    /**
     * Returns the chosen name field of the first component whose types include the given type,
     * compared in lower case, or an empty string when no component matches.
     */
    private String getAddressPart(JsonArray addressComponents, String type, String component) {
        for (JsonElement addressComponent : addressComponents) {
            JsonObject address = addressComponent.getAsJsonObject();
            if (address.has("types")) {
                JsonArray types = address.getAsJsonArray("types");
                for (JsonElement t : types) {
                    if (t.getAsString().toLowerCase(Locale.ROOT).equals(type)) {
                        return address.get(component).getAsString();
                    }
                }
            }
        }
        return "";
    }
}
