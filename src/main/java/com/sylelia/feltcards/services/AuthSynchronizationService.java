/*
 * Runs an account fetch, a contact fetch and a full sync on the IntentService worker thread, while
 * the service is kept in the foreground with a low-importance notification that has no sound. A
 * static flag is set on the first handled intent. Later intents return without doing any work
 * until onDestroy clears the flag, so the guard applies to every instance of the service.
 */
package com.sylelia.feltcards.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.api.service.SyncService;

public class AuthSynchronizationService extends IntentService {

    private static boolean isRunning = false;

    public AuthSynchronizationService() {
        super("AuthSynchronizationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26. The channel id is the class name, and the
        // builder below uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(AuthSynchronizationService.class.getName(), "AuthSynchronizationService", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AuthSynchronizationService.class.getName());
        builder.setVibrate(new long[]{(-1)});
        builder.setSound(null);
        startForeground(45, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents queued behind the first one find the flag set and are dropped rather than
        // running the fetches again.
        if (isRunning) {
            return;
        }
        isRunning = true;

        Services.getAccountService().fetch(this);
        Services.getContactService().fetchContacts(this);
        SyncService.syncAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
