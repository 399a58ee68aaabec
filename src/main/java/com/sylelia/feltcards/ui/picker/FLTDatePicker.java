/*
 * Shows a date dialog whose Done button turns the picker's date into a Joda LocalDate and reports
 * it to an OnDateSelectListener. It can also add a spinner of selectable items at the bottom of
 * the date picker. Every static show overload ends in the int-based one, which builds the dialog,
 * adds the spinner only when items is non-empty, and then shows it. The chosen item is kept in
 * selectedItem, which createPicker and spinner taps update, and it is passed to the two-argument
 * callback together with the date.
 */
package com.sylelia.feltcards.ui.picker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.adapter.SelectableItemAdapter;
import com.sylelia.feltcards.interfaces.SelectableItem;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.textview.FontTextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class FLTDatePicker extends DatePickerDialog {

    /**
     * Item reported with the date; it stays null when no spinner was added.
     */
    private SelectableItem selectedItem;

    /**
     * Passes a null listener to the base dialog, so only the custom Done button reports a date. m
     * is zero-based, as DatePicker expects.
     */
    protected FLTDatePicker(final Context context, final OnDateSelectListener callBack, final int y, final int m, final int d) {
        super(context, null, y, m, d);
        // Cancel only closes the dialog, with no callback.
        setButton(DatePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        setButton(DatePickerDialog.BUTTON_POSITIVE, context.getString(R.string.done), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DatePickerDialog.BUTTON_POSITIVE) {
                    DatePicker picker = getDatePicker();
                    // DatePicker months run 0..11 and LocalDate months run 1..12, so March comes
                    // back as 2 and becomes 3.
                    LocalDate selectedDate = new LocalDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
                    // Both overloads are called on every Done, and their default bodies are empty,
                    // so a listener overrides whichever one it needs.
                    callBack.onDateSelect(selectedDate);
                    callBack.onDateSelect(selectedDate, selectedItem);
                }
            }
        });
    }

    public static FLTDatePicker show(Context context, DateTime dateTime, OnDateSelectListener listener) {
        // A null dateTime falls back to the current date.
        return show(context, (dateTime != null ? dateTime : DateTime.now()).toLocalDate(), listener);
    }

    public static FLTDatePicker show(Context context, LocalDate date, OnDateSelectListener listener) {
        return show(context, date, null, null, listener);
    }

    public static FLTDatePicker show(Context context, LocalDate date, List<? extends SelectableItem> items, SelectableItem initialItem, OnDateSelectListener listener) {
        if (date == null) date = LocalDate.now();
        // Converts the Joda 1..12 month back to DatePicker's 0..11, so December (12) becomes 11.
        return show(context, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth(), items, initialItem, listener);
    }

    public static FLTDatePicker show(Context context, int y, int m, int d, List<? extends SelectableItem> items, SelectableItem selectedItem, OnDateSelectListener listener) {
        FLTDatePicker dialog = new FLTDatePicker(context, listener, y, m, d);
        if (Utils.isNotEmpty(items)) {
            dialog.createPicker(items, selectedItem);
        }
        dialog.show();
        return dialog;
    }

    private void createPicker(final List<? extends SelectableItem> items, SelectableItem selectedItem) {
        final FLTSpinner spinner = new FLTSpinner(getContext());
        spinner.setAdapter(new SelectableItemAdapter(items, new SelectableItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(SelectableItem item) {
                // A tap on an item other than the current one selects it, closes the popup and
                // records it. A tap on the current item calls performClick instead.
                int currentIndex = spinner.getSelectedItemPosition();
                int selectedIndex = items.indexOf(item);
                if (currentIndex != selectedIndex) {
                    spinner.setSelection(selectedIndex);
                    spinner.dismiss();
                    FLTDatePicker.this.selectedItem = item;
                } else {
                    spinner.performClick();
                }
            }
        }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FontTextView itemView = (FontTextView) super.getView(position, convertView, parent);
                itemView.setTextColor(ContextCompat.getColor(FLTDatePicker.this.getContext(), R.color.white));
                itemView.setFont("helvetica_neue_bold");
                return itemView;
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        spinner.setPadding(DPs.dp10, DPs.dp10, DPs.dp10, DPs.dp10);
        getDatePicker().addView(spinner, params);
        // Uses the requested initial item only if it is in the list, otherwise the first item.
        // items.get(0) cannot fail here because show only calls createPicker with a non-empty
        // list.
        if (selectedItem != null && items.contains(selectedItem)) {
            spinner.setSelection(items.indexOf(selectedItem));
            this.selectedItem = selectedItem;
        } else {
            this.selectedItem = items.get(0);
        }
    }

    private class FLTSpinner extends AppCompatSpinner {
        public FLTSpinner(Context context) {
            super(context);
        }

        // Closes the open dropdown popup
        public void dismiss() {
            onDetachedFromWindow();
        }
    }

    /**
     * A class with empty methods rather than an interface, so callers override only the overload
     * they use.
     */
    public static class OnDateSelectListener {
        public void onDateSelect(LocalDate date) {
        }

        public void onDateSelect(LocalDate date, SelectableItem selectedItem) {
        }
    }
}
