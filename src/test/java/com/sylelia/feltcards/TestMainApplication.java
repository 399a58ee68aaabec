package com.sylelia.feltcards;

import android.content.Context;

import com.sylelia.feltcards.util.AppSettings;

/** Robolectric runs the tests in this application: the real one, pointed at the replacement server. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            TestServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // AppSettings holds the first test's preferences in a static; each test starts on its own, empty ones.
        try {
            java.lang.reflect.Field preferences = AppSettings.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            preferences.set(null, getSharedPreferences("feltPreferences", Context.MODE_PRIVATE));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
