/*
 * Lists the active cart's items under a header row, with the total, a promo code field and a
 * button that continues to checkout. loadShoppingCart reads the active cart, locks the promo field
 * in its applied state when the cart carries a code, and then calls loadCartItems. loadCartItems
 * fetches the items asynchronously and updates the total and the list. Applying and clearing a
 * code both go through the cart service's "apply-promotion" action and reload the cart on success.
 * The activity is registered on EventBus from onCreate to onDestroy: it closes on
 * CheckoutCompletedEvent and reloads on the DeleteOrderEvent posted by OrderDetailActivity.
 * Checkout opens only once every item has a formatted description, and the cart is pushed to the
 * server first when any description is missing.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.CheckoutCompletedEvent;
import com.sylelia.feltcards.events.DeleteOrderEvent;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderSummaryActivity extends BaseActivity {

    private OrderSummaryAdapter orderSummaryAdapter;
    private RecyclerView rlOrderList;
    private TextView tvTotalAmount, tvDiscount, tvNoOrder;
    private ShoppingCart shoppingCart;
    /**
     * Sent to CheckoutActivity under the "CHECKOUT_TYPE" extra.
     */
    private final Integer PAYMENT = 3;//checkoutType
    private List<CartItem> cartItems = new ArrayList<>();
    private ImageView ivTickMark;
    private EditText etPromoCode;
    private ImageButton ibClearCode;
    private Button continueButton;
    private TextView tvPromoCodeTerms;
    /**
     * endAnimation uses this pair, which loadCartItems switches to no animation and a slide out to
     * the top once it finds the cart empty.
     */
    private int prevAnimation;
    private int nextAnimation;

    /**
     * processCheckout sets this to false when a fetched item has no formatted description, and
     * only sets it to false. Once it is false, later checkouts in this activity take the upload
     * path.
     */
    boolean isAllSynced = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);
        // Because unregistering happens only in onDestroy, events are delivered while the activity
        // is stopped too.
        EventBus.getDefault().register(this);

        tvTotalAmount = findViewById(R.id.tvTotalAmountSummary);
        rlOrderList = findViewById(R.id.recyclerOrders);
        tvNoOrder = findViewById(R.id.tvNoOrder);
        ivTickMark = findViewById(R.id.ivTickMark);
        tvDiscount = findViewById(R.id.tvDiscount);
        etPromoCode = findViewById(R.id.promoCode);
        tvPromoCodeTerms = findViewById(R.id.tvPromoCodeTerms);
        ibClearCode = findViewById(R.id.ibClearCode);
        continueButton = findViewById(R.id.continueButton);

        orderSummaryAdapter = new OrderSummaryAdapter();
        rlOrderList.setLayoutManager(new LinearLayoutManager(this));
        rlOrderList.setHasFixedSize(true);
        rlOrderList.setAdapter(orderSummaryAdapter);

        prevAnimation = R.anim.slide_in_from_left;
        nextAnimation = R.anim.slide_out_to_right;


        // Returns the field to its editable, unapplied look before asking the server to remove the
        // code.
        ibClearCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvDiscount.setVisibility(View.GONE);
                ivTickMark.setVisibility(View.VISIBLE);
                etPromoCode.setText("");
                etPromoCode.setEnabled(true);
                etPromoCode.setBackground(ContextCompat.getDrawable(OrderSummaryActivity.this, R.drawable.field_bg));
                ibClearCode.setVisibility(View.GONE);
                tvPromoCodeTerms.setVisibility(View.GONE);

                resetPromoCode();
            }
        });

        ivTickMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPromoCode();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processCheckout();
            }
        });

        // A stored promo code is prefilled and applied right away. The active cart is read here
        // because applyPromoCode does nothing while shoppingCart is null, and onResume has not run
        // yet.
        if (AppSettings.getPromoCode() != null) {
            shoppingCart = ShoppingCart.getActive();
            etPromoCode.setText(AppSettings.getPromoCode());
            applyPromoCode();
        }

        etPromoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView inTextView, int inActionId, KeyEvent actionKeyEvent) {

                // Applies the code on a hardware Enter key or the IME Done action. Returning false
                // leaves the event unconsumed.
                if ((actionKeyEvent != null && actionKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (inActionId == EditorInfo.IME_ACTION_DONE)) {
                    applyPromoCode();
                }

                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume so changes made on the detail screen show up. An existing cart
        // code is applied again, and the account's subscription cards are copied onto the cart
        // object.
        loadShoppingCart();
        if (shoppingCart != null) {
            if (!TextUtils.isEmpty(shoppingCart.promoCode)) {
                applyPromoCode();
            }

            shoppingCart.subscription = Account.getAccount().getSubscriptionCards();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    protected void endAnimation() {
        animation(prevAnimation, nextAnimation);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so finish runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckoutCompletedEvent event) {
        finish();
    }

    /**
     * Reloads both the cart and its items after an item is deleted on the detail screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteOrderEvent event) {
        loadShoppingCart();
    }

    /**
     * Does nothing until a cart has been loaded. The items are fetched again here instead of
     * reusing the displayed list.
     */
    private void processCheckout() {
        if (shoppingCart != null) {
            CartItem.fetchByActiveShoppingCart(new Callback<List<CartItem>>() {
                @Override
                public void call(List<CartItem> value) {

                    for (CartItem item : value) {
                        if (TextUtils.isEmpty(item.formattedDescription)) {
                            isAllSynced = false;
                            break;
                        }
                    }

                    if (!isAllSynced) {

                        Services.getShoppingCartService().updateActive(OrderSummaryActivity.this, new ApiCallback<ShoppingCart>() {

                            @Override
                            public void success(ShoppingCart shoppingCart) {
                                // Checks the cart the server returned, not the local list, so
                                // descriptions filled in by the update count.
                                boolean done = true;
                                for (CartItem item : shoppingCart.cartItems) {
                                    if (TextUtils.isEmpty(item.formattedDescription)) {
                                        done = false;
                                        break;
                                    }
                                }
                                if (done) {
                                    Intent intent = new Intent(OrderSummaryActivity.this, CheckoutActivity.class);
                                    intent.putExtra("CHECKOUT_TYPE", PAYMENT);
                                    startActivity(intent);
                                } else {
                                    // Checkout stays closed while any item still lacks a
                                    // description after the upload.
                                    showError("There was an error while uploading the cards... please wait a couple of minutes and try again...");
                                }

                            }

                            @Override
                            public void failure(Throwable error) {
                                super.failure(error);
                                showError("There was an error while uploading the cards... please wait a couple of minutes and try again...");
                            }
                        });
                    } else {
                        Intent intent = new Intent(OrderSummaryActivity.this, CheckoutActivity.class);
                        intent.putExtra("CHECKOUT_TYPE", PAYMENT);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Sets the applied-promo look only when the cart has a code. It never switches back on its
     * own; the clear button does that.
     */
    private void loadShoppingCart() {
        shoppingCart = ShoppingCart.getActive();

        if (shoppingCart != null && !TextUtils.isEmpty(shoppingCart.promoCode)) {
            tvDiscount.setVisibility(View.VISIBLE);
            tvDiscount.setText(shoppingCart.promotionMessage);
            ivTickMark.setVisibility(View.GONE);
            etPromoCode.setText(shoppingCart.promoCode);
            etPromoCode.setEnabled(false);
            etPromoCode.setBackground(ContextCompat.getDrawable(OrderSummaryActivity.this, R.drawable.promo_code_applied_bg));
            ibClearCode.setVisibility(View.VISIBLE);
            tvPromoCodeTerms.setVisibility(View.VISIBLE);
        }
        loadCartItems();
    }

    private void loadCartItems() {

        CartItem.fetchByActiveShoppingCart(new Callback<List<CartItem>>() {

            @Override
            public void call(List<CartItem> cartItems) {
                OrderSummaryActivity.this.cartItems.clear();
                OrderSummaryActivity.this.cartItems.addAll(cartItems);

                // The total is stored in cents; for example, 1999 becomes "Total: $ 19.99". It
                // reads the shoppingCart that loadShoppingCart set before the fetch.
                String total = String.format(Locale.getDefault(), "Total: $ %.2f", ((float)OrderSummaryActivity.this.shoppingCart.total)/100);
                tvTotalAmount.setText(total);

                // An empty cart disables continuing, applying and editing a code, and changes the
                // exit animation.
                if (OrderSummaryActivity.this.cartItems.size() == 0) {
                    rlOrderList.setVisibility(View.GONE);
                    tvNoOrder.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(false);
                    ivTickMark.setEnabled(false);
                    etPromoCode.setEnabled(false);

                    prevAnimation = R.anim.nothing;
                    nextAnimation = R.anim.slide_out_to_top;
                }

                orderSummaryAdapter.notifyDataSetChanged();
            }
        });
    }

    private class OrderSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Position 0 uses the header type and every other position uses the normal type.
         */
        private static final int VIEW_HEADER_VIEW = 0, VIEW_NORMAL_VIEW = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == VIEW_HEADER_VIEW) {
                View view = inflater.inflate(R.layout.order_summary_heading_item, parent, false);
                holder = new OrderSummaryHeaderCardViewHolder(view);

            } else {
                View normalView = inflater.inflate(R.layout.order_summary_normal_item, parent, false);
                holder = new OrderSummaryNormalViewHolder(normalView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0 is the header, so cart items are shifted by one.
            if (holder instanceof OrderSummaryNormalViewHolder) {
                ((OrderSummaryNormalViewHolder) holder).bind(cartItems.get(position - 1), position - 1);
            }
        }

        @Override
        public int getItemCount() {
            // The extra slot is the header, so an empty cart still shows one row.
            return cartItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_HEADER_VIEW;
            } else {
                return VIEW_NORMAL_VIEW;
            }
        }
    }

    private class OrderSummaryHeaderCardViewHolder extends RecyclerView.ViewHolder {

        OrderSummaryHeaderCardViewHolder(final View itemView) {
            super(itemView);


        }
    }

    private class OrderSummaryNormalViewHolder extends RecyclerView.ViewHolder {

        private TextView tvOrderIndex, tvOrderDescription, tvOrderPrice, tvViewDetail;
        /**
         * Updated on each bind so the click listener, which is created once per holder, opens the
         * item the recycled holder currently shows.
         */
        int position;

        OrderSummaryNormalViewHolder(final View itemView) {
            super(itemView);

            tvOrderIndex = itemView.findViewById(R.id.tvOrderIndex);
            tvOrderDescription = itemView.findViewById(R.id.tvOrderDescription);
            tvViewDetail = itemView.findViewById(R.id.tvViewDetails);
            tvOrderPrice = itemView.findViewById(R.id.tvOrderPrice);

            tvViewDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OrderSummaryActivity.this, OrderDetailActivity.class);
                    // The index matches the detail screen's pages because both screens list items
                    // from fetchByActiveShoppingCart.
                    intent.putExtra(OrderDetailActivity.INDEX, position);
                    startActivity(intent);
                }
            });
        }

        private void bind(CartItem cartItem, int index) {
            position = index;
            // Shows a 1-based label; for example, index 0 becomes "Order 1".
            tvOrderIndex.setText(String.format(Locale.getDefault(), "Order %d", index + 1));
            // The subtotal is in cents; for example, 450 shows as "$ 4.50".
            tvOrderPrice.setText(String.format(Locale.getDefault(), "$ %.2f", ((double)cartItem.subtotal)/100));
            tvOrderDescription.setText(cartItem.formattedDescription);
        }
    }

    /**
     * A blank code only shows the field error. A non-blank code is uppercased with Locale.ROOT so
     * the result does not depend on the device language.
     */
    private void applyPromoCode() {
        hideKeyboard();

        String promoCode = etPromoCode.getText().toString().trim();

        String error = getResources().getString(R.string.order_summary_promo_code_error);

        if (TextUtils.isEmpty(promoCode)) {
            etPromoCode.setError(error);
        } else if (shoppingCart != null) {
            promoCode = promoCode.toUpperCase(Locale.ROOT);
            JSONObject params = new JSONObject();
            params.put("code", promoCode);
            // On success the cart is reloaded, which shows the applied-code look, the promotion
            // message and the new total.
            Services.getShoppingCartService().performAction(this, null, "apply-promotion", shoppingCart.id, params, true, new ApiCallback<ShoppingCart>() {

                @Override
                public void success(ShoppingCart shoppingCart) {
                    loadShoppingCart();
                }

                @Override
                public void failure(Throwable error) {
                    super.failure(error);
                    // Shows the message of the failure it received.
                    showError(error.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Removes the promotion by sending an empty code to the same "apply-promotion" action, then
     * reloads the cart on success.
     */
    private void resetPromoCode() {
        if (shoppingCart != null) {
            JSONObject params = new JSONObject();
            params.put("code", "");
            Services.getShoppingCartService().performAction(this, null, "apply-promotion", shoppingCart.id, params, true, new ApiCallback<ShoppingCart>() {

                @Override
                public void success(ShoppingCart shoppingCart) {
                    loadShoppingCart();
                }
            });
        }
    }

}
