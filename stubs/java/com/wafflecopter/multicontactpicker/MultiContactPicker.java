// Stand-in for MultiContactPicker (com.github.broakenmedia, not served by any registry): opens MultiContactPickerActivity and reads back the contacts picked there.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {

    static final String EXTRA_TITLE = "com.wafflecopter.multicontactpicker.TITLE";
    static final String EXTRA_CHOICE_MODE = "com.wafflecopter.multicontactpicker.CHOICE_MODE";
    static final String EXTRA_CONTACT_IDS = "com.wafflecopter.multicontactpicker.CONTACT_IDS";

    /**
     * Choice mode for picking a single contact; any other mode picks many.
     */
    static final int CHOICE_MODE_SINGLE = 1;

    /**
     * The contacts picked, in list order; empty when the intent carries none.
     */
    public static List<ContactResult> obtainResult(Intent data) {
        List<ContactResult> results = new ArrayList<>();
        ArrayList<String> ids = data != null ? data.getStringArrayListExtra(EXTRA_CONTACT_IDS) : null;
        if (ids != null) {
            for (String id : ids) {
                results.add(new ContactResult(id));
            }
        }
        return results;
    }

    /**
     * The scrollbar, colour and loading settings style the real picker only; this one ignores them.
     */
    public static class Builder {

        private final Activity activity;
        private String title;
        private int choiceMode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder hideScrollbar(boolean hide) {
            return this;
        }

        public Builder showTrack(boolean show) {
            return this;
        }

        public Builder searchIconColor(int color) {
            return this;
        }

        public Builder setChoiceMode(int choiceMode) {
            this.choiceMode = choiceMode;
            return this;
        }

        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public Builder bubbleTextColor(int color) {
            return this;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setLoadingType(int loadingType) {
            return this;
        }

        public Builder limitToColumn(LimitColumn column) {
            return this;
        }

        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(activity, MultiContactPickerActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CHOICE_MODE, choiceMode);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
