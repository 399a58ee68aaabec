/*
 * Wraps the two Picasso instances in MainApplication behind a loader bound to one ImageView and a
 * fluent Builder. The loader remembers the last URL it started displaying in uri, and
 * Builder.display skips a repeat of it. Each Builder collects options, then displays into the view
 * asynchronously or synchronously, or returns a Bitmap from load. Cached displays try offline
 * first and retry from the network with the disk cache skipped; uncached ones go straight to the
 * uncached instance with both caches skipped. Strings starting with "http" are treated as URLs and
 * anything else as a file path.
 */
package com.sylelia.feltcards.widgets.iml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.ui.common.LoadingView;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

public class ImageLoader {

    protected Context context;
    protected ImageView imageView;
    /**
     * Set as soon as a display starts, not when it succeeds, and reset to "" by clear() and by an
     * empty URL.
     */
    protected String uri;

    public ImageLoader(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    /**
     * The loader has no view, so this builder suits load(); the display paths use imageView.
     */
    public static Builder builder(String url) {
        return new ImageLoader(MainApplication.getContext(), null).url(url);
    }

    public static void clearCache(String str) {
        // Invalidates only the uncached instance, unlike Builder.clear, which invalidates both.
        MainApplication.picasso.invalidate(convertToUri(str));
    }

    public static Uri convertToUri(String str) {
        // "https..." also matches the prefix and is parsed as-is, while "/data/a.png" becomes a
        // file URI.
        return str.startsWith("http") ? Uri.parse(str) : Uri.fromFile(new File(str));
    }

    public static class Callback {
        public void onSuccess() {
        }

        public void onError() {
        }
    }

    public enum Priority {
        LOW,
        NORMAL,
        HIGH;

        /**
         * HIGH and LOW map directly; NORMAL falls through to Picasso's NORMAL.
         */
        public Picasso.Priority getPicassoPriority() {
            switch (this) {
                case HIGH:
                    return Picasso.Priority.HIGH;
                case LOW:
                    return Picasso.Priority.LOW;
            }
            return Picasso.Priority.NORMAL;
        }
    }

    /**
     * Inner class, so every builder reads and writes its loader's context, imageView and uri.
     */
    public class Builder {

        private boolean async = true;
        private Integer placeholder;
        private String newUrl;
        private int width;
        private int height;
        /**
         * 0 means resize to width and height, 1 means center crop (the default) and 2 means center
         * inside; in async display, 1 and 2 also call fit().
         */
        private int cropType = 1;
        private boolean cache = true;
        private boolean showLoading = false;
        private int loadingSize = DPs.dp40;
        private Priority priority = Priority.NORMAL;

        private Builder(String newUrl) {
            this.newUrl = newUrl;
        }

        public Builder placeholder(Integer placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder clear() {
            MainApplication.cachedPicasso.invalidate(convertToUri(newUrl));
            MainApplication.picasso.invalidate(convertToUri(newUrl));
            // Resetting uri makes the next display of the same URL reload instead of being
            // skipped.
            uri = "";
            return this;
        }

        public Builder sync() {
            // Sync display calls get() on the calling thread, which Picasso rejects on the main
            // thread.
            this.async = false;
            return this;
        }

        public Builder showLoading(int loadingSize) {
            this.showLoading = true;
            this.loadingSize = loadingSize;
            return this;
        }

        public Builder noCache() {
            this.cache = false;
            return this;
        }

        public Builder centerCrop() {
            this.cropType = 1;
            return this;
        }

        public Builder centerInside() {
            this.cropType = 2;
            return this;
        }

        public Builder resize(int width, int height) {
            this.cropType = 0;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public void display() {
            display(new Callback());
        }

        public Bitmap load() {
            RequestCreator creator = MainApplication.picasso
                    .load(convertToUri(newUrl));
            if (!cache) {
                creator.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
            }
            creator.priority(priority.getPicassoPriority());
            // Only resize() applies here; centerCrop or centerInside without resize loads at full
            // size.
            if (cropType == 0) {
                creator.resize(width, height).centerInside();
            }
            try {
                return creator.get();
            } catch (IOException e) {
                return null;
            }
        }

        public void display(final Callback callback) {
            // An empty URL shows the placeholder if one is set, forgets uri and reports success
            // without loading anything.
            if (Utils.isEmpty(newUrl)) {
                if (placeholder != null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, placeholder));
                }
                uri = "";
                callback.onSuccess();
                return;
            }

            // A URL equal to uri does nothing, and the callback is not called.
            if (!newUrl.equals(uri)) {
                if (placeholder == null && imageView.getDrawable() == null) {
                    imageView.setImageBitmap(null);
                }

                if (async) {
                    if (cache) {
                        // Cached path: try memory and disk without network first, so repeat images
                        // appear without a request.
                        requestCreator()
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        callback.onSuccess();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // On a cache miss, retry from the network with the disk
                                        // cache skipped; only this path can show the loading view.
                                        loadImage(requestCreator().networkPolicy(NetworkPolicy.NO_CACHE), callback);
                                    }
                                });
                    } else {
                        loadImage(requestCreator(), callback);
                    }
                } else {
                    try {
                        // Sync mode logs failures and never calls the callback.
                        imageView.setImageBitmap(requestCreator().get());
                    } catch (IOException e) {
                        Utils.logException(e);
                    }
                }

                // Set before async loads finish, so repeating the same URL while it loads, or
                // after it failed, is skipped until clear().
                uri = newUrl;
            }
        }

        private RequestCreator requestCreator() {
            RequestCreator creator = null;
            if (cache) {
                creator = MainApplication.cachedPicasso.load(convertToUri(newUrl));
            } else {
                creator = MainApplication.picasso.load(convertToUri(newUrl));
            }

            // Without a placeholder the current image stays as the placeholder, so the view
            // doesn't blank between images.
            if (placeholder == null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    creator.placeholder(drawable);
                } else {
                    creator.noPlaceholder();
                }
            } else {
                // The placeholder also serves as the error image.
                creator.placeholder(placeholder).error(placeholder);
            }

            creator.priority(priority.getPicassoPriority());

            // fit() and resize() are skipped for sync loads because Picasso's fit() cannot be
            // combined with get().
            if (async) {
                if (cropType == 0) {
                    creator.resize(width, height);
                } else if (cropType == 1) {
                    creator.centerCrop();
                    creator.fit();
                } else {
                    creator.centerInside();
                    creator.fit();
                }
            }

            return creator;
        }

        private void loadImage(RequestCreator requestCreator, final Callback callback) {
            // Created every time but shown only with showLoading; hide() runs on both outcomes.
            final LoadingView loadingView = new LoadingView(imageView, loadingSize);
            if (showLoading) {
                loadingView.show();
            }

            // Uncached requests skip both the memory cache and the disk cache.
            if (!cache) {
                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
            }

            requestCreator
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            loadingView.hide();
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(Exception e) {
                            loadingView.hide();
                            callback.onError();
                        }
                    });
        }

    }

    public Builder url(String url) {
        // Each call starts a fresh builder with default options, bound to this loader's view.
        return new Builder(url);
    }

    public void display(String url) {
        // Displays with default options and a no-op callback.
        new Builder(url).display();
    }
}
