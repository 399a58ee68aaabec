// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker), written from the app's
// callers: hits are dropped, nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
