/*
 * Collects the device manufacturer, model and SDK level plus the app's version code and name, and
 * renders them as semicolon-separated key:value pairs. getInstance builds one instance from the
 * application context on its first call and returns that same object afterwards, so
 * MainApplication must already hold a context.
 */
package com.sylelia.feltcards.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.sylelia.feltcards.MainApplication;

public class UserAgent {
    private static UserAgent userAgent;
    public String manufacturer;
    public String model;
    public int osVersion;
    public int appVersionCode;
    public String appVersion;

    /**
     * If the package lookup throws, every field keeps its default (null strings, zero ints),
     * because the Build values are assigned only after that lookup succeeds.
     */
    public UserAgent(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            osVersion = Build.VERSION.SDK_INT;
            appVersionCode = pInfo.versionCode;
            appVersion = pInfo.versionName;
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        // The output looks like
        // manufacturer:M;model:X;osVersion:33;appCodeVersion:12;appVersion:1.0, with the version
        // code written under the key appCodeVersion.
        StringBuilder sb = new StringBuilder();
        sb.append("manufacturer");
        sb.append(":");
        sb.append(manufacturer);
        sb.append(";");
        sb.append("model");
        sb.append(":");
        sb.append(model);
        sb.append(";");
        sb.append("osVersion");
        sb.append(":");
        sb.append(osVersion);
        sb.append(";");
        sb.append("appCodeVersion");
        sb.append(":");
        sb.append(appVersionCode);
        sb.append(";");
        sb.append("appVersion");
        sb.append(":");
        sb.append(appVersion);
        return sb.toString();
    }

    public static UserAgent getInstance() {
        if (userAgent == null) {
            userAgent = new UserAgent(MainApplication.getContext());
        }
        return userAgent;
    }
}
