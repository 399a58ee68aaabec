/*
 * Drives one signed-up cart item through the order listing screen against the test server. It
 * attaches an envelope to the item's mail order and a downloaded greeting front to the first
 * panel's front. It then toggles the backs/fronts button, taps a card frame to check the edit
 * intents, and from the envelope screen saves a draft and deletes the item. State passes through
 * the local ActiveAndroid tables and the server, which apiGet reads back; waitFor polls because
 * saves and fetches finish off the main thread. The envelope and front are saved before the
 * listing is built so its row can show them, and the listing is kept alive to receive the envelope
 * screen's result at the end.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.ui.cards.CardSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.settle;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rest of the cart — backs or fronts, a frame to edit, the envelope's drafts and delete. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Test
    public void editsTheCartThenSavesTheCardToDraftsAndDeletesIt() {
        // setup() takes the activity through create, start and resume, so signUp gets a live
        // activity with its views in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem item = cartItem();
        // the envelope goes with the order, as the order step (AccordionOrderService) puts it
        MailOrder order = item.getMailOrder();
        // executeSingle gives the first Envelope row stored locally; the online save below then
        // sends the order with it.
        order.deliveryMethod = new Select().from(Envelope.class).executeSingle();
        order.saveOnline();
        // The server id is filled in only after the online save has been answered, so polling it
        // waits for the sync to finish.
        waitFor(() -> order.deliveryMethod.id != null);
        settle(1000);
        // The product entity is cast to Accordion, and panel 0 is the one whose front gets a
        // design, which is what the listing row will draw.
        AccordionPanel panel = ((Accordion) item.getMailOrder().productEntity).getAccordionPanels().get(0);
        // The fronts are fetched into the local GreetingFront table off the main thread; the next
        // line blocks until at least one row has arrived.
        DesignService.fetchGreetingFronts(main, false, null);
        waitFor(() -> new Select().from(GreetingFront.class).exists());
        AccordionPanelSide front = panel.getFront();
        front.design = new Select().from(GreetingFront.class).executeSingle();
        front.save();

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        RecyclerView rows = listing.findViewById(R.id.recyclerOrders);
        TextView backs = listing.findViewById(R.id.showCardBacksButton);
        // The button swaps its label on each click: first to the fronts text, then back to the
        // backs text, so two clicks leave the listing as it started.
        backs.performClick();
        assertEquals(listing.getString(R.string.order_listing_show_card_fronts_button), backs.getText().toString());
        backs.performClick();
        assertEquals(listing.getString(R.string.order_listing_show_card_backs_button), backs.getText().toString());

        // a frame opens the card screen to edit it
        android.view.ViewGroup cards = rows.getChildAt(0).findViewById(R.id.llCards);
        // the frame answers once its front image is in
        waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so the loop can retry the tap
            // without consuming anything the pops below need.
            cards.getChildAt(0).performClick();
            return shadowOf(listing).peekNextStartedActivity() != null;
        });
        // the card screen goes on top of the card selection
        Intent edit = shadowOf(listing).getNextStartedActivity();
        // The second pop gives the card selection intent, so one tap on the frame started both
        // screens.
        assertEquals(CardSelectionActivity.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CardDetailActivity.class.getName(), edit.getComponent().getClassName());
        // 0 is the default for a missing extra, so a match proves the detail screen was handed
        // this cart item's local id.
        assertEquals(item.getId().longValue(), edit.getLongExtra("CART_ITEM_ID", 0));
        // fromActivity is static, so the value the launch left is read straight off the class
        // rather than from the intent.
        assertEquals(1, CardDetailActivity.fromActivity);

        // the envelope: save a copy to drafts, then delete the card from the cart
        rows.getChildAt(0).findViewById(R.id.envelopeView).performClick();
        // The intent is kept in open because the envelope screen is built from it twice and the
        // listing later receives a result for it.
        Intent open = shadowOf(listing).getNextStartedActivity();
        EnvelopeActivity envelopeScreen = Robolectric.buildActivity(EnvelopeActivity.class, open).setup().get();
        envelopeScreen.findViewById(R.id.ibSaveToDrafts).performClick();
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(envelopeScreen.getString(R.string.draft_created), ((TextView) saved.findViewById(android.R.id.message)).getText().toString());
        // The local draft row appears first and its server id only after the upload, so two polls
        // are needed: one for the row, one for the id.
        waitFor(() -> new Select().from(Accordion.class).where("draft = ?", true).exists());
        Accordion draft = new Select().from(Accordion.class).where("draft = ?", true).executeSingle();
        waitFor(() -> BaseModel.load(Accordion.class, draft.getId()).id != null);
        // Reading the accordion back from the server proves the draft flag was uploaded, not only
        // stored locally.
        assertTrue(apiGet("accordions/" + BaseModel.load(Accordion.class, draft.getId()).id).getAsJsonObject("data")
                .getAsJsonObject("attributes").get("draft").getAsBoolean());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the tasks posted by the dialog button, so the screen's
        // finish has happened before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(envelopeScreen.isFinishing());

        // The first envelope screen is finishing, so a fresh one is built from the same intent to
        // reach the delete button.
        EnvelopeActivity again = Robolectric.buildActivity(EnvelopeActivity.class, open).setup().get();
        again.findViewById(R.id.ibDeleteOrder).performClick();
        waitFor(again::isFinishing);
        // The cart's cart_items relationship on the server being empty shows the delete reached
        // the server, not just the local table.
        waitFor(() -> apiGet("shopping-carts/" + item.shoppingCart.id).getAsJsonObject("data").getAsJsonObject("relationships")
                .getAsJsonObject("cart_items").getAsJsonArray("data").size() == 0);
        // The listing is handed RESULT_OK for the envelope intent, as if the envelope screen had
        // returned, and it finishes in response.
        shadowOf(listing).receiveResult(open, android.app.Activity.RESULT_OK, null);
        assertTrue(listing.isFinishing());
    }
}
