package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;

/**
 * This Fragment will be in charge of getting the zipcode of the recipient's address.
 */
public class SelectZipCodeFragment extends BaseAddToOrderFragment {

    /**
     * Kept as a field so addToOrder() can read it from either listener.
     */
    private EditText etZipCode;
    private Envelope activeEnvelope;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_select_zip_code, container, false);
        etZipCode = rootView.findViewById(R.id.etZipCode);

        final DisplayImageView ivRecipientAddress = rootView.findViewById(R.id.ivRecipientAddress);

        // Set Contacts zipcode
        Contact contact = null;
        String url = "";
        activeEnvelope = Envelope.getActive(false);
        if (activeEnvelope != null) {
            if (activeEnvelope.recipientImage != null) {
                url = activeEnvelope.recipientImage;
            }

            contact = activeEnvelope.contact;
        }
        // The field is prefilled only when the contact already has a zip code.
        if (contact != null && contact.zipcode != null) {
            etZipCode.setText(contact.zipcode);
        }
        // Set content address image
        if (Utils.isNotEmpty(url)) {
            ivRecipientAddress.url(url)
                    .noCache()
                    .clear()
                    .centerInside()
                    .display();
        }

        rootView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToOrder();
            }
        });

        etZipCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the keyboard's Done action submit. Returning false
                // leaves the action unconsumed, so default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    addToOrder();
                }
                return false;
            }
        });


        return rootView;
    }

    /**
     * Saves the zip code on the contact and its events, then shows the send order step.
     */
    private void addToOrder() {
        // The text is trimmed, so whitespace-only input counts as empty. The error is then shown
        // on the field and nothing is saved.
        String zipCodeText = etZipCode.getText().toString().trim();

        // Check if zip code empty
        if (Utils.isEmpty(zipCodeText)) {
            etZipCode.setError(getResources().getString(R.string.zip_code_error_text));
            return;
        }

        // Expects the earlier recipient step to have set a contact on the active envelope. It is
        // read again here, so the server id its create got since the step opened is kept.
        Contact contact = Envelope.getActive(false).contact;
        contact.zipcode = zipCodeText;
        contact.saveOnline();
        // Every event is relinked to the contact and synced online along with it.
        for (ContactEvent contactEvent : contact.getContactEvents()) {
            contactEvent.contact = contact;
            contactEvent.saveOnline();
        }


        addToOrderActivity.showSendOrder();
    }


}
