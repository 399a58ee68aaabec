/*
 * Shared base for the app's screens. It pins the font scale, plays slide-up and slide-down
 * transitions on open and finish, records the resumed screen in currentActivity and reports a
 * screen view to the analytics tracker. It keeps one pending activity-result listener and one
 * pending PermissionsRequest, and routes system results to them by request code. It also offers
 * helpers for toasts, snackbars, dialogs, progress dialogs, login gating and returning to home.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.ui.IBaseActivity;
import com.sylelia.feltcards.ui.authentication.LoginActivity;
import com.sylelia.feltcards.ui.common.PermissionsRequest;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.util.ActivitiesTracker;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseActivity extends AppCompatActivity implements IBaseActivity {

    /**
     * Request code for the app settings screen; its result goes to the pending PermissionsRequest,
     * not to onActivityResultListener.
     */
    private static final int SETTINGS_REQUEST_CODE = 2268;

    /**
     * Tags the system permission prompt so onRequestPermissionsResult can tell it from requests
     * made elsewhere.
     */
    private static final int PERMISSION_REQUEST_CODE = 2658;

    /**
     * Only the latest request is kept; a new requestPermissions call replaces it, and the replaced
     * request gets no further callResult from here.
     */
    private PermissionsRequest permissionsRequest;

    /**
     * Created in onCreate and cleared on every onStop, so subscriptions added to it end when the
     * screen stops; clear leaves it usable for later additions.
     */
    protected CompositeDisposable disposables;

    protected AppEventsLogger logger;

    /**
     * Single slot shared by both startActivityForResult with a listener and
     * setOnActivityResultListener; each call overwrites it, and it is not reset after a result, so
     * it also receives later results with other request codes.
     */
    private PreferenceManager.OnActivityResultListener onActivityResultListener;

    //Toast for keeping track of previous toast, to make sure to cancel it when calling new one
    private Toast toast = null;

    public final static String MAKE_HOME_FRONT = "MAKE_HOME_FRONT";

    /**
     * The resumed BaseActivity, set in onResume and reset in onPause, so it is null between a
     * pause and the next resume.
     */
    public static BaseActivity currentActivity;

    public static boolean WRITE_VIEW_LOADED = false;

    private static final int LOGIN_REQUEST_CODE = 2379;

    private static final int SAVE_CREDENTIAL_REQUEST_CODE = 2380;

    /**
     * Set only after super.onDestroy returns; isDestroyed reports this flag.
     */
    private boolean mDestroyed;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font scale is pinned before any layout is inflated, and startAnimation runs here so
        // the opening transition applies to this launch.
        adjustFontScale();
        startAnimation();

        // MainActivity skips the network availability check that every other screen runs on
        // create.
        if (!(this instanceof MainActivity))
            Utils.isNetworkAvailable(this, true, false);
        disposables = new CompositeDisposable();
        logger = AppEventsLogger.newLogger(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings return ends a permission flow; every other request code goes to the
        // listener, whose boolean return value is ignored here.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (permissionsRequest != null)
                permissionsRequest.callResult();
        } else {
            if (onActivityResultListener != null)
                onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screens are reported to analytics by their class simple name; a null tracker skips
        // reporting.
        currentActivity = this;
        Tracker defaultTracker = MainApplication.getDefaultTracker();
        if (defaultTracker != null) {
            defaultTracker.setScreenName(this.getClass().getSimpleName());
            defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    protected void onPause() {
        currentActivity = null;
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivitiesTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivitiesTracker.activityStopped(this);
        this.disposables.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring back the system font scale, so it is pinned again.
        adjustFontScale();
    }

    @Override
    public void setOnActivityResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
        startActivityForResult(intent, requestCode);
    }

    public void showToast(String message) {
        showToast(message, false);
    }

    public void showToast(String message, boolean longToast) {

        // Cancelling the previous toast makes a new message replace it right away instead of
        // queuing behind it.
        if (toast != null) toast.cancel();

        toast = Toast.makeText(this, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();

    }

    protected void showToast(int messageCode) {
        showToast(messageCode, false);
    }

    protected void showToast(int messageCode, boolean longToast) {

        if (toast != null) toast.cancel();

        toast = Toast.makeText(this, messageCode, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();

    }

    protected void log(String message) {
        log("ABCD", message);
    }

    protected void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void hideKeyboard() {
        hideKeyboard(getCurrentFocus());
    }

    /**
     * With no focused view there is no window token to use, so nothing happens.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns this class's own flag, set in onDestroy.
     */
    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    public boolean checkPermission(String permission) {
        return Utils.hasPermission(permission);
    }

    /**
     * Marks each declined permission as asked before prompting, so a later requestPermissions call
     * for them takes the isPermissionAsked branch; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (permissionsRequest == null)
            return;

        for (String permission : permissionsRequest.getDeclinedPermissions()) {
            AppSettings.setPermissionAsked(permission);
        }

        ActivityCompat.requestPermissions(this,
                permissionsRequest.getDeclinedPermissions().toArray(new String[permissionsRequest.getDeclinedPermissions().size()]),
                PERMISSION_REQUEST_CODE);
    }

    /**
     * Picks one of three paths: ask the system again when a rationale should be shown; when
     * already asked, explain and offer Settings, or go to Settings or report back directly;
     * otherwise ask for the first time. Once the user answers, each path ends in
     * permissionsRequest.callResult, from the dialog buttons or cancel, the settings return, or
     * the permission result.
     */
    public void requestPermissions(@NonNull final PermissionsRequest permissionsRequest) {
        this.permissionsRequest = permissionsRequest;
        DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionsRequest.callResult();
            }
        };

        if (permissionsRequest.shouldShowRequestPermissionRationale()) {
            requestPermissions();
        } else {
            if (permissionsRequest.isPermissionAsked()) {
                if (Utils.isNotEmpty(permissionsRequest.getMessage())) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permissions_required)
                            .setMessage(permissionsRequest.getMessage())
                            .setPositiveButton(R.string.settings, (dialog, which) -> startSettingsActivity())
                            .setNegativeButton(R.string.cancel, (dialog, which) -> permissionsRequest.callResult())
                            .setOnCancelListener(onCancelDialog)
                            .show();
                } else {
                    // Without a message, only a user-started request opens settings directly;
                    // otherwise the result is reported at once.
                    if (permissionsRequest.isUserInteraction()) {
                        startSettingsActivity();
                    } else {
                        permissionsRequest.callResult();
                    }
                }
            } else {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (permissionsRequest != null)
                permissionsRequest.callResult();
        } else {
            // Other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startSettingsActivity() {
        // Opens this app's details page in system settings; the two-argument
        // startActivityForResult leaves onActivityResultListener untouched.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    public void showError(int stringCode) {
        showError(getString(stringCode));
    }

    public void showError(Throwable e) {
        // A null throwable shows nothing, while a throwable with a null message still reaches the
        // snackbar.
        if (e != null)
            showError(e.getMessage());
    }

    public void showMessage(String message) {
        showError(message, Snackbar.LENGTH_INDEFINITE);
    }

    public void showError(String message) {
        showError(message, Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * showMessage and every showError variant end here; the snackbar sits on the content view and,
     * with LENGTH_INDEFINITE, stays until Close is tapped.
     */
    public void showError(final String message, final int duration) {
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration);
        snackbar.setAction("Close", view -> snackbar.dismiss());
        snackbar.show();
    }

    public void showErrorDialog(String message) {
        AppDialogs.showError(this, message);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition applies to the finish just started, so it must follow
        // super.finish.
        endAnimation();
    }

    protected void startAnimation() {
        animation(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    protected void endAnimation() {
        animation(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    protected final void animation(Integer enterAnim, Integer exitAnim) {
        // A null id on either side skips the override and keeps the default transition.
        if (enterAnim != null && exitAnim != null)
            overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * With a logged-in user the callback runs at once with true; otherwise the login screen opens
     * and the callback runs only on RESULT_OK, so a cancelled login never calls it. The login
     * listener replaces any pending onActivityResultListener.
     */
    public void doAfterLogin(final Callback callback) {
        if (AuthService.isLoggedIn())
            callback.call(true);
        else
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE, (requestCode, resultCode, data) -> {
                if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK)
                    callback.call(true);
                return false;
            });
    }

    public ProgressDialog showProgressDialog() {
        return showProgressDialog("One moment...");
    }

    public ProgressDialog showProgressDialog(String message) {
        // Returns null for a finishing or destroyed screen, so callers must check before
        // dismissing.
        if (isFinishingOrDestroyed())
            return null;
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.TransparentDialog);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.setMessage(message);
        // Not cancelable and keeping the screen on, it stays until the caller dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Resolves a color resource id to its ARGB value.
     */
    public int getColorRes(int color) {
        return ContextCompat.getColor(this, color);
    }

    public void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Finishes as OK once a credential save is over. A save that needs the user's consent shows
     * the save prompt first, and finishes when the prompt is answered, whatever the answer.
     */
    public void finishOkAfterCredentialSave(Exception saveError) {
        if (saveError instanceof ResolvableApiException) {
            // The listener returns true and finishes only for the save prompt's request code.
            setOnActivityResultListener((requestCode, resultCode, data) -> {
                if (requestCode == SAVE_CREDENTIAL_REQUEST_CODE) finishOk();
                return true;
            });
            try {
                ((ResolvableApiException) saveError).startResolutionForResult(this, SAVE_CREDENTIAL_REQUEST_CODE);
                return;
            } catch (IntentSender.SendIntentException e) {
                // If the prompt cannot start, the error is logged and the code falls through to
                // finish as OK.
                Utils.logException(e);
            }
        }
        // runOnUiThread lets this be called from a background thread, such as a save callback.
        runOnUiThread(this::finishOk);
    }

    public void showConfirmationDeleteFrame(Callback callback) {
        showConfirmation(null, getString(R.string.sure_to_delete_frame), callback);
    }

    public void showConfirmation(String message, Callback callback) {
        showConfirmation(null, message, callback);
    }

    public void showConfirmation(String title, String message, Callback callback) {
        AppDialogs.showConfirmation(this, title, message, callback);
    }

    public void startHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and closes the activities
        // above it rather than stacking a new one.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        this.finish();
        this.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    protected boolean isLoggedIn() {
        return AuthService.isLoggedIn();
    }

    protected void adjustFontScale() {
        Configuration configuration = getResources().getConfiguration();
        // The user's system font size is overridden with 1.0.
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity becomes plain density, so sp equals dp: at density 2.0 a 14sp text is 28
        // px whatever the system font setting.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
