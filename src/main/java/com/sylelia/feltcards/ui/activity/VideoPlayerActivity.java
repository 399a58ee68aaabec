/*
 * Plays a raw video resource named in the intent, closing when it ends unless repeat is asked for,
 * and starts with sound muted. Muting saves the music stream volume in current_volume and sets the
 * stream to zero. The sound button toggles between restoring that saved volume and muting again,
 * with isSound tracking which state is current. onDestroy restores the saved volume if the screen
 * closes while muted, so the music volume is not left at zero.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;

public class VideoPlayerActivity extends CloseableActivity {

    public static final String VIDEO_NAME = "VIDEO_NAME";
    public static final String VIDEO_REPEAT = "VIDEO_REPEAT";

    /**
     * Static, so it is shared by every instance; each mute and unmute fetches the service again
     * and reassigns it.
     */
    private static AudioManager mAudioManager;
    /**
     * Music stream volume saved just before muting, later written back on unmute or on destroy.
     */
    private int current_volume;
    private boolean isSound = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Builds an android.resource URI into the app's raw folder; VIDEO_NAME must be the name of
        // a raw resource.
        String videoPackage = "android.resource://" + getPackageName() + "//raw/";

        Intent i = getIntent();
        String videoName = i.getStringExtra(VIDEO_NAME);
        // Without the extra the video plays once and the screen then closes.
        boolean repeat = i.getBooleanExtra(VIDEO_REPEAT, false);

        Uri video = Uri.parse(videoPackage + videoName);

        VideoView videoView = findViewById(R.id.videoPlayer);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        mediaController.setVisibility(View.GONE);  //hide media controller from UI
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only a single play closes the screen; a repeating video loops and leaves closing
                // to the user.
                if (!repeat) {
                    VideoPlayerActivity.this.finish();
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                if (repeat) {
                    //set video to repeat
                    mp.setLooping(true);
                } else {
                    //to stop video from repeating
                    mp.setLooping(false);
                }
            }
        });
        videoView.setVideoURI(video);
        videoView.start();


        final ImageButton btnSound = findViewById(R.id.btnSound);

        // Starts muted: the flag and the mute icon match the stream volume set to zero just below.
        isSound = false;
        btnSound.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.btn_audio_mute));
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The volume must be read before zeroing it, or zero would be saved and later restored.
        current_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the volume without showing the system volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSound) {
                    isSound = false;
                    btnSound.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.btn_audio_mute));
                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    // Saving again on each mute keeps any volume change the user made while sound
                    // was on.
                    current_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                } else {
                    isSound = true;

                    btnSound.setImageDrawable(ContextCompat.getDrawable(VideoPlayerActivity.this, R.drawable.btn_audio_on));
                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // FLAG_SHOW_UI shows the system volume panel as the saved volume is restored.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume, AudioManager.FLAG_SHOW_UI);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Put back the saved music volume if the screen closes while still muted.
        if (!isSound) {
            // Runs only while muted; with sound on the stream already holds the user's volume.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume, 0);
        }
        super.onDestroy();
    }
}
