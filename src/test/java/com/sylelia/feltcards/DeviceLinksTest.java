package com.sylelia.feltcards;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.FirebaseTokenService;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The device's campaign links and push token, as Facebook and Firebase hand them to the app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    /** The device row registered on the server (the start-up's Device.checkActiveDevice). */
    private static Device registeredDevice() {
        if (Device.fetchDevice() == null) {
            Device.checkActiveDevice();
        }
        // checks the stored row without loading it: a load would refresh the object the app is storing the reply on
        TestSession.waitFor(() -> AuthService.deviceServerId != null
                && new com.activeandroid.query.Select().from(Device.class).where("id = ?", AuthService.deviceServerId).exists());
        return Device.fetchDevice();
    }

    private static JsonObject serverDevice(String id) {
        return TestSession.apiGet("devices/" + id).getAsJsonObject("data").getAsJsonObject("attributes");
    }

    /** A Facebook app link as the SDK reads it from the launching intent (al_applink_data). */
    private static Intent facebookLink(String targetUrl, String promoCode) {
        Bundle extras = new Bundle();
        if (promoCode != null) {
            extras.putString("deeplink_context", "{\"promo_code\":\"" + promoCode + "\"}");
        }
        Bundle applink = new Bundle();
        applink.putString("target_url", targetUrl);
        applink.putBundle("extras", extras);
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", applink);
    }

    @Test
    public void campaignAndPromoLinksAreKept() {
        Device device = registeredDevice();
        AppSettings.removePromoCode();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                facebookLink("campaignId=spring&promoCode=SPRING10", null).setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        TestSession.waitFor(() -> "spring".equals(serverDevice(device.id).has("campaign_id") ? serverDevice(device.id).get("campaign_id").getAsString() : null));
        TestSession.waitFor(() -> AppSettings.getCampaignId() == null);
        assertEquals("SPRING10", AppSettings.getPromoCode());

        // A later link reaching the running screen: the app link's own promotion code is used.
        controller.newIntent(facebookLink("campaignId=autumn", "AUTUMN5"));
        TestSession.waitFor(() -> "autumn".equals(serverDevice(device.id).get("campaign_id").getAsString()));
        assertEquals("AUTUMN5", AppSettings.getPromoCode());
    }

    @Test
    public void newPushTokenIsStoredAndSent() {
        Device device = registeredDevice();

        Robolectric.buildService(FirebaseTokenService.class).create().get().onNewToken("push-token-1");

        assertEquals("push-token-1", FirebaseTokenService.notificationToken);
        assertEquals("push-token-1", Device.fetchDevice().pushNotificationToken);
        TestSession.waitFor(() -> serverDevice(device.id).has("push_notification_token")
                && "push-token-1".equals(serverDevice(device.id).get("push_notification_token").getAsString()));
    }
}
