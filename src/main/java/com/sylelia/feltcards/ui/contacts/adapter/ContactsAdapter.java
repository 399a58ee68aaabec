/*
 * Shows contacts in a RecyclerView with multi-select checkboxes, an edit action and the default
 * address as either an image or text. The adapter lists items directly or, while isFiltering is
 * set, a filteredItems list that filter rebuilds from a group and a name query. The set of
 * selected clientIds is created once and handed to every holder, which adds and removes ids as its
 * checkbox changes, so getSelectedItems reflects row taps directly. Holders report checkbox
 * changes and edit taps through ContactsViewHolderActions.
 */
package com.sylelia.feltcards.ui.contacts.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder> {

    /**
     * filteredItems is reused across filter calls and read only while isFiltering is true.
     */
    private List<Contact> items, filteredItems;
    private HashSet<String> selectedItems;
    private boolean isFiltering = false;
    private ContactsViewHolderActions listener;

    public ContactsAdapter(List<Contact> items, ContactsViewHolderActions listener) {
        this.items = items;
        this.filteredItems = new ArrayList<>();
        this.selectedItems = new HashSet<>();
        this.listener = listener;
    }

    /**
     * Returns the live set, so callers see later changes, and their own changes show up on the
     * next bind.
     */
    public HashSet<String> getSelectedItems() {
        return selectedItems;
    }

    @NonNull
    @Override
    public ContactsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_item_contact, parent, false);
        return new ContactsViewHolder(itemView, selectedItems, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactsViewHolder holder, int position) {
        // This method and getItemCount both choose the list from isFiltering, so positions stay
        // within the list being read.
        if (isFiltering) {
            Contact contact = filteredItems.get(position);
            holder.bind(contact);
        } else {
            Contact contact = items.get(position);
            holder.bind(contact);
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
    public void onViewRecycled(@NonNull ContactsViewHolder holder) {
        super.onViewRecycled(holder);
        holder.reset();
    }

    public void toggleSelectAll(boolean value) {
        if (value) {
            // Selects every contact in items, including those hidden by a filter. No notify call
            // is made, so visible checkboxes follow only when rows are rebound.
            for (Contact contact : items) {
                selectedItems.add(contact.clientId);
            }
        } else {
            selectedItems.clear();
        }
    }

    public void filter(String query, String group) {
        // A group of "-" means no group. A blank or whitespace-only query then shows the full
        // list; otherwise full names are matched as a case-insensitive substring, so "an" matches
        // "Hannah".
        if (group.equals("-")) { // No group selected
            if (TextUtils.isEmpty(query.trim())) {
                isFiltering = false;
            } else {
                isFiltering = true;
                filteredItems.clear();
                for (Contact contact : items) {
                    String name = contact.getFullName();

                    if (name.toLowerCase().contains(query.toLowerCase())) {
                        filteredItems.add(contact);
                    }
                }
            }
        } else { // Group selected
            // With a group, contacts whose groups contain it are collected first, then narrowed by
            // the query if it is not blank. Matching uses the untrimmed query, so any leading or
            // trailing spaces must also appear in the name.
            isFiltering = true;
            filteredItems.clear();

            List<Contact> filter = new ArrayList<>();
            for (Contact contact : items) {
                if (contact.groups != null && contact.groups.contains(group)) {
                    filter.add(contact);
                }
            }

            if (!TextUtils.isEmpty(query.trim())) {
                for (Contact contact : filter) {
                    String name = contact.getFullName();

                    if (name.toLowerCase().contains(query.toLowerCase())) {
                        filteredItems.add(contact);
                    }
                }
            } else { // No query
                filteredItems.addAll(filter);
            }
        }

        // Needed because both the row count and the row content switch between the two lists.
        notifyDataSetChanged();
    }

    static class ContactsViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBoxSelect;
        private ImageView imageAvatar;
        private TextView textName;
        private TextView textBirthday;
        private ImageView imageAddress;
        private TextView textAddress;
        private TextView textEdit;

        /**
         * The same set object the adapter owns, shared by all holders.
         */
        private HashSet<String> selectedItems;
        private Contact contact;
        private ContactsViewHolderActions listener;

        ContactsViewHolder(@NonNull View itemView, HashSet<String> selectedItems, ContactsViewHolderActions listener) {
            super(itemView);

            this.selectedItems = selectedItems;
            this.listener = listener;

            checkBoxSelect = itemView.findViewById(R.id.checkBoxSelect);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            textName = itemView.findViewById(R.id.textName);
            textBirthday = itemView.findViewById(R.id.textBirthday);
            imageAddress = itemView.findViewById(R.id.imageAddress);
            textAddress = itemView.findViewById(R.id.textAddress);
            textEdit = itemView.findViewById(R.id.textEdit);

            // bind calls setChecked while this listener is attached, so a state change during
            // binding also fires it. The add or remove then agrees with the set, and
            // onContactCheckedChanged still runs.
            checkBoxSelect.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    this.selectedItems.add(this.contact.clientId);
                } else {
                    this.selectedItems.remove(this.contact.clientId);
                }

                this.listener.onContactCheckedChanged();
            });

            textEdit.setOnClickListener(view -> this.listener.onContactEdit(this.contact.clientId));
        }

        void bind(Contact contact) {
            this.contact = contact;

            checkBoxSelect.setChecked(selectedItems.contains(this.contact.clientId));

            StringBuilder fullName = new StringBuilder();
            // An optional title is prefixed with a space, e.g. title "Dr" gives "Dr " followed by
            // the full name.
            if (!TextUtils.isEmpty(this.contact.title)) {
                fullName.append(this.contact.title).append(" ");
            }
            fullName.append(this.contact.getFullName());
            textName.setText(fullName.toString());

            // Hidden first so that a recycled row never keeps an earlier contact's birthday.
            textBirthday.setVisibility(View.GONE);
            if (this.contact.birthday != null) {
                textBirthday.setText(this.contact.birthday.toLocalDate().toString());
                textBirthday.setVisibility(View.VISIBLE);
            }

            // Initials are the first letters of the first two space-separated parts of name:
            // "First Last" gives "FL", a single word gives one letter, and an empty name gives an
            // empty string. Empty parts caused by leading or doubled spaces add nothing.
            StringBuilder initials = new StringBuilder(2);
            String[] name = this.contact.name.split(" ");
            if (name.length > 1) {
                if (name[0].length() > 0) {
                    initials.append(name[0], 0, 1);
                }
                if (name[1].length() > 0) {
                    initials.append(name[1], 0, 1);
                }
            } else {
                if (name[0].length() > 0) {
                    initials.append(name[0], 0, 1);
                }
            }
            TextDrawable drawable = TextDrawable.builder().buildRound(initials.toString(), itemView.getContext().getResources().getColor(R.color.aluminum));
            imageAvatar.setImageDrawable(drawable);

            imageAddress.setVisibility(View.GONE);
            textAddress.setVisibility(View.GONE);
            if (this.contact.defaultAddress != null) {
                // The default address is loaded again by its id so that the current deleted flag
                // and image path are used; a missing or deleted address leaves both address views
                // hidden.
                Address address = Address.load(Address.class, this.contact.defaultAddress.getId());

                if (address != null && !address.deleted) {

                    if (!TextUtils.isEmpty(address.localImage)) {
                        imageAddress.setVisibility(View.VISIBLE);
                        textAddress.setVisibility(View.GONE);
                        File fileImage = new File(address.localImage);
                        if (fileImage.exists()) {
                            Glide.with(itemView.getContext())
                                    .load(fileImage)
                                    .apply(new RequestOptions()
                                            .fitCenter()
                                    )
                                    .into(imageAddress);
                        } else {
                            // A recycled row drops the image, or the pending load, of the
                            // contact it showed before.
                            Glide.with(itemView.getContext()).clear(imageAddress);
                        }
                    } else {
                        imageAddress.setVisibility(View.GONE);
                        textAddress.setVisibility(View.VISIBLE);
                        textAddress.setText(address.getFormatted());
                    }
                }
            }
        }

        /**
         * Called from onViewRecycled to clear the row's text and images; setImageResource(0)
         * removes the current drawable.
         */
        void reset() {
            textName.setText("");
            textBirthday.setVisibility(View.GONE);
            textBirthday.setText("");
            imageAvatar.setImageResource(0);
            imageAddress.setImageResource(0);
            imageAddress.setVisibility(View.GONE);
            textAddress.setText("");
            textAddress.setVisibility(View.GONE);
        }
    }

    public interface ContactsViewHolderActions {
        void onContactEdit(String contactClientId);
        void onContactCheckedChanged();
    }
}
