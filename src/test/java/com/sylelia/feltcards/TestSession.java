package com.sylelia.feltcards;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import android.widget.ImageView;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.BaseService;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.services.SynchronizationService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import com.sylelia.writeview.ui.writing.WriteViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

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
        long end = System.currentTimeMillis() + 30000;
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

    /**
     * Whether the stored row matches the SQL condition. It counts rows and loads none: a load
     * refreshes the one object the app holds for the row and would undo what an app thread has set
     * on it but not saved yet.
     */
    public static boolean storedRow(Class<? extends com.activeandroid.Model> type, Long rowId, String condition) {
        return new com.activeandroid.query.Select().from(type).where("_id = ? AND (" + condition + ")", rowId).exists();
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

    /** The start-up fetches the app makes (BaseService.fetchData): waits for the app config and the pens. */
    public static void fetchStartupData(Context context) {
        BaseService.fetchData(context);
        waitFor(() -> AppConfig.get() != null && !Pen.getPens("square_card").isEmpty());
    }

    /** Opens the writing screen the caller just started, as the host would: the opening animation
     *  runs, then the shown GL view gets its SurfaceTexture; returns once the tool bars are built. */
    public static ActivityController<WriteViewActivity> openWriter(Activity caller) {
        ActivityController<WriteViewActivity> controller = Robolectric.buildActivity(WriteViewActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        WriteViewActivity writer = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View gl = writer.glTextureView;
        writer.glTextureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), gl.getWidth(), gl.getHeight());
        waitFor(() -> writer.getToolButtons() != null);
        return controller;
    }

    /** Waits until the writing screen has closed itself, then lets the host destroy it (its GL thread ends). */
    public static void closed(ActivityController<WriteViewActivity> writer) {
        waitFor(writer.get()::isFinishing);
        writer.destroy();
    }

    /** Opens the writing screen the caller just started, writes one pen stroke, accepts it and
     *  waits until the screen has closed. */
    public static void writeAStroke(Activity caller) {
        ActivityController<WriteViewActivity> writer = openWriter(caller);
        writer.get().findViewById(com.sylelia.writeview.R.id.imageButtonPen).performClick();
        stroke(writer.get(), 10, 20, 60);
        writer.get().findViewById(com.sylelia.writeview.R.id.imageButtonAccept).performClick();
        closed(writer);
    }

    /** One pen stroke on the writing view, from (x, y) dx to the right, in view coordinates. */
    public static void stroke(WriteViewActivity writer, float x, float y, float dx) {
        View gl = writer.glTextureView;
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle(100);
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

    /**
     * Saves a card on the account as StripeService does once Stripe has given its token, with the
     * details the server would learn from Stripe.
     */
    public static CreditCard savedCard(BaseActivity activity) {
        CreditCard card = new CreditCard();
        card.token = "tok_visa_4242";
        card.lastFourDigits = "4242";
        card.expMonth = 12;
        card.expYear = 2040;
        card.brand = "Visa";
        card.account = Account.getAccount();
        card.isDefault = true;
        CreditCard[] saved = new CreditCard[1];
        Services.get(CreditCard.class).update(activity, card, new ApiCallback<CreditCard>() {
            @Override
            public void success(CreditCard data) {
                data.saveFromServer();
                saved[0] = data;
            }
        });
        waitFor(() -> saved[0] != null);
        return saved[0];
    }

    /** The text of the error snackbar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Fetches the countries as the app's sign-in sync does, and waits for them. */
    public static void fetchCountries() {
        Services.get(Country.class).fetchAll(RuntimeEnvironment.getApplication(), false, (java.util.concurrent.Executor) null);
        waitFor(() -> Country.getUs().getId() != null);
    }

    /** A frame at the given place on the active order: a panel with its front and back sides. */
    public static void frameOnTable(int sortOrder) {
        AccordionPanel panel = new AccordionPanel();
        panel.accordion = (Accordion) MailOrder.getActive().productEntity;
        panel.sortOrder = sortOrder;
        panel.saveOnline();
        AccordionPanelSide front = new AccordionPanelSide();
        front.frontSidePanel = panel;
        front.saveOnline();
        AccordionPanelSide back = new AccordionPanelSide();
        back.backSidePanel = panel;
        back.saveOnline();
    }

    /** A card on the table as the card screens leave it: one panel on the active order and a written recipient on the active envelope. */
    public static void cardOnTable() {
        frameOnTable(0);
        Envelope envelope = Envelope.getActive(true);
        envelope.recipientImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.Writing), 750, 555);
        envelope.recipientHandWritingImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting), 750, 555);
        envelope.save();
    }

    /** Puts the card on the table in the active cart, as the order step stores it. */
    public static CartItem cartItem() {
        cardOnTable();
        // The first syncs fail (the item has no cart yet) and put their copies back; let them land first.
        settle(500);
        CartItem item = CartItem.getActive();
        item.shoppingCart = ShoppingCart.getActive();
        item.save();
        CartItem.markActiveDone();
        AppSettings.removeAccordionId();
        return item;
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
