/*
 * Final step of the add-to-order flow. Each of the three buttons first saves the active order
 * through the accordion order service, and only on success chooses where the user goes next.
 * Checkout and Add New Card both close out the active cart item and return home, and only Checkout
 * starts checkout. Add New Recipient instead clones the active order and its inserts onto a new
 * cart item and makes that item the active one. Contact ids from the activity intent are forwarded
 * to the save, and the home screen is updated through EventBus events posted before the home
 * activity starts.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.events.StartCheckoutProcess;
import com.sylelia.feltcards.events.SwipeHomeScreenEvent;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class AddToOrderCompleteFragment extends BaseAddToOrderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_to_order_complete, container, false);
        view.findViewById(R.id.btnCheckout).setOnClickListener(v -> {
            // Runs only from the success callback, so a failed save marks nothing as done.
            addToOrder(savedOrder -> {
                // Recorded before markActiveDone, while getCartItemId still names the item that
                // was just finished.
                AppSettings.setRecentlyAddedCartItem(AppSettings.getCartItemId());
                CartItem.markActiveDone();
                // Posted before the refresh event, so the home screen receives the checkout
                // request as it reloads.
                EventBus.getDefault().post(new StartCheckoutProcess());
                EventBus.getDefault().post(new RefreshHomeScreenEvent(true,true, true));
                getBaseActivity().startHomeActivity();
            });
        });

        view.findViewById(R.id.btnAddNewCard).setOnClickListener(v -> {
            addToOrder(savedOrder -> {
                AppSettings.setRecentlyAddedCartItem(AppSettings.getCartItemId());
                CartItem.markActiveDone();
                EventBus.getDefault().post(new RefreshHomeScreenEvent(true,true, true));
                // Instead of starting checkout, this path swipes the home screen.
                EventBus.getDefault().post(new SwipeHomeScreenEvent());
                getBaseActivity().startHomeActivity();
            });
        });

        view.findViewById(R.id.btnAddNewRecipient).setOnClickListener(v -> {
            addToOrder(savedOrder -> {
                CartItem cartItem = new CartItem();
                // The new cart item is saved first, so its id exists before the cloned records are
                // linked to it.
                Long cartItemId = cartItem.saveOnline();

                MailOrder clonedOrder = new MailOrder();
                // The product entity is copied, not shared, so edits for the new recipient leave
                // the original order alone. An accordion copy also becomes the stored accordion
                // id.
                clonedOrder.productEntity = MailOrder.getActive().productEntity.copy();
                if (clonedOrder.productEntity instanceof Accordion) {
                    AppSettings.setAccordionId(clonedOrder.productEntity.getId());
                }
                clonedOrder.cartItem = cartItem;
                clonedOrder.save();

                // Each insert of the active cart item is recreated with the same product and type,
                // pointing at the cloned order and the new cart item. This loop must run before
                // setCartItemId below changes which cart item counts as active.
                for (InsertOrder insert : InsertOrder.getByActiveCartItem()) {
                    InsertOrder clonedInsertOrder = new InsertOrder();
                    clonedInsertOrder.productModel = insert.productModel;
                    clonedInsertOrder.orderType = insert.orderType;
                    clonedInsertOrder.parentOrder = clonedOrder;
                    clonedInsertOrder.cartItem = cartItem;
                    clonedInsertOrder.saveOnline();
                }

                // The clone was saved locally before the loop so the inserts could refer to it. It
                // is sent online only after them.
                clonedOrder.saveOnline();

                // Switching the active cart item last makes the home screen open on the new
                // recipient's card.
                AppSettings.setCartItemId(cartItemId);
                EventBus.getDefault().post(new RefreshHomeScreenEvent());
                getBaseActivity().startHomeActivity();
            });
        });

        return view;
    }

    private void addToOrder(Callback<MailOrder> successCallback) {
        // CONTACT_IDS arrives as a serializable Object array. It is copied into a list, which
        // stays empty if the extra is null. Without the extra, the service receives null instead
        // of a list.
        if(getActivity().getIntent().hasExtra("CONTACT_IDS")) {
            Object[] contactsSerializable = (Object[]) getActivity().getIntent().getSerializableExtra("CONTACT_IDS");
            ArrayList contacts = new ArrayList<>();
            if(contactsSerializable != null)
                Collections.addAll(contacts, contactsSerializable);

            Services.getAccordionOrderService().saveOrder(getBaseActivity(), contacts, successCallback);
        } else {
            Services.getAccordionOrderService().saveOrder(getBaseActivity(), null, successCallback);
        }
    }
}
