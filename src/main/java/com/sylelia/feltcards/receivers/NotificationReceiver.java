/*
 * Shows the action of any broadcast it receives as a short toast. The three action constants are
 * defined here, but onReceive treats every action the same way.
 */
package com.sylelia.feltcards.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String MUTE_ACTION = "com.sylelia.feltcards.actions.MUTE";
    public static final String SNOOZE_ACTION = "com.sylelia.feltcards.actions.SNOOZE";
    public static final String CREATE_CARD_ACTION = "com.sylelia.feltcards.actions.CREATE_CARD";

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();
    }
}
