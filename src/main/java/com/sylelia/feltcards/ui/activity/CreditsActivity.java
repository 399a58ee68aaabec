/*
 * Lets the user pick an amount of credits to buy with a slider or plus/minus buttons, and shows
 * the discount of the tier that amount falls in. onResume loads the credit tiers from the account,
 * the app config's default, or a fresh config fetch. loadData then sorts them, sets the slider's
 * range from the lowest to the highest tier and enables the controls, which start disabled. Each
 * change goes through selectedCredits and updateValues, which prices it with getTierForCredits,
 * and Continue sends the credits and discounted price to checkout. A CreditCompletedEvent on the
 * event bus closes the screen.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.CreditCompletedEvent;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Tier;
import com.sylelia.feltcards.widgets.textview.FontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CreditsActivity extends CloseableActivity {
    /**
     * Optional int extra with a starting credit amount; when present it replaces the lowest-tier
     * default on the first load.
     */
    public static final String PRE_SELECTED_CREDITS = "PRE_SELECTED_CREDITS";
    private SeekBar creditSeekBar;
    private TextView percentageCounter;
    private TextView creditCounter;
    private View continueWithCreditButton;
    private FontTextView minPercentage, maxPercentage, minValue, maxValue;
    /**
     * Placeholders until loadData sets both from the lowest tier, unless an amount was pre-selected.
     */
    private int selectedCredits = 30;
    /**
     * Credit value of the lowest tier; slider progress is measured from this amount, so progress 0
     * stands for it.
     */
    private int minTierValue = 30; // default
    private View decrement_credit;
    private View increment_credit;

    /**
     * Credit tiers, replaced wholesale by onResume, the config fetch and the Continue handler;
     * getTierForCredits sorts it in place by credit value.
     */
    List<Tier> tiers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);

        // Registered here and unregistered in onDestroy so onMessageEvent can close this screen.
        EventBus.getDefault().register(this);

        creditSeekBar = findViewById(R.id.credit_seekbar);
        percentageCounter = findViewById(R.id.credit_percentage_counter);
        creditCounter = findViewById(R.id.credit_value_counter);
        continueWithCreditButton = findViewById(R.id.continueWithCreditButton);
        decrement_credit = findViewById(R.id.decrement_credit);
        increment_credit = findViewById(R.id.increment_credit);

        minPercentage = findViewById(R.id.min_percentage);
        maxPercentage = findViewById(R.id.max_percentage);

        minValue = findViewById(R.id.min_value);
        maxValue = findViewById(R.id.max_value);

        creditSeekBar.setProgress(0);

        creditSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int creditProgress, boolean fromUser) {
                // Progress is rounded down to a multiple of 10 before adding the base: with
                // minTierValue 30, progress 47 gives 40 + 30 = 70 credits.
                selectedCredits = (creditProgress / 10) * 10 + minTierValue;

                updateValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        continueWithCreditButton.setOnClickListener(v -> doAfterLogin((arg) -> {

            Account account = Account.getAccount();

            // Without an account the app config's default tiers are used; if reading the account's
            // tiers throws, the list keeps its earlier contents.
            if(account == null) {
                tiers = AppConfig.get().defaultCreditTier.getTiers();
            }
            else {
                try {
                    tiers = account.creditTier.getTiers();
                }
                catch (Exception e) {
                    Timber.e(e);
                }
            }

            Tier tier = getTierForCredits(selectedCredits);
            // Integer math truncates the discount: 150 credits at 10% gives 150 - 1500/100 = 135.
            int price = selectedCredits;
            price -= tier.getDiscount() * price / 100;

            Intent intent = new Intent(CreditsActivity.this, CheckoutActivity.class);

            intent.putExtra("CREDITS", selectedCredits);
            // The DISCOUNT extra carries the discounted price, not the percentage.
            intent.putExtra("DISCOUNT", price);
            intent.putExtra("CHECKOUT_TYPE", 1);
            startActivity(intent);
        }));

        decrement_credit.setOnClickListener(view -> {
            // Steps down by 10 but never below the lowest tier; when the position changes,
            // setProgress fires the listener, which recomputes selectedCredits from it.
            selectedCredits -= 10;

            if(selectedCredits < minTierValue) {
                selectedCredits = minTierValue;
            }

            creditSeekBar.setProgress(selectedCredits - minTierValue);

            updateValues();
        });

        increment_credit.setOnClickListener(view -> {
            // setProgress moves the slider to match; SeekBar itself keeps progress within 0..max.
            selectedCredits += 10;
            creditSeekBar.setProgress(selectedCredits - minTierValue);

            updateValues();
        });

        // disable by default
        creditSeekBar.setEnabled(false);
        decrement_credit.setEnabled(false);
        increment_credit.setEnabled(false);
        continueWithCreditButton.setEnabled(false);


        // Taller seek bar image on wide screens
        if(MainApplication.screenWidth > 2000) {
            View image = findViewById(R.id.ivSeekBar);

            ViewGroup.LayoutParams params = image.getLayoutParams();

            params.height = 200;
        }

        if(getIntent().hasExtra(PRE_SELECTED_CREDITS)) {
            // The slider is positioned in loadData once the lowest tier is known.
            selectedCredits = getIntent().getIntExtra(PRE_SELECTED_CREDITS, 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Tiers come from the account's credit tier, else the app config default; any
            // exception leaves an empty list, which triggers the fetch below.
            Account account = Account.getAccount();

            if(account == null) {
                tiers = AppConfig.get().defaultCreditTier.getTiers();
            }
            else {
                if(account.creditTier != null) {
                    tiers = account.creditTier.getTiers();
                }
                else{
                    tiers = AppConfig.get().defaultCreditTier.getTiers();
                }
            }

        }
        catch (Exception e) {
            tiers = new ArrayList<>();
            Timber.e(e);
        }

        if(tiers == null || tiers.size() == 0) {

            // The default config is fetched only when no tiers are known; loadData runs from
            // complete(), after the callback has set tiers or an empty list.
            Services.get(AppConfig.class).fetch(this, "default", false, new ApiCallback<AppConfig>() {

                @Override
                public void success(AppConfig config) {
                    super.success(config);

                    try {

                        if(config != null && config.defaultCreditTier != null) {
                            tiers = config.defaultCreditTier.getTiers();
                        }
                        else tiers = new ArrayList<>();
                    }
                    catch (Exception e) {
                        tiers = new ArrayList<>();
                        Timber.e(e);
                    }
                }

                @Override
                public void complete() {
                    loadData();
                }
            });
        }
        else {
            loadData();
        }



    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreditCompletedEvent event){
        // Finishes when a credit purchase completes.
        finish();
    }

    private void loadData() {
        // Sorting by credit value makes index 0 the lowest tier and the last index the highest,
        // which the labels and range below rely on.
        Collections.sort(tiers, (t0, t1) -> Integer.compare(t0.getCreditsValue(), t1.getCreditsValue()));

        if (tiers.size() > 0) {
            // The first load starts at the lowest tier unless an amount was pre-selected; later
            // loads keep the current selection.
            if (!creditSeekBar.isEnabled() && !getIntent().hasExtra(PRE_SELECTED_CREDITS)) {
                selectedCredits = tiers.get(0).getCreditsValue();
            }
            // A pre-selected amount below the lowest tier is raised to it.
            minTierValue = tiers.get(0).getCreditsValue();
            if (selectedCredits < minTierValue) {
                selectedCredits = minTierValue;
            }

            // Enable
            creditSeekBar.setEnabled(true);
            decrement_credit.setEnabled(true);
            increment_credit.setEnabled(true);
            continueWithCreditButton.setEnabled(true);


            // The labels show the discounts and credit labels of the two end tiers; the top one
            // gets a "+" because higher amounts stay in the top tier.
            minPercentage.setText(String.format(Locale.getDefault(), "%d%% Off", tiers.get(0).getDiscount()));
            maxPercentage.setText(String.format(Locale.getDefault(), "%d%% Off", tiers.get(tiers.size() - 1).getDiscount()));

            minValue.setText(tiers.get(0).getCredits());
            maxValue.setText(String.format(Locale.getDefault(), "%s+", tiers.get(tiers.size() - 1).getCredits()));

            // The seek range spans the lowest to the highest tier. Tiers at 30 and 500 give a max
            // of 470. setMax reports the slider's old position to its listener, which sets the
            // selection from it, so the selection's position is taken first.
            int selectedProgress = selectedCredits - minTierValue;
            creditSeekBar.setMax(tiers.get(tiers.size() - 1).getCreditsValue() - minTierValue);
            creditSeekBar.setProgress(selectedProgress);

            // Update checkout action value
            updateValues();
        }
    }

    public void updateValues() {
        // Tiers are not loaded yet
        if (tiers == null || tiers.isEmpty()) {
            // Returns without touching the labels while tiers are empty, since getTierForCredits
            // needs at least one tier.
            return;
        }

        Tier tier = getTierForCredits(selectedCredits);
        // At 500 credits with a 20% tier, the label reads "$500.00 Value for $400.00".
        int price = selectedCredits - (tier.getDiscount() * selectedCredits / 100);

        String percentageText = String.format(Locale.getDefault(),"%d Credits / %d%% Off", selectedCredits, tier.getDiscount());
        String creditText = String.format(Locale.getDefault(),"$%d.00 Value for $%d.00", selectedCredits, price);

        percentageCounter.setText(percentageText);

        creditCounter.setText(creditText);
    }

    /**
     * Returns the highest tier whose credit value is at or below credits, or the lowest tier when
     * credits is below all of them. With tiers at 30, 100 and 500, 150 credits gives the 100 tier
     * and 20 gives the 30 tier.
     */
    private Tier getTierForCredits(int credits) {

        Collections.sort(tiers, (t0, t1) -> Integer.compare(t0.getCreditsValue(), t1.getCreditsValue()));

        Tier tier = tiers.get(0);

        for (Tier t : tiers) {
            if (credits >= t.getCreditsValue()) {
                tier = t;
            } else return tier;
        }

        // Reached when credits meets or exceeds every tier, so the highest tier applies.
        return tiers.get(tiers.size() - 1);
    }
}
