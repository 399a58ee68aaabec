/*
 * Shows one envelope from its id and offers three actions: save the order's accordion as a dated
 * draft, delete from the active shopping cart, or finish. Ids arrive as optional long extras. A
 * missing envelope id closes the screen, and the delete button shows only when a cart item id is
 * given. Deleting one item or the whole cart both mark items deleted locally and save the cart.
 * They then ask the shopping cart service to update the active cart, and the screen closes once
 * that succeeds.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.widgets.EnvelopeView;

import org.joda.time.LocalDate;

public class EnvelopeActivity extends BaseActivity {

    public static final String ENVELOPE_ID = "ENVELOPE_IDS";
    public static final String ORDER_ID = "ORDER_ID";
    public static final String CART_ITEM_ID = "CART_ITEM_ID";

    private EnvelopeView envelopeView;
    /**
     * Ids stay null when their extra is absent, which is how the code tells a missing extra from
     * 0.
     */
    private Long envelopeId = null;
    private Long orderId = null;
    private Long cartItemId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_envelope);


        ImageButton ibDeleteOrder = findViewById(R.id.ibDeleteOrder);
        Intent intent = getIntent();

        if(intent.hasExtra(ENVELOPE_ID)) {
            envelopeId = intent.getLongExtra(ENVELOPE_ID, 0);
        }
        if(intent.hasExtra(ORDER_ID)) {
            orderId = intent.getLongExtra(ORDER_ID, 0);
        }
        if(intent.hasExtra(CART_ITEM_ID)) {
            cartItemId = intent.getLongExtra(CART_ITEM_ID, 0);
        }

        envelopeView = findViewById(R.id.envelopeView);

        // finish() does not stop onCreate, so the buttons below are still set up before the
        // activity closes.
        if(envelopeId == null) {
            finish();
        }

        else {
            envelopeView.setEnvelope(envelopeId);
        }

        if(cartItemId == null) {
            ibDeleteOrder.setVisibility(View.GONE);
        }

        else {
            ibDeleteOrder.setVisibility(View.VISIBLE);

            ibDeleteOrder.setOnClickListener(v -> {
                ShoppingCart cart = ShoppingCart.getActive();

                // With no cart, or at most one item, there is nothing to choose, so the item is
                // deleted directly; otherwise the user picks between this item and all orders.
                if (cart == null || cart.getCartItems() == null || cart.getCartItems().size() <= 1) {
                    deleteCartItem();
                } else {

                    showDeleteOptions();
                }
            });
        }


        findViewById(R.id.ibSaveToDrafts).setOnClickListener(v -> {

            MailOrder order = MailOrder.load(MailOrder.class, orderId);

            if(order == null || order.productEntity == null) {
                return;
            }

            // The order's product is cast to Accordion and copied. The copy is titled with today's
            // date in LocalDate's ISO form, flagged as a draft, and saved online and as draft
            // panels before the confirmation dialog.
            Accordion accordion = ((Accordion)order.productEntity).copy();

            accordion.title = LocalDate.now() + "";

            accordion.draft = true;
            accordion.saveOnline();
            accordion.saveDraftPanels();
            new AlertDialog.Builder(EnvelopeActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.draft_created))
                    .setPositiveButton("OK", (dialog, which) -> {
                        finish();
                    }).show();

        });
        findViewById(R.id.ibDone).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the envelope again on every resume, not just in onCreate.
        if(envelopeId != null) {
            envelopeView.setEnvelope(envelopeId);
        }
    }

    private void showDeleteOptions() {

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_delete_orders, false)
                .build();

        View view = dialog.getCustomView();

        if (view != null) {
            View deleteSingleOrder = view.findViewById(R.id.textDeleteSingleOrder);
            View deleteMultipleOrder = view.findViewById(R.id.textDeleteMultipleOrders);

            View textCancel = view.findViewById(R.id.textCancel);

            // Each choice dismisses the dialog before deleting.
            deleteSingleOrder.setOnClickListener(v -> {
                dialog.dismiss();
                deleteCartItem();
            });

            deleteMultipleOrder.setOnClickListener(v -> {
                dialog.dismiss();
                deleteShoppingCart();
            });

            textCancel.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }


    private void deleteCartItem(){

        ShoppingCart cart = ShoppingCart.getActive();

        if (cart != null && cart.getCartItems() != null) {
            for (CartItem item : cart.getCartItems()) {
                // Only the first item whose id equals cartItemId is marked; Long.equals compares
                // values, not references.
                if (item.getId().equals(cartItemId)) {
                    item.deleted = true;
                    item.save();
                    item.markDelete();// Set deleted for API
                    break;
                }
            }

            cart.save();
        }

        // The update runs even when no active cart exists; the screen closes only from success.
        Services.getShoppingCartService().updateActive(this, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart object) {
                super.success(object);

                finish();
            }
        });
    }

    private void deleteShoppingCart(){

        ShoppingCart cart = ShoppingCart.getActive();

        if (cart != null && cart.getCartItems() != null) {

            // Unlike deleteCartItem, every item in the cart is marked deleted and saved.
            for (CartItem item : cart.getCartItems()) {

                item.deleted = true;
                item.save();
                item.markDelete();// Set deleted for API
            }

            cart.save();
        }

        Services.getShoppingCartService().updateActive(this, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart object) {
                super.success(object);

                finish();
            }
        });
    }
}
