/*
 * Builds and writes files for the app: image and stream copies, timestamped PNG files for the Felt
 * folder on external storage and the contacts and addresses folders, plus size, existence, delete
 * and MD5 checks. A name containing "/" is used as a full path, and any other name is placed in
 * the app's private files directory. The write methods log errors and return null instead of
 * throwing, and on success they return the absolute path. The contact and address overloads chain:
 * a name-only call builds a path, the stream call copies into that path, and the file-name call
 * opens a stream and hands it on.
 */
package com.sylelia.feltcards.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.sylelia.feltcards.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.joda.time.DateTime;

public class FileUtils {
    /**
     * Joda-style pattern for second resolution, so two calls in the same second produce the same
     * file name.
     */
    private static final String FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Returns a new, empty PNG file under Felt on external storage, or null if any step throws.
     */
    public static File getOutputMediaFile() {
        File result;

        try {
            String fileName = "/PNG_" + DateUtils.formatDateTime(DateTime.now(), FORMAT);

            File sdCardDirectory = Environment.getExternalStorageDirectory();
            File directory = new File(sdCardDirectory.toString() + "/Felt");
            if (!directory.exists()) {
                // The result of mkdirs is not checked, so a failure here only shows up when
                // createNewFile throws.
                directory.mkdirs();
            }

            result = new File(directory.toString(), fileName + ".png");
            // createNewFile leaves an existing file with the same timestamp name untouched and
            // still returns it.
            result.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    public static String getFileBasePath() {
        return MainApplication.getContext().getFilesDir().getPath();
    }

    /**
     * Writes the bitmap at quality 100, as PNG when the name ends in ".png" and as JPEG otherwise,
     * so "card.jpg" and "card" both give JPEG data.
     */
    public static String saveImage(String fileName, Bitmap image) {
        File file;
        if (fileName.contains("/")) {
            file = new File(fileName);
        } else {
            file = new File(MainApplication.getContext().getFilesDir(), fileName);
        }

        // Any existing file is removed first, so after a failed compress the old content is gone
        // too.
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream out = new FileOutputStream(file)) {

            if (fileName.endsWith(".png")) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            out.flush();
        } catch (Exception ex) {
            Utils.logException(ex);
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Copies the whole stream into the target file and closes the given stream once the copy is
     * done; returns null on any error.
     */
    public static String saveFile(String fileName, InputStream inputStream) {
        try {
            File file;
            if (fileName.contains("/")) {
                file = new File(fileName);
            } else {
                file = new File(MainApplication.getContext().getFilesDir(), fileName);
            }

            try (OutputStream out = new FileOutputStream(file)) {
                copy(inputStream, out);
                inputStream.close();

                return file.getAbsolutePath();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return null;
    }

    /** Copies inputStream to its end into out, in 1 KB reads; closes neither. */
    private static void copy(InputStream inputStream, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Copies the source file byte for byte to the destination, resolving each name on its own, so
     * a bare source can be copied to a full path. An empty name on either side returns null
     * without touching any file.
     */
    public static String duplicateFile(String sourceFileName, String destinationFileName) {
        if (!Utils.isEmpty(sourceFileName) && !Utils.isEmpty(destinationFileName)) {
            try {
                File destinationFile;
                if (destinationFileName.contains("/")) {
                    destinationFile = new File(destinationFileName);
                } else {
                    destinationFile = new File(MainApplication.getContext().getFilesDir(), destinationFileName);
                }

                File sourceFile;
                if (sourceFileName.contains("/")) {
                    sourceFile = new File(sourceFileName);
                } else {
                    sourceFile = new File(MainApplication.getContext().getFilesDir(), sourceFileName);
                }

                try (InputStream inputStream = new FileInputStream(sourceFile);
                     OutputStream outputStream = new FileOutputStream(destinationFile)) {
                    copy(inputStream, outputStream);
                    return destinationFile.getAbsolutePath();
                }
            } catch (Exception ex) {
                Utils.logException(ex);
            }
        }

        return null;
    }

    /**
     * The name is used as given, not resolved against the files directory; File.length gives 0 for
     * a missing file.
     */
    public static long getFileSize(String fileName) {
        File file = new File(fileName);
        return file.length();
    }

    /**
     * Reads the file in 1 KB chunks into an MD5 digest and returns its 16 raw bytes; it throws
     * instead of logging.
     */
    public static byte[] createChecksum(String filename) throws Exception {
        try (InputStream fis =  new FileInputStream(filename)) {
            byte[] buffer = new byte[1024];

            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;

            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        }
    }

    /**
     * Base64 of the 16 digest bytes without line breaks, always 24 characters.
     */
    public static String getMD5Checksum(String filename) throws Exception {
        byte[] b = createChecksum(filename);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Empty names are ignored, and a missing file is not an error.
     */
    public static void delete(String fileName) {
        if (Utils.isEmpty(fileName)) {
            return;
        }

        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public static boolean exists(String fileName) {
        if (Utils.isEmpty(fileName)) {
            return false;
        }

        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Writes a blank, fully transparent ARGB_8888 PNG of the given size to the exact path given.
     * The path comes back whether or not the write worked, so callers cannot tell success from
     * this result.
     */
    public static String generateEmptyImage(String fileName, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            try (FileOutputStream out = new FileOutputStream(fileName)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception ex) {
                Utils.logException(ex);
            } finally {
                // The bitmap's memory is freed whether compress succeeds or fails.
                bitmap.recycle();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return fileName;
    }

    /**
     * Returns a fresh path in the contacts folder, creating the folder if needed but not the file.
     */
    public static String createContactFile(ContactFileType type) {
        File dir = new File(MainApplication.getContext().getFilesDir() + "/contacts");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, type.getFileName()).getAbsolutePath();
    }

    public static String createContactFile(ContactFileType type, InputStream inputStream) {
        try {
            File file = new File(createContactFile(type));
            // Putting the caller's stream in the resource list closes it on both success and
            // failure.
            try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
                return file.getAbsolutePath();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return null;
    }

    /**
     * Opens the file at this exact path and copies it into a new contacts file; a missing source
     * is logged and gives null.
     */
    public static String createContactFile(ContactFileType type, String fileName) {
        try {
            File file = new File(fileName);

            return createContactFile(type, new FileInputStream(file));
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return null;
    }

    /**
     * Same as the contacts version, but under the addresses folder.
     */
    public static String createAddressFile(FileType type) {
        File dir = new File(MainApplication.getContext().getFilesDir() + "/addresses");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, type.getFileName()).getAbsolutePath();
    }

    public static String createAddressFile(FileType type, InputStream inputStream) {
        try {
            File file = new File(createAddressFile(type));
            try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
                return file.getAbsolutePath();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return null;
    }

    public static String createAddressFile(FileType type, String fileName) {
        try {
            File file = new File(fileName);

            return createAddressFile(type, new FileInputStream(file));
        } catch (Exception ex) {
            Utils.logException(ex);
        }

        return null;
    }

    public enum FileType {
        Writing,
        OnlyWriting;

        /**
         * Names come from the current epoch milliseconds: at 12345 ms OnlyWriting gives
         * "12345_only_writing.png" and Writing gives "12345.png".
         */
        public String getFileName() {
            if (this == OnlyWriting) {
                return DateTime.now().getMillis() + "_only_writing.png";
            } else {
                return DateTime.now().getMillis() + ".png";
            }
        }
    }

    public enum ContactFileType {
        Writing,
        OnlyWriting;

        public String getFileName() {
            if (this == OnlyWriting) {
                return DateTime.now().getMillis() + "_only_writing.png";
            } else {
                return DateTime.now().getMillis() + ".png";
            }
        }
    }
}
