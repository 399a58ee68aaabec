/*
 * Keeps a process-wide count of active activities that paired start and stop calls raise and
 * lower. The activity argument is unused.
 */
package com.sylelia.feltcards.util;

import com.sylelia.feltcards.ui.activity.BaseActivity;

public class ActivitiesTracker {

    private static int sActiveActivities = 0;

    public static void activityStarted(BaseActivity activity) {
            sActiveActivities++;
    }

    public static void activityStopped(BaseActivity activity) {
        sActiveActivities--;

    }

}
