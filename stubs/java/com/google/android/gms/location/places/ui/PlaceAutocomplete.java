// Stand-in for the old Google Places API (play-services-places, not served by any registry): autocomplete is unavailable and returns no place.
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

    private static final String UNAVAILABLE = "Place search is not available";

    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, UNAVAILABLE);
    }

    public static class IntentBuilder {

        public IntentBuilder(int mode) {
        }

        /**
         * Throws, as the real one does when the places service is missing; callers catch it.
         */
        public Intent build(Activity activity) {
            throw new UnsupportedOperationException(UNAVAILABLE);
        }
    }

    private PlaceAutocomplete() {
    }
}
