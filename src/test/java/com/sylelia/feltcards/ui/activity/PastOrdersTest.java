/*
 * Robolectric tests for a bought cart as it shows in My Felt: its detail and status, copying the
 * order number, cancelling the item, and saving orders as drafts. purchasedCart makes the paid
 * cart by chaining the app's cart update and checkout calls while TestServer.cardsPay is on; the
 * @After hook turns that static flag off again so the next test starts unpaid. openDetail checks
 * the past-order row and opens its detail screen; row and cardRow force a layout so view holders
 * exist to read. draftOnServer checks a saved draft both in the local table and in the server's
 * draft list.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestServer;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.ShoppingCart;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.savedCard;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Past orders listed in My Felt, an order's detail with its status, the order number copied, an item cancelled. */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
    @After
    public void unpaid() {
        // cardsPay is static and outlives a test, so it is reset even when a test fails partway
        // while it is on.
        TestServer.cardsPay = false;
    }

    /** A one-card cart bought with the saved card through the app's cart update and checkout calls; returns its server id. */
    static void purchasedCart(MainActivity main) {
        signUp(main);
        savedCard(main);
        cartItem();
        // Cards pay only during this purchase; the flag is switched off again as soon as checkout
        // succeeds.
        TestServer.cardsPay = true;
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read, because locals captured by lambdas must be effectively final.
        boolean[] done = new boolean[1];
        Services.getShoppingCartService().updateActive(main, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart cart) {
                // Checkout is nested in the update's success callback so it runs only after the
                // cart update has answered; only success is handled, so a failed call never sets
                // done.
                Services.getShoppingCartService().checkoutActive(main, null, new ApiCallback<ShoppingCart>() {
                    @Override
                    public void success(ShoppingCart result) {
                        done[0] = true;
                    }
                });
            }
        });
        waitFor(() -> done[0]);
        TestServer.cardsPay = false;
    }

    /** The list row at position once the list has laid it out (Robolectric draws no frames). */
    static View row(RecyclerView list, int position) {
        // Waits until the adapter holds the position, since the list is filled asynchronously.
        waitFor(() -> list.getAdapter().getItemCount() > position);
        // The list is measured and laid out by hand at 1080 by 4000 pixels so that rows get view
        // holders; findViewHolderForAdapterPosition returns null for a row that has not been laid
        // out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The detail row of the mailed card (rows of items without a mail order are hidden). */
    static View cardRow(PastOrderDetailActivity detail) {
        RecyclerView list = detail.findViewById(R.id.rvPastOrderDetail);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Returns the first visible row; rows hidden because their item has no mail order are
        // skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = row(list, i);
            if (item.getVisibility() == View.VISIBLE) {
                return item;
            }
        }
        throw new AssertionError("no card row");
    }

    /**
     * Opens My Felt, checks that row 1 of the past-order list shows today's date and 4.99, then
     * taps its view-detail control and builds the detail screen from the intent that tap started.
     * Each call opens a separate screen, which the cancel test uses to get a stale copy.
     */
    static PastOrderDetailActivity openDetail() {
        MyFeltActivity felt = Robolectric.buildActivity(MyFeltActivity.class).setup().get();
        View cartRow = row(felt.findViewById(R.id.rvPastOrder), 1);
        assertEquals(LocalDate.now().toString("MM/dd/yyyy"), ((TextView) cartRow.findViewById(R.id.tvDate)).getText().toString());
        // The list formats the price with a space after the dollar sign; in a US locale this is "$
        // 4.99".
        assertEquals(String.format(Locale.getDefault(), "$ %.2f", 4.99f), ((TextView) cartRow.findViewById(R.id.tvPrice)).getText().toString());
        cartRow.findViewById(R.id.fltViewDetail).performClick();
        return Robolectric.buildActivity(PastOrderDetailActivity.class, shadowOf(felt).getNextStartedActivity()).setup().get();
    }

    @Test
    public void listsThePastOrderCopiesItsNumberAndCancelsItsItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        purchasedCart(main);

        PastOrderDetailActivity detail = openDetail();
        // A second screen, opened before the cancel, keeps the pre-cancel state for the
        // stale-cancel check at the end.
        PastOrderDetailActivity stale = openDetail();
        View item = cardRow(detail);
        assertEquals(" Processing", ((TextView) item.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(" Card", ((TextView) item.findViewById(R.id.tvPayment)).getText().toString());
        // The order number text doubles as the cart item's server id once its padding is trimmed
        // (see the apiGet below).
        String orderNo = ((TextView) item.findViewById(R.id.tvOrderNo)).getText().toString();

        // Tapping the number copies "Order # " plus the number to the clipboard and shows a toast.
        item.findViewById(R.id.tvOrderNo).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Order # " + orderNo, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Order # Copied...", ShadowToast.getTextOfLatestToast());

        View cancel = item.findViewById(R.id.ibCancelOrder);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // cardRow is called again on each poll, so the list is laid out anew and the updated
        // status is read.
        waitFor(() -> " Cancelled".equals(((TextView) cardRow(detail).findViewById(R.id.tvStatus)).getText().toString()));
        assertEquals(View.GONE, cardRow(detail).findViewById(R.id.ibCancelOrder).getVisibility());
        // The server now marks the item as not cancellable and sets a cancelled attribute.
        JsonObject served = apiGet("cart-items/" + orderNo.trim()).getAsJsonObject("data").getAsJsonObject("attributes");
        assertFalse(served.get("cancellable").getAsBoolean());
        assertTrue(served.has("cancelled"));

        // A screen opened before the cancel still offers it; the server refuses the second cancel
        // and the screen, which handles only success, leaves its row as it was.
        View staleRow = cardRow(stale);
        staleRow.findViewById(R.id.ibCancelOrder).performClick();
        // The dialog shown by the stale cancel is taken as its progress indicator; waiting for it
        // to close marks the end of the refused call.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(" Processing", ((TextView) staleRow.findViewById(R.id.tvStatus)).getText().toString());
        // The cancelled value on the server is the same as after the first cancel, so the second
        // request changed nothing.
        assertEquals(served.get("cancelled"), apiGet("cart-items/" + orderNo.trim()).getAsJsonObject("data").getAsJsonObject("attributes").get("cancelled"));
    }

    /** The stored draft (other than the one given) titled title that copies the card, once its save reached the server. */
    static Accordion draftOnServer(String title, Accordion other) {
        Accordion[] found = new Accordion[1];
        waitFor(() -> {
            for (Accordion a : new Select().from(Accordion.class).where("draft = ?", true).<Accordion>execute()) {
                // other is compared by reference, so it must be the instance returned earlier, not
                // a copy of it.
                if (a != other && title.equals(a.title) && !a.deleted && a.id != null && a.getAccordionPanels().size() == 1) {
                    found[0] = a;
                }
            }
            return found[0] != null;
        });
        // %5B and %5D are the URL encoding of the square brackets, so the query is
        // filter[draft]=true.
        for (JsonElement d : apiGet("accordions?filter%5Bdraft%5D=true").getAsJsonArray("data")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(found[0].id)) {
                assertEquals(title, d.getAsJsonObject().getAsJsonObject("attributes").get("title").getAsString());
                return found[0];
            }
        }
        throw new AssertionError("draft not on the server");
    }

    /** A past order saved as a draft (then "Go to Draft"), and the cart's order saved as a draft from its envelope. */
    @Test
    public void savesAPastOrderAndACartOrderAsDrafts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        purchasedCart(main);
        PastOrderDetailActivity detail = openDetail();
        cardRow(detail).findViewById(R.id.ibSaveToDrafts).performClick();
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.draft_created), ((TextView) created.findViewById(android.R.id.message)).getText().toString());
        // Confirming the created-draft dialog takes the user to My Drafts.
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(MyDraftsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // LocalDate.toString gives the ISO form year-month-day, the title expected for the draft
        // made from the past order.
        Accordion fromPast = draftOnServer(LocalDate.now().toString(), null);

        // The envelope screen as the cart list opens it for an order (the list's envelope tap).
        CartItem item = cartItem();
        // The envelope screen gets the active envelope's id, the item's mail order id and the cart
        // item id, as the list's envelope tap would pass them.
        Intent open = new Intent(main, EnvelopeActivity.class)
                .putExtra(EnvelopeActivity.ENVELOPE_ID, Envelope.getActive(true).getId())
                .putExtra(EnvelopeActivity.ORDER_ID, item.getMailOrder().getId())
                .putExtra(EnvelopeActivity.CART_ITEM_ID, item.getId());
        EnvelopeActivity envelope = Robolectric.buildActivity(EnvelopeActivity.class, open).setup().get();
        envelope.findViewById(R.id.ibSaveToDrafts).performClick();
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(envelope::isFinishing);
        // fromPast is excluded because it has the same date title; without that, the first draft
        // would satisfy this check on its own.
        draftOnServer(LocalDate.now().toString(), fromPast);
    }
}
