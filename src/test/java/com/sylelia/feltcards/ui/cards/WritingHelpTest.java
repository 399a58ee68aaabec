/*
 * Checks the writing help: the tour's play button starts VideoPlayerActivity, whose video resolves
 * to the writing_intro raw resource, and the GIF player finishes on its done button.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.activity.GifPlayerActivity;
import com.sylelia.feltcards.ui.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WritingHelpTest {
    @Test
    public void tipsPlayTheWritingIntroAndTheGif() {
        CardWritingTourActivity tour = Robolectric.buildActivity(CardWritingTourActivity.class).setup().get();
        tour.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(tour).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The shadow records the URI given to the VideoView. Its last segment is resolved back to
        // a raw resource id and compared with R.raw.writing_intro.
        Uri video = Uri.parse(shadowOf((VideoView) player.findViewById(R.id.videoPlayer)).getVideoURIString());
        assertEquals("writing_intro", video.getLastPathSegment());
        assertEquals(R.raw.writing_intro, player.getResources().getIdentifier(video.getLastPathSegment(), "raw", player.getPackageName()));

        // The GIF player is built without an intent.
        GifPlayerActivity gif = Robolectric.buildActivity(GifPlayerActivity.class).setup().get();
        gif.findViewById(R.id.ibDone).performClick();
        assertTrue(gif.isFinishing());
    }
}
