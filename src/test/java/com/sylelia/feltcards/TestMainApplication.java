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
        super.onCreate();
    }
}
