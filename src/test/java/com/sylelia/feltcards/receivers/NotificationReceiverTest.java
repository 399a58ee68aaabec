/*
 * Sends each NotificationReceiver action as a broadcast limited to the app's package, drains the
 * main looper so the receiver runs, and expects a toast whose text is the action string itself.
 */
package com.sylelia.feltcards.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void eachActionIsReceivedAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{NotificationReceiver.MUTE_ACTION, NotificationReceiver.SNOOZE_ACTION, NotificationReceiver.CREATE_CARD_ACTION}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Broadcasts are delivered through the main looper, so the toast is only there after
            // the looper has been idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, ShadowToast.getTextOfLatestToast());
        }
    }
}
