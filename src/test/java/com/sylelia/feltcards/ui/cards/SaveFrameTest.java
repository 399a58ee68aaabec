/*
 * Tests saving designs as accordion panels from CardDetailActivity. signUpWithDesigns creates an
 * account and waits for the greeting designs to be stored. open builds the detail screen on a
 * design, or on an existing panel, and waits for the tick. save drains earlier intents, taps the
 * tick and returns the screens it started; PhotoCardTest reuses save. The tests check a panel's
 * front and back, its order and cart item, the four-panel limit, and that deleting a panel marks
 * its order deleted.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AccountDesign;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingBack;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveFrameTest {
    /** A signed-up account with the server's greeting designs stored. */
    static void signUpWithDesigns() {
        // The account is signed up from MainActivity, and the greeting fronts are fetched with it
        // as context.
        BaseActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.signUp(main);
        DesignService.fetchGreetingFronts(main, false, null);
        // The categories store their designs first as bare ids; a design opens once its own fetch has given it its back.
        waitFor(() -> new Select().from(GreetingFront.class).where("greeting_back IS NOT NULL").count() >= 6
                && BaseModel.count(GreetingBack.class) >= 2);
    }

    /** Opens the design (or the panel) on CardDetailActivity and waits until it shows. */
    static CardDetailActivity open(String frontId, Long panelId) {
        // frontId is the design's server id string; the intent carries the stored row's local id
        // from getId instead.
        Intent intent = new Intent().putExtra(CardDetailActivity.CARD_ID, BaseModel.fetchById(GreetingFront.class, frontId).getId());
        // A panel id opens that saved panel rather than a new one; null leaves the extra out.
        if (panelId != null) {
            intent.putExtra(CardDetailActivity.CURRENT_PANEL_ID, panelId);
        }
        CardDetailActivity detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.tickMarkButton).hasOnClickListeners());
        return detail;
    }

    /** Taps the tick; returns the screens it opened. */
    static List<String> save(CardDetailActivity detail) {
        // Intents left from earlier steps are drained, so the returned list holds only what this
        // tap started.
        while (shadowOf(detail).getNextStartedActivity() != null) {
            // the screens earlier steps opened
        }
        detail.findViewById(R.id.tickMarkButton).performClick();
        // The tap either starts a screen or shows a snackbar, as when the limit is reached.
        // Waiting on either keeps a refusal from stalling the wait, and peek leaves the intent
        // queued for the loop below.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null || detail.findViewById(R.id.snackbar_text) != null);
        List<String> opened = new ArrayList<>();
        for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        return opened;
    }

    @Test
    public void savesAFrameWithTheChosenBack() {
        signUpWithDesigns();
        // Linking back 2 to the account is what makes the list of backs hold two rows.
        new AccountDesign(Account.getAccount(), BaseModel.fetchById(GreetingBack.class, "2")).save();
        CardDetailActivity detail = open("1", null);
        RecyclerView backs = detail.findViewById(R.id.rvCustomBacks);
        assertEquals(2, backs.getAdapter().getItemCount());
        // Row 1 picks back 2, which the panel's back is then checked against.
        CardTypeTest.row(backs, 1).findViewById(R.id.ivCustomBack).performClick();

        assertTrue(save(detail).contains(HomeActivity.class.getName()));
        AccordionPanel panel = AccordionPanel.getActivePanels().get(0);
        assertEquals("1", panel.getFront().design.id);
        assertEquals("2", panel.getBack().design.id);
        // The save also creates an active mail order for the accordion product, tied to the active
        // cart item.
        MailOrder order = MailOrder.getActive(false);
        assertEquals(AppSettings.getAccordionId(), order.productEntity.getId());
        assertEquals(CartItem.getActive(false).getId(), order.cartItem.getId());
    }

    @Test
    public void refusesAFifthFrame() {
        signUpWithDesigns();
        // Designs 1 to 4 fill the limit. The fifth save starts no screen, shows the limit message,
        // and leaves the active count at 4.
        for (int i = 1; i <= 4; i++) {
            save(open(String.valueOf(i), null));
        }
        CardDetailActivity fifth = open("5", null);
        assertTrue(save(fifth).isEmpty());
        assertTrue(((TextView) fifth.findViewById(R.id.snackbar_text)).getText().toString()
                .startsWith("You can not add more than 4 cards"));
        assertEquals(4, AccordionPanel.getActivePanelsCount());
    }

    @Test
    public void deletingTheLastFrameDeletesItsOrders() {
        signUpWithDesigns();
        save(open("1", null));
        AccordionPanel panel = AccordionPanel.getActivePanels().get(0);
        MailOrder order = MailOrder.getActive(false);

        // Passing the saved panel's id opens that panel, where the trash button deletes it.
        CardDetailActivity detail = open("1", panel.getId());
        detail.findViewById(R.id.trashButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rows stay in the table flagged deleted rather than being removed, and the active
        // list becomes empty.
        assertTrue(BaseModel.load(AccordionPanel.class, panel.getId()).deleted);
        assertTrue(BaseModel.load(MailOrder.class, order.getId()).deleted);
        assertTrue(AccordionPanel.getActivePanels().isEmpty());
    }
}
