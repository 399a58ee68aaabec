/*
 * Drives a contact list for a RecyclerView, where each row shows a checkbox with the contact's
 * name, a preview image of its default address and its first birthday event. The adapter holds the
 * full list and a filtered copy, and a flag picks which one is shown. One set of selected contact
 * ids is shared by the adapter and every view holder, so ticks made in rows, select-all and
 * getSelectedItems all see the same state. A section callback groups rows under the uppercase
 * first letter of the name, and edit taps and checkbox changes go out through
 * AddressViewHolderActions.
 */
package com.sylelia.feltcards.ui.addresses.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.RecyclerSectionItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AddressBookAdapter extends RecyclerView.Adapter<AddressBookAdapter.AddressViewHolder> {

    /**
     * Full contact list, kept as the reference passed in; filter and toggleSelectAll always read
     * this list, never the filtered one.
     */
    private List<Contact> items;
    /**
     * Rebuilt by filter on each non-blank query; it is only read while isFiltering is true.
     */
    private List<Contact> filteredItems;
    /**
     * Ids of checked contacts; this exact instance is handed to every holder, so a holder's
     * checkbox listener writes straight into the adapter's selection.
     */
    private HashSet<Long> selectedItems;

    private AddressViewHolderActions listener;

    /**
     * Picks the list that onBindViewHolder, getItemCount and the section callback index into; all
     * three test it so positions stay consistent.
     */
    private boolean isFiltering = false;

    public AddressBookAdapter(List<Contact> contacts, AddressViewHolderActions listener) {
        this.items = contacts;
        this.selectedItems = new HashSet<>();
        this.filteredItems = new ArrayList<>();
        this.listener = listener;
    }

    public interface AddressViewHolderActions {
        void onContactCheckedChanged(boolean isChecked, Contact contact);
        void onContactEdit(Long contactId);
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_book_item, parent, false);
        // Each holder gets the adapter's own selection set and listener, not copies, so a row tick
        // is visible at once through getSelectedItems.
        return new AddressViewHolder(v, selectedItems, listener);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        if (isFiltering) {
            holder.bind(filteredItems.get(position));
        } else {
            holder.bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if (isFiltering) {
            return filteredItems.size();
        } else {
            return items.size();
        }
    }

    @Override
    public void onViewRecycled(AddressViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the row's image when the view leaves the screen so a reused row does not show the
        // previous contact's picture before bind runs.
        holder.reset();
    }

    public HashSet<Long> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Positions here are looked up in the list currently shown.
     */
    public RecyclerSectionItemDecoration.SectionCallback getSectionCallback() {
        // Reads isFiltering on every call, so headers follow whichever list is shown at the moment
        // of drawing.
        return new RecyclerSectionItemDecoration.SectionCallback() {

            @Override
            public boolean isSection(int position) {
                if (position == 0) {
                    return true;
                } else if (position > 0) {
                    Contact current = (isFiltering ? filteredItems : items).get(position);
                    Contact previous = (isFiltering ? filteredItems : items).get(position - 1);
                    // A row starts a section unless both names are empty or both are non-empty
                    // with the same uppercase first letter; e.g. "anna" after "Adam" stays in
                    // section A, "Ben" after "Adam" starts a new one, and an empty name after
                    // "Adam" starts a new one.
                    boolean isSection = !((TextUtils.isEmpty(current.name) && TextUtils.isEmpty(previous.name)) ||
                            (!TextUtils.isEmpty(current.name) && !TextUtils.isEmpty(previous.name)) &&
                                    current.name.toUpperCase().charAt(0) == previous.name.toUpperCase().charAt(0));
                    return isSection;
                }
                return false;
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                // Returns the uppercase first letter, e.g. "M" for "maria"; empty names and
                // negative positions get an empty header.
                if (position >= 0) {
                    Contact contact = (isFiltering ? filteredItems : items).get(position);
                    if (!TextUtils.isEmpty(contact.name)) {
                        return contact.name.toUpperCase().subSequence(0, 1);
                    }
                }
                return "";
            }
        };
    }

    /**
     * Loops over the full list even while a filter is active, so hidden contacts are selected too,
     * and only contacts with a default address are added; it does not notify the adapter, so
     * visible checkboxes change only when rows are bound again.
     */
    public void toggleSelectAll(boolean selected) {
        if (selected) {
            // Select every contact that has a default address
            for (Contact contact : items) {
                if (contact.defaultAddress != null) {
                    selectedItems.add(contact.getId());
                }
            }
        } else {
            selectedItems.clear();
        }
    }

    public void filter(String query) {
        // A blank or whitespace-only query ends filtering and shows the full list again; the trim
        // is used only for this check, and the match below uses the query as given.
        if (TextUtils.isEmpty(query.trim())) {
            isFiltering = false;
        } else {
            isFiltering = true;
            filteredItems.clear();
            for (Contact contact : items) {
                // Case-insensitive substring match on the name; e.g. "an" keeps "Anna" and "Dan".
                if (contact.name.toLowerCase().contains(query.toLowerCase())) {
                    filteredItems.add(contact);
                }
            }
        }
        // Called in both branches because the shown list, and so every position and count, may
        // have changed.
        notifyDataSetChanged();
    }

    /**
     * Inner class so it is created only through the adapter; bind must run before any click, since
     * the listeners read the contact field.
     */
    class AddressViewHolder extends RecyclerView.ViewHolder {

        private AddressViewHolderActions listener;
        private HashSet<Long> selectedItems;

        private CheckBox checkBoxSelect;
        private View frameAddressContainer;
        private ProgressBar progressBarAddressImage;
        private ImageView imageAddress;
        private TextView buttonEdit;
        private TextView textEvent;

        private Contact contact;

        public AddressViewHolder(View itemView, HashSet<Long> selectedItems, AddressViewHolderActions listener) {
            super(itemView);
            this.selectedItems = selectedItems;
            this.listener = listener;
            checkBoxSelect = itemView.findViewById(R.id.checkboxSelect);
            frameAddressContainer = itemView.findViewById(R.id.frameAddressContainer);
            progressBarAddressImage = itemView.findViewById(R.id.progressBarAddressImage);
            imageAddress = itemView.findViewById(R.id.imageAddress);
            buttonEdit = itemView.findViewById(R.id.buttonEdit);
            textEvent = itemView.findViewById(R.id.textEvent);

            // Tapping the row toggles the checkbox only for contacts with a default address, so
            // those without one can never be selected from the row.
            itemView.setOnClickListener((view) -> {
                if (contact.defaultAddress != null) {
                    checkBoxSelect.performClick();
                }
            });
            // The checkbox ignores direct touches, so the row click above is the only way to
            // toggle it and the address check cannot be bypassed.
            checkBoxSelect.setClickable(false);

            Drawable checkedDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.selected_check_btn);
            Drawable uncheckedDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.deselected_check_btn);
            checkBoxSelect.setButtonDrawable(DrawableUtils.checkedStateDrawable(checkedDrawable, uncheckedDrawable));

            // Fires both for user toggles and for setChecked in bind; it updates the shared set
            // first, then tells the listener, using whichever contact is bound at that moment.
            checkBoxSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    this.selectedItems.add(contact.getId());
                } else {
                    this.selectedItems.remove(contact.getId());
                }
                this.listener.onContactCheckedChanged(isChecked, contact);
            });

            buttonEdit.setOnClickListener((v) -> {
                this.listener.onContactEdit(contact.getId());
            });
        }

        public void bind(Contact contact) {
            // The contact must be assigned before setChecked, because setChecked can fire the
            // change listener, which reads this field.
            this.contact = contact;
            // The checked state comes from the shared set, so a recycled view shows the right tick
            // for the new contact.
            checkBoxSelect.setChecked(selectedItems.contains(contact.getId()));

            checkBoxSelect.setText(contact.name);

            frameAddressContainer.setBackground(DrawableUtils.bordered(R.color.darkGrey, 5));

            // The spinner starts hidden and is shown again below only while the image is not yet
            // generated or while a file is being loaded.
            progressBarAddressImage.setVisibility(View.GONE);
            if (contact.defaultAddress != null) {
                Address address = contact.defaultAddress;

                if (!address.isImageGenerated) {
                    progressBarAddressImage.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(address.fullImage)) {
                    File f = new File(address.fullImage);
                    // A path that has no file yet leaves the image empty; the spinner stays
                    // visible if the address image is still not generated.
                    if (f.exists()) {

                        // Shown for the load itself and hidden by the listener on both success and
                        // failure; returning false lets Glide still set the result or error on the
                        // view.
                        progressBarAddressImage.setVisibility(View.VISIBLE);
                        Glide.with(itemView.getContext())
                                .load(f)
                                .apply(new RequestOptions().priority(Priority.IMMEDIATE).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        progressBarAddressImage.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        progressBarAddressImage.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(imageAddress);
                    } else {
                        Glide.with(itemView.getContext()).clear(imageAddress);
                        imageAddress.setImageDrawable(null);
                    }
                } else {
                    // With no image path the spinner is hidden even when the image is not
                    // generated, overriding the earlier visible state.
                    progressBarAddressImage.setVisibility(View.GONE);
                    Glide.with(itemView.getContext()).clear(imageAddress);
                    imageAddress.setImageDrawable(null);
                }
            } else {
                Glide.with(itemView.getContext()).clear(imageAddress);
                imageAddress.setImageDrawable(null);
            }

            // Looked up for each bind; the label reads as the event name, a colon and the date in
            // the "MMM dd" pattern, and the line is hidden when no event comes back.
            ContactEvent firstBirthdayEvent = ContactEvent.getFirstBirthdayEvent(contact.getId());
            if (firstBirthdayEvent != null) {
                textEvent.setVisibility(View.VISIBLE);
                textEvent.setText(firstBirthdayEvent.name + ": " + DateUtils.formatDate(firstBirthdayEvent.eventDate, "MMM dd"));
            } else {
                textEvent.setVisibility(View.GONE);
            }

        }

        /**
         * Only clears the drawable; a Glide request still running for this view is cleared or
         * replaced on the next bind.
         */
        public void reset() {
            imageAddress.setImageDrawable(null);
        }
    }
}
