/*
 * Loads the greeting-card and photo-frame design catalogues from the server, first the category
 * list and then the fronts for those categories. On the first load, tracked by flags in
 * AppSettings, fronts are requested category by category in priority order. Later loads use one
 * unfiltered request. Progress is reported through EventBus events. Callers may also ask for a
 * progress dialog, which only appears when the context is a BaseActivity, and a callback that
 * receives true once the category request completes.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;
import android.content.Context;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.events.GreetingCategoriesLoaded;
import com.sylelia.feltcards.events.GreetingLoadedEvent;
import com.sylelia.feltcards.events.PhotoFrameCategoryEvent;
import com.sylelia.feltcards.model.GreetingCategory;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class DesignService {
    /**
     * Starts both catalogue loads with no dialog and no callback. The two loads run independently,
     * with no ordering between them.
     */
    public static void fetch(final Context context) {
        fetchGreetingFronts(context, false, null);
        fetchPhotoFrameFronts(context, false, null);
    }

    public static void fetchGreetingFronts(final Context context, boolean progress, final Callback<Boolean> callback) {
        // When offline it returns before any dialog is created, and the callback is never invoked,
        // so callers must not rely on it firing.
        if (!Utils.isNetworkAvailable(context, true)) {
            return;
        }

        // A null dialog is passed on to Utils.dismiss in complete(), so the non-activity path is
        // handled there as well.
        final ProgressDialog progressDialog = progress && context instanceof BaseActivity
                ? ((BaseActivity) context).showProgressDialog()
                : null;
        // The complete() below belongs to this category request, not to the per-category front
        // requests started in success(). The callback and the dialog dismissal are therefore not
        // tied to the fronts finishing.
        Services.get(GreetingCategory.class).fetchAll(context, true, new ApiCallback<List<GreetingCategory>>() {

            @Override
            public void success(final List<GreetingCategory> categories) {
                // Posted before any front is requested, so subscribers can show categories while
                // fronts are still loading.
                EventBus.getDefault().post(new GreetingCategoriesLoaded());
                BaseService<GreetingFront> service = Services.get(GreetingFront.class);

                if (!AppSettings.isGreetingCardsLoaded()) {
                    // Sorts the list in place by ascending priority. For example, priorities 3, 1,
                    // 2 are requested as 1, 2, 3. After the sort, the last element is also the
                    // finish marker checked in success().
                    Collections.sort(categories, (o1, o2) -> Integer.compare(o1.priority, o2.priority));
                    for (final GreetingCategory category : categories) {
                        Map<String, Object> options = new HashMap<>();
                        options.put("filter[categories]", category.id);
                        service.fetchAll(context, null, options, false, false, new ApiCallback<List<GreetingFront>>() {
                            @Override
                            public void success(List<GreetingFront> greetingFronts) {
                                // Only the success of the last-sorted category sets the loaded
                                // flag and posts GreetingLoadedEvent. Earlier requests are not
                                // checked. If this request fails, the flag stays false and the
                                // next load repeats the per-category path.
                                if (categories.get(categories.size() - 1).equals(category)) {
                                    AppSettings.setGreetingCardsLoaded(true);
                                    EventBus.getDefault().post(new GreetingLoadedEvent());
                                }
                            }
                        });
                    }
                } else {
                    // The catalogue was loaded before, so a single request refreshes every front.
                    // Each successful refresh posts GreetingLoadedEvent.
                    service.fetchAll(context, true, new ApiCallback<List<GreetingFront>>() {
                        @Override
                        public void success(List<GreetingFront> greetingFronts) {
                            EventBus.getDefault().post(new GreetingLoadedEvent());
                        }
                    });
                }
            }

            @Override
            public void complete() {
                // The callback always receives true, whatever the outcome of the request.
                if (callback != null) {
                    callback.call(true);
                }
                Utils.dismiss(progressDialog);
            }
        });
    }

    public static void fetchPhotoFrameFronts(final Context context, boolean progress, final Callback<Boolean> callback) {
        if (!Utils.isNetworkAvailable(context, true)) {
            return;
        }

        final ProgressDialog progressDialog = progress && context instanceof BaseActivity
                ? ((BaseActivity) context).showProgressDialog()
                : null;

        // Mirrors the greeting flow, but per-category results are announced one by one with the
        // category id.
        Services.get(PhotoFrameCategory.class).fetchAll(context, true, new ApiCallback<List<PhotoFrameCategory>>() {
            @Override
            public void success(final List<PhotoFrameCategory> categories) {
                final BaseService<PhotoFrameFront> service = Services.get(PhotoFrameFront.class);

                if (!AppSettings.isPhotoCardsLoaded()) {
                    Collections.sort(categories, (o1, o2) -> Integer.compare(o1.priority, o2.priority));
                    // A two-thread pool lets the per-category requests run concurrently, at most
                    // two at a time.
                    final ExecutorService executorService = Executors.newFixedThreadPool(2);

                    for (final PhotoFrameCategory category : categories) {
                        Map<String, Object> options = new HashMap<>();
                        options.put("filter[categories]", category.id);
                        service.fetchAll(context, executorService, options, false, false, new ApiCallback<List<PhotoFrameFront>>() {
                            @Override
                            public void successOnThread(List<PhotoFrameFront> photoFrameFronts) {
                                EventBus.getDefault().post(new PhotoFrameCategoryEvent(category.id));
                            }
                        });
                    }

                    // After the per-category requests are queued, one unfiltered request for all
                    // fronts follows. When it succeeds, shutdownNow interrupts running tasks and
                    // drops queued per-category tasks that have not started. A general event
                    // without an id is then posted.
                    service.fetchAll(context, false, new ApiCallback<List<PhotoFrameFront>>() {
                        @Override
                        public void success(List<PhotoFrameFront> fronts) {
                            executorService.shutdownNow();
                            EventBus.getDefault().post(new PhotoFrameCategoryEvent());
                        }
                    });
                } else {
                    // The catalogue was loaded before, so one request refreshes every frame front
                    // and posts the general event.
                    service.fetchAll(context, true, new ApiCallback<List<PhotoFrameFront>>() {
                        @Override
                        public void success(List<PhotoFrameFront> photoFrameFronts) {
                            EventBus.getDefault().post(new PhotoFrameCategoryEvent());
                        }
                    });
                }
            }

            @Override
            public void complete() {
                if (callback != null) {
                    callback.call(true);
                }
                Utils.dismiss(progressDialog);
            }
        });
    }
}
