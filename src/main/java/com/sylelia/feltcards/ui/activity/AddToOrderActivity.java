/*
 * Hosts a step-by-step add-to-order flow in a single container, one fragment at a time. init picks
 * the first step from the intent extras and shows it without a back stack entry; later steps come
 * from showSendOrder, showZipCode and showAddToOrder, which push onto the back stack with slide
 * animations. The on-screen back button and the system back key share handleBack, which pops a
 * step while more than one entry is stacked and otherwise hides the button and falls back to the
 * default back handling.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.fragment.AddToOrderCompleteFragment;
import com.sylelia.feltcards.ui.fragment.SelectDestinationFragment;
import com.sylelia.feltcards.ui.fragment.SelectZipCodeFragment;
import com.sylelia.feltcards.ui.fragment.SendOrderFragment;

public class AddToOrderActivity extends CloseableActivity {

    /**
     * Intent extra keys read by init to choose the first step; only the presence of CONTACT_IDS is
     * checked.
     */
    public static final String CONTACT_IDS = "CONTACT_IDS";
    public static final String SHIPPING = "SHIPPING";
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_order);
        init();
    }

    private void init() {
        backButton = findViewById(R.id.btn_back_add_to_order);
        // Hidden by default and shown again by showFragment, or at once when a restored fragment
        // already fills the container.
        backButton.setVisibility(View.GONE);
        // CONTACT_IDS takes precedence over SHIPPING, and SHIPPING counts only when true. The
        // first fragment is never put on the back stack. A screen recreated after a rotation keeps
        // the step it restored.
        if(getSupportFragmentManager().findFragmentById(R.id.fl_add_to_order) != null)
            backButton.setVisibility(View.VISIBLE);
        else if(getIntent().hasExtra(CONTACT_IDS))
            showFragment(new SendOrderFragment(), false);
        else if(getIntent().hasExtra(SHIPPING) && getIntent().getBooleanExtra(SHIPPING, false))
            showFragment(new AddToOrderCompleteFragment(), false);
        else
            showFragment(new SelectDestinationFragment(), false);

        backButton.setOnClickListener(view -> handleBack());
    }

    private void handleBack(){
        // The first step has no back stack entry, so with a count of 1 the press goes to the
        // default handling instead of being popped here; this method pops only from two entries
        // on.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else{
            backButton.setVisibility(View.GONE);
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void showSendOrder() {
        showFragment(new SendOrderFragment(), true);
    }

    public void showZipCode() { showFragment(new SelectZipCodeFragment(), true); }

    public void showAddToOrder() {
        showFragment(new AddToOrderCompleteFragment(), true);
    }

    /**
     * backStack false is meant for the first step: no entry and no animation, so it cannot be
     * popped. replace drops whatever fragment held the container before.
     */
    private void showFragment(Fragment fragment, boolean backStack){
        if(getSupportFragmentManager().getBackStackEntryCount() >= 0)
            backButton.setVisibility(View.VISIBLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(backStack) {
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        fragmentTransaction.replace(R.id.fl_add_to_order, fragment);
        // commitAllowingStateLoss lets a step change run even after the activity state was saved,
        // at the cost that such a change may not survive a restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * BaseActivity runs startAnimation from onCreate and endAnimation from finish, so this flow
     * slides up when opened and down when closed.
     */
    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    @Override
    protected void endAnimation() {
        animation(R.anim.nothing, R.anim.slide_out_to_bottom);
    }
}
