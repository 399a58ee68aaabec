/*
 * Saves bitmaps as PNG files and reads them back as a Bitmap or a file Uri, and exposes the app's
 * internal files directory. saveImage returns the absolute path that convertToBitmap and
 * convertToURI can later take; both readers check that the file exists and return null otherwise.
 */
package com.sylelia.writeview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

    public static String getFileBasePath(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * Returns null for an empty path or when writing fails.
     */
    public static String saveImage(Context context, String path, Bitmap myBitmap) {
        if (TextUtils.isEmpty(path)) {
            Log.e("WRITING IMAGE", "PATH DOES NOT EXISTS!");
            return null;
        }
        File f;
        // A path containing a slash is used as given; a bare name such as "card.png" is placed in
        // the internal files directory.
        if (path.contains("/")) {
            f = new File(path);
        } else {
            f = new File(context.getFilesDir(), path);
        }

        // If the delete fails, opening the FileOutputStream without append still truncates the
        // file.
        if (f.exists()) {
            f.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap convertToBitmap(String filePath) {
        if (exists(filePath)) {
            File f = new File(filePath);
            // decodeFile can still return null if the file is not an image it can decode.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } else {
            return null;
        }
    }

    public static Uri convertToURI(String filePath) {
        if (exists(filePath)) {
            return Uri.fromFile(new File(filePath));
        } else {
            return null;
        }
    }

    /**
     * Treats null and empty paths as missing, so the callers return null before they build a File
     * from them.
     */
    private static boolean exists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f = new File(filePath);
        return f.exists();
    }
}
