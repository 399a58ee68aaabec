/*
 * Shopping-cart service built on the generic sync service. It fetches past orders, and it pushes
 * the active cart to the server only after a full sync, optionally copying account credits into it
 * first. Checkout waits for pending S3 uploads before sending the checkout action with an optional
 * card token.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.stripe.android.model.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartService extends SyncService<ShoppingCart> {

    public ShoppingCartService() {
        super(ShoppingCart.class);
    }

    public void fetchPastOrders(BaseActivity activity, boolean isShowProgress, ApiCallback<List<ShoppingCart>> callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("filter[purchased__ne]", "null");

        // Related cart items, their orders and those orders' product entities are set before
        // fetchAll so this request carries them.
        includes("cart_items,cart_items.orders,cart_items.orders.product_entity");
        fetchAll(activity, poolExecutor, options, false, isShowProgress, callback);
    }

    public void updateActive(BaseActivity activity, ApiCallback<ShoppingCart> callback) {
        // Credits are applied by default.
        updateActive(activity, true, callback);
    }

    public void updateActive(final BaseActivity activity, final boolean applyCredits, final ApiCallback<ShoppingCart> callback) {
        // Offline, the failure is reported with a localized message before any dialog is shown.
        if (!Utils.isNetworkAvailable(activity, true)) {
            callback.failure(activity, new RuntimeException(activity.getResources().getString(R.string.no_internet_connection)));
            return;
        }

        final ShoppingCart shoppingCart = ShoppingCart.getActive();
        // With no active cart it returns without calling the callback.
        if (shoppingCart == null) {
            return;
        }

        final ProgressDialog progressDialog = activity.showProgressDialog();
        // The dialog is made non-cancelable so it stays up until update() completes.
        progressDialog.setCancelable(false);

        // A full sync runs before the cart update. Its success flag is not checked, so the update
        // proceeds either way.
        SyncService.syncAll(activity, new Callback<Boolean>() {
            @Override
            public void call(Boolean success) {
                // Subscription cards and credits from the account are copied onto the cart and
                // saved locally before upload, so the server sees current values.
                if (applyCredits) {
                    Account a = Account.getAccount();
                    if (a != null) {
                        shoppingCart.subscription = a.getSubscriptionCards();
                        shoppingCart.credits = a.getCredits();
                        shoppingCart.save();
                    }
                }

                // complete dismisses the dialog and forwards completion. failure clears the promo
                // code and shows the error, but does not pass the failure on to the caller's
                // callback.
                ShoppingCartService.this.update(activity, shoppingCart, new ApiCallback<ShoppingCart>() {
                    @Override
                    public void complete() {
                        super.complete();
                        Utils.dismiss(progressDialog);
                        callback.complete();
                    }

                    @Override
                    public void success(ShoppingCart data) {
                        super.success(data);
                        callback.success(data);
                    }

                    @Override
                    public void failure(Throwable t) {
                        super.failure(t);

                        // The active cart is read again rather than using the captured instance.
                        ShoppingCart sc = ShoppingCart.getActive();
                        if (sc != null) {
                            sc.promoCode = null;
                            sc.save();
                        }

                        activity.showError(t);
                    }
                });
            }
        });

    }

    public void checkoutActive(BaseActivity activity, final Token token, final ApiCallback<ShoppingCart> callback) {
        if (activity == null) {
            return;
        }

        final ProgressDialog dialog = activity.showProgressDialog("Uploading some remaining data...");
        // The dialog is cancelable. If the user dismisses it before the S3 sync ends, isShowing()
        // is false and checkout is skipped.
        dialog.setCancelable(true);
        S3Service.syncAll(activity, aBoolean -> {
            if (dialog.isShowing()) {
                Utils.dismiss(dialog);

                ShoppingCart shoppingCart = ShoppingCart.getActive();
                if (shoppingCart == null) {
                    return;
                }
                // Carts with ten or more items pass a message to performAction. For example, 12
                // items get the checkout message and 9 items get null.
                String msg = shoppingCart.getCartItems().size() >= 10
                        ? activity.getString(R.string.orders_checkout_message)
                        : null;
                JSONObject extras = new JSONObject();
                // Without a token, checkout is sent with no card_token.
                if (token != null) {
                    extras.put("card_token", token.getId());
                }

                performAction(activity, msg, "checkout", shoppingCart.id, extras, true, callback);
            }
        });
    }

}
