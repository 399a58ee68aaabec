// Stand-in for MultiContactPicker (com.github.broakenmedia, not served by any registry): lists the device's contacts with checkboxes and returns the ids of those picked.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs READ_CONTACTS, which the caller asks for before opening it. Done returns RESULT_OK with
 * the picked ids; Back cancels.
 */
public class MultiContactPickerActivity extends Activity {

    private final List<String> ids = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(MultiContactPicker.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        List<String> names = new ArrayList<>();
        // Here contacts are read in one query on the main thread, only their id and display name,
        // and shown in a plain list with no search; the real picker loads them in the background
        // and lets the user search them.
        try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE")) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1) != null ? cursor.getString(1) : "");
            }
        }

        boolean single = getIntent().getIntExtra(MultiContactPicker.EXTRA_CHOICE_MODE, 0) == MultiContactPicker.CHOICE_MODE_SINGLE;
        list = new ListView(this);
        list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this,
                single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, names));

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> finishWithPicked());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void finishWithPicked() {
        ArrayList<String> picked = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < ids.size(); i++) {
            if (checked.get(i)) {
                picked.add(ids.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiContactPicker.EXTRA_CONTACT_IDS, picked));
        finish();
    }
}
