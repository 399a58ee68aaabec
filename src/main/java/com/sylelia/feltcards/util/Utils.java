/*
 * Static helpers used across the app: platform-level checks, connectivity and Play Services
 * probes, null-tolerant parsing and blank checks, string joining, permission tests, service
 * starting, dialog dismissal and exception reporting. Several helpers take their context or screen
 * size from MainApplication instead of a parameter, so that application must be initialised first.
 * Most error paths swallow the exception and return null, false or a default value. logException
 * sends errors to Timber and, when one exists, to the analytics tracker.
 */
package com.sylelia.feltcards.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

import timber.log.Timber;

public class Utils {

	/**
	 * Returns true if the device supports gingerbread(api 9) and higher.
	 */
	public static boolean hasGingerbread() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Returns true if the device supports honeycomb(api 11) and higher.
	 */
	public static boolean hasHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Returns true if the device supports honeycomb mr1(api 12) and higher.
	 */
	public static boolean hasHoneycombMR1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Returns true if the device supports honeycomb mr2(api 13) and higher.
	 */
	public static boolean hasHoneycombMR2() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * Returns true if the device supports ice cream sandwich(api 14) and higher.
	 */
	public static boolean hasICS() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Like the documented checks above, each hasXxx compares SDK_INT with a platform constant, so
	 * it is true on that level and on every later one.
	 */
	public static boolean hasJellybean() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellybeanMR1() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean hasJellybeanMR2() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean hasKitKat() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasLollipop() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasMarshmallow() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
	}

	public static boolean hasNougat() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Silent check: it shows no toast and no dialog when offline.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		return isNetworkAvailable(context, false);
	}

	public static boolean isNetworkAvailable(final Context context, final boolean showError) {
		return isNetworkAvailable(context, showError, false);
	}

	/**
	 * A null context returns false before any service lookup. When offline, showError sends the
	 * message through BaseActivity.showError if the context is a BaseActivity, and through a short
	 * Toast otherwise. showDialog only has an effect for a BaseActivity context. Both flags can
	 * fire together.
	 */
	public static boolean isNetworkAvailable(final Context context, final boolean showError, final boolean showDialog) {
		if (context == null) {
			return false;
		}

		final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// A null NetworkInfo (no default network) counts as offline, and so does a network
			// that exists but is not connected.
			final NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			} else {
				if (showError) {
					if (context instanceof BaseActivity) {
						((BaseActivity) context).showError(R.string.no_network_available);
					} else {
						Toast.makeText(context, R.string.no_network_available, Toast.LENGTH_SHORT).show();
					}
				}
				if (showDialog && context instanceof BaseActivity) {
					AppDialogs.showNoInternet((BaseActivity) context);
				}
				return false;
			}
		} catch (final Exception exception) {
			// Any failure during the lookup, such as a null ConnectivityManager, is logged and
			// reported as offline.
			Log.e(Utils.class.getSimpleName(), exception.getMessage());
			return false;
		}
	}

	/**
	 * This negates the silent check, so a null context gives true here.
	 */
	public static boolean isNetworkNotAvailable(Context context) {
		return !isNetworkAvailable(context);
	}

	/**
	 * Checks the availability of Google Play Services
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		// Only ConnectionResult.SUCCESS counts; any other status, such as an update being
		// required, gives false.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Logs a Base64 SHA digest of each signing certificate at debug level, tagged with the package
	 * name. A missing package or digest algorithm is ignored without output.
	 */
	public static void printHashKey(Context context) {
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// A new digest for each signature keeps one certificate's hash from mixing into
				// the next.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Flag 0 is Base64.DEFAULT, so each logged hash ends with a newline.
				String keyHash = Base64.encodeToString(md.digest(), 0);
				Log.d(packageName, "keyHash: " + keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input returns false before the pattern runs. Nothing is trimmed, so an
		// address with surrounding spaces does not fully match.
		return !android.text.TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Returns null instead of throwing when input is null or not a valid long, and prints the
	 * stack trace. Unlike parseInt, it does not skip blank input first.
	 */
	public static Long parseLong(String input) {
		try {
			return Long.parseLong(input);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Falls back to defaultValue for blank, non-numeric or out-of-range input: ("12", 5) gives 12
	 * and ("x", 5) gives 5.
	 */
	public static int parseInt(String input, int defaultValue) {
		Integer parsedInt = parseInt(input);
		return parsedInt != null ? parsedInt : defaultValue;
	}

	public static Integer parseInt(String input) {
		// Blank input returns null without an exception. Other text is parsed untrimmed, so " 7"
		// fails inside and also yields null.
		if (isNotEmpty(input)) {
			try {
				return Integer.parseInt(input);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Rounds a value and converts it to string.
	 * 
	 * @param value The value to be rounded.
	 * @param precision The precision.
	 * @return A string of the value with the desired precision.
	 */
	public static String roundFloat(float value, int precision) {
		// Locale.US keeps '.' as the decimal point on every device, so roundFloat(3.14159f, 2)
		// gives "3.14".
		return String.format(Locale.US, "%." + precision + "f", value);
	}

	public static boolean isEmpty(final String value) {
		// trim() makes whitespace-only strings count as empty.
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotEmpty(final String value) {
		return !isEmpty(value);
	}

	/**
	 * True only if every argument is blank; one non-blank value makes it false. With no arguments
	 * it is true.
	 */
	public static boolean isEmpty(final String... value) {
		for (String val : value) {
			if (isNotEmpty(val)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only if every argument is non-blank, so ("a", " ") gives false. With no arguments it is
	 * also true, the same as the varargs isEmpty.
	 */
	public static boolean isNotEmpty(final String... value) {
		for (String val : value) {
			if (isEmpty(val)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmpty(final Collection items) {
		// A null collection is treated as empty.
		return items == null || items.isEmpty();
	}

	public static boolean isNotEmpty(final Collection items) {
		return !isEmpty(items);
	}

	public static boolean drawableExists(int id) {
		// Passes "drawable", which getIdentifier uses as the default type.
		return resourceExists(id, "drawable");
	}

	private static boolean resourceExists(int id, String type) {
		Context ctx = MainApplication.getContext();
		Resources res = ctx.getResources();
		// getResourceName throws Resources.NotFoundException for an id the app does not define, so
		// only known ids get past this line.
		String resName = res.getResourceName(id);

		int checkID = res.getIdentifier(resName, type, ctx.getPackageName());
		// getIdentifier returns 0 when the full name does not resolve.
		return checkID != 0;
	}

	public static void startService(final Context context, final Class<?> service) {
		// Sends the start intent only when no running service of that class is listed, so repeated
		// calls do not restart it.
		if (!isServiceRunning(context, service)) {
			context.startService(new Intent(context, service));
		}
	}

	public static boolean isServiceRunning(final Context context, final Class<?> service) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests the whole list. Each entry is matched by the fully qualified
		// class name of its component.
		for (final ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs through Timber, then, if MainApplication has a default tracker, sends an analytics
	 * event whose label holds the full stack trace and the device info. Any failure while
	 * reporting is logged and swallowed, so callers such as dismiss can call it from their own
	 * catch blocks.
	 */
	public static void logException(Throwable ex) {
		try {
			Timber.e(ex);
			Tracker tracker = MainApplication.getDefaultTracker();
			if (tracker != null) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Error V2.2.65")
						.setAction("Exception")
						.setLabel(ExceptionUtils.getStackTrace(ex) + "\n" + getDeviceInfo())
						.build());
			}
		} catch (Exception e) {
			Timber.e(e);
		}
	}

	public static boolean isTablet() {
		// Reads a boolean resource, so the result depends on which resource qualifiers the device
		// matches.
		return MainApplication.getContext().getResources().getBoolean(R.bool.isTab);
    }

	/**
	 * Blank input gives null, not an empty array. The separator is a regular expression:
	 * split("a.b", ".") yields an empty array, and trailing empty parts are dropped.
	 */
	public static String[] split(String str, String separatorChar) {
		if (isEmpty(str)) {
			return null;
		}
		return str.split(separatorChar);
	}

	public static int getHeight() {
		int height = MainApplication.screenHeight;
		// Heights above 1080 are scaled to 70% and truncated, so 1920 gives 1344; 1080 or less is
		// returned unchanged.
		return height > 1080 ? (int) (height * 0.7) : height;
	}

	public static int getWidth() {
		int width = MainApplication.screenWidth;
		// Widths above 1810 become 80%, so 2560 gives 2048; 1810 or less is returned unchanged.
		return width > 1810 ? (int) (width * 0.8) : width;
	}

	public static void dismiss(ProgressDialog progressDialog) {
		try {
			if (progressDialog != null) {
				// Skips dismissal when the dialog's context is a BaseActivity that is already
				// destroyed. Any other context is dismissed directly, and exceptions go to
				// logException instead of the caller.
				if (progressDialog.getContext() instanceof BaseActivity) {
					if (!((BaseActivity) progressDialog.getContext()).isDestroyed()) {
						progressDialog.dismiss();
					}
				} else {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	public static Spanned fromHtml(String str) {
		// From Nougat on, paragraphs are separated by a single line break instead of the legacy
		// blank line; older levels use the one-argument call.
		return hasNougat() ? Html.fromHtml(str, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH) : Html.fromHtml(str);
	}

	public static String join(Collection<? extends Object> collection, String separator) {
		StringBuilder stringBuilder = new StringBuilder(1024);
		// Null or empty input returns "".
		if (isEmpty(collection)) {
			return stringBuilder.toString();
		}
		for (Object item : collection) {
			// A separator is added only once the builder holds text, so an empty first item adds
			// no separator: ["", "a"] with "," gives "a".
			if (stringBuilder.length() != 0) {
				stringBuilder.append(separator);
			}
			stringBuilder.append(item.toString());
		}
		return stringBuilder.toString();
	}

	public static List<Long> ids(Collection<? extends BaseModel> baseModels) {
		// baseModels must be non-null, because its size is read before the loop. Ids keep the
		// iteration order.
		List<Long> ids = new ArrayList<>(baseModels.size());
		for (BaseModel model : baseModels) {
			ids.add(model.getId());
		}
		return ids;
	}

	public static String concat(List<? extends Object> items, String separator) {
		// Unlike join, this returns null for a null list or separator, while an empty list still
		// gives "".
		if (items == null || separator == null) {
			return null;
		}
		StringBuilder text = new StringBuilder(1024);
		for (Object item : items) {
			if (text.length() > 0) {
				text.append(separator);
			}
			text.append(item.toString());
		}
		return text.toString();
	}

	public static String getDeviceInfo() {
		// Produces text such as "Android <release>; Model: <manufacturer> <model>".
		return String.format("Android %s; Model: %s %s", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
	}

	public static boolean hasPermission(String permission) {
		// SYSTEM_ALERT_WINDOW is checked through Settings.canDrawOverlays. Every other permission
		// is checked with ContextCompat against the application context.
		if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
			// Overlay permission is granted implicitly before Marshmallow
			return !hasMarshmallow() || Settings.canDrawOverlays(MainApplication.getContext());
		}
		return ContextCompat.checkSelfPermission(MainApplication.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermission(String... permissions) {
		// True only when each listed permission is granted. The loop stops at the first missing
		// one, and an empty list gives true.
		for (String permission : permissions) {
			if (!hasPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	public static boolean permissionDenied(String permission) {
		// A single String argument binds here rather than to the varargs overload.
		return !hasPermission(permission);
	}

	public static boolean permissionDenied(String... permissions) {
		// True when at least one listed permission is missing; with no arguments it is false.
		return !hasPermission(permissions);
	}
}
