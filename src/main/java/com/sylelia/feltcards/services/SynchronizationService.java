/*
 * Downloads catalogue and reference data (subscriptions, countries, currencies, pens, products and
 * their models, collections and items, service levels, blackout dates and carriers) and then
 * designs. The calls run one after another on the IntentService worker thread, while the service
 * stays in the foreground with a low-importance notification that has no sound. The public static
 * isRunning flag is set by the first handled intent and cleared in onDestroy. While it is set,
 * every later intent returns without work. Because the flag is public, other code can read or
 * change it.
 */
package com.sylelia.feltcards.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.BlackoutDate;
import com.sylelia.feltcards.model.Carrier;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.Currency;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductCollection;
import com.sylelia.feltcards.model.ProductCollectionItem;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.ProductModelServiceLevel;
import com.sylelia.feltcards.model.Subscription;

import java.util.concurrent.Executor;

public class SynchronizationService extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is set before any fetch begins and
     * reset only by onDestroy.
     */
    public static boolean isRunning = false;

    public SynchronizationService() {
        super("SynchronizationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from API 26. The builder below must pass the same class-name id for
        // the notification to use this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(SynchronizationService.class.getName(), "SynchronizationService", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SynchronizationService.class.getName());
        builder.setVibrate(new long[]{(-1)});
        builder.setSound(null);
        // Foreground id 44 keeps this notification separate from the id 45 notification of
        // AuthSynchronizationService.
        startForeground(44, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isRunning) {
            return;
        }
        isRunning = true;

        // The casts select the fetchAll overload that takes a Context, a boolean and an Executor.
        Services.get(Subscription.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(Country.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(Currency.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(Pen.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(Product.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(ProductModel.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(ProductCollection.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(ProductCollectionItem.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(ProductModelServiceLevel.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(BlackoutDate.class).fetchAll((Context) this, false, (Executor) null);
        Services.get(Carrier.class).fetchAll((Context) this, false, (Executor) null);

        // Designs are requested last, only after every model fetchAll call above has returned.
        DesignService.fetch(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag here lets the next start of the service run a full pass again.
        isRunning = false;
    }
}
