package com.sylelia.writeview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtils {

    public static void destroy(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Draws the view as it is laid out. A view with no size yet gives null.
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Both images are drawn at the origin without scaling, on a bitmap of the bottom image's size.
     */
    public static Bitmap merge(Bitmap bottomImage, Bitmap topImage) {
        Bitmap newBitmap = Bitmap.createBitmap(bottomImage.getWidth(), bottomImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bottomImage, 0, 0, null);
        canvas.drawBitmap(topImage, 0, 0, null);
        return newBitmap;
    }

    /**
     * Paths are resolved as in FileUtils.saveImage: a path containing "/" is used as given, and a
     * bare name is looked up in the app's files directory. Returns null when there is no such file.
     */
    public static Bitmap readBitmapFromFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File f = path.contains("/") ? new File(path) : new File(context.getFilesDir(), path);
        if (!f.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The GL renderer copies the pixels out as RGBA bytes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * PNG bytes, or null for a null bitmap.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
