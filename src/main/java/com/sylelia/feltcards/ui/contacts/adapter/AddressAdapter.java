/*
 * Feeds a RecyclerView whose first row is an add-address header, followed by one row per address,
 * so adapter position p maps to items index p - 1. Both row kinds use the same holder class. Which
 * views exist depends on the inflated layout, which is why the radio button, its label and the
 * separator are null-checked. Clicks go back through AddressViewHolderActions: a row click reports
 * the address clientId (or null for the header), and the radio button reports the address to make
 * default. setSelectedAddressClientId only stores the id, and rows pick it up the next time they
 * are bound.
 */
package com.sylelia.feltcards.ui.contacts.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.Address;

import java.io.File;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private List<Address> items;
    private AddressViewHolderActions listener;
    private final int TYPE_ADD_ADDRESS = 0;
    private final int TYPE_ADDRESS = 1;
    /**
     * Compared against each address clientId during binding to decide which radio button is
     * checked; null matches none.
     */
    private String selectedAddressClientId;

    public AddressAdapter(List<Address> items, AddressViewHolderActions listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setSelectedAddressClientId(String selectedAddressClientId) {
        this.selectedAddressClientId = selectedAddressClientId;
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case TYPE_ADDRESS:
                itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_item_contact_address, parent, false);

                return new AddressViewHolder(itemView, listener);

            case TYPE_ADD_ADDRESS:
            default:
                itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_item_contact_address_add, parent, false);
                return new AddressViewHolder(itemView, listener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        // Position 0 holds the add-address item, addresses follow it
        if (position > 0) {
            Address address = items.get(position - 1);
            holder.bind(address, position, selectedAddressClientId);
        } else {
            // The header number is the full row count, so two addresses give 3; the separator
            // shows only when at least one address follows.
            int index = getItemCount();
            holder.bind(index, index > 1);
        }
    }

    @Override
    public void onViewRecycled(@NonNull AddressViewHolder holder) {
        super.onViewRecycled(holder);
        holder.reset();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows it.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_ADD_ADDRESS;
        } else {
            return TYPE_ADDRESS;
        }
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        private View frameAddressContainer;
        private TextView textTitle;
        private RadioButton checkBoxSetAsDefault;
        private TextView textSetAsDefault;
        private ImageView imageAddress;
        private TextView textAddress;
        private View viewSeparator;

        /**
         * Stays null for header holders because only bind(int, boolean) runs on them, and the
         * click handler relies on that to tell the two kinds apart.
         */
        private Address address;

        AddressViewHolderActions listener;

        public AddressViewHolder(@NonNull View itemView, AddressViewHolderActions listener) {
            super(itemView);

            frameAddressContainer = itemView.findViewById(R.id.frameAddressContainer);
            textTitle = itemView.findViewById(R.id.textTitle);
            checkBoxSetAsDefault = itemView.findViewById(R.id.checkBoxSetAsDefault);
            textSetAsDefault = itemView.findViewById(R.id.textSetAsDefault);
            imageAddress = itemView.findViewById(R.id.imageAddress);
            textAddress = itemView.findViewById(R.id.textAddress);
            viewSeparator = itemView.findViewById(R.id.viewSeparator);

            this.listener = listener;

            frameAddressContainer.setOnClickListener(view -> {
                if (address != null) {
                    this.listener.onAddressClicked(address.clientId);
                } else {
                    this.listener.onAddressClicked(null);
                }
            });
        }

        public void bind(Address address, int i, String selectedAddressClientId) {
            // Address rows reuse the header title with their adapter position rather than the list
            // index, so the first address gets 1, and they always show the separator.
            bind(i, true);

            this.address = address;

            if (checkBoxSetAsDefault != null) {
                // The listener is detached before setChecked so that restoring the bound state
                // does not report a default change; it is attached again near the end of bind.
                checkBoxSetAsDefault.setOnCheckedChangeListener(null);
                if (address.clientId.equals(selectedAddressClientId)) {
                    checkBoxSetAsDefault.setChecked(true);
                } else {
                    checkBoxSetAsDefault.setChecked(false);
                }
            }

            // A stored image replaces the formatted text. If the file is missing, the view is
            // cleared so that a recycled row drops the previous image and stays blank.
            if (!TextUtils.isEmpty(this.address.localImage)) {
                imageAddress.setVisibility(View.VISIBLE);
                textAddress.setVisibility(View.GONE);
                File fileImage = new File(this.address.localImage);
                if (fileImage.exists()) {
                    Glide.with(itemView.getContext())
                            .load(fileImage)
                            .apply(new RequestOptions()
                                    .fitCenter()
                            )
                            .into(imageAddress);
                } else {
                    Glide.with(itemView.getContext()).clear(imageAddress);
                }
            } else {
                imageAddress.setVisibility(View.GONE);
                textAddress.setVisibility(View.VISIBLE);
                textAddress.setText(this.address.getFormatted());
            }

            if (checkBoxSetAsDefault != null) {
                checkBoxSetAsDefault.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    listener.onSetAsDefaultCheckedChange(this.address.clientId);
                });
            }

            if (textSetAsDefault != null) {
                // Tapping the label checks the radio button, which reports to the listener only if
                // it was unchecked, since setChecked notifies only on a change of state.
                textSetAsDefault.setOnClickListener(view -> checkBoxSetAsDefault.setChecked(true));
            }
        }

        public void bind(int count, boolean addSeparator) {
            String title = itemView.getContext().getString(R.string.view_contacts_information_title_address);
            // The title resource is a format string filled with the given number.
            title = String.format(title, count);
            textTitle.setText(title);

            if (viewSeparator != null) {
                viewSeparator.setVisibility(addSeparator ? View.VISIBLE : View.GONE);
            }
        }

        public void reset() {

        }
    }

    public interface AddressViewHolderActions {
        void onAddressClicked(String addressClientId);
        void onSetAsDefaultCheckedChange(String addressClientId);
    }
}
