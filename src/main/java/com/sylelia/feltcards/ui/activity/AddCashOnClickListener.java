/*
 * Forwards every click it receives to the activity's onButtonsClick, passing the six buttons
 * captured at construction plus the clicked view, so one listener instance can serve a whole group
 * of buttons while the activity decides what each click means.
 */
package com.sylelia.feltcards.ui.activity;

import android.view.View;
import android.widget.Button;

public final class AddCashOnClickListener implements View.OnClickListener {

    private final AddCashActivity activity;
    private final Button button1;
    private final Button button2;
    private final Button button3;
    private final Button button4;
    private final Button button5;
    private final Button button6;

    public AddCashOnClickListener(AddCashActivity activity, Button button1, Button button2, Button button3, Button button4, Button button5, Button button6) {
        this.activity = activity;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
    }

    @Override
    public final void onClick(View v) {
        activity.onButtonsClick(button1, button2, button3, button4, button5, button6, v);
    }

}
