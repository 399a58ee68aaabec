/*
 * Renders the handwriting surface by calling static WriteViewActivity methods that reach a line
 * drawer. onSurfaceCreated reads the card's image and settings. When no saved points exist, it
 * prepares a scaled, flipped pixel copy of the image, sizes the drawing area from the screen
 * width, and queues the drawer's setup on the GL thread. onDrawFrame draws only after that setup
 * has set initCalled. getBitmapFromGlSurface turns the drawer's snapshot bytes back into an
 * upright Bitmap.
 */
package com.sylelia.writeview.ui.writing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sylelia.writeview.Config;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.utils.BitmapUtils;
import com.sylelia.writeview.utils.Utils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WriteGLRenderer implements GLTextureView.Renderer {

    private GLTextureView glTextureView;
    /**
     * Set on the GL thread once the line drawer is set up; until then frames draw nothing.
     */
    private boolean initCalled = false;
    private WriteViewActivity activity;
    private Config config;
    /**
     * Pixel bytes of the scaled, flipped card image, or null when there is no image or when saved
     * points are given.
     */
    private byte[] imgPixels;

    public WriteGLRenderer(WriteViewActivity wa, GLTextureView glTextureView) {
        this.glTextureView = glTextureView;
        this.activity = wa;
        // Without a builder config the renderer can't draw, so the activity is closed;
        // onSurfaceCreated then returns early because config stays null.
        if (WriteViewActivity.writeView != null && WriteViewActivity.writeView.getBuilder() != null) {
            config = WriteViewActivity.writeView.getBuilder().config;
        } else if (activity != null) {
            activity.finish();
        }
    }

    public void onDrawFrame(GL10 gl) {
        if (initCalled) {
            WriteViewActivity.callLineDrawerDraw();
            GLES20.glFlush();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("WriteGLRenderer", glTextureView.getWidth() + "  " + glTextureView.getHeight());
        if (this.config == null) {
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        final String imagePath = this.config.getOnlyWriteImagePath();
        imgPixels = null;
        Bitmap bitmap = BitmapUtils.readBitmapFromFile(glTextureView.getContext(), imagePath);
        // The image is only turned into pixels when there are no saved points; otherwise imgPixels
        // stays null and only the points are passed on.
        if (this.config.getPointsData() == null) {
            if (bitmap != null) {
                Matrix m = new Matrix();
                float scale;
                // The scale brings the width to 750 for address cards and 800 otherwise: a
                // 1500-wide image gets scale 1 / (1500 / 750) = 0.5.
                if (this.config.getCardType().isAddress()) {
                    scale = 1f / ((float) bitmap.getWidth() / 750f);
                } else {
                    scale = 1f / ((float) bitmap.getWidth() / 800f);
                }
                m.postScale(scale, scale);
                // Flips vertically about the center so rows run bottom-to-top, the row order
                // OpenGL uses.
                m.postScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                // The buffer is sized to exactly the scaled bitmap's bytes, so its backing array
                // holds just the pixels.
                final ByteBuffer byteBuffer = ByteBuffer.allocate(scaledBitmap.getByteCount());
                scaledBitmap.copyPixelsToBuffer(byteBuffer);
                imgPixels = byteBuffer.array();
                byteBuffer.clear();
            }
        }

        // Side margin from the preference, kept at 90 when the value is missing or not a number;
        // address cards use no margin.
        int padding = 90;
        try {
            padding = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("key_card_margin_sides", "90"));
        } catch (Exception ignored) {
        }
        if (activity.cardType == CardType.RecipientAddress || activity.cardType == CardType.ReturnAddress) {
            padding = 0;
        }
        int px = Utils.toPixel(activity, padding);
        DisplayMetrics displayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        // Drawing width is the screen width minus both margins, e.g. 1080 - 2 * 270 = 540; height
        // follows from a fixed factor for address or card.
        int width = displayMetrics.widthPixels - 2 * px;
        int height = (int) (width * (this.config.getCardType().isAddress() ? WriteViewActivity.ADDRESS_HEIGHT_FACTOR : WriteViewActivity.CARD_HEIGHT_FACTOR));
        // Setup runs on the GL thread, where the GL context is current; initCalled is set last so
        // onDrawFrame never draws before the drawer exists.
        glTextureView.queueEvent(() -> {
            WriteViewActivity.initLineDrawer(this.config, width, height, (int) this.config.getReturnImageWidth(), imgPixels,
                    Utils.isTablet(activity));
            WriteViewActivity.setTouchPoints(this.config.getPointsData());
            glTextureView.requestRender();
            initCalled = true;
            // The activity is told on the UI thread, since this lambda runs on the GL thread.
            activity.runOnUiThread(() -> {
                activity.initCalled();
            });
        });
        // The source bitmap can go once its pixels are copied; the queued setup reads imgPixels,
        // not the bitmap.
        BitmapUtils.destroy(bitmap);
    }

    /**
     * The snapshot must hold at least w * h * 4 bytes for ARGB_8888, otherwise
     * copyPixelsFromBuffer throws; a GLException yields null instead.
     */
    public Bitmap getBitmapFromGlSurface(int w, int h) {
        try {
            byte[] byteArray = WriteViewActivity.getSnapshot();
            final ByteBuffer readBuffer = ByteBuffer.wrap(byteArray);
            readBuffer.rewind();
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(readBuffer);
            readBuffer.clear();
            Matrix m = new Matrix();
            // Flips the snapshot vertically so its bottom-up GL rows become top-down Bitmap rows.
            m.postScale(1, -1, (int) (bmp.getWidth() / 2), (int) (bmp.getHeight() / 2));

            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (GLException e) {
            Log.e("ContentValues", "createBitmapFromGLSurface: " + e.getMessage(), e);
            return null;
        }
    }

    public void onSurfaceDestroyed() {
    }
}
