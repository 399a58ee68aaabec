/*
 * Robolectric tests of OrderListingActivity and EnvelopeActivity against a live server reached
 * through TestSession. Each test signs up, builds cart items with TestSession.cartItem, and waits
 * for sync. It then drives the listing row: picking an arrive-by date, opening a shipped product,
 * or deleting the whole cart from the envelope screen. Finally it checks the stored rows with
 * storedRow and the server's JSON with apiGet. Waits use the stored needs_sync column and server
 * ids, because uploads finish on other threads.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.storedRow;
import static com.sylelia.feltcards.TestSession.syncCatalogue;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart's arrive-by date, a shipped product's row, and the whole cart deleted from the envelope. */
@RunWith(RobolectricTestRunner.class)
public class CartEditTest {

    @Test
    public void changesTheArriveByDate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem item = cartItem();
        // The first stored envelope becomes the order's delivery method. Its server id appears
        // only once the order's online save has completed, which the next wait checks.
        MailOrder order = item.getMailOrder();
        Envelope envelope = new Select().from(Envelope.class).executeSingle();
        order.deliveryMethod = envelope;
        order.saveOnline();
        waitFor(() -> envelope.id != null);
        // sent later, as the send step (SendOrderFragment) sets it
        envelope.setUpMailByDateWithArriveByDate(LocalDate.now().plusDays(20));
        // The listing is opened only after this first date has reached the server, so the date
        // change below is a second, separate sync.
        waitFor(() -> storedRow(Envelope.class, envelope.getId(), "arrive_by_date IS NOT NULL AND needs_sync = 'Synced'"));

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        RecyclerView rows = listing.findViewById(R.id.recyclerOrders);
        TextView date = rows.getChildAt(0).findViewById(R.id.tvOrderDate);
        assertEquals(View.VISIBLE, date.getVisibility());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate arrive = LocalDate.now().plusDays(30);
        // Joda months run 1 to 12, while DatePicker months start at 0, so month 3 is passed as 2.
        picker.getDatePicker().updateDate(arrive.getYear(), arrive.getMonthOfYear() - 1, arrive.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the label has been
        // updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DateUtils.formatDateTime(envelope.arriveByDate, "MM/dd/yy"), date.getText().toString());

        waitFor(() -> {
            JsonObject attrs = apiGet("envelopes/" + envelope.id).getAsJsonObject("data").getAsJsonObject("attributes");
            // The prefix match compares only the ISO date part, for example a value starting with
            // yyyy-MM-dd, so the time of day and zone are ignored.
            return attrs.has("arrive_by_date") && attrs.get("arrive_by_date").getAsString().startsWith(arrive.toString());
        });
        waitFor(() -> storedRow(Envelope.class, envelope.getId(), "needs_sync = 'Synced'"));
        Envelope stored = BaseModel.load(Envelope.class, envelope.getId());
        assertEquals(arrive, stored.arriveByDate.toLocalDate());
        // The mail-by date is derived from the new arrive-by date and must fall before it. The
        // server's mail_by_date must carry the same day.
        assertTrue(stored.mailByDate.toLocalDate().isBefore(arrive));
        JsonObject attrs = apiGet("envelopes/" + envelope.id).getAsJsonObject("data").getAsJsonObject("attributes");
        assertTrue(attrs.get("mail_by_date").getAsString().startsWith(stored.mailByDate.toLocalDate().toString()));
    }

    @Test
    public void showsTheShippedProductsRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        syncCatalogue();
        CartItem item = cartItem();
        // The product with code "f1" comes from the catalogue synced just above.
        ProductModel flowers = ProductModel.getByCode("f1");
        // the product and its shipment as the shipping-date screen stores them
        ShippingOrder order = ShippingOrder.createOrder(flowers.getId(), item.getId());
        Shipment shipment = (Shipment) order.deliveryMethod;
        shipment.mailByDate = DateTime.now().plusDays(7);
        shipment.arriveByDate = shipment.mailByDate.plusDays(2);
        // The shipment is sent before the order that refers to it. Arrival is two days after
        // mailing, seven days from now.
        shipment.saveOnline();
        order.saveOnline();

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        View row = ((RecyclerView) listing.findViewById(R.id.recyclerOrders)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivShippingFrameImage).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.envelopeView).getVisibility());
        // A shipping row shows the shipment's mail-by date, while its envelope view is hidden.
        assertEquals(DateUtils.formatDateTime(shipment.mailByDate, "MM/dd/yy"), ((TextView) row.findViewById(R.id.tvOrderDate)).getText().toString());
        row.findViewById(R.id.ivShippingFrameImage).performClick();
        Intent product = shadowOf(listing).getNextStartedActivity();
        assertEquals(ProductSelectionActivity.class.getName(), product.getComponent().getClassName());
        // The extras carry local row ids from getId(), while the server checks below compare the
        // string ids in the JSON.
        assertEquals(flowers.getId().longValue(), product.getLongExtra("PRODUCT_MODEL_ID", 0));
        assertEquals(item.getId().longValue(), product.getLongExtra("CART_ITEM_ID", 0));

        // Both the server id and the Synced status are needed before the order can be fetched by
        // that id.
        waitFor(() -> order.id != null && storedRow(ShippingOrder.class, order.getId(), "needs_sync = 'Synced'"));
        JsonObject rels = apiGet("shipping-orders/" + order.id).getAsJsonObject("data").getAsJsonObject("relationships");
        assertEquals(flowers.id, rels.getAsJsonObject("product_model").getAsJsonObject("data").get("id").getAsString());
        assertEquals(item.id, rels.getAsJsonObject("cart_item").getAsJsonObject("data").get("id").getAsString());
    }

    @Test
    public void deletesTheWholeCartFromTheEnvelope() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem first = cartItem();
        CartItem second = cartItem();
        // The envelope is set with a plain save, so it does not go online here. The cart id is
        // captured for the server counts.
        MailOrder order = first.getMailOrder();
        order.deliveryMethod = new Select().from(Envelope.class).executeSingle();
        order.save();
        String cart = first.shoppingCart.id;
        // the items go to the server one after the other, once their first sends (before they had a cart) are back
        for (CartItem item : new CartItem[]{first, second}) {
            waitFor(() -> storedRow(CartItem.class, item.getId(), "needs_sync = 'NeedSync'"));
            item.saveOnline();
            waitFor(() -> storedRow(CartItem.class, item.getId(), "needs_sync = 'Synced' AND id IS NOT NULL"));
        }
        // Both items must be on the server before the delete, so the later count of zero proves
        // both were removed.
        assertEquals(2, cartItems(cart));

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        RecyclerView rows = listing.findViewById(R.id.recyclerOrders);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(0).findViewById(R.id.envelopeView).performClick();
        Intent open = shadowOf(listing).getNextStartedActivity();
        EnvelopeActivity screen = Robolectric.buildActivity(EnvelopeActivity.class, open).setup().get();
        screen.findViewById(R.id.ibDeleteOrder).performClick();
        // The dialog choice removes all the cart's orders, not just the one that was opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.textDeleteMultipleOrders).performClick();
        waitFor(screen::isFinishing);
        waitFor(() -> cartItems(cart) == 0);
        // Passes when no stored row for the item has deleted = 0.
        assertFalse(storedRow(CartItem.class, first.getId(), "deleted = 0"));
        assertFalse(storedRow(CartItem.class, second.getId(), "deleted = 0"));
        // The listing finishes when the envelope screen reports RESULT_OK.
        shadowOf(listing).receiveResult(open, android.app.Activity.RESULT_OK, null);
        assertTrue(listing.isFinishing());
    }

    /**
     * Counts the linkage entries under relationships.cart_items of the server's shopping cart. An
     * empty cart gives 0.
     */
    private static int cartItems(String cartId) {
        return apiGet("shopping-carts/" + cartId).getAsJsonObject("data").getAsJsonObject("relationships")
                .getAsJsonObject("cart_items").getAsJsonArray("data").size();
    }
}
