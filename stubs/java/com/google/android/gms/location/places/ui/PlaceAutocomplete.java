// Stand-in for the old Google Places API (play-services-places, not served by any registry): autocomplete opens PlaceAutocompleteActivity and returns the place picked there.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;

    public static final int RESULT_ERROR = 2;

    static final String EXTRA_PLACE_ID = "place_id";

    static final String EXTRA_STATUS_MESSAGE = "status_message";

    public static Place getPlace(Context context, Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLACE_ID);
        return () -> id;
    }

    public static Status getStatus(Context context, Intent intent) {
        // Always reports CommonStatusCodes.ERROR with the intent's message, unlike the Places API,
        // which reads the stored status back from the intent.
        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {

        /**
         * The mode is ignored, so fullscreen and overlay requests open the same activity.
         */
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }

    private PlaceAutocomplete() {
    }
}
