package com.sylelia.feltcards.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.MainMenu;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base for the screens that carry the side menu drawer. The menu is built in onPostCreate, after
 * the subclass has set its content view, whether it does so before super.onCreate (MainActivity)
 * or after it (HomeActivity). The subclass's @Subscribe methods are registered on EventBus for the
 * life of the screen, so events posted while another screen is on top still reach it.
 */
public abstract class BaseMenuActivity extends BaseActivity {

    private MainMenu mainMenu;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A layout without the drawer gets no menu.
        if (mainMenu == null && findViewById(R.id.drawerLayout) != null) {
            mainMenu = new MainMenu(this);
        }
        // EventBus throws when a class without @Subscribe methods registers.
        if (hasSubscribers() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainMenu != null) {
            mainMenu.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * False once the activity is finishing or destroyed, when Glide and dialogs must not use it.
     */
    public boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    private boolean hasSubscribers() {
        for (Class<?> c = getClass(); c != BaseMenuActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
