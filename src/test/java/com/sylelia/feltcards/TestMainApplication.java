package com.sylelia.feltcards;

import android.content.Context;

import com.sylelia.feltcards.util.AppSettings;

import java.lang.reflect.Field;

/** Robolectric runs the tests in this application: the real one, pointed at the replacement server. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            TestServer.start();
            // Each test is a new start of the app's process: the settings a new process reads are
            // this start's, not those that an earlier test left in AppSettings' static field.
            Field preferences = AppSettings.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            preferences.set(null, getSharedPreferences("feltPreferences", Context.MODE_PRIVATE));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
