package com.sylelia.feltcards;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.services.SynchronizationService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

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

    /**
     * Runs the catalogue sync the app starts at launch (SynchronizationService), its fetches one after another on
     * its worker thread as its comment says, until it stops itself.
     */
    public static void syncCatalogue() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ServiceController<SynchronizationService> sync = Robolectric.buildService(SynchronizationService.class).create();
        try {
            sync.startCommand(0, 1);
            waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
            sync.destroy();
        }
    }

    /** Saves a frame through the card screen (CardDetailActivity on the first stored greeting front). */
    public static void saveFrame() {
        int before = AccordionPanel.getActivePanelsCount();
        GreetingFront front = BaseModel.from(GreetingFront.class).executeSingle();
        CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent().putExtra(CardDetailActivity.CARD_ID, front.getId()).putExtra("START_ANIMATION", false)).setup().get();
        waitFor(() -> ((ImageView) card.findViewById(R.id.ivCardFrontImage)).getDrawable() != null);
        card.findViewById(R.id.tickMarkButton).performClick();
        waitFor(() -> AccordionPanel.getActivePanelsCount() > before);
    }

    /** The message of the app's latest dialog (AppCompat alerts included). */
    public static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
