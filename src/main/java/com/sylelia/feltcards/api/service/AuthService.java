/*
 * Signs a user in against the auth server through Retrofit and keeps the resulting token and
 * account id in AppSettings. register, login, fbLogin and googleLogin each build a JSON body and
 * pass the call to call(). call() runs it on BaseService.poolExecutor behind a progress dialog,
 * stores the JWT, fetches the account, starts the sync services and reports back through the
 * ApiCallback. forgotPassword has its own worker path that only checks a status field. verify
 * refreshes the token in the background and logs out on a rejected or incomplete response, and
 * logout clears the stored credentials and the local Contact and Account rows.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.IFeltAuthAPI;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.services.AuthSynchronizationService;
import com.sylelia.feltcards.services.SynchronizationService;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.UserAgent;
import com.sylelia.feltcards.util.Utils;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class AuthService {
    /**
     * Set once from the stored Device when the class loads and stays null if none is stored. Both
     * interceptors then leave out the Device-Id header, because they check it with
     * Utils.isNotEmpty before adding it.
     */
    public static String deviceServerId;

    static {
        // Runs only on the class's first use, so a Device saved afterwards reaches requests only
        // if something assigns deviceServerId directly.
        Device device = Device.fetchDevice();
        if (device != null) {
            deviceServerId = device.id;
        }
    }

    /**
     * Sends name, email and password, then takes the same token-and-account path as the login
     * methods.
     */
    public static void register(final BaseActivity context, String name, String email, String password, final ApiCallback<Account> apiCallback) {
        JsonObject params = new JsonObject();
        params.addProperty("name", name);
        params.addProperty("email", email);
        params.addProperty("password", password);

        Call<JsonObject> service = getService().register(params);
        call(context, service, apiCallback);
    }

    /**
     * Username and password go to the same login endpoint that the provider logins use.
     */
    public static void login(final BaseActivity context, String username, String password, final ApiCallback<Account> apiCallback) {
        JsonObject params = new JsonObject();
        params.addProperty("username", username);
        params.addProperty("password", password);

        Call<JsonObject> service = getService().login(params);
        call(context, service, apiCallback);
    }

    /**
     * Uses the plain login endpoint. Only the provider and provider_token fields set it apart from
     * a password login.
     */
    public static void fbLogin(final BaseActivity context, String facebookAcessToken, final ApiCallback<Account> apiCallback) {
        JsonObject params = new JsonObject();
        params.addProperty("provider", "facebook");
        params.addProperty("provider_token", facebookAcessToken);

        Call<JsonObject> service = getService().login(params);
        call(context, service, apiCallback);
    }

    /**
     * Same request shape as fbLogin, with "google" as the provider.
     */
    public static void googleLogin(final BaseActivity context, String googleAccessToken, final ApiCallback<Account> apiCallback) {
        JsonObject params = new JsonObject();
        params.addProperty("provider", "google");
        params.addProperty("provider_token", googleAccessToken);

        Call<JsonObject> service = getService().login(params);
        call(context, service, apiCallback);
    }


    /**
     * Bypasses call(), because a reset request returns no jwt or id. Success is therefore reported
     * with a null Account.
     */
    public static void forgotPassword(final BaseActivity context, String email, final ApiCallback<Account> apiCallback) {
        if (!Utils.isNetworkAvailable(context)) {
            apiCallback.failure(context, BaseService.NO_INTERNET);
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("email", email);

        // The dialog is shown on the calling thread before the work moves to the pool. Every
        // branch in the worker dismisses it.
        final ProgressDialog dialog = context.showProgressDialog();
        BaseService.poolExecutor.execute(() -> {
            try {
                Response<JsonObject> response = getService().forgot(params).execute();

                // Dismissing before the response is inspected means none of the early returns
                // below leaves the dialog open.
                Utils.dismiss(dialog);
                if (!response.isSuccessful()) {
                    apiCallback.failure(context, response);
                    return;
                }
                // A null body makes has() throw. The catch below turns that into a failure call,
                // after dismissing the dialog again.
                JsonObject responseObj = response.body();
                if (!responseObj.has("status")) {
                    apiCallback.failure(context, response);
                    return;
                }
                // The comparison ignores case, so "Success" counts. Any other value, for example
                // "error", falls through to a failure with the response.
                if ("success".equalsIgnoreCase(responseObj.get("status").getAsString())) {
                    apiCallback.success(context, null);
                    return;
                }
                apiCallback.failure(context, response);
            } catch (Exception e) {
                Utils.dismiss(dialog);
                apiCallback.failure(context, e);
            }
        });
    }

    /**
     * Shared pipeline for every login-style request. The steps run in order: network check,
     * dialog, synchronous execute on the pool, token storage, account fetch, then starting the
     * services and notifying the caller.
     */
    private static void call(final BaseActivity context, final Call<JsonObject> call, final ApiCallback<Account> apiCallback) {
        if (!Utils.isNetworkAvailable(context, true)) {
            apiCallback.failure(context, BaseService.NO_INTERNET);
            return;
        }
        final ProgressDialog progressDialog = context.showProgressDialog();
        BaseService.poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<JsonObject> response = call.execute();
                    // A non-2xx status and an empty body are both reported as failures with the
                    // raw response.
                    if (!response.isSuccessful() || response.body() == null) {
                        Utils.dismiss(progressDialog);
                        apiCallback.failure(context, response);
                        return;
                    }
                    JsonObject responseObject = response.body();
                    // Both fields are required. If either is missing, failure carries no details
                    // and no token is stored.
                    if (!responseObject.has("jwt") || !responseObject.has("id")) {
                        Utils.dismiss(progressDialog);
                        apiCallback.failure(context);
                        return;
                    }
                    // Saved with a "JWT " prefix, so a jwt of "abc" is stored as "JWT abc".
                    // getServiceWithToken sends this value unchanged as the Authorization header.
                    AppSettings.setAuthToken("JWT " + responseObject.get("jwt").getAsString());
                    String accountID = responseObject.get("id").getAsString();
                    // This callback's complete() forwards to apiCallback.complete(context), in
                    // addition to the explicit complete() called after success.
                    Services.getAccountService().fetch(context, accountID, false, new ApiCallback<Account>() {
                        @Override
                        public void complete() {
                            super.complete();
                            apiCallback.complete(context);
                        }

                        @Override
                        public void success(Account account) {
                            // When the account comes back null, only the dialog is closed and
                            // failure is reported. The token saved above stays in place, but no
                            // account id is stored, so isLoggedIn keeps returning false.
                            if (account != null) {
                                AppSettings.setAccountId(account.getId());
                                // From Android O onward, a service started while the app may be in
                                // the background must use startForegroundService. Older releases
                                // use startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(new Intent(context, SynchronizationService.class));
                                    context.startForegroundService(new Intent(context, AuthSynchronizationService.class));
                                } else {
                                    context.startService(new Intent(context, SynchronizationService.class));
                                    context.startService(new Intent(context, AuthSynchronizationService.class));
                                }

                                // The order is: close the dialog, refresh the home screen, notify
                                // the caller, then fetch drafts with an empty callback whose
                                // result nobody waits for.
                                Utils.dismiss(progressDialog);
                                EventBus.getDefault().post(new RefreshHomeScreenEvent());
                                apiCallback.success(account);
                                apiCallback.complete();
                                Services.getAccordionService().fetchDrafts(context, new ApiCallback<>());
                            } else {
                                Utils.dismiss(progressDialog);
                                apiCallback.failure(context);
                            }
                        }

                        @Override
                        public void failure(Throwable throwable) {
                            // The dialog is closed before the error is forwarded, which matches
                            // the other failure branches.
                            super.failure(throwable);
                            Utils.dismiss(progressDialog);
                            apiCallback.failure(context, throwable);
                        }
                    });
                } catch (IOException e) {
                    // IOExceptions from execute() are logged and then reported with the exception
                    // itself.
                    Utils.dismiss(progressDialog);
                    Utils.logException(e);
                    apiCallback.failure(context, e);
                }
            }
        });

    }


    /**
     * Builds a new OkHttpClient and Retrofit instance on every call, with 120-second read and
     * connect timeouts. The base URL comes from the system property feltcards.auth.url, with a
     * default if it is unset. No Authorization header is sent, so this client serves the login,
     * register and forgot-password requests.
     */
    private static IFeltAuthAPI getService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        // The header is added only when a device id is known.
                        if (Utils.isNotEmpty(deviceServerId)) {
                            builder.header("Device-Id", deviceServerId);
                        }
                        // User-Agent is set on every request from the UserAgent singleton and
                        // replaces any existing value.
                        builder.header("User-Agent", UserAgent.getInstance().toString());
                        return chain.proceed(builder.build());
                    }
                });
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("feltcards.auth.url", "https://login.greeting.example"))
                .client(builder.build())
                .build();
        return retrofit.create(IFeltAuthAPI.class);
    }

    /**
     * Same client setup as getService, plus an Authorization header. The token is read from
     * AppSettings on each request rather than when the client is built.
     */
    private static IFeltAuthAPI getServiceWithToken() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        String auth = AppSettings.getAuthToken();
                        if (Utils.isNotEmpty(auth)) {
                            builder.header("Authorization", auth);
                        }
                        if (Utils.isNotEmpty(deviceServerId)) {
                            builder.header("Device-Id", deviceServerId);
                        }
                        builder.header("User-Agent", UserAgent.getInstance().toString());
                        return chain.proceed(builder.build());
                    }
                });
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("feltcards.auth.url", "https://login.greeting.example"))
                .client(builder.build())
                .build();
        return retrofit.create(IFeltAuthAPI.class);
    }

    /**
     * The analytics event is logged first, then credentials and the advertisement setting are
     * cleared. The refresh event is posted after AppSettings no longer holds an account id.
     * Finally the crash-report user id is reset and the local Contact and Account tables are
     * emptied.
     */
    public static void logout() {
        Amplitude.getInstance().logEvent("User Logout");
        AppSettings.removeAccountId();
        AppSettings.removeAuthToken();
        AppSettings.removeAdvertisement();
        EventBus.getDefault().post(new RefreshHomeScreenEvent());
        Crashlytics.setUserIdentifier("");
        Contact.deleteAll(Contact.class);
        Account.deleteAll(Account.class);
    }

    /**
     * Only the stored account id decides the result. A saved token without an id still counts as
     * logged out.
     */
    public static boolean isLoggedIn() {
        return AppSettings.getAccountId() != null;
    }

    /**
     * Observable.just("") is used only to run the blocking request on Schedulers.io. Both results
     * are sent to Timber.d and nothing is returned to the caller. A non-2xx status, a null body or
     * a missing jwt triggers logout. An exception thrown by execute() goes to the error consumer
     * and does not log out.
     */
    public static void verify() {
        Observable.just("")
                .map(s -> {
                    Call<JsonObject> task = getServiceWithToken().verify();
                    Response<JsonObject> response = task.execute();
                    if (response.isSuccessful()) {
                        JsonObject obj = response.body();
                        if (obj != null && obj.has("jwt")) {
                            // The refreshed token replaces the old one in the same "JWT " format
                            // that call() uses.
                            AppSettings.setAuthToken("JWT " + obj.get("jwt").getAsString());
                        }else {
                            logout();
                        }
                    }else{
                        logout();
                    }
                    return "";
                })
                .subscribeOn(Schedulers.io())
                .subscribe(Timber::d, Timber::d);
    }
}
