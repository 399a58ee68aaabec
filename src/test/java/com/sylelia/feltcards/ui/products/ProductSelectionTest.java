/*
 * Exercises picking inserts for a card. A gift tile on CardTypeActivity leads to
 * ProductSelectionActivity, whose rows add a product model as an InsertOrder. The first test picks
 * a gift before any frame exists: the InsertOrder is parked under CardTypeActivity.INSERT_ORDER_ID
 * with no cart item, and saving the first frame attaches it. The second test fills a saved frame's
 * cart item with three inserts and shows that another cash amount replaces the cash insert. A
 * fourth product is refused with a dialog, and Remove on the detail screen drops an insert again.
 */
package com.sylelia.feltcards.ui.products;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductSelectionTest {

    /** The laid-out row (or featured tile) whose view with this id reads this text. */
    static View row(RecyclerView list, int textId, String text) {
        // A RecyclerView creates child views only during layout, and only for rows that fit the
        // 4000×1000 bounds, so a row further down gives the AssertionError.
        list.measure(0, 0);
        list.layout(0, 0, 4000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The view under textId is cast to TextView. A Button is a TextView, which is why
            // callers can match rows by button label.
            if (((TextView) child.findViewById(textId)).getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError("no row reads " + text);
    }

    private static View rowOf(ProductSelectionActivity selection, String code) {
        RecyclerView list = selection.findViewById(R.id.framesRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 4000, 1000);
        // Looks the row up by the model's database id, which needs an adapter with stable ids. It
        // returns the row's add button rather than the row.
        return list.findViewHolderForItemId(ProductModel.getByCode(code).getId()).itemView.findViewById(R.id.addFrameButton);
    }

    private static ProductSelectionActivity openModel(String code) {
        // The screen learns which model to list from the PRODUCT_MODEL_ID extra.
        Intent intent = new Intent().putExtra("PRODUCT_MODEL_ID", ProductModel.getByCode(code).getId());
        return Robolectric.buildActivity(ProductSelectionActivity.class, intent).setup().get();
    }

    @Test
    public void aGiftPickedBeforeAnyFrameWaitsForTheFirstSavedFrame() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();

        CardTypeActivity cardType = Robolectric.buildActivity(CardTypeActivity.class).setup().get();
        // Tapping the gift tile starts ProductSelectionActivity, which is built from that started
        // intent.
        row(cardType.findViewById(R.id.recyclerFeaturedProducts), R.id.tvCollectionItem, "Gift card").findViewById(R.id.llGiftView).performClick();
        ProductSelectionActivity selection = Robolectric.buildActivity(ProductSelectionActivity.class,
                shadowOf(cardType).getNextStartedActivity()).setup().get();
        RecyclerView models = selection.findViewById(R.id.framesRecycler);

        // the sold-out model (no stock date) cannot be picked
        row(models, R.id.addFrameButton, "Out of Stock").findViewById(R.id.addFrameButton).performClick();
        // The cart item still has no inserts after the sold-out tap.
        assertEquals(0, InsertOrder.countByCartItem(AppSettings.getCartItemId()));

        row(models, R.id.addFrameButton, "Add").findViewById(R.id.addFrameButton).performClick();
        Intent back = shadowOf(selection).getNextStartedActivity();
        assertEquals(CardTypeActivity.class.getName(), back.getComponent().getClassName());
        // With no frame saved yet, the pick waits under CardTypeActivity.INSERT_ORDER_ID without a
        // cart item.
        InsertOrder pending = InsertOrder.load(InsertOrder.class, CardTypeActivity.INSERT_ORDER_ID);
        assertEquals("gc25", pending.productModel.code);
        assertNull(pending.cartItem);

        TestSession.saveFrame();
        // Reloaded because saveFrame changes the stored row, not this object.
        pending = InsertOrder.load(InsertOrder.class, pending.getId());
        assertEquals(AppSettings.getCartItemId(), pending.cartItem.getId());
        assertTrue(pending.parentOrder != null);
        // The parked id is cleared once it has been attached, so the next frame will not take it.
        assertNull(CardTypeActivity.INSERT_ORDER_ID);
    }

    @Test
    public void aCardTakesOneInsertPerProductAndAtMostThree() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();
        TestSession.saveFrame();
        Long cartItem = AppSettings.getCartItemId();

        for (String code : new String[]{"gc25", "b1", "c20"}) {
            // Each accepted pick closes the selection screen.
            ProductSelectionActivity selection = openModel(code);
            rowOf(selection, code).performClick();
            assertTrue(selection.isFinishing());
        }
        // another cash amount replaces the cash insert
        rowOf(openModel("c50"), "c50").performClick();
        List<InsertOrder> orders = InsertOrder.getByCartItem(cartItem);
        // Still three inserts, because c50 took the place of c20 instead of being added.
        assertEquals(3, orders.size());
        assertEquals("c50", InsertOrder.getCashOrderByCartItem(cartItem).productModel.code);

        // a fourth product is refused
        ProductSelectionActivity selection = openModel("s1");
        rowOf(selection, "s1").performClick();
        assertEquals(3, InsertOrder.countByCartItem(cartItem));
        // The refusal comes as a dialog, and the count stays at three.
        assertEquals(selection.getString(R.string.insert_orders_already_added), TestSession.latestDialogMessage());

        // Remove on the detail screen drops it again
        Intent detail = new Intent().putExtra("PRODUCT_MODEL_ID", ProductModel.getByCode("b1").getId()).putExtra("CART_ITEM_ID", cartItem);
        // CART_ITEM_ID lets the detail screen see that b1 is already on this card, so its button
        // offers Remove.
        ProductSelectionDetailActivity slides = Robolectric.buildActivity(ProductSelectionDetailActivity.class, detail).setup().get();
        Button remove = slides.findViewById(R.id.add_frame_btn);
        assertEquals("Remove", remove.getText().toString());
        remove.performClick();
        assertEquals(2, InsertOrder.countByCartItem(cartItem));
        // After removal the same button switches back to Add.
        assertEquals("Add", remove.getText().toString());
    }
}
