/*
 * Robolectric tests of AddCashActivity. In the first test, cash is added to an existing cart
 * item's card after the terms dialog is accepted, and reopening the screen for that cart item
 * shows the chosen amount and can remove it. In the second test, cash is chosen before any frame
 * exists; the insert order is then parked in CardTypeActivity's static INSERT_ORDER_ID.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddCashTest {
    @Test
    public void cashIsAddedAfterTheTermsAndRemovedAgain() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();
        TestSession.saveFrame();
        // The cart item created by saveFrame. Cash orders are looked up by this id throughout.
        Long cartItem = AppSettings.getCartItemId();

        AddCashActivity cash = Robolectric.buildActivity(AddCashActivity.class).setup().get();
        // Done with nothing chosen creates no order, and Remove stays hidden.
        cash.findViewById(R.id.doneBtn).performClick();
        assertEquals(View.GONE, cash.findViewById(R.id.removeCashBtn).getVisibility());
        assertNull(InsertOrder.getCashOrderByCartItem(cartItem));

        // Two amounts are tapped; the second stays selected, and the stored code "c20" shows that
        // only the last choice counts.
        cash.findViewById(R.id.bbDollarHundred).performClick();
        cash.findViewById(R.id.bbDollarTwenty).performClick();
        assertTrue(cash.findViewById(R.id.bbDollarTwenty).isSelected());
        cash.findViewById(R.id.doneBtn).performClick();
        // The order is not stored until the terms dialog's positive button is pressed.
        assertEquals(cash.getString(R.string.cash_terms_text), TestSession.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.settle(100);
        assertTrue(cash.isFinishing());
        InsertOrder order = InsertOrder.getCashOrderByCartItem(cartItem);
        assertEquals("c20", order.productModel.code);
        // The cash order hangs off the mail order whose product is the current accordion.
        assertEquals(AppSettings.getAccordionId(), ((com.sylelia.feltcards.model.sync.orders.MailOrder) order.parentOrder).productEntity.getId());

        // reopened from the insert thumbnail: $20 is chosen and Remove drops it
        AddCashActivity again = Robolectric.buildActivity(AddCashActivity.class, new Intent().putExtra("CART_ITEM_ID", cartItem)).setup().get();
        // Opening the screen with CART_ITEM_ID restores the stored choice.
        assertTrue(again.findViewById(R.id.bbDollarTwenty).isSelected());
        again.findViewById(R.id.removeCashBtn).performClick();
        assertNull(InsertOrder.getCashOrderByCartItem(cartItem));
        assertTrue(again.isFinishing());
    }

    @Test
    public void cashChosenBeforeAnyFrameWaitsOnTheCardTypeScreen() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();
        AddCashActivity cash = Robolectric.buildActivity(AddCashActivity.class).setup().get();
        cash.findViewById(R.id.bbDollarFive).performClick();
        cash.findViewById(R.id.doneBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.settle(100);
        // With no frame there is no cart item to attach to, so the order is found through the
        // static id instead.
        assertEquals("c5", InsertOrder.load(InsertOrder.class, CardTypeActivity.INSERT_ORDER_ID).productModel.code);
        // The static field outlives this test, so it is cleared to keep later tests from seeing
        // this order.
        CardTypeActivity.INSERT_ORDER_ID = null;
    }
}
