/*
 * Shows subscription plans as horizontal cards and sends the user to checkout for a chosen plan.
 * On each resume it rereads the account and fills the shared subscriptionList twice: once straight
 * away from Subscription.fetchAll, and again when the service fetch reports completion. Both
 * passes replace the list and notify the adapter. Each card's holder reads the activity's account
 * field to label its button Subscribe, Active or Upgrade. The screen listens on the EventBus
 * between onCreate and onDestroy, and a SubscribeCompletedEvent closes it.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.SubscribeCompletedEvent;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Subscription;
import com.sylelia.feltcards.widgets.textview.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscribeActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SubscriptionAdapter subscriptionAdapter;
    private List<Subscription> subscriptionList;
    /**
     * Refreshed in onResume and again after login from a card's button, and read by bind; when it
     * is null every card keeps the Subscribe label.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        // Registration lets onMessageEvent receive SubscribeCompletedEvent; it is paired with the
        // unregister in onDestroy so a destroyed screen is not kept as a subscriber.
        EventBus.getDefault().register(this);
        recyclerView = findViewById(R.id.subscription_offers_recycler);
        // Cards scroll left to right, with no reversed order.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that changes to the items do not change its own size, so it can skip
        // relayout of itself on each notify.
        recyclerView.setHasFixedSize(true);
        // The list must exist before setAdapter, because the adapter reads it directly in
        // getItemCount and onBindViewHolder.
        subscriptionList = new ArrayList<>();
        subscriptionAdapter = new SubscriptionAdapter();
        recyclerView.setAdapter(subscriptionAdapter);

        SpannableString spannableString = SpannableString.valueOf(getString(R.string.topBarText));
        // Tapping the linked part of the top bar text opens WebViewActivity, passing the page
        // under the "URL" extra that WebViewActivity reads.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(SubscribeActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "http://www.cardshop.example/faqs/");
                SubscribeActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Draws the linked span underlined and in redColor so it reads as a link.
                textPaint.setUnderlineText(true);
                textPaint.setColor(ContextCompat.getColor(SubscribeActivity.this, R.color.redColor));
            }
        };
        // The span covers characters 49 up to but not including 59 of topBarText, so that string
        // must be at least 59 characters long or setSpan throws.
        spannableString.setSpan(clickableSpan, 49, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = findViewById(R.id.topBarTextLink);
        textView.setText(spannableString);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan's
        // onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.topBarBackFromSubscribe).setOnClickListener(v ->
        {
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so cards bound by the following load reflect the account as it
        // stands when the screen comes back to the front.
        account = Account.getAccount();
        loadSubscriptions();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadSubscriptions() {
        // First pass fills the cards at once from Subscription.fetchAll, before the service fetch
        // below finishes.
        Subscription.fetchAll(result ->
        {
            // Clearing before addAll makes each load replace the cards instead of appending a
            // second copy of every plan.
            subscriptionList.clear();
            subscriptionList.addAll(result);
            subscriptionAdapter.notifyDataSetChanged();
        });

        // After the service fetch completes, the list is read again through Subscription.fetchAll
        // and the cards are rebuilt the same way as in the first pass.
        Services.get(Subscription.class).fetchAll(this, true, false, new ApiCallback<List<Subscription>>() {
            @Override
            public void complete() {
                super.complete();
                Subscription.fetchAll(result ->
                {
                    subscriptionList.clear();
                    subscriptionList.addAll(result);
                    subscriptionAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Uses a single view type and reads the activity's subscriptionList directly, so every change
     * to that list must be followed by a notify call.
     */
    private class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull @Override
        public CustomHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_subscribe_view, parent, false);
            return new CustomHolder(view);
        }

        /**
         * The cast holds because onCreateViewHolder only ever returns CustomHolder.
         */
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CustomHolder) holder).bind(subscriptionList.get(position));
        }

        @Override public int getItemCount() {
            return subscriptionList.size();
        }

        class CustomHolder extends RecyclerView.ViewHolder {
            /**
             * Set by bind; the button listener reads it at click time, so a recycled holder checks
             * out the plan it currently shows.
             */
            private Subscription subscription;
            private FontTextView tvTitleSubscription;
            private FontTextView tvOfferMessage;
            private Button buttonSubscribe;
            private TextView tvMonthlyCharges;
            private TextView tvYearlyCharges;
            private FontTextView tvTermText1, tvTermText2;
            private View termsContainer;
            private View llSingleSubscriptionHolder;

            CustomHolder(View itemView) {
                super(itemView);
                buttonSubscribe = itemView.findViewById(R.id.buttonSubscribe);
                tvTitleSubscription = itemView.findViewById(R.id.tvTitleSubscription);
                tvOfferMessage = itemView.findViewById(R.id.tvOfferMessage);
                tvTermText1 = itemView.findViewById(R.id.termsText1);
                tvTermText2 = itemView.findViewById(R.id.termsText2);
                tvMonthlyCharges = itemView.findViewById(R.id.tvMonthlyCharges);
                tvYearlyCharges = itemView.findViewById(R.id.tvYearlyCharges);
                termsContainer = itemView.findViewById(R.id.llProTerms);
                llSingleSubscriptionHolder = itemView.findViewById(R.id.llSingleSubscriptionHolder);
                // A click first goes through doAfterLogin; once that reports back, the account is
                // reread and checkout only opens when an account exists.
                buttonSubscribe.setOnClickListener(v ->
                        doAfterLogin(result -> {
                            account = Account.getAccount();
                            if (account != null) {
                                toCheckout(subscription.id);
                            }
                        }));
            }

            private void bind(Subscription subscription) {
                this.subscription = subscription;
                // Default tint for the button, title and prices when the plan gives no marketing
                // color.
                int dominantColor = itemView.getContext().getResources().getColor(R.color.blueShade);

                // The marketing color holds red, green and blue as floats, each expected in 0 to
                // 255 so it takes exactly two hex digits. Missing green or blue falls back to that
                // channel of blueShade. For example [255.0, 128.9] becomes red ff, green 80 after
                // intValue truncates 128.9 to 128, with blue taken from blueShade.
                if (this.subscription.marketing != null && this.subscription.marketing.color != null && this.subscription.marketing.color.size() > 0) {
                    Float redC = this.subscription.marketing.color.get(0);
                    Float greenC = this.subscription.marketing.color.size() > 1 ? this.subscription.marketing.color.get(1) : Color.green(dominantColor);
                    Float blueC = this.subscription.marketing.color.size() > 2 ? this.subscription.marketing.color.get(2) : Color.blue(dominantColor);
                    dominantColor = Color.parseColor(String.format("#%02x%02x%02x", redC.intValue(), greenC.intValue(), blueC.intValue()));
                }
                // Holders are reused, so the text is cleared when a plan has no description
                // instead of keeping the previous card's message.
                if (this.subscription.marketing != null && this.subscription.marketing.description != null) {
                    tvOfferMessage.setHtml(this.subscription.marketing.description);
                }
                else {
                    tvOfferMessage.setText("");
                }
                // Resets the button to its default state on every bind, because a recycled holder
                // may still show Active or Upgrade from another plan.
                buttonSubscribe.setText("Subscribe");
                buttonSubscribe.setActivated(true);
                buttonSubscribe.setEnabled(true);
                Subscription currentSubscription = account != null ? account.getSubscription() : null;
                // Only a current subscription without a cancelledAt time changes the labels: the
                // matching plan shows a disabled Active, every other plan shows Upgrade. With a
                // cancelled or absent subscription all cards keep Subscribe.
                if (currentSubscription != null && account.userSubscription.cancelledAt==null) {
                    if (this.subscription.id.equals(currentSubscription.id)) {
                        buttonSubscribe.setText("Active");
                        buttonSubscribe.setActivated(false);
                        buttonSubscribe.setEnabled(false);
                    }
                    else {
                        buttonSubscribe.setText("Upgrade");
                        buttonSubscribe.setActivated(true);
                        buttonSubscribe.setEnabled(true);
                    }
                }
                buttonSubscribe.setBackgroundColor(dominantColor);
                // The terms block shows when at least one condition exists; the second line is
                // filled only when there are two or more.
                if (this.subscription.marketing != null && this.subscription.marketing.conditions != null && this.subscription.marketing.conditions.size() > 0) {
                    termsContainer.setVisibility(View.VISIBLE);
                    tvTermText1.setHtml(this.subscription.marketing.conditions.get(0));
                    if (this.subscription.marketing.conditions.size() > 1) {
                        tvTermText2.setHtml(this.subscription.marketing.conditions.get(1));
                    }
                }
                else {
                    // INVISIBLE rather than GONE keeps the block's space, so cards with and
                    // without terms keep the same layout.
                    termsContainer.setVisibility(View.INVISIBLE);
                }
                tvTitleSubscription.setHtml(this.subscription.name);

                tvTitleSubscription.setTextColor(dominantColor);
                if (this.subscription.marketing != null) {
                    // Joins price title and period with a slash, for example title "4.99" and per
                    // "month" give "4.99/month".
                    String title = String.format("%s/%s", this.subscription.marketing.title, this.subscription.marketing.per);
                    tvMonthlyCharges.setText(title);
                    tvYearlyCharges.setText(this.subscription.marketing.terms);

                    tvMonthlyCharges.setTextColor(dominantColor);
                    tvYearlyCharges.setTextColor(dominantColor);
                }
            }
        }
    }

    private void toCheckout(String subId) {
        Intent intent = new Intent(this, CheckoutActivity.class);
        // Checkout reads the plan id under SUBSCRIPTION_ID and is started with checkout type 2.
        intent.putExtra("CHECKOUT_TYPE", 2);
        intent.putExtra("SUBSCRIPTION_ID", subId);
        startActivity(intent);
    }

    /**
     * Delivered on the main thread; once a subscription completes this screen closes itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscribeCompletedEvent subscribeCompletedEvent) {
        finish();
    }
}
