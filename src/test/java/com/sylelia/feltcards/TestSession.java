package com.sylelia.feltcards;

import android.os.Looper;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.FileUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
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

    /**
     * Forgets the account and the active card: AppSettings keeps its preferences in a static field,
     * so an earlier test's would still show.
     */
    public static void signOut() {
        AppSettings.removeAccountId();
        AppSettings.removeAuthToken();
        AppSettings.removeCartItemId();
        AppSettings.removeAccordionId();
        AppSettings.setEnvelopeId(0L);
    }

    /** Signs a new account up through the app's AuthService and waits until the app holds it. */
    public static String signUp(BaseActivity activity) {
        String email = newEmail();
        signOut();
        AuthService.register(activity, "Test User", email, "secret123", new ApiCallback<>());
        waitFor(() -> AppSettings.getAccountId() != null);
        return email;
    }

    /** Fetches the countries as the app's sign-in sync does, and waits for them. */
    public static void fetchCountries() {
        Services.get(Country.class).fetchAll(RuntimeEnvironment.getApplication(), false, (java.util.concurrent.Executor) null);
        waitFor(() -> Country.getUs().getId() != null);
    }

    /** A card on the table as the card screens leave it: one panel on the active order and a written recipient on the active envelope. */
    public static void cardOnTable() {
        AccordionPanel panel = new AccordionPanel();
        panel.accordion = (Accordion) MailOrder.getActive().productEntity;
        panel.saveOnline();
        AccordionPanelSide front = new AccordionPanelSide();
        front.frontSidePanel = panel;
        front.saveOnline();
        AccordionPanelSide back = new AccordionPanelSide();
        back.backSidePanel = panel;
        back.saveOnline();
        Envelope envelope = Envelope.getActive(true);
        envelope.recipientImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.Writing), 750, 555);
        envelope.recipientHandWritingImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting), 750, 555);
        envelope.save();
    }

    /** GETs a path below the server's /api/ with the signed-in account's token. */
    public static JSONObject serverGet(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("feltcards.api.url") + path).openConnection();
            connection.setRequestProperty("Authorization", AppSettings.getAuthToken());
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
