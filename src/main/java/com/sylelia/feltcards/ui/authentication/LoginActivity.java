/*
 * Hosts the sign-in screens in one frame, starting with LoginFragment and switching to the sign-in
 * or sign-up fragment when that fragment calls showSignIn or showSignUp. A custom back button pops
 * the fragment back stack and hides itself when few fragments remain. Enter and exit use the
 * "nothing" animation.
 */
package com.sylelia.feltcards.ui.authentication;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.activity.CloseableActivity;
import com.sylelia.feltcards.util.AndroidBug5497Workaround;

import java.util.List;

public class LoginActivity extends CloseableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        AndroidBug5497Workaround.assistActivity(this);
    }

    private void init() {
        // An empty frame means a fresh start, so the root fragment is added without a back-stack
        // entry; after recreation the existing fragment is kept, and the back button is shown only
        // if there are entries to pop.
        if (getSupportFragmentManager().findFragmentById(R.id.login_frame_layout) == null) {
            showFragment(new LoginFragment(), false);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btn_back).setOnClickListener(view -> {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // The count is taken before the pop, so the button hides when this pop leaves the
            // first screen showing.
            if (fragments == null || fragments.size() <= 2) {
                findViewById(R.id.btn_back).setVisibility(View.GONE);
            }
            getSupportFragmentManager().popBackStack();
        });
    }

    public void showSignIn() {
        showFragment(new SigninFragment(), true);
    }

    public void showSignUp() {
        showFragment(new SignUpFragment(), true);
    }

    private void showFragment(Fragment fragment, boolean addToStack) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Any fragment already present means the new one is not the first screen, so going back is
        // possible.
        if (fragments != null && fragments.size() >= 1) {
            findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only stacked fragments get slide animations and a back-stack entry, so the root screen
        // appears without animation and cannot be popped.
        if (addToStack) {
            transaction.addToBackStack(null);
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        transaction.replace(R.id.login_frame_layout, fragment);
        // Allows the commit even after the activity state is saved instead of throwing, at the
        // cost of possibly losing this change on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void startAnimation() {
        // Both hooks pass the "nothing" animation for the two transition slots.
        animation(R.anim.nothing, R.anim.nothing);
    }

    @Override
    protected void endAnimation() {
        animation(R.anim.nothing, R.anim.nothing);
    }
}
