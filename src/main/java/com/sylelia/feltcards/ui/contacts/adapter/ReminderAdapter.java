/*
 * Shows a fixed list of five reminder rows, each labelled with its own position.
 */
package com.sylelia.feltcards.ui.contacts.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    @NonNull
    @Override
    public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_item_contact_reminder, parent, false);
        return new ReminderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
        // Each row displays its position as text, 0 through 4.
        holder.bind( String.valueOf(position));
    }

    @Override
    public int getItemCount() {
        // The count is constant and does not depend on any data.
        return 5;
    }


    static class ReminderViewHolder extends RecyclerView.ViewHolder {

        TextView textReminder;

        public ReminderViewHolder(@NonNull View itemView) {
            super(itemView);

            textReminder = itemView.findViewById(R.id.textReminder);
        }

        public void bind(String text) {
            textReminder.setText(text);
        }
    }

}
