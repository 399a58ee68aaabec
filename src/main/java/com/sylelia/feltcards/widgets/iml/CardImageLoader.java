/*
 * Loads card images in two stages. displayCard first asks Picasso for the full-width variant from
 * cache only. On a miss it shows a small-width variant through ImageLoader's builder on the same
 * view, then fetches the full variant with network allowed. The static helpers load a design
 * bitmap synchronously from its local file or its URL, and saveDesign writes a fetched bitmap to
 * the design's local path.
 */
package com.sylelia.feltcards.widgets.iml;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.model.Design;
import com.sylelia.feltcards.util.FileUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

public class CardImageLoader extends ImageLoader {

    /**
     * Pixel widths sent as the w query parameter on each request URL.
     */
    private static final int FULL_WIDTH = 800;
    private static final int SMALL_WIDTH = 100;

    public CardImageLoader(Context context, ImageView imageView) {
        super(context, imageView);
    }

    /**
     * No-op defaults so callers override only the stages they need.
     */
    public static class Callback {
        public void onSmallLoaded() {
        }

        public void onFullLoaded() {
        }

        public void onSuccess() {}

        public void onError() {}
    }

    public void displayCard(final String url, final Priority priority, boolean blankFirst, final Callback callback) {
        // Empty URLs and a URL equal to the inherited uri field are ignored.
        if (!TextUtils.isEmpty(url) && !url.equals(uri)) {
            if (blankFirst) {
                // Without blanking, the previous card stays visible, because the full-size request
                // uses noPlaceholder.
                imageView.setImageBitmap(null);
            }

            MainApplication.cachedPicasso
                    .load(url + "?fm=webp&w=" + FULL_WIDTH)
                    .noPlaceholder()
                    .centerInside()
                    .fit()
                    .priority(priority.getPicassoPriority())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Cache hit: onFullLoaded then onSuccess, and the small stage never
                            // runs.
                            if (callback != null) {
                                callback.onFullLoaded();
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Builds on this loader, so it targets the same imageView; noCache
                            // sends it through the uncached Picasso with memory and disk cache
                            // skipped.
                            url(url + "?fm=webp&w=" + SMALL_WIDTH)
                                    .noCache()
                                    .centerInside()
                                    .display(new ImageLoader.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // On this path onSuccess fires after the small image,
                                            // so a later full-size failure can still call onError
                                            // after onSuccess.
                                            if (callback != null) {
                                                callback.onSmallLoaded();
                                                callback.onSuccess();
                                            }

                                            // Same full-width URL, now allowed to use the network;
                                            // noPlaceholder leaves the small image showing until
                                            // the full one replaces it.
                                            MainApplication.cachedPicasso
                                                    .load(url + "?fm=webp&w=" + FULL_WIDTH)
                                                    .centerInside()
                                                    .fit()
                                                    .priority(priority.getPicassoPriority())
                                                    .noPlaceholder()
                                                    .into(imageView, new com.squareup.picasso.Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            if (callback != null) {
                                                                callback.onFullLoaded();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {
                                                            if (callback != null) {
                                                                callback.onError();
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onError() {
                                            if (callback != null) {
                                                callback.onError();
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Blocking: both branches end in a Picasso get(), which Picasso rejects on the main thread.
     */
    public static Bitmap loadDesign(Design design) {
        if (FileUtils.exists(design.getLocalPath())) {
            return ImageLoader.builder(design.getLocalPath()).load();
        } else {
            Bitmap bmp = loadDesign(design.imageUrl);
            if (bmp != null) {
                // Only network bitmaps are tagged 200 dpi, which changes how they scale when drawn
                // to a canvas of another density.
                bmp.setDensity(200);
            }
            return bmp;
        }
    }

    private static Bitmap loadDesign(String url) {
        try {
            // Uses only the w parameter without fm=webp, so it is a different request URL and
            // cache entry from displayCard's.
            return MainApplication.cachedPicasso
                    .load(url + "?w=" + FULL_WIDTH)
                    .priority(Picasso.Priority.HIGH)
                    .get();
        } catch (Exception e) {
            // Any failure is logged and becomes null, and callers check for null.
            Timber.e(e);
            return null;
        }
    }

    public static void saveDesign(Design design) {
        // Nothing is fetched when the design is null or its file already exists.
        if (design != null && !FileUtils.exists(design.getLocalPath())) {
            Bitmap bmp = loadDesign(design.imageUrl);
            if (bmp != null) {
                FileUtils.saveImage(design.getLocalPath(), bmp);
                // The bitmap is recycled once written, because this method does not return it.
                bmp.recycle();
            }
        }
    }

}
