/*
 * Robolectric tests that drive the image upload path end to end. addCardToCart signs up, writes
 * image files into the app's files directory, saves a card side and an envelope pointing at them,
 * adds the card to the cart, and polls the stored rows until all seven image status columns read
 * Synced. The tests then fetch objects over HTTP from the store whose base URL comes from the
 * feltcards.s3.url system property and compare bytes with the local files. They also watch
 * ObjectUploadedEvent posts, check that a deleted side file is fetched back through PanelSideView,
 * and check that a refused upload leaves the side at NeedSync.
 */
package com.sylelia.feltcards.api.service;

import android.view.View;

import com.activeandroid.query.Select;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.events.ObjectUploadedEvent;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.widgets.PanelSideView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.sylelia.feltcards.TestSession.storedRow;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card sides and envelopes go to the replacement object store and come back from it. */
@RunWith(RobolectricTestRunner.class)
public class S3ServiceTest {
    /**
     * Events may be added on whatever thread posts them while the test thread reads the list
     * inside waitFor or streams over it; the copy-on-write list lets both happen without locking.
     * Each test runs on a new instance, so the list starts empty per test.
     */
    private final List<ObjectUploadedEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Set by addCardToCart; image() uses its files directory, so image() only works once
     * addCardToCart has run.
     */
    private MainActivity activity;
    /**
     * Set and then reloaded by addCardToCart, so after it returns this holds the row as stored
     * after the sync.
     */
    private Envelope envelope;

    /**
     * Only receives while a test has registered this instance on the default bus; it records every
     * upload event posted in that window.
     */
    @Subscribe
    public void onEvent(ObjectUploadedEvent event) {
        events.add(event);
    }

    /**
     * Writes size bytes whose pattern depends on the name length, then returns the absolute path
     * the models store. For "side.png" (length 8), byte 2 is 2*31+8 = 70 and byte 9 is 287, which
     * wraps to 31. The sizes used here all differ, so two uploads swapped between keys would fail
     * the byte comparisons.
     */
    private String image(String name, int size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + name.length());
        }
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    /**
     * Uses path-style addressing: base URL, then bucket, then key. If the property is unset, the
     * string starts with "null/", has no protocol, and new URL throws MalformedURLException. The
     * try-with-resources closes the stream after the whole body is read.
     */
    private static byte[] stored(String bucket, String key) throws Exception {
        try (InputStream in = new URL(System.getProperty("feltcards.s3.url") + "/" + bucket + "/" + key).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * A new account saves a card side with writing and writes its envelope the way the card and
     * envelope screens store them, then adds the card to the cart; waits until both report synced
     * to the object store.
     */
    private AccordionPanelSide addCardToCart() throws Exception {
        // The activity is built through its full lifecycle before signUp, because signUp and
        // image() both need it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.signUp(activity);
        // AppSettings keeps its preferences across tests, while each test has a new database
        AppSettings.removeCartItemId();
        // Cleared together with the cart item id so that MailOrder.getActive and
        // Envelope.getActive below start from this test's new database and not from ids left by an
        // earlier test.
        AppSettings.removeAccordionId();
        AppSettings.setEnvelopeId(0L);

        // The panel belongs to the active mail order's product, which the cast requires to be an
        // Accordion. The panel is saved first so it has a row id before the side references it.
        AccordionPanel panel = new AccordionPanel();
        panel.accordion = (Accordion) MailOrder.getActive().productEntity;
        panel.save();
        AccordionPanelSide side = new AccordionPanelSide();
        side.writingImage = image("side.png", 4000);
        side.onlyWritingImage = image("side_only.png", 3000);
        side.resetS3();
        side.frontSidePanel = panel;
        side.save();

        // getActive(true) yields the cart's envelope. Its images are set only after its first sync
        // has come back, so the reload described below does not wipe the paths set here.
        envelope = Envelope.getActive(true);
        // its first send is refused (not in a cart yet): the row is reloaded, then marked NeedSync again
        waitFor(() -> envelope.needsSync == SyncStatus.NeedSync);
        envelope.returnImage = image("return.png", 1200);
        envelope.returnHandWritingImage = image("return_hw.png", 1300);
        envelope.recipientImage = image("recipient.png", 1400);
        envelope.recipientHandWritingImage = image("recipient_hw.png", 1500);
        envelope.envelopeImage = image("envelope.png", 1600);
        envelope.resetS3();
        envelope.save();

        // The callback is a no-op. The test does not rely on it and instead polls the stored rows
        // for the upload results.
        Services.getAccordionOrderService().saveOrder(activity, null, order -> { });
        // storedRow queries the database rather than the in-memory objects, because the upload
        // path writes the status columns to the stored row. Both conditions must hold in the same
        // poll.
        waitFor(() -> storedRow(AccordionPanelSide.class, side.getId(),
                        "writing_image_sync_status = 'Synced' AND only_writing_image_sync_status = 'Synced'")
                && storedRow(Envelope.class, envelope.getId(), "return_image_sync_status = 'Synced'"
                        + " AND return_handwriting_image_sync_status = 'Synced' AND recipient_image_sync_status = 'Synced'"
                        + " AND recipient_handwriting_image_sync_status = 'Synced' AND envelope_image_sync_status = 'Synced'"));
        // Fresh loads replace the objects built above, so callers read the bucket and stored file
        // names as written by the sync.
        envelope = BaseModel.load(Envelope.class, envelope.getId());
        return BaseModel.load(AccordionPanelSide.class, side.getId());
    }

    @Test
    public void aSavedSideAndEnvelopeAreUploadedAndMarkedSynced() throws Exception {
        // Registered before addCardToCart so the uploads it triggers are recorded. The finally
        // block unregisters even if an assertion fails, so this instance is not left on the shared
        // default bus.
        EventBus.getDefault().register(this);
        try {
            AccordionPanelSide side = addCardToCart();

            // The full writing image maps to imageFilename, while the writing-only image has its
            // own filename field.
            assertArrayEquals(bytes(side.writingImage), stored(side.bucket, side.imageFilename));
            assertArrayEquals(bytes(side.onlyWritingImage), stored(side.bucket, side.onlyWritingImageFilename));
            assertArrayEquals(bytes(envelope.envelopeImage), stored(envelope.bucket, envelope.imageFilename));
            assertArrayEquals(bytes(envelope.recipientHandWritingImage), stored(envelope.bucket, envelope.recipientHandwritingFilename));
            // An envelope event carries the envelope's server id.
            assertTrue(events.stream().anyMatch(e -> e.getType() == ObjectUploadedEvent.ObjectUploadedEventType.Envelope
                    && envelope.id.equals(e.getId())));
            // A side's event carries the id of its panel, not of the side itself.
            assertTrue(events.stream().anyMatch(e -> e.getType() == ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide
                    && side.frontSidePanel.id.equals(e.getId())));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aMissingSideFileIsDownloadedAgain() throws Exception {
        AccordionPanelSide side = addCardToCart();
        // Greeting fronts are fetched so the side can be given a design.
        DesignService.fetchGreetingFronts(activity, false, null);
        waitFor(() -> new Select().from(GreetingFront.class).exists());
        side.design = new Select().from(GreetingFront.class).executeSingle();
        side.save();
        // The bytes are read before the local file is deleted; they are the only copy left to
        // compare the download against.
        byte[] uploaded = bytes(side.writingImage);
        new File(side.writingImage).delete();

        PanelSideView view = new PanelSideView(activity);
        view.setPanelSide(side);
        // The download path is built from the side's row id; for row id 1 this is "1_writing.png"
        // in the files directory.
        File downloaded = new File(activity.getFilesDir(), side.getId() + "_writing.png");
        // the view shows its spinner while it fetches, then reloads the side and puts the spinner away
        assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
        waitFor(() -> view.getChildAt(0).getVisibility() == View.GONE);
        // The stored path now points at the downloaded file, so later loads use the new copy.
        assertEquals(downloaded.getAbsolutePath(), BaseModel.load(AccordionPanelSide.class, side.getId()).writingImage);
        assertArrayEquals(uploaded, bytes(downloaded.getPath()));
    }

    @Test
    public void anUploadTheStoreRefusesLeavesTheSideNeedingSync() throws Exception {
        AccordionPanelSide side = addCardToCart();
        // The bucket is repointed and a new writing image is added, so this side has something to
        // upload again, and to a bucket the store does not have.
        side.bucket = "closed-bucket";
        side.writingImage = image("side_again.png", 4100);
        side.resetS3();
        side.save();

        // as the cart does before it checks the uploads: the transfer service starts, then a sync
        MainApplication.getContext().startTransferUtility();
        // startTransferUtility asks to start the transfer service. The next started-service intent
        // is that request, and the service is created and given start id 1 here, because
        // Robolectric does not run started services by itself.
        Robolectric.buildService(TransferService.class, shadowOf(MainApplication.getContext()).getNextStartedService())
                .create().startCommand(0, 1);
        // Registered only after addCardToCart, so the events counted below come from this sync
        // alone.
        EventBus.getDefault().register(this);
        try {
            S3Service.syncAll(activity, null);
            // both uploads start (an event each at InProgress) and the store answers NoSuchBucket
            waitFor(() -> events.size() >= 2 && storedRow(AccordionPanelSide.class, side.getId(),
                    "writing_image_sync_status = 'NeedSync' AND only_writing_image_sync_status = 'NeedSync'"));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The side must still be picked up by the next sync's query, so a later sync retries the
        // refused upload.
        assertTrue(AccordionPanelSide.fetchNeedsS3Sync().stream().anyMatch(s -> s.getId().equals(side.getId())));
    }
}
