/*
 * Reads, writes and deletes one kind of model over a JSON:API endpoint, taking the path from the
 * model class's static TYPE and its include lists from INCLUDE_GET and INCLUDE_POST. Reads go
 * through the shared Retrofit service on an IO thread, store each returned row with
 * saveFromServer, then report to an ApiCallback. Writes choose delete, create or update from the
 * stored row's deleted flag and id. A create first sends any dependents that lack server ids and
 * polls until they report back. A static identity set makes a second send of the same row wait
 * until its create ends. fetchData starts the startup refreshes and the synchronization service.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.IFeltAPI;
import com.sylelia.feltcards.api.serializer.DateTimeSerializer;
import com.sylelia.feltcards.api.serializer.EditSettingsSerializer;
import com.sylelia.feltcards.api.serializer.EventTypeSerializer;
import com.sylelia.feltcards.api.serializer.ImageSerializer;
import com.sylelia.feltcards.api.serializer.LocalDateSerializer;
import com.sylelia.feltcards.api.serializer.S3BucketInfoSerializer;
import com.sylelia.feltcards.api.serializer.S3ImageSerializer;
import com.sylelia.feltcards.api.serializer.SubscriptionMarketingSerializer;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.events.HomeScreenLoaded;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Advertisement;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.BlackoutDate;
import com.sylelia.feltcards.model.Carrier;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.model.CreditTier;
import com.sylelia.feltcards.model.Currency;
import com.sylelia.feltcards.model.DesignTypeDisplay;
import com.sylelia.feltcards.model.Designer;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.model.GreetingBack;
import com.sylelia.feltcards.model.GreetingCategory;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.HomeScreen;
import com.sylelia.feltcards.model.Images;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.PhotoFrameBack;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductCollection;
import com.sylelia.feltcards.model.ProductCollectionItem;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.ProductModelServiceLevel;
import com.sylelia.feltcards.model.S3BucketInfo;
import com.sylelia.feltcards.model.Subscription;
import com.sylelia.feltcards.model.SubscriptionMarketing;
import com.sylelia.feltcards.model.UserSubscription;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.S3Image;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.SyncModel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.services.SynchronizationService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.AsyncTask;
import com.sylelia.feltcards.util.ReflectionUtils;
import com.sylelia.feltcards.util.UserAgent;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.JSONApiConverter;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.Resource;
import com.gustavofao.jsonapi.Retrofit.JSONConverterFactory;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import org.json.JSONException;

import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

/**
 * T is the model this instance serves; its endpoint path and default include lists are read once,
 * in the constructor.
 */
public class BaseService<T extends BaseModel> {
    private static final String INCLUDE_KEY = "include";

    /**
     * Built on first use by getFeltService and then shared by every service instance.
     */
    private static IFeltAPI api;
    /**
     * Executor used by the overloads that take none; update hands its blocking work to it.
     */
    public static Executor poolExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    /** Rows whose create is on its way; another send of one waits for it, then goes as an update. */
    private static final Set<BaseModel> CREATING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One shared exception handed to callbacks when the network check fails; its message is read
     * from string resources when the class loads, so the application context must already exist by
     * then.
     */
    public static final RuntimeException NO_INTERNET = new RuntimeException(MainApplication.getContext().getString(R.string.no_internet_connection));

    /**
     * Path segment for this model's requests, taken from the model's static TYPE.
     */
    private String typeUrl;
    /**
     * Default include list for reads, used when no one-shot override is set.
     */
    private String getIncludes;
    /**
     * Default include list for creates and updates.
     */
    private String postIncludes;
    /**
     * One-shot override set by includes(); the next request that reads it also clears it.
     */
    private String includes;

    public static boolean dataFetched;

    static {
        //Custom Serializers
        JSONApiConverter.addSerializer(EventType.class, new EventTypeSerializer());
        // These run once, when the class first loads, so they are registered before any instance
        // exists or getFeltService builds the converter.
        JSONApiConverter.addSerializer(LocalDate.class, new LocalDateSerializer());
        JSONApiConverter.addSerializer(DateTime.class, new DateTimeSerializer());
        JSONApiConverter.addSerializer(EditSettings.class, new EditSettingsSerializer());
        JSONApiConverter.addSerializer(Images.class, new ImageSerializer());
        JSONApiConverter.addSerializer(S3BucketInfo.class, new S3BucketInfoSerializer());
        JSONApiConverter.addSerializer(SubscriptionMarketing.class, new SubscriptionMarketingSerializer());
        JSONApiConverter.addSerializer(S3Image.class, new S3ImageSerializer());
        dataFetched = false;
    }

    protected Class<T> clazz;

    /**
     * The model class must declare a static TYPE string, since every request built by this
     * instance uses it as its path.
     */
    public BaseService(Class<T> type) {
        clazz = type;
        typeUrl = ReflectionUtils.getStaticString(clazz, "TYPE");
        getIncludes = ReflectionUtils.getStaticString(clazz, "INCLUDE_GET");
        postIncludes = ReflectionUtils.getStaticString(clazz, "INCLUDE_POST");
    }

    /**
     * Replaces the model's default includes for the next request only and returns this for
     * chaining, as in includes("events").fetch(...).
     */
    public BaseService<T> includes(String includes) {
        this.includes = includes;
        return this;
    }

    /**
     * A non-empty override wins over the GET default. The override is cleared either way, so a
     * later request falls back to the default.
     */
    private String findGetIncludes() {
        String include = Utils.isNotEmpty(includes) ? includes : getIncludes;
        includes = null;
        return include;
    }

    /**
     * Same as findGetIncludes, but it falls back to the INCLUDE_POST default; create and update
     * requests use it.
     */
    private String findPostIncludes() {
        String include = Utils.isNotEmpty(includes) ? includes : postIncludes;
        includes = null;
        return include;
    }

    // Fetch All

    public void fetchAll(Context context, boolean background, Executor executor) {
        // Passes a plain ApiCallback, so the caller gets nothing back directly and relies on the
        // rows that saveFromServer stores.
        fetchAll(context, executor, background, false, new ApiCallback<List<T>>());
    }

    public void fetchAll(Context context, boolean background, ApiCallback<List<T>> callback) {
        fetchAll(context, poolExecutor, background, false, callback);
    }

    public void fetchAll(Context context, boolean background, boolean showDialog, ApiCallback<List<T>> callback) {
        fetchAll(context, poolExecutor, background, showDialog, callback);
    }

    public void fetchAll(Context context, Executor executor, boolean background, boolean showDialog, ApiCallback<List<T>> callback) {
        fetchAll(context, executor, null, background, showDialog, callback);
    }

    /**
     * Fails at once with NO_INTERNET when offline. Otherwise options are merged after the include
     * entry, so an options entry keyed include replaces it; ContactService uses this to set its
     * own includes.
     */
    public void fetchAll(Context context, Executor executor, Map<String, Object> options, final boolean background, boolean showDialog, ApiCallback<List<T>> callback) {
        if (!Utils.isNetworkAvailable(context)) {
            callback.failure(context, NO_INTERNET);
            return;
        }

        Map<String, Object> queryMap = queryMap(findGetIncludes());
        if (options != null) {
            queryMap.putAll(options);
        }

        // The request is subscribed on RxJava's IO scheduler with no observeOn, so the callback
        // runs on that IO thread, not the UI thread.
        getFeltService().findAll(typeUrl, queryMap)
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            if (response.isSuccessful()) {
                                List<T> data = (List<T>) response.body().getData();
                                // An exception while saving one row is logged and stops the saving
                                // of the rows after it, but the callback still receives the whole
                                // parsed list.
                                try {
                                    for (T item : data) {
                                        item.saveFromServer();
                                    }
                                } catch (Exception e) {
                                    Utils.logException(e);
                                }
                                callback.success(context, data);
                            } else {
                                // A non-2xx reply goes to failure with the Response itself, so the
                                // callback can read its status.
                                callback.failure(context, response);
                            }
                        }, throwable -> {
                            Utils.logException(throwable);
                            callback.failure(context, throwable);
                        });

    }

    // Fetch Single

    public void fetch(Context context, String id, boolean useCache) {
        fetch(context, poolExecutor, id, useCache, new ApiCallback<T>());
    }

    public void fetch(Context context, Executor executor, String id, boolean useCache) {
        fetch(context, executor, id, useCache, new ApiCallback<T>());
    }

    public void fetch(Context context, String id, boolean useCache, ApiCallback<T> callback) {
        fetch(context, poolExecutor, id, useCache, callback);
    }

    /**
     * The offline check comes before the cache check, so with no network even a stored row is not
     * returned.
     */
    public void fetch(Context context, Executor executor, String id, boolean useCache, ApiCallback<T> callback) {
        if (!Utils.isNetworkAvailable(context)) {
            callback.failure(context, NO_INTERNET);
            return;
        }

        // Read before the cache check, so a one-shot override is consumed even when the stored row
        // is returned.
        String include = findGetIncludes();
        // Serve the local copy when allowed and it is already stored
        if (useCache) {
            T sync = (T) BaseModel.fetchById(clazz, id);
            // A stored row counts as complete only when its created value is set; any other row is
            // fetched again.
            if (sync != null && sync.created != null) {
                callback.success(context, sync);
                return;
            }
        }

        getFeltService().find(typeUrl, id, queryMap(include))
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            if (response.isSuccessful()) {
                                List<? extends Resource> data = response.body().getData();
                                // Only the first resource is saved and returned, and an empty data
                                // list gives success with null.
                                callback.success(context, data.size() > 0 ? (T) ((BaseModel) data.get(0)).saveFromServer() : null);
                            } else {
                                callback.failure(context, response);
                            }
                        }, throwable -> {
                            Utils.logException(throwable);
                            callback.failure(context, throwable);
                        });
    }

    // Alter Single

    public void update(Context context, T object, ApiCallback<T> callback) {
        update(context, poolExecutor, object, callback);
    }

    public void update(Context context, T object, boolean dialog, ApiCallback<T> callback) {
        update(context, poolExecutor, object, dialog, callback);
    }

    public void update(final Context context, Executor executor, T object, ApiCallback<T> callback) {
        update(context, executor, object, false, callback);
    }

    /**
     * The public overloads end here. A progress dialog is shown only when requested and the
     * context is a BaseActivity.
     */
    private void update(final Context context, Executor executor, final BaseModel object, boolean showDialog, final ApiCallback callback) {
        if (!Utils.isNetworkAvailable(context)) {
            callback.failure(context, NO_INTERNET);
            return;
        }

        ProgressDialog dialog = (showDialog && (context instanceof BaseActivity)) ? ((BaseActivity) context).showProgressDialog() : null;
        // The request, and any wait for its dependents, runs on the given executor, never on the caller's thread.
        executor.execute(() -> update(context, executor, object, dialog, callback));
    }

    /**
     * Runs on an executor thread and may block twice: first while a create of the same row is on
     * its way, then while dependents are created.
     */
    private void update(final Context context, Executor executor, final BaseModel object, final ProgressDialog dialog,
                    final ApiCallback callback) {
        // A send of a row whose create is on its way waits for it before it reloads the row: the
        // reload would undo the reply's values while they are being merged into the row.
        awaitCreated(object);

        boolean nullId = object.id == null;
        // True only when the caller's object had no server id as the send began. If the stored row
        // has an id by the time it is loaded, another send has created it.
        final boolean shouldRefetch = nullId;

        final String include = findPostIncludes();

        // Just because an object is persisted it doesn't mean we want it posted to the API
        if (object instanceof SyncModel && !((SyncModel) object).syncable()) {
            callback.failure(context);
            return;
        }

        // Loads the row again by its local id, so the send uses stored values rather than the
        // caller's copy. An object with no local id is sent as given, and a row that can no longer
        // be loaded fails.
        final BaseModel sync = object.getId() != null ? BaseModel.load(object.getClass(), object.getId()) : object;
        if (sync == null) {
            callback.failure(context);
            return;
        }
        sync.beforeUpdate();

        Observable<Response<JSONApiObject>> api;
        // A deleted row that never reached the server is removed locally and reported as success.
        // Otherwise a DELETE is sent, and the local delete waits for a successful reply.
        if (sync.deleted) {
            if (Utils.isEmpty(sync.id)) {
                sync.delete();
                callback.success(context, sync);
                return;
            }

            api = getFeltService().delete(typeUrl, sync.id);
        } else if (Utils.isEmpty(sync.id)) {
            // The check and the add happen under one lock, so two threads sending the same
            // instance cannot both start a create. The one that waited calls itself again with the
            // original object. By then the row usually has a server id, so it goes as an update.
            // Membership is by object identity, so only sends holding the same instance wait for
            // each other.
            synchronized (CREATING) {
                if (awaitCreated(sync)) {
                    update(context, executor, object, dialog, callback);
                    return;
                }
                CREATING.add(sync);
            }
            // No id so it's a create
            BaseModel.DependentList dependents = object.getDependents();
            // reload records whether dependents were sent. In that case the row is loaded again
            // before the create, so it carries the dependents' new ids.
            boolean reload = dependents.size() > 0;
            if (reload) {
                // Dependents without a server id are sent through their own services; dependents
                // that already have one count as resolved at once.
                resolveDependents(context, dependents);
                // Polls every 500 ms until every dependent has reported back and the row has a
                // local id. The wait blocks the executor's thread.
                while (true) {
                    try {
                        // Sleeps in 500 ms steps until the list's isResolved is true. If the row
                        // still has no local id, the outer loop starts another round of waiting.
                        do {
                            Thread.sleep(500);
                        } while (!dependents.isResolved());

                        // Keep waiting until the object has a local id
                        if (sync.getId() == null) {
                            continue;
                        }
                    } catch (Exception e) {
                        // An interrupt or other error while waiting abandons the reload, and the
                        // row is sent as it is held.
                        Timber.e(e);
                        reload = false;
                        break;
                    }

                    try {
                        // If the reloaded row still has dependents, the create is abandoned. Its
                        // mark in CREATING is cleared so waiting sends can go on, and the callback
                        // fails.
                        if (BaseModel.load(sync.getClass(), sync.getId()).getDependents().size() == 0) {
                            break;
                        }
                        created(sync);
                        Utils.dismiss(dialog);
                        callback.failure(context);
                        return;
                    } catch (Exception e) {
                        Timber.e(e);
                        break;
                    }
                }
            }

            // After a wait the row is loaded fresh and beforeUpdate runs again on that copy,
            // because the earlier call ran on the copy loaded before the dependents got ids.
            BaseModel asset = reload ? BaseModel.load(sync.getClass(), sync.getId()) : sync;
            if (reload) {
                asset.beforeUpdate();
            }
            api = getFeltService().create(typeUrl, asset, queryMap(include));
        } else {
            // Reached when the caller's object had no id but the stored row now has one. The
            // stored row is reported as success without sending any request.
            if (shouldRefetch && sync.id != null) {
                Utils.dismiss(dialog);
                callback.success(context, sync);
                return;
            }
            // Already persisted, we're updating it
            api = getFeltService().update(typeUrl, sync.id, sync, queryMap(include));
        }

        // The success, error-reply and thrown-error paths each call created, so a row held in
        // CREATING is released and its waiters wake. For updates and deletes the row was never
        // added, so the call does nothing.
        api.subscribeOn(Schedulers.io()).subscribe(response -> {
            if (response.isSuccessful()) {
                if (sync.deleted) {
                    sync.delete();
                } else {
                    List<? extends Resource> data = response.body().getData();
                    if (data.size() > 0) {
                        // Merges the server's copy into the stored row. This gives the row the
                        // server id that a later send needs in order to go as an update.
                        sync.saveFromServer((BaseModel) data.get(0));
                    }
                }
                // The create ends once the row holds its server id; a send waiting for it then goes as an update.
                created(sync);
                Utils.dismiss(dialog);
                callback.success(context, sync);
            } else {
                created(sync);
                Utils.dismiss(dialog);
                callback.failure(context, response);
            }
        }, throwable -> {
            created(sync);
            Utils.logException(throwable);
            Utils.dismiss(dialog);
            callback.failure(context, throwable);
        });
    }

    /** Waits while the row's create is on its way; true when there was one. */
    private static boolean awaitCreated(BaseModel model) {
        boolean waited = false;
        synchronized (CREATING) {
            // notifyAll wakes every waiter whenever any row finishes, so each waiter loops and
            // checks its own row again. An interrupt ends the wait early and reports that there
            // was a create.
            while (CREATING.contains(model)) {
                waited = true;
                try {
                    CREATING.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return waited;
    }

    /**
     * Only an actual removal notifies, so updates and deletes, which never joined the set, wake no
     * one.
     */
    private static void created(BaseModel model) {
        synchronized (CREATING) {
            if (CREATING.remove(model)) {
                CREATING.notifyAll();
            }
        }
    }

    /**
     * Resolve unsaved dependents, if any, by performing a create request so that
     * they're guaranteed to have an id.
     *
     * @param context Calling context in which we are resolving dependencies
     */
    private void resolveDependents(final Context context, final BaseModel.DependentList dependentList) {

        // Each call gets a new single-thread executor, so the dependents' sends run one after
        // another. shutdown lets the queued sends finish but accepts no more.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        for (final BaseModel model : dependentList) {
            if (model.id == null) {
                // resolved is raised when the dependent's callback reports complete. The count is
                // changed under the list's lock because these callbacks run on other threads while
                // the creating thread polls.
                Services.get(model.getClass()).update(context, executor, model, false, new ApiCallback<BaseModel>() {
                    @Override
                    public void complete() {
                        super.complete();
                        synchronized (dependentList) {
                            dependentList.resolved++;
                        }
                    }
                });
            } else {
                synchronized (dependentList) {
                    dependentList.resolved++;
                }
            }
        }
        executor.shutdown();
    }

    /**
     * Posts a named action on one row. A reply counts as success only when its raw status is
     * "success". With shouldRefetch, the row is then fetched fresh, and the reply's result flag
     * decides success or failure.
     */
    public void performAction(final Context context, final String message, final String action, String id, JSONObject body, final boolean shouldRefetch, final ApiCallback<T> callback) {
        if (!Utils.isNetworkAvailable(context, true)) {
            callback.failure(context, new RuntimeException(context.getResources().getString(R.string.no_internet_connection)));
            return;
        }

        // The dialog is shown for any BaseActivity, with message as its text when one is given.
        ProgressDialog dialog = context instanceof BaseActivity ? (message == null ? ((BaseActivity) context).showProgressDialog() : ((BaseActivity) context).showProgressDialog(message)) : null;
        getFeltService().performAction(typeUrl, id, action, body).subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            if (response.isSuccessful() && response.body() != null && response.body().getRawData() != null) {
                                org.json.JSONObject rawData = response.body().getRawData();
                                if ("success".equals(rawData.getString("status"))) {
                                    if (shouldRefetch) {
                                        // The refetch skips the cache. The dialog is dismissed in
                                        // complete rather than in success or failure.
                                        fetch(context, id, false, new ApiCallback<T>() {
                                            @Override
                                            public void success(T object) {
                                                boolean result = true;
                                                try {
                                                    // A reply without a boolean result counts as true,
                                                    // so it succeeds; false fails with a fixed message.
                                                    result = rawData.getBoolean("result");
                                                } catch (JSONException e) {
                                                    Timber.e(e);
                                                }

                                                if (result) {
                                                    callback.success(context, object);
                                                } else {
                                                    callback.failure(context, new Exception("Promo has already been redeemed or it's invalid"));
                                                }
                                            }

                                            @Override
                                            public void failure(Throwable throwable) {
                                                callback.failure(context, throwable);
                                            }

                                            @Override
                                            public void complete() {
                                                Utils.dismiss(dialog);
                                            }
                                        });
                                    } else {
                                        callback.success(context, null);
                                        Utils.dismiss(dialog);
                                    }
                                } else {
                                    Utils.dismiss(dialog);
                                    // When status is not "success", the reply's result string
                                    // becomes the failure message.
                                    callback.failure(context, new RuntimeException(rawData.getString("result")));
                                }
                            } else {
                                Utils.dismiss(dialog);
                                callback.failure(context);
                            }
                        }, throwable -> {
                            Utils.logException(throwable);
                            Utils.dismiss(dialog);
                            callback.failure(context, throwable);
                        });
    }

    // Init the service
    public static IFeltAPI getFeltService() {
        // Built on first use and reused afterwards, so every request shares its timeouts, headers
        // and converter.
        if (api == null) {
            // Read, write and connect timeouts are each 500 seconds.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                            .readTimeout(500, TimeUnit.SECONDS)
                            .writeTimeout(500, TimeUnit.SECONDS)
                            .connectTimeout(500, TimeUnit.SECONDS)
                            .addInterceptor(chain -> {
                                        // The interceptor runs for each request, so a token or
                                        // device id set after the client is built is still sent on
                                        // the next call. Empty values are left out.
                                        Request original = chain.request();
                                        Request.Builder builder = original.newBuilder();
                                        String token = AppSettings.getAuthToken();
                                        if (Utils.isNotEmpty(token)) {
                                            builder.header("Authorization", token);
                                        }
                                        if (Utils.isNotEmpty(AuthService.deviceServerId)) {
                                            builder.header("Device-Id", AuthService.deviceServerId);
                                        }
                                        builder.header("User-Agent", UserAgent.getInstance().toString());
                                        return chain.proceed(builder.build());
                                    }
                        );

            // Registers the model classes that the JSON:API converter turns resources into. The
            // base URL comes from the feltcards.api.url system property, with a built-in default.
            Retrofit retrofit = new Retrofit.Builder()
                            .addConverterFactory(JSONConverterFactory.create(
                                            null,
                                            GreetingFront.class,
                                            GreetingBack.class,
                                            GreetingCategory.class,
                                            Account.class,
                                            Accordion.class,
                                            AccordionPanel.class,
                                            AccordionPanelSide.class,
                                            AccordionPhotoPanelSide.class,
                                            Address.class,
                                            MailOrder.class,
                                            ShoppingCart.class,
                                            AppConfig.class,
                                            CreditCard.class,
                                            Country.class,
                                            Currency.class,
                                            Envelope.class,
                                            PhotoFrameFront.class,
                                            PhotoFrameBack.class,
                                            PhotoFrameCategory.class,
                                            Designer.class,
                                            Subscription.class,
                                            HomeScreen.class,
                                            Advertisement.class,
                                            UserSubscription.class,
                                            Device.class,
                                            Product.class,
                                            ProductModel.class,
                                            Contact.class,
                                            CartItem.class,
                                            InsertOrder.class,
                                            ContactEvent.class,
                                            Shipment.class,
                                            Carrier.class,
                                            ProductModelServiceLevel.class,
                                            BlackoutDate.class,
                                            ProductCollection.class,
                                            ProductCollectionItem.class,
                                            ShippingOrder.class,
                                            CreditTier.class,
                                            Pen.class,
                                            DesignTypeDisplay.class))
                            .baseUrl(System.getProperty("feltcards.api.url", "https://api.greetings.example"))
                            .client(httpClient.build())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build();
            api = retrofit.create(IFeltAPI.class);
        }
        return api;
    }

    /**
     * Returns a new mutable map that holds include only when it is non-empty, so callers such as
     * fetchAll can add more entries.
     */
    protected Map<String, Object> queryMap(String include) {
        HashMap<String, Object> options = new HashMap<>();
        if (Utils.isNotEmpty(include)) {
            options.put(INCLUDE_KEY, include);
        }
        return options;
    }

    /**
     * Starts the startup refreshes without waiting for any of them: account, pens, home screens
     * and the default app config. Returns at once when offline.
     */
    public static void fetchData(final Context context) {
        if (!Utils.isNetworkAvailable(context, false)) {
            return;
        }

        // Refresh account information
        Services.getAccountService().fetch(context);

        // Fetch the available pens
        Services.get(Pen.class).fetchAll(context, true, runnable -> {});

        // The count is taken before the fetch starts. Zero stored home screens gives showDialog
        // true, as on a first load.
        int homescreenCount = BaseModel.count(HomeScreen.class);
        Services.get(HomeScreen.class).fetchAll(context, true, homescreenCount == 0, new ApiCallback<List<HomeScreen>>() {
            @Override
            public void success(List<HomeScreen> homeScreens) {
                // Posted from the IO thread that received the reply.
                EventBus.getDefault().post(new HomeScreenLoaded());
            }
        });

        // Fetch app configurations
        Services.get(AppConfig.class).fetch(context, "default", false);

        // These settings are written as soon as the requests are sent, not when they finish.
        if (!AppSettings.isFirstTimeDataFetched()) {
            AppSettings.setFirstTimeDataFetched(true);
        }
        AppSettings.setDesignFetchTime(DateTime.now());

        // Start the synchronization service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, a service started while the app may be in the background must use
            // startForegroundService; older releases use startService.
            context.startForegroundService(new Intent(context, SynchronizationService.class));
        } else {
            context.startService(new Intent(context, SynchronizationService.class));
        }
    }
}
