// Stand-in for the old Google Places API (play-services-places, not served by any registry): a place picked by autocomplete.
package com.google.android.gms.location.places;

public interface Place {

    String getId();
}
