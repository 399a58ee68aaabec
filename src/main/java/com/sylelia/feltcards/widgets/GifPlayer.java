/*
 * A view that plays a GIF resource decoded with Movie, stretched to the screen size stored in
 * MainApplication. onDraw advances the playback time, draws the current frame and invalidates, so
 * it keeps redrawing for as long as a movie is set. When the elapsed time passes the GIF's
 * duration, it calls onGifFinish on the view's context, which must implement GifListener or the
 * cast throws. replay restarts the clock.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.sylelia.feltcards.MainApplication;

public class GifPlayer extends View {

    /**
     * Used in place of a GIF that reports a duration of 0, so the modulo below never divides by
     * zero.
     */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;

    /**
     * Zero means playback has not started; the next update sets it to the current uptime.
     */
    private long movieStart = 0;
    private int animationTime = 0;

    private int resourceId;

    public GifPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The view is drawn on a software layer, so Movie frames are rendered into a
            // software-backed canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }


    /**
     * An IOException, which can only come from closing the stream, is ignored. requestLayout makes
     * onMeasure run again now that a movie may be set.
     */
    public void setImageResource(int resourceId) {
        this.resourceId = resourceId;
        try (InputStream stream = getResources().openRawResource(this.resourceId)) {
            this.movie = Movie.decodeStream(stream);
        } catch (IOException ignored) {
        }
        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a movie, the view claims the full screen size; without one, it falls back to the
        // suggested minimum.
        if (movie != null) {
            setMeasuredDimension(MainApplication.screenWidth, MainApplication.screenHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            updateAnimationTime();
            drawGif(canvas);
            // Invalidating from onDraw schedules the next frame, which drives the animation loop.
            invalidate();
        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();

        if (movieStart == 0) movieStart = now;

        int duration = movie.duration();

        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }

        // Once elapsed time passes the duration, onGifFinish is called on every
        // following frame until replay() resets the start.
        if(now - movieStart > duration){
            ((GifListener)getContext()).onGifFinish();
        } else {
            // For example, with a start at 10000, now at 11500 and a duration of 2000, the time is
            // 1500. After the duration passes, this value stops changing, so the last frame stays
            // on screen.
            animationTime = (int) ((now - movieStart) % duration);
        }

    }

    private void drawGif(Canvas canvas) {
        movie.setTime(animationTime);
        // Each axis is scaled separately, so the GIF fills the screen without keeping its aspect
        // ratio. For example, a 200x100 GIF on a 1080x1920 screen is scaled by 5.4 and 19.2.
        float scaleX = MainApplication.screenWidth * 1f / movie.width();
        float scaleY = MainApplication.screenHeight * 1f / movie.height();
        canvas.save();
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    public interface GifListener {

        void onGifFinish();

    }

    /**
     * Needs a decoded movie, because updateAnimationTime reads its duration. Clearing the start
     * makes the update restart the clock from now at time 0.
     */
    public void replay(){
        movieStart = 0;
        updateAnimationTime();
    }

}
