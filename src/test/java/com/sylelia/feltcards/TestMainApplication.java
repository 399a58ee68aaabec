package com.sylelia.feltcards;

/** Robolectric runs the tests in this application: the real one, pointed at the replacement server. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            TestServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // AppSettings keeps the preferences of the first application it saw; each test gets its own.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sylelia.feltcards.util.AppSettings.class, "preferences",
                getSharedPreferences("feltPreferences", MODE_PRIVATE));
        super.onCreate();
    }
}
