package com.sylelia.feltcards;

import android.os.Looper;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting for the app's background work, and a signed-up account on the replacement server. */
public final class TestSession {
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    /** Runs the main looper until the condition holds (the app's server calls finish on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Lets the app's queued work run for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String newEmail() {
        return "user" + COUNTER.incrementAndGet() + "@example.com";
    }

    /** Signs a new account up through the app's AuthService and waits until the app holds it. */
    public static String signUp(BaseActivity activity) {
        String email = newEmail();
        AuthService.register(activity, "Test User", email, "secret123", new ApiCallback<>());
        waitFor(() -> AppSettings.getAccountId() != null);
        return email;
    }

    /** A plain GET of the replacement server's /api/ path with the signed-in account's token. */
    public static JsonObject apiGet(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("feltcards.api.url") + path).openConnection();
            c.setRequestProperty("Authorization", AppSettings.getAuthToken());
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
