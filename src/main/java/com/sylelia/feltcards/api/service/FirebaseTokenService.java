/*
 * Receives refreshed push tokens from Firebase and keeps the latest one in a static field. When a
 * device id is known and its record exists locally, the token is written onto that Device and
 * saved online.
 */
package com.sylelia.feltcards.api.service;

import com.sylelia.feltcards.model.Device;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseTokenService extends FirebaseMessagingService {

    public static String notificationToken;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        notificationToken = s;

        // Before a device id exists, only the static field changes.
        if (AuthService.deviceServerId != null) {
            Device d = Device.fetchById(Device.class, AuthService.deviceServerId);
            if (d != null) {
                d.pushNotificationToken = s;
                d.saveOnline();
            }
        }

    }

}
