/*
 * Opens two screens directly by intent. The framed-print editor must show the given photo, list
 * frames and stay open on forward, and it finishes at once when started without a photo. The
 * gift-card list holds no items and finishes on back.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.ui.activity.GiftCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The framed-print editor and the gift-card list: declared, opened by their intents, nothing in the app links them. */
@RunWith(RobolectricTestRunner.class)
public class UnlinkedScreensTest {
    @Test
    public void theFramedPrintEditorShowsThePhotoAndNeedsOne() throws Exception {
        TestSession.syncCatalogue();   // its frames are those of photo-frame category 2
        // A 40 by 30 PNG is written to a temp file and passed by absolute path under the PHOTO_URI
        // key.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FramedPrintTransformationActivity editor = Robolectric.buildActivity(FramedPrintTransformationActivity.class,
                new Intent().putExtra("PHOTO_URI", photo.getAbsolutePath())).setup().get();
        // the felt and grey previews run GPUImage (EGL), which Robolectric cannot run: only the original is checked
        TestSession.waitFor(() -> ((ImageView) editor.findViewById(R.id.ivGalleryPhoto)).getDrawable() != null);
        // The frame list is filled from the catalogue synced above.
        assertTrue(((RecyclerView) editor.findViewById(R.id.rvFrames)).getAdapter().getItemCount() > 0);
        editor.findViewById(R.id.forwardButton).performClick();
        // With a photo present, forward keeps the editor open.
        assertFalse(editor.isFinishing());

        FramedPrintTransformationActivity empty = Robolectric.buildActivity(FramedPrintTransformationActivity.class).setup().get();
        // Without a PHOTO_URI extra, the editor finishes during setup.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void theGiftCardListIsEmpty() {
        GiftCardActivity list = Robolectric.buildActivity(GiftCardActivity.class).setup().get();
        // The list's adapter holds no items.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.framesRecycler)).getAdapter().getItemCount());
        list.findViewById(R.id.ibBack).performClick();
        assertTrue(list.isFinishing());
    }
}
