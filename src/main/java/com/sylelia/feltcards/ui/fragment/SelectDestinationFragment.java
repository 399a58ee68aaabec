/*
 * Builds the recipient step of an order. It shows the active envelope's recipient address image,
 * takes a name, an optional non-US country from a switch and spinner, and at most one dated event.
 * On Next it saves the contact and its events and makes sure the contact has a default address. It
 * then copies the envelope's writing points, images and edit settings onto that address, queues
 * the address for image generation, syncs contact and address, and stores the contact on the
 * envelope before asking the activity for the zip code step. The date label handler and the Next
 * handler share one event list, so events added or removed through the label are the ones Next
 * saves.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.adapter.SelectableItemAdapter;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.ui.activity.AddToOrderActivity;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.ui.picker.FLTDatePicker;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;

import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Fragment used to capture all the thing related to the recipient.
 */

public class SelectDestinationFragment extends BaseAddToOrderFragment {

    /**
     * Contact being edited, taken from the active envelope or created fresh; it is non-null once
     * onCreateView has passed the null check below, so the listeners can read its fields directly.
     */
    private Contact contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_destination, container, false);
        // The envelope may be null; the form still shows, but Next then returns without saving
        // anything.
        final Envelope activeEnvelope = Envelope.getActive(true);
        final DisplayImageView ivRecipientAddress = rootView.findViewById(R.id.ivRecipientAddress);
        final EditText etContactName = rootView.findViewById(R.id.etContactName);
        final TextView tvEventDate = rootView.findViewById(R.id.tvAddDate);

        if (activeEnvelope != null) {
            if (activeEnvelope.recipientImage != null) {
                ivRecipientAddress.url(activeEnvelope.recipientImage)
                        .noCache()
                        .clear()
                        .centerInside()
                        .display();
            }
            this.contact = activeEnvelope.contact;
        }

        // A new Contact stands in when the envelope has none, so the country callback and the Next
        // handler never see a null contact.
        if (this.contact == null) {
            this.contact = new Contact();
        }

        final RelativeLayout llCountry = rootView.findViewById(R.id.llCountry);
        final Switch switchCountry = rootView.findViewById(R.id.switchCountry);

        // The switch only shows or hides the country row; Next reads the switch state to decide
        // whether the spinner value is used at all.
        switchCountry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llCountry.setVisibility(View.VISIBLE);
                } else {
                    //INVISIBLE instead of GONE so the placement of the other components doesn't change.
                    llCountry.setVisibility(View.INVISIBLE);
                }
            }
        });

        final Spinner spinnerCountry = rootView.findViewById(R.id.countryDropDown);

        // Countries arrive through a callback, so the spinner is filled and the saved country
        // preselected only once the list is ready.
        Country.fetchAllCountriesAsc(new Callback<List<Country>>() {
            @Override
            public void call(List<Country> countries) {
                final SelectableItemAdapter adapter = new SelectableItemAdapter(countries, null);
                spinnerCountry.setAdapter(adapter);

                // Only a stored non-US country turns the switch on; a null country or "US" leaves
                // it off, and Next then stores the US country.
                if (contact.country != null && !contact.country.code.equals("US")) {
                    switchCountry.setChecked(true);
                    spinnerCountry.setSelection(countries.indexOf(contact.country));
                }
            }
        });

        // Read once and shared by the Next and date label listeners, so a picked or removed event
        // changes what Next saves.
        final List<ContactEvent> contactEvents = contact.getContactEvents();
        rootView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeEnvelope == null) {
                    return;
                }
                String name = etContactName.getText().toString();
                // A name is required only when an event exists; with no events a blank name
                // becomes "Unnamed". For example, an empty name plus a birthday shows the error
                // and saves nothing, while an empty name alone saves the contact as "Unnamed".
                if (Utils.isNotEmpty(contactEvents) && Utils.isEmpty(name)) {
                    AppDialogs.showError(getBaseActivity(), "Please enter your recipient name.");
                    return;
                }

                if (Utils.isEmpty(name)) {
                    name = "Unnamed";
                }
                contact.name = name;

                //Set Country
                if (switchCountry.isChecked()) {
                    Country selectedCountry = (Country) spinnerCountry.getSelectedItem();
                    contact.country = selectedCountry;
                } else {
                    contact.country = Country.getUs();
                }

                // The contact is saved before its events and default address, which link to it
                // through event.contact and contact.getId().
                contact.save();

                for (ContactEvent event : contactEvents) {
                    event.contact = contact;
                    event.save();
                }

                //Create Default Address
                if (contact.defaultAddress == null) {
                    // The new address is saved right away so it has its own record before the
                    // fields below are filled in.
                    contact.defaultAddress = new Address();
                    contact.defaultAddress.contact_id = contact.getId();
                    contact.defaultAddress.save();
                }

                //Link recipient image with address
                final Address address = contact.defaultAddress;
                address.name = contact.name;
                // Edit settings move from the envelope to the address and then, further down, from
                // the address to the contact.
                address.editSettings = activeEnvelope.recipientEditSettings;

                // The address's existing WritingPoints record is reused when it has one, so
                // repeated edits update that record instead of adding another.
                WritingPoints updatedWritingPoints;
                if (address.writingPointsId != null) {
                    updatedWritingPoints = WritingPoints.load(WritingPoints.class, address.writingPointsId);
                } else {
                    updatedWritingPoints = new WritingPoints();
                }

                //Delete writing points if not found for envelope
                WritingPoints writingPoints = WritingPoints.load(activeEnvelope.recipientWritingPointsId);
                // If the envelope has writing points, their points are copied into the address's
                // record and the value returned by save becomes the address link. Otherwise a
                // stored record is deleted and the link is cleared.
                if (writingPoints != null) {
                    updatedWritingPoints.points = writingPoints.points;
                    address.writingPointsId = updatedWritingPoints.save();
                } else {
                    if (updatedWritingPoints.getId() != null) {
                        updatedWritingPoints.delete();
                    }
                    address.writingPointsId = null;
                }

                // The handwriting-only image becomes the local image and is marked NeedSync; the
                // full recipient image becomes the full image.
                address.localImage = FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting, activeEnvelope.recipientHandWritingImage);
                address.localImageSyncStatus = SyncStatus.NeedSync;
                address.fullImage = FileUtils.createAddressFile(FileUtils.FileType.Writing, activeEnvelope.recipientImage);
                address.account = Account.getAccount();
                address.contact_id = contact.getId();
                address.save();

                address.account = Account.getAccount();
                address.contact_id = contact.getId();
                // Cleared before the address is queued with the generator on the next step.
                address.isImageGenerated = false;
                address.save();

                AddressImageGenerator.getInstance().add(address);

                // The contact is saved again so its local record carries the final address and
                // edit settings before both are synced online.
                contact.editSettings = address.editSettings;
                contact.defaultAddress = address;
                contact.save();

                contact.saveOnline();
                address.saveOnline();
                // The envelope keeps the saved contact. The cast below requires the host to be
                // AddToOrderActivity.
                activeEnvelope.contact = contact;
                activeEnvelope.save();
                ((AddToOrderActivity) getActivity()).showZipCode();
            }
        });

        // The "Unnamed" placeholder is never put back in the field, so the user sees an empty name
        // instead.
        if (Utils.isNotEmpty(contact.name) && !"Unnamed".equals(contact.name)) {
            etContactName.setText(contact.name);
        }

        // Only the first event is shown, with a close icon that marks the label as holding an
        // event.
        if (Utils.isNotEmpty(contactEvents)) {
            tvEventDate.setText(DateUtils.formatDate(contactEvents.get(0).eventDate, "MMM dd, yyyy"));
            tvEventDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close_button_grey, 0, 0, 0);
        }

        tvEventDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty label means no event, so tapping opens the picker at today with
                // birthday preselected. The chosen date adds a ContactEvent that is saved only on
                // Next. A filled label instead marks the first event deleted, drops it from the
                // shared list and resets the label to the plus icon.
                if (Utils.isEmpty(tvEventDate.getText().toString())) {
                    FLTDatePicker.show(getContext(), LocalDate.now(), Arrays.asList(EventType.values()), EventType.BIRTHDAY,
                            new FLTDatePicker.OnDateSelectListener() {
                                @Override
                                public void onDateSelect(LocalDate date, SelectableItem selectableItem) {
                                    ContactEvent contactEvent = new ContactEvent();
                                    contactEvent.eventDate = date;
                                    contactEvent.setEventType((EventType) selectableItem);
                                    contactEvents.add(contactEvent);

                                    tvEventDate.setText(DateUtils.formatDate(contactEvent.eventDate, "MMM dd, yyyy"));
                                    tvEventDate.setTextColor(getColorRes(R.color.redColor));
                                    tvEventDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close_button_grey, 0, 0, 0);
                                }
                            }
                    );
                } else {
                    if (Utils.isNotEmpty(contactEvents)) {
                        ContactEvent contactEvent = contactEvents.get(0);
                        contactEvent.markDelete();
                        contactEvents.remove(contactEvent);
                    }

                    tvEventDate.setText("");
                    tvEventDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_grey, 0, 0, 0);
                }
            }
        });

        return rootView;
    }
}
