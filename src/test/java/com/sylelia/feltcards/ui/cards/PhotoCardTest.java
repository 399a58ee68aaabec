/*
 * Tests the photo-card path. A fake MediaStore provider serves one gallery photo, and
 * CardSelectionActivity lists it. PhotoTransformationActivity then frames and edits the photo, and
 * CardDetailActivity saves it as the first panel. The transformation step leaves its bitmaps in
 * CardDetailActivity's static fields, which the test reads between screens. The second test
 * refuses the storage and camera permissions and checks that no album adapter is set and no
 * capture intent starts.
 */
package com.sylelia.feltcards.ui.cards;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoCardTest {
    /** The device's gallery: one photo in the "Camera" bucket. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered, and returned as the photo's path by
         * every three-column query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a query asking for exactly three columns gets the row. Its values 1, "Camera"
            // and the path fill those columns in the projection's order. Any other projection gets
            // an empty cursor with its own columns.
            if (projection.length == 3) {
                cursor.addRow(new Object[]{1, "Camera", path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are served; getType, insert, delete and update return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static CardSelectionActivity openPhotoSelection() {
        // Type 2 is what the photo row of the card-type screen sends (see CardTypeTest), here with
        // category "1".
        Intent intent = new Intent().putExtra(CardSelectionActivity.TYPE, 2).putExtra(CardSelectionActivity.CATEGORY, "1");
        return Robolectric.buildActivity(CardSelectionActivity.class, intent).setup().get();
    }

    @Test
    public void framesAGalleryPhotoAndOpensTheCard() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 1200 by 900 solid-colour PNG is written to the cache, so the later width and height
        // checks work on known sizes.
        Bitmap pixels = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        pixels.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = photo.getPath();
        // Registering under MediaStore.AUTHORITY routes the screen's media queries to Gallery.
        // Storage permission is granted next so the screen is allowed to query.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Gallery.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        CardSelectionActivity selection = openPhotoSelection();
        Spinner albums = selection.findViewById(R.id.categoryDropDown);
        // Two entries are expected: "All Photos" at position 0 and the single Camera bucket.
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        assertEquals("All Photos", albums.getAdapter().getItem(0));
        // Tapping the first photo starts the transformation screen, with the file's path in
        // PHOTO_URI.
        BrowseDesignsTest.card(selection.findViewById(R.id.rvCardList), 0, 0).findViewById(R.id.ivCardImage).performClick();
        Intent transform = shadowOf(selection).getNextStartedActivity();
        assertEquals(photo.getPath(), transform.getStringExtra(PhotoTransformationActivity.PHOTO_URI));

        PhotoTransformationActivity transformation = Robolectric.buildActivity(PhotoTransformationActivity.class, transform).setup().get();
        View framed = transformation.findViewById(R.id.ivGalleryPhotoContainer);
        RecyclerView frames = transformation.findViewById(R.id.recyclerPhotoCards);
        waitFor(() -> frames.getAdapter() != null && frames.getAdapter().getItemCount() >= 2);
        // the frame image loads once the view is drawn: frames need the clock to move
        waitFor(() -> {
            // Each poll moves the clock 50 ms, so the wait ends once the posted drawing work has
            // made the container visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return framed.getVisibility() == View.VISIBLE;
        });
        // Grey and then original leave the photo uncoloured; scale and then crop switch to crop
        // mode, shown by the grid.
        transformation.findViewById(R.id.ivGrey).performClick();
        transformation.findViewById(R.id.ivOriginal).performClick();
        transformation.findViewById(R.id.btnScale).performClick();
        transformation.findViewById(R.id.btnCrop).performClick();
        assertEquals(View.VISIBLE, transformation.findViewById(R.id.ivGrid).getVisibility());
        // The second frame in the list is picked for the card.
        CardTypeTest.row(frames, 1).findViewById(R.id.ivCardFrame).performClick();

        transformation.findViewById(R.id.forwardButton).performClick();
        // Forward finishes asynchronously. peek leaves the intent queued, so
        // getNextStartedActivity can still take it next.
        waitFor(() -> shadowOf(transformation).peekNextStartedActivity() != null);
        Intent detail = shadowOf(transformation).getNextStartedActivity();
        PhotoFrameFront frame = BaseModel.load(PhotoFrameFront.class, detail.getLongExtra(CardDetailActivity.CARD_ID, 0));
        assertEquals(PhotoFrameFront.class, detail.getSerializableExtra(CardDetailActivity.CARD_CLASS));
        // From the 1200 by 900 photo, the full bitmap comes out 800 wide and the photo bitmap
        // stays 900 high.
        assertEquals(800, CardDetailActivity.fullPhotoBitmap.getWidth());
        assertEquals(900, CardDetailActivity.photoBitmap.getHeight());

        CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class, detail).setup().get();
        // A listener on the tick shows the detail screen has finished loading and can save.
        waitFor(() -> card.findViewById(R.id.tickMarkButton).hasOnClickListeners());
        // SaveFrameTest.save taps the tick; at least one screen must open for the save to count.
        assertTrue(SaveFrameTest.save(card).size() > 0);
        assertTrue(AccordionPanel.getActivePanels().get(0).getFront() instanceof AccordionPhotoPanelSide);
        // The first active panel's front is the frame whose id the intent carried.
        assertEquals(frame.id, AccordionPanel.getActivePanels().get(0).getFront().design.id);
    }

    @Test
    public void aRefusedGalleryListsNoPhotos() {
        CardSelectionActivity selection = openPhotoSelection();
        // Opening the screen without storage permission requests it first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(selection).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered by calling onRequestPermissionsResult directly, with the
        // request code the shadow recorded.
        selection.onRequestPermissionsResult(shadowOf(selection).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        com.sylelia.feltcards.TestSession.settle(300);
        // With storage refused, the album spinner never gets an adapter.
        assertNull(((Spinner) selection.findViewById(R.id.categoryDropDown)).getAdapter());
        selection.findViewById(R.id.ibCamera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(selection).getLastRequestedPermission().requestedPermissions[0]);
        selection.onRequestPermissionsResult(shadowOf(selection).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Drains every started intent; none of them may be a capture request once the camera is
        // refused.
        for (Intent next; (next = shadowOf(selection).getNextStartedActivity()) != null; ) {
            assertTrue(!MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()));
        }
    }
}
