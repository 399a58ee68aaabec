/*
 * Lets the user send an order now or pick an arrive-by date. The date is read from the active
 * envelope in onAttach and can be changed through a picker. Done writes the choice to the envelope
 * through setUpMailByDateWithArriveByDate and then syncs it online. The earliest date the picker
 * offers is the envelope's updateOrderInfoWithDate result for today when the contact's country is
 * US, and ten days from now otherwise.
 */
package com.sylelia.feltcards.ui.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.ui.activity.AddToOrderActivity;
import com.sylelia.feltcards.ui.picker.FLTDatePicker;
import com.sylelia.feltcards.util.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class SendOrderFragment extends BaseAddToOrderFragment {
    /**
     * Null means no date has been chosen; it is set only from the envelope in onAttach or from the
     * picker.
     */
    private LocalDate arriveByDate = null;
    private TextView tvDelayedDate;
    private TextView tvChangeDate;
    private RadioGroup sendOrderRadioGroup;
    Envelope activeEnvelope;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so a stored date is ready when the view decides which
        // radio button to check. The envelope returned here is dereferenced directly.
        activeEnvelope = Envelope.getActive(true);
        if (activeEnvelope.arriveByDate != null) {
            arriveByDate = activeEnvelope.arriveByDate.toLocalDate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_send_order, container, false);

        tvDelayedDate = rootView.findViewById(R.id.tvDelayedDate);
        tvChangeDate = rootView.findViewById(R.id.tvChangeDate);
        tvChangeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        sendOrderRadioGroup = rootView.findViewById(R.id.sendOrderRadioGroup);
        // Picking "send later" without a date opens the picker and falls back to "send now"
        sendOrderRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // The listener is registered before the stored date checks rbSendLater below; at that
            // point arriveByDate is non-null, so no picker opens.
            if (checkedId == R.id.rbSendLater && arriveByDate == null) {
                showDatePicker();
                sendOrderRadioGroup.check(R.id.rbSendNow);
            }
        });

        AddToOrderActivity activity = ((AddToOrderActivity) getActivity());
        if (arriveByDate != null) {
            sendOrderRadioGroup.check(R.id.rbSendLater);
            setSelectedDateView();
        }

        Button textView = rootView.findViewById(R.id.btnDone);
        RadioButton radioButton = rootView.findViewById(R.id.rbSendLater);


        // Send later with a date stores the date and moves on. Send later without one clears the
        // date, shows an error and stays on this step. Send now clears the date and moves on. The
        // envelope is synced online in all three cases.
        textView.setOnClickListener((view) -> {
            if (radioButton.isChecked()) {
                if (arriveByDate != null) {
                    activeEnvelope.setUpMailByDateWithArriveByDate(arriveByDate);

                    if (activity.getIntent().hasExtra("CONTACT_IDS")) {
                        activity.showAddToOrder();
                    } else {
                        activity.showAddToOrder();
                    }
                } else {
                    activeEnvelope.setUpMailByDateWithArriveByDate(null);
                    activity.showToast(getResources().getString(R.string.send_order_select_date_error), false);
                }
            } else {
                activeEnvelope.setUpMailByDateWithArriveByDate(null);
                activity.showAddToOrder();
            }
            activeEnvelope.saveOnline();


        });

        return rootView;
    }

    private void showDatePicker() {
        boolean isDomesticCountry = false;
        Country country = null;
        if (activeEnvelope.contact != null)
            country = activeEnvelope.contact.country;
        // Only the code "US" counts as domestic; a missing contact or country falls back to the
        // ten-day floor, for example today plus 10 days.
        if (country != null && country.code.equals("US"))
            isDomesticCountry = true;

        FragmentActivity activity = getActivity();
        // The picker opens on the chosen date if there is one, else on the minimum date.
        // toDateTime(new DateTime()) gives that minimum the current time of day before it is
        // turned into milliseconds.
        FLTDatePicker.show(activity, arriveByDate != null ? arriveByDate : (isDomesticCountry ? activeEnvelope.updateOrderInfoWithDate(LocalDate.now()) : LocalDate.now().plusDays(10)),
                new FLTDatePicker.OnDateSelectListener() {
                    @Override
                    public void onDateSelect(LocalDate date) {
                        // Cancelling with a null date keeps any earlier date, and the view is
                        // refreshed either way.
                        if (date != null) {
                            arriveByDate = date;
                        }
                        setSelectedDateView();
                    }
                }
        ).getDatePicker().setMinDate((isDomesticCountry ? activeEnvelope.updateOrderInfoWithDate(LocalDate.now()).toDateTime(new DateTime()) : DateTime.now().plusDays(10)).getMillis());
    }

    /**
     * Does nothing without a date. Checking rbSendLater here fires the radio listener again, but
     * the date is set, so no picker reopens.
     */
    private void setSelectedDateView() {
        if (arriveByDate != null) {
            sendOrderRadioGroup.check(R.id.rbSendLater);
            tvChangeDate.setVisibility(View.VISIBLE);
            tvDelayedDate.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
            tvDelayedDate.setTypeface(null, Typeface.BOLD);
            tvDelayedDate.setText(getResources().getString(R.string.send_order_selected_date_text1) + " " + DateUtils.formatDate(arriveByDate, "MMM dd yyyy") + "\n" + getResources().getString(R.string.send_order_selected_date_text2));
        }
    }
}
