/*
 * Checks the app's start-up against the test server: device registration, the home and catalogue
 * downloads, the account sync after login, and session verification. Services the app starts
 * itself are found in the shadow application's started-service queue and run by hand. Each one is
 * destroyed in a finally block, so a failed wait does not leave it running. Server state is
 * checked through TestSession.apiGet and the local apiPost, both of which send the app's stored
 * auth token.
 */
package com.sylelia.feltcards;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.HomeScreen;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.Subscription;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.services.AuthSynchronizationService;
import com.sylelia.feltcards.services.SynchronizationService;
import com.sylelia.feltcards.ui.authentication.LoginActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * JUnit runs this before every test in the class, after Robolectric has created the
     * application.
     */
    @Before
    public void loggedOut() {
        AuthService.logout();
    }

    /** A plain POST to the server's API, with the app's stored token. */
    private static void apiPost(String path, String body) throws Exception {
        // The base URL is the system property TestServer.start sets, so "contacts" becomes that
        // base plus "contacts".
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("feltcards.api.url") + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", AppSettings.getAuthToken());
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status, so a 4xx or 5xx reply fails the
        // test here.
        assertTrue(http.getResponseCode() < 300);
    }

    /** Runs a service the app started with startForegroundService, as the host would. */
    private static <T extends android.app.Service> ServiceController<T> run(Class<T> service) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each getNextStartedService call removes one intent from the queue, so intents for other
        // services are discarded until one names this class. An empty queue yields null.
        while (started != null && (started.getComponent() == null || !started.getComponent().getClassName().equals(service.getName()))) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(service.getSimpleName() + " was not started", started);
        // Creates the service with the intent the app sent and delivers one start command with
        // flags 0 and start id 1.
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void startUpRegistersTheDeviceAndFetchesTheHomeDataThenTheCatalogue() throws Exception {
        // The test itself registers nothing, so this waits for work the app begins on its own. The
        // stored row must also carry the same id that AuthService holds.
        TestSession.waitFor(() -> Device.fetchDevice() != null && Device.fetchDevice().id != null
                && Device.fetchDevice().id.equals(AuthService.deviceServerId));
        Device device = Device.fetchDevice();
        assertEquals(device.id, AuthService.deviceServerId);
        assertEquals("Android", TestSession.apiGet("devices/" + device.id).getAsJsonObject("data").getAsJsonObject("attributes").get("platform").getAsString());

        // setup runs the activity through create, start and resume. The wait then covers the home
        // screen rows, the pens and the default AppConfig row.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSession.waitFor(() -> BaseModel.count(HomeScreen.class) > 0 && BaseModel.count(Pen.class) > 0
                && BaseModel.fetchById(AppConfig.class, AppConfig.DEFAULT_ID) != null);

        // Only works after the activity has queued a SynchronizationService start; otherwise run
        // fails its assertion.
        ServiceController<SynchronizationService> sync = run(SynchronizationService.class);
        try {
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id checked is the service's class name.
            assertNotNull(notifications.getNotificationChannel(SynchronizationService.class.getName()));
            TestSession.waitFor(() -> BaseModel.count(Subscription.class) > 0 && BaseModel.count(Country.class) > 0
                    && BaseModel.count(Product.class) > 0 && BaseModel.count(ProductModel.class) > 0
                    && BaseModel.count(GreetingFront.class) > 0);
        } finally {
            sync.destroy();
        }
    }

    @Test
    public void aSecondStartFindsTheStoredDeviceAndKeepsIt() {
        // The local row id, not the server id, is what shows that the same stored row survived the
        // second start.
        Long stored = Device.fetchDevice().getId();
        // A second onCreate on the same application: TestServer.start returns the server it
        // already has, and the preferences field is set again.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(stored, Device.fetchDevice().getId());
        assertEquals("2.2.65", Device.fetchDevice().appVersion);
    }

    @Test
    public void afterLoginTheAccountSyncStoresTheAccountsContactsFromTheServer() throws Exception {
        TestSession.signUp(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // A JSON:API body creates one contact for the newly signed-up account, which the account
        // sync must then download.
        apiPost("contacts", "{\"data\":{\"type\":\"contacts\",\"attributes\":{\"name\":\"Cleo Pen\",\"city\":\"Austin\"}}}");

        ServiceController<AuthSynchronizationService> sync = run(AuthSynchronizationService.class);
        try {
            // Exactly one contact is expected, so anything stored twice would keep this wait from
            // passing.
            TestSession.waitFor(() -> BaseModel.count(Contact.class) == 1);
            Contact contact = BaseModel.fetchAll(Contact.class).get(0);
            assertEquals("Cleo Pen", contact.name);
            assertEquals("Austin", contact.city);
        } finally {
            sync.destroy();
        }
    }

    @Test
    public void verifyRenewsAnAcceptedSessionAndEndsARejectedOne() {
        TestSession.signUp(Robolectric.buildActivity(LoginActivity.class).setup().get());
        String token = AppSettings.getAuthToken();
        // Swaps the "JWT " prefix for "Bearer " so that a renewal is visible: the wait passes only
        // once the stored token is the original "JWT …" string again.
        AppSettings.setAuthToken(token.replace("JWT ", "Bearer "));
        AuthService.verify();
        TestSession.waitFor(() -> token.equals(AppSettings.getAuthToken()));
        assertNotNull(AppSettings.getAccountId());

        AppSettings.setAuthToken("JWT no-such-session");
        AuthService.verify();
        // A session the server does not know must clear the account id and every stored Account
        // row, and the token must end up null.
        TestSession.waitFor(() -> AppSettings.getAccountId() == null && BaseModel.count(com.sylelia.feltcards.model.Account.class) == 0);
        assertNull(AppSettings.getAuthToken());
    }
}
