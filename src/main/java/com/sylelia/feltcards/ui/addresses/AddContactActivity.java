/*
 * Screen for creating or editing one contact: its name, country, handwritten address image and a
 * list of dated occasions. onCreate loads the contact whose id comes in the intent, or builds a
 * new one with an empty default address, seeds the shared imageData from that address and wires
 * the listeners. The address editor replaces imageData with its result and sets
 * wasAddressUpdatedOnClient. The date picker and EventsAdapter add to contactEvents and move
 * deleted entries into removedContactEvents. Saving goes through doAfterLogin to saveContact,
 * which writes contact, address, points and events on an io thread, then posts a refresh event,
 * finishes and starts a full sync.
 */
package com.sylelia.feltcards.ui.addresses;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.adapter.SelectableItemAdapter;
import com.sylelia.feltcards.api.service.SyncService;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.events.AddressBookRefreshEvent;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.ui.picker.FLTDatePicker;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.writeview.SimpleResultListener;
import com.sylelia.writeview.WriteView;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

import timber.log.Timber;

/**
 * Holds the contact, its default address and the pending event edits as fields, so the listeners,
 * the adapter and saveContact all work on the same objects.
 */
public class AddContactActivity extends BaseActivity {

    /**
     * Intent extra key for the contact's long id. A missing extra reads as 0 before the load is
     * tried.
     */
    public static final String CONTACT_ID = "CONTACT_ID";
    DisplayImageView imageAddress;
    Contact contact;
    RecyclerView recyclerEvents;
    View viewAddEvent;
    private Address address;
    private EditText editName;
    private EventsAdapter eventsAdapter;
    /**
     * Editor state for the address image. It starts with a new writing file, gets a separate
     * only-writing file in onCreate, and is replaced whole by each editor result.
     */
    ImageData imageData = new ImageData(FileUtils.createAddressFile(FileUtils.FileType.Writing));
    private Spinner countryDropDown;
    private View buttonSaveContact;
    private View buttonDeleteContact;
    /**
     * Occasions deleted on this screen. At save they clear the matching birthday or anniversary
     * and are marked deleted.
     */
    private List<ContactEvent> removedContactEvents = new ArrayList<>();
    /**
     * Shared list behind EventsAdapter. For an existing contact it is replaced by that contact's
     * events.
     */
    private List<ContactEvent> contactEvents = new ArrayList<>();
    /**
     * Set on any editor result, even an empty one. At save it adds a was_updated_on_client flag to
     * the edit settings.
     */
    boolean wasAddressUpdatedOnClient = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        imageAddress = findViewById(R.id.imageAddress);
        editName = findViewById(R.id.editName);
        viewAddEvent = findViewById(R.id.viewAddEvent);
        buttonSaveContact = findViewById(R.id.buttonSaveContact);
        buttonDeleteContact = findViewById(R.id.buttonDeleteContact);

        imageData.setOnlyWriteImagePath(FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting));

        long contactId = getIntent().getLongExtra(CONTACT_ID, 0);
        contact = Contact.load(Contact.class, contactId);
        if (contact != null) {
            contactEvents = contact.getContactEvents();
            editName.setText(contact.name);
            buttonDeleteContact.setVisibility(View.VISIBLE);
            address = contact.defaultAddress;
            // A stored contact with no default address gets a new one bound to the account, so
            // address is set on both paths before the code below.
            if (address == null) {
                address = new Address();
                address.account = Account.getAccount();
                contact.defaultAddress = address;
            }


        } else {
            // No contact exists, so lets create one
            contact = new Contact();
            contact.account = Account.getAccount();
            address = new Address();
            address.account = Account.getAccount();
            contact.defaultAddress = address;
        }

        if (null != address) {
            // Seeds the editor from what was saved: the settings with their text, the only-writing
            // image path and the stroke points.
            imageData.setTypeSettings(EditSettings.to(address.editSettings));
            imageData.getTypeSettings().setText(address.text);
            // Only a saved local image replaces the fresh only-writing file set above.
            if (null != address.localImage) {
                imageData.setOnlyWriteImagePath(address.localImage);
            }
            WritingPoints points = WritingPoints.load(address.writingPointsId);
            if (null != points) {
                imageData.setPointsData(points.points);
            }
            if (!TextUtils.isEmpty(address.fullImage)) {
                // With the memory cache skipped and the disk cache off, Glide reads the file again
                // each time, so an image rewritten at the same path shows its current content.
                Glide.with(this).load(new File(address.fullImage))
                        .apply(new RequestOptions().priority(Priority.IMMEDIATE).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(imageAddress);
            }
        }


        // Deleting needs a confirmation. It marks the contact deleted, tells the address book to
        // refresh and closes without saving any edits.
        buttonDeleteContact.setOnClickListener(view -> AppDialogs.showConfirmation(AddContactActivity.this,
                "Confirm Deletion", "Are you sure you wish to delete this contact",
                "Delete", confirmed -> {
                    if (confirmed) {
                        contact.markDelete();
                        EventBus.getDefault().post(new AddressBookRefreshEvent());
                        finish();
                    }
                }));

        editName.setOnClickListener(view -> editName.setCursorVisible(true));
        editName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // && binds tighter than ||, so this fires for an Enter key event or for the IME Done
            // action, whichever arrives.
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                editName.setCursorVisible(false);
                return true;
            }
            return false;
        });

        eventsAdapter = new EventsAdapter();

        recyclerEvents = findViewById(R.id.recyclerEvents);
        recyclerEvents.setLayoutManager(new LinearLayoutManager(AddContactActivity.this));
        recyclerEvents.setHasFixedSize(true);
        recyclerEvents.setAdapter(eventsAdapter);


        // The new event joins contactEvents only if a date is chosen in the picker; cancelling
        // leaves the list as it was.
        viewAddEvent.setOnClickListener(view -> {
            hideKeyboard();
            showDatePicker(new ContactEvent());
        });

        countryDropDown = findViewById(R.id.countryDropDown);
        // The callback picks the contact's country, or the US when it has none. A country not in
        // the fetched list is appended, so with 200 fetched countries it lands at index 200 and is
        // selected there.
        Country.fetchAllCountriesAsc(result -> {
            Country country = contact.country;
            if (null == country) {
                country = Country.getUs();
            }
            final List<Country> list = result;
            int selectedIndex = list.indexOf(country);
            if (selectedIndex < 0) {
                list.add(country);
                selectedIndex = list.indexOf(country);
            }

            // The fetched list doubles as the spinner's data and as the lookup table in the
            // selection listener, so both share the same positions.
            SelectableItemAdapter adapter = new SelectableItemAdapter(list, null);
            countryDropDown.setAdapter(adapter);

            countryDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Selection writes straight into the contact. saveContact reads the spinner
                    // again anyway before saving.
                    if (contact != null) {
                        contact.country = list.get(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Passing false selects the item without animating the change.
            countryDropDown.setSelection(selectedIndex, false);
        });

        imageAddress.setOnClickListener(view ->
                WriteView.builder(this).with(imageData)
                        .withEnvelopeGuidesUrl(AppConfig.get().envelopeGuidesUrl).showGuideLines(true)
                        .withPens(Pen.getPens("envelope"))
                        .cardType(CardType.RecipientAddress).showSelectContactAddressButton(true)
                        .listener(new SimpleResultListener() {
                            @Override
                            public void onResult(ImageData imageData) {
                                // Any return from the editor counts as a client edit, whether or
                                // not strokes were kept.
                                wasAddressUpdatedOnClient = true;
                                AddContactActivity.this.imageData = imageData;
                                // An empty result hides the preview and drops its bitmap.
                                // Otherwise the full written image is shown from its file.
                                if (AddContactActivity.this.imageData.isEmpty()) {
                                    imageAddress.setVisibility(View.GONE);
                                    imageAddress.setImageBitmap(null);
                                } else {
                                    imageAddress.setVisibility(View.VISIBLE);
                                    Glide.with(AddContactActivity.this).load(new File(AddContactActivity.this.imageData.getWriteImagePath()))
                                            .apply(new RequestOptions().priority(Priority.IMMEDIATE).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                                            .into(imageAddress);
                                }
                            }
                        }).show());

        // Saving only happens through doAfterLogin, which receives the user.
        buttonSaveContact.setOnClickListener(v -> doAfterLogin(user -> saveContact()));
    }

    private void saveContact() {
        hideKeyboard();
        // A name made only of spaces counts as missing, and nothing is saved.
        if (TextUtils.isEmpty(editName.getText().toString().trim())) {
            showError("Name is required");
            return;
        }

        // Splits on single spaces. "Ann Marie Lee Smith" gives first "Ann", middle "Marie" and
        // last "Lee Smith". Two words give first and last with an empty
        // middle. The emptiness check trims but this split does not, so leading or doubled spaces
        // produce empty parts.
        String split[] = editName.getText().toString().split(" ");
        // The first word always becomes the first name. Middle and last names are reset so values
        // from an earlier save do not carry over.
        contact.firstName = split[0];
        contact.middleName = "";
        contact.lastName = "";

        if (split.length > 2) {
            contact.middleName = split[1];
            StringBuilder lastName = new StringBuilder();
            for (int i = 2; i < split.length; i++) {
                lastName.append(split[i]).append(" ");
            }
            contact.lastName = lastName.toString().trim();
        } else if (split.length > 1) {
            contact.middleName = "";
            contact.lastName = split[1];
        }

        // The stored display name is rebuilt from the split parts, so it may differ from what was
        // typed.
        contact.name = contact.getFullName();

        // Until the country list arrives the spinner has no adapter, and this yields null.
        contact.country = (Country) countryDropDown.getSelectedItem();
        // low level call then show the progress indicator
        contact.save();

        // The dialog is dismissed in both the success branch and the error branch below.
        final ProgressDialog dialog = showProgressDialog();

        // observeOn(io) moves the map and both subscribe callbacks onto an io thread, which is why
        // the error branch posts its message with runOnUiThread.
        Observable.just("")
                .observeOn(Schedulers.io())
                .map(ignored -> {

                    contact.save();
                    address.name = contact.name;

                    // Settings are rebuilt from the editor's current type settings, which replaces
                    // whatever the address held.
                    address.editSettings = EditSettings.from(imageData.getTypeSettings());

                    // The editor's points are stored in the address's points row, or in a new one
                    // when it has none that still loads. With no points, the id is cleared.
                    WritingPoints points = address.writingPointsId != null ? WritingPoints.load(WritingPoints.class, address.writingPointsId) : null;

                    if (null != imageData.getPointsData()) {
                        if (null == points) points = new WritingPoints();
                        points.points = imageData.getPointsData();
                        // The id returned by the save is kept, so later loads find the same row.
                        address.writingPointsId = points.save();
                    } else {
                        address.writingPointsId = null;
                    }


                    // Image paths change only when the editor actually wrote the files; otherwise
                    // the stored paths stay. A new local image is flagged NeedSync for upload.
                    if (FileUtils.exists(imageData.getOnlyWriteImagePath())) {
                        address.localImage = imageData.getOnlyWriteImagePath();
                        address.localImageSyncStatus = SyncStatus.NeedSync;
                    }

                    if (FileUtils.exists(imageData.getWriteImagePath())) {
                        address.fullImage = imageData.getWriteImagePath();
                    }

                    // The address text follows the editor's text only when the settings carry a
                    // text entry.
                    if (address.editSettings.has("text")) {
                        address.text = address.editSettings.getString("text");
                    }

                    if (wasAddressUpdatedOnClient)
                        address.editSettings.put("was_updated_on_client", wasAddressUpdatedOnClient);

                    address.account = Account.getAccount();
                    // The contact was saved above, so it has an id to link the address to.
                    address.contact_id = contact.getId();
                    // The generated image is marked stale, and the address is queued with the
                    // generator to rebuild it.
                    address.isImageGenerated = false;
                    address.save();

                    AddressImageGenerator.getInstance().add(address);

                    // Events are visited in list order. When several share a type, the last one
                    // sets contact.birthday or contact.anniversary, at the start of that day in
                    // the default time zone. They are set before the contact is saved and first
                    // sent below: a send loads the contact (a load puts back what is not saved
                    // yet), and its reply brings back the dates it carried.
                    for (ContactEvent contactEvent : contactEvents) {
                        switch (contactEvent.eventType) {

                            case BIRTHDAY:
                                contact.birthday = contactEvent.eventDate.toDateTimeAtStartOfDay();
                                break;
                            case ANNIVERSARY:
                                contact.anniversary = contactEvent.eventDate.toDateTimeAtStartOfDay();
                                break;
                        }
                    }

                    // Removals run after the list pass, so deleting one birthday clears the
                    // birthday even if another birthday event is still in contactEvents.
                    for (ContactEvent contactEvent : removedContactEvents) {
                        switch (contactEvent.eventType) {

                            case BIRTHDAY:
                                contact.birthday = null;
                                break;
                            case ANNIVERSARY:
                                contact.anniversary = null;
                                break;
                        }
                    }

                    // Contact and address share one settings object, including the client-edit
                    // flag.
                    contact.editSettings = address.editSettings;

                    contact.defaultAddress = address;
                    contact.save();
                    contact.saveOnline();
                    address.saveOnline();

                    // Each kept event is linked to the saved contact before it is sent.
                    for (ContactEvent contactEvent : contactEvents) {
                        contactEvent.contact = contact;
                        contactEvent.saveOnline();
                    }

                    for (ContactEvent contactEvent : removedContactEvents) {
                        contactEvent.markDelete();
                    }

                    // Second online save, once the events are on their way. It carries the same
                    // dates as the first one.
                    contact.saveOnline();
                    return "";
                })
                .subscribe(ignored -> {

                    // On success the dialog closes, the address book is told to refresh, the
                    // screen finishes and a full sync starts.
                    Utils.dismiss(dialog);

                    EventBus.getDefault().post(new AddressBookRefreshEvent());
                    finish();
                    SyncService.syncAll();
                }, error -> {
                    // Failures are logged and shown, and the screen stays open so the user can
                    // retry.
                    Timber.e(error);
                    Utils.dismiss(dialog);
                    runOnUiThread(() -> showError(error));
                });


    }

    /**
     * Offers every EventType, with the event's current date and type preselected. The chosen
     * values are written into the same event object, so an event already in the list is edited in
     * place and not added twice.
     */
    private void showDatePicker(ContactEvent contactEvent) {
        FLTDatePicker.show(this, contactEvent.eventDate, Arrays.asList(EventType.values()), contactEvent.eventType, new FLTDatePicker.OnDateSelectListener() {
            @Override
            public void onDateSelect(LocalDate date, SelectableItem subType) {
                contactEvent.eventDate = date;
                contactEvent.setEventType((EventType) subType);
                // contains uses equals, so an event from the list, as passed in from a date tap,
                // is not appended again.
                if (!contactEvents.contains(contactEvent)) {
                    contactEvents.add(contactEvent);
                }
                eventsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rows come straight from the activity's contactEvents, so any change to that list needs a
     * notify call to show up.
     */
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.OccasionViewHolder> {

        @Override
        public OccasionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.occasion_item, parent, false);
            return new OccasionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OccasionViewHolder holder, int position) {
            ContactEvent entry = contactEvents.get(position);
            holder.etOccasionName.setText(entry.name);
            // A reminder still named Custom shows an empty, editable field with a grey Custom hint
            // instead of the placeholder name.
            if (entry.eventType == EventType.REMINDER && entry.name.equals("Custom")) {
                holder.etOccasionName.setFocusable(true);
                holder.etOccasionName.setText("");
                holder.etOccasionName.setHint("Custom");
                holder.etOccasionName.setHintTextColor(getResources().getColor(R.color.lightGrey));
            }
            holder.tvOccasionDate.setText(DateUtils.formatDate(entry.eventDate, "MMM dd, yyyy"));
            holder.ibDeleteOccasion.setOnClickListener(view -> {
                // The row's position is read at click time, so the right entry is removed even
                // after earlier rows have shifted.
                AddContactActivity.this.showConfirmation("Do you want to delete this occasion?", (com.sylelia.feltcards.util.Callback<Boolean>) confirmed -> {
                    if (Boolean.TRUE.equals(confirmed)) {
                        contactEvents.remove(holder.getAdapterPosition());
                        // The removed entry is kept so saveContact can clear its date and mark it
                        // deleted.
                        removedContactEvents.add(entry);
                        notifyDataSetChanged();
                    }
                });
            });

            // Typing a name and pressing Done or Enter turns the occasion into a non-annual
            // reminder. Text left without Done is not stored.
            holder.etOccasionName.setOnEditorActionListener((view, pos, keyEvent) -> {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || pos == EditorInfo.IME_ACTION_DONE) {
                    entry.name = view.getText().toString();
                    entry.eventType = EventType.REMINDER;
                    entry.annual = false;
                    notifyDataSetChanged();
                    return true;
                }
                return false;
            });

            // Tapping the date reopens the picker on this same entry, which edits it in place.
            holder.tvOccasionDate.setOnClickListener(view -> {
                showDatePicker(entry);
            });
        }


        @Override
        public int getItemCount() {
            return contactEvents.size();
        }


        /**
         * Holds the row's name field, date label and delete button, looked up once per inflated
         * row.
         */
        class OccasionViewHolder extends RecyclerView.ViewHolder {

            private EditText etOccasionName;
            private TextView tvOccasionDate;
            private ImageButton ibDeleteOccasion;

            OccasionViewHolder(View itemView) {
                super(itemView);
                this.etOccasionName = itemView.findViewById(R.id.tvOccasionName);
                this.tvOccasionDate = itemView.findViewById(R.id.tvOcasionDate);
                this.ibDeleteOccasion = itemView.findViewById(R.id.ibDeleteOccasion);
            }

        }


    }

}
