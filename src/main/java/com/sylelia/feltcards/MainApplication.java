package com.sylelia.feltcards;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.activeandroid.ActiveAndroid;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amplitude.api.Amplitude;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.writeview.WriteView;

import io.branch.referral.Branch;

import java.io.File;

import timber.log.Timber;

/**
 * The application. It is the context every static helper reaches through getContext(), which is
 * set as soon as the base context is attached, before any other app code runs; onCreate then
 * sets up the database, logging, the screen size, the image loaders and the outside SDKs, then
 * registers this device with the server and verifies a stored session.
 */
public class MainApplication extends Application {
    /**
     * Disk cache of cachedPicasso, which keeps card images for offline display.
     */
    private static final long CARD_CACHE_BYTES = 200L * 1024 * 1024;

    private static MainApplication context;
    private static Tracker defaultTracker;

    /**
     * Display size in pixels, as it was when the application started.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * picasso uses Picasso's own disk cache; cachedPicasso has a larger cache of its own, for
     * loads that are served from the cache first.
     */
    public static Picasso picasso;
    public static Picasso cachedPicasso;

    public static MainApplication getContext() {
        return context;
    }

    /**
     * The one analytics tracker, created on first use.
     */
    public static synchronized Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            defaultTracker = new Tracker();
        }
        return defaultTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        ActiveAndroid.initialize(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        DPs.init();

        picasso = new Picasso.Builder(this).build();
        cachedPicasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(new File(getCacheDir(), "card-images"), CARD_CACHE_BYTES))
                .build();

        FacebookSdk.sdkInitialize(this);
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key));
        Branch.getAutoInstance(this);
        FirebaseApp.initializeApp(this);
        WriteView.init(this);

        Device.checkActiveDevice();
        if (AuthService.isLoggedIn()) {
            AuthService.verify();
        }
    }

    /**
     * Starts the S3 transfer service, which watches the network for TransferUtility uploads and
     * downloads.
     */
    public void startTransferUtility() {
        startService(new Intent(this, TransferService.class));
    }
}
