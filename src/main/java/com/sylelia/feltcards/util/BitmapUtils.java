/*
 * Static helpers that load, copy, compose, scale and free Android bitmaps. Loaders accept a
 * content URI, a file path, raw bytes or an ImageView. Composers draw onto new ARGB_8888 canvases,
 * which includes the fixed 800×900 photo-card frame. resize scales an image down and recycles the
 * input when it creates a new bitmap, so callers must use only the returned bitmap afterwards.
 */
package com.sylelia.feltcards.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.sylelia.feltcards.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * PNG is lossless, so the bytes keep every pixel; a null bitmap gives null.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, stream);
        return stream.toByteArray();
    }

    public static Bitmap getBitmap(String path) {
        Bitmap bitmap;

        // Content URIs are read through the content resolver, and an IOException is logged and
        // gives null. Any other string is decoded as a file path.
        if (path.startsWith("content://")) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(MainApplication.getContext().getContentResolver(), Uri.parse(path));
            } catch (IOException e) {
                bitmap = null;
                Utils.logException(e);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }

        return bitmap;
    }

    public static Bitmap getBitmap(ImageView imageView) {
        Bitmap bitmap = null;

        if (imageView != null && imageView.getDrawable() != null) {
            // Assumes the drawable is a BitmapDrawable. The density is set on the ImageView's own
            // bitmap, not on a copy.
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            bitmap.setDensity(200);
        }

        return bitmap;
    }

    public static Bitmap getBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void grayScale(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    public static Bitmap getBitmapFromView(View view) {
        try {
            // A view with zero width or height makes createBitmap throw; the exception is caught
            // below, logged, and null is returned.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Drawable background = view.getBackground();

            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }

            view.draw(canvas);

            bitmap.setDensity(200);

            return bitmap;
        } catch (Exception e) {
            Utils.logException(e);
            return null;
        }
    }

    public static Bitmap getEmptyBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getEmptyFrame() {
        return getEmptyBitmap(800, 900);
    }

    /**
     * Draws the photo into a 750×850 area with a 25-pixel margin on every side of the empty
     * 800×900 frame. The photo is stretched to fill that area, so its aspect ratio is not kept.
     */
    public static Bitmap makePhotoCard(Bitmap bitmap) {
        Bitmap frame = getEmptyFrame();

        Rect destinationRect = new Rect(25, 25, 775, 875);

        Bitmap bmOverlay = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), frame.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        canvas.drawBitmap(frame, 0, 0, null);

        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, sourceRect, destinationRect, null);

        return bmOverlay;
    }

    public static Bitmap merge(Bitmap bottomImage, Bitmap topImage) {
        // The result has the bottom image's size and config. The top image is drawn unscaled at
        // the origin, so any part of it beyond the bottom image's bounds is cut off.
        Bitmap newBitmap = Bitmap.createBitmap(bottomImage.getWidth(), bottomImage.getHeight(), bottomImage.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bottomImage, new Matrix(), null);
        canvas.drawBitmap(topImage, new Matrix(), null);

        return newBitmap;
    }

    public static void destroy(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Drawable round(Bitmap bitmap, float radius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(MainApplication.getContext().getResources(), bitmap);
        drawable.setCornerRadius(radius);

        return drawable;
    }

    public static Bitmap resize(Bitmap bitmap) {
        return resize(bitmap, 800, 800);
    }

    /**
     * Only shrinks, never enlarges, and keeps the aspect ratio. For 1600×1200 within 800×800,
     * width becomes 800 and height 600. For 1000×2000, the first pass gives 800×1600, which is too
     * tall, so height is set to 800 and width to 400.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return bitmap;

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        if (bitmap.getWidth() > width || originalHeight > height) {
            int widthNew = originalWidth > width ? width : originalWidth;

            int heightNew = (int) (widthNew * (originalHeight * 1.0 / originalWidth));

            if (heightNew > height) {
                heightNew = height;
                widthNew = (int) (heightNew * (originalWidth * 1.0 / originalHeight));
            }

            // If truncation leaves a zero dimension, the original bitmap is returned unchanged.
            if (widthNew > 0 && heightNew > 0) {
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, widthNew, heightNew, true);

                // createScaledBitmap can return the same object, and recycling it then would break
                // the result.
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                }

                return newBitmap;
            }

        }

        return bitmap;
    }
}
