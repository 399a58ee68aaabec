/*
 * Base service for models whose local changes are uploaded to the server. Each item moves from
 * NeedSync to InQueue before upload and returns to NeedSync if the upload fails. syncAll walks
 * SYNC_MODELS in list order on a shared single-thread executor, then runs the S3 sync, then calls
 * the callback. resetSyncStatus uses the same executor, so it is ordered with sync passes.
 */
package com.sylelia.feltcards.api.service;

import com.crashlytics.android.Crashlytics;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.SyncModel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class SyncService<T extends SyncModel> extends BaseService<T> {

    /**
     * Single thread, so sync passes, status resets and default item uploads queued here run one at
     * a time in submission order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The list order is the order in which syncAll and resetSyncStatus visit model classes, from
     * Device first to InsertOrder last.
     */
    private static final List<Class<? extends SyncModel>> SYNC_MODELS = Arrays.asList(
            Device.class, Address.class,
            Contact.class, ContactEvent.class,
            Accordion.class, AccordionPanel.class,
            AccordionPanelSide.class, AccordionPhotoPanelSide.class,
            Envelope.class, ShoppingCart.class,
            CartItem.class, Shipment.class,
            MailOrder.class, ShippingOrder.class,
            InsertOrder.class);

    public SyncService(Class<T> clazz) {
        super(clazz);
    }

    @SuppressWarnings({"unchecked"})
    private void sync() {
        // The raw cast is needed because fetchNeedsSync returns a list of the base SyncModel type.
        sync((List<T>) (List) SyncModel.fetchNeedsSync(clazz));
    }

    private void sync(final T item) {
        // Uses an empty callback for batch syncs.
        sync(item, new ApiCallback<T>());
    }

    private void sync(List<T> items) {
        for (T item : items) {
            sync(item);
        }
    }

    public void sync(T item, ApiCallback<T> callback) {
        sync(item, executorService, callback);
    }

    public void sync(final T item, Executor executor, final ApiCallback<T> callback) {
        // Only items marked NeedSync are uploaded, so repeated calls while an item is InQueue do
        // not send it again.
        if (item == null || item.needsSync != SyncStatus.NeedSync) {
            return;
        }

        // The item is marked and saved before the request, so a pass that starts before this one
        // finishes skips it.
        item.needsSync = SyncStatus.InQueue;
        item.save();

        update(MainApplication.getContext(),
                executor,
                item,
                new ApiCallback<T>() {
                    @Override
                    public void complete() {
                        callback.complete();
                    }

                    @Override
                    public void success(T data) {
                        callback.success(data);
                    }

                    @Override
                    public void successOnThread(T data) {
                        callback.successOnThread(data);
                    }

                    @Override
                    public void failure(Throwable t) {
                        // The item is reverted to NeedSync and saved so the next sync pass retries
                        // it.
                        item.needsSync = SyncStatus.NeedSync;
                        item.save();
                        callback.failure(t);
                    }
                });
    }

    public static void syncAll() {
        syncAll(null, null);
    }

    public static void syncAll(final BaseActivity activity, final Callback<Boolean> callback) {
        // Offline, the callback gets false immediately and nothing is queued.
        if (!Utils.isNetworkAvailable(MainApplication.getContext())) {
            if (callback != null) {
                callback.call(false);
            }
            return;
        }

        executorService.execute(() -> {
            for (Class<? extends SyncModel> clazz : SYNC_MODELS) {
                // Looking up the service here may create and cache it in Services.
                SyncService service = Services.getSyncService(clazz);
                if (service != null) {
                    service.sync();
                }
            }

            // S3 sync starts after every model class has been visited. Its result is ignored and
            // the callback always receives true.
            S3Service.syncAll(activity, aBoolean -> {
                if (callback != null) {
                    // The callback goes back through the executor first. With an activity it then
                    // runs on the UI thread; without one it runs on the executor thread.
                    executorService.execute(() -> {
                        if (activity != null) {
                            activity.runOnUiThread(() -> callback.call(true));
                        } else {
                            callback.call(true);
                        }
                    });
                }
            });
        });
    }

    public static void resetSyncStatus() {
        executorService.execute(() -> {

            for (Class<? extends SyncModel> clazz : SYNC_MODELS) {
                // Each class is reset in its own try block, so one failure is logged and does not
                // stop the remaining classes.
                try {
                    SyncModel.resetSyncStatus(clazz);
                } catch (Exception e) {
                    Timber.e(e);
                    Crashlytics.logException(e);
                }
            }

            // S3 state is reset after all model classes.
            S3Service.resetSyncStatus();
        });
    }

}
