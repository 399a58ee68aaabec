/*
 * Exercises the home screen's table of frames under Robolectric. Each test signs up an account
 * with start-up data and zero to four frames, then opens HomeActivity and checks its horizontal
 * list. Three frames give five items and four give six, with frames at positions 1 to n, while
 * none or one give a single item. The tests cover drag reordering and the stored sortOrder, the
 * pull that flips the panels to their backs, deleting, adding and copying cards, the
 * start-new-card dialog, the advertisement pop-ups and the swipe to the envelope. Private fields
 * are read by reflection where the tests need them.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TableTest {

    /** A signed-up account with the app's start-up data and a card of n frames, stored as CardDetailActivity stores them. */
    private static void signUpWithFrames(int frames) {
        // The first frame arrives with the card itself and each later one is added by index. So n
        // frames mean one card plus n-1 frames, and zero leaves the table empty.
        HomeActivity signIn = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSession.signUp(signIn);
        TestSession.fetchStartupData(signIn);
        if (frames > 0) {
            TestSession.cardOnTable();
        }
        for (int i = 1; i < frames; i++) {
            TestSession.frameOnTable(i);
        }
    }

    /** Opens the table and waits for its list: the frames between two edge slots, or one slot. */
    private static HomeActivity open(int items) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView cards = home.findViewById(R.id.homeRecyclerView);
        // Waits for at least one laid-out child as well as the count, because holder() looks up
        // views that exist only after layout.
        waitFor(() -> cards.getAdapter().getItemCount() == items && cards.getChildCount() > 0);
        return home;
    }

    private static RecyclerView.ViewHolder holder(HomeActivity home, int position) {
        RecyclerView cards = home.findViewById(R.id.homeRecyclerView);
        // Scrolls and then idles the main looper for 100 ms so the position gets laid out.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return cards.findViewHolderForAdapterPosition(position);
    }

    private static View slot(HomeActivity home, int position, int id) {
        return holder(home, position).itemView.findViewById(id);
    }

    private static boolean showsBack(View panelView) throws Exception {
        // backPanel is a private field of the panel view. The back counts as showing when it is
        // VISIBLE.
        Field back = panelView.getClass().getDeclaredField("backPanel");
        back.setAccessible(true);
        return ((View) back.get(panelView)).getVisibility() == View.VISIBLE;
    }

    /** A finger pulling the view dx to the right, then letting go. */
    private static void pull(View view, float dx) {
        // All events share the down time t. Each move starts at the previous x and adds the next
        // point as a batch sample. For dx 300 the points run 70, 130, 190, 250 and 310, so the up
        // lands 300 px right of the start at 10. The final one-second idle lets the resulting
        // animation finish.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        float x = 10;
        for (int i = 1; i <= 5; i++) {
            MotionEvent move = MotionEvent.obtain(t, t + i * 10 - 5, MotionEvent.ACTION_MOVE, x, 100, 0);
            x = 10 + dx * i / 5;
            move.addBatch(t + i * 10, x, 100, 1, 1, 0);
            view.dispatchTouchEvent(move);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The advertisement pop-up shown last. */
    private static Dialog advertisement() {
        // Every matching dialog overwrites ad, so the last one shown wins. Returns null when no
        // shown dialog has the pop-up image.
        Dialog ad = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.imagePopup) != null) {
                ad = shown;
            }
        }
        return ad;
    }

    private static AccordionPanel stored(AccordionPanel panel) {
        // Reloads the row, so assertions see the stored values rather than the in-memory objects
        // from before the action.
        return BaseModel.load(AccordionPanel.class, panel.getId());
    }

    @Test
    public void showsTheFramesReordersThemByDragAndFlipsToTheBacks() throws Exception {
        signUpWithFrames(3);
        List<AccordionPanel> panels = AccordionPanel.getActivePanels();
        HomeActivity home = open(5);
        RecyclerView cards = home.findViewById(R.id.homeRecyclerView);
        // Positions 1 to 3 are the three frames, and each starts with its front showing.
        for (int position = 1; position <= 3; position++) {
            View panelView = slot(home, position, R.id.panelDoubleSideView);
            assertEquals(View.VISIBLE, panelView.getVisibility());
            assertFalse(showsBack(panelView));
        }

        // a long-press drag of the first frame onto the second, then the drop
        ItemTouchHelper helper = (ItemTouchHelper) cards.getItemDecorationAt(0);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder first = holder(home, 1);
        // onMove moves the first frame onto the second, and clearView ends the drag. After that
        // the stored sortOrder reads 1, 0, 2: the first two swapped and the third unchanged.
        assertTrue(drag.onMove(cards, first, holder(home, 2)));
        drag.clearView(cards, first);
        assertEquals(1, stored(panels.get(0)).sortOrder);
        assertEquals(0, stored(panels.get(1)).sortOrder);
        assertEquals(2, stored(panels.get(2)).sortOrder);

        // pulling the first frame to the right flips the table to the backs
        cards.scrollBy(-5000, 0);
        assertFalse(cards.canScrollHorizontally(-1));
        pull(cards, 300);
        // The counter records this single pull.
        assertEquals(1, AppSettings.getSwipeCounter());
        for (int position = 1; position <= 3; position++) {
            assertTrue(showsBack(slot(home, position, R.id.panelDoubleSideView)));
        }
    }

    @Test
    public void deletesAFrameInPreview() {
        signUpWithFrames(3);
        List<AccordionPanel> panels = AccordionPanel.getActivePanels();
        HomeActivity home = open(5);
        View trash = slot(home, 1, R.id.trashButton);
        assertEquals(View.VISIBLE, trash.getVisibility());

        // Confirming deletes the first frame: it is marked deleted and the other two are
        // renumbered 0 and 1, so the list shrinks from five items to four.
        trash.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handler before the stored rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(panels.get(0)).deleted);
        assertEquals(0, stored(panels.get(1)).sortOrder);
        assertEquals(1, stored(panels.get(2)).sortOrder);
        RecyclerView cards = home.findViewById(R.id.homeRecyclerView);
        waitFor(() -> cards.getAdapter().getItemCount() == 4);
    }

    @Test
    public void addsAFirstAndANextFrame() {
        signUpWithFrames(0);
        HomeActivity empty = open(1);
        // With no card the only slot offers the add-card image, which starts CardTypeActivity.
        slot(empty, 0, R.id.addCardImage).performClick();
        assertEquals(CardTypeActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        TestSession.cardOnTable();
        // A fresh HomeActivity after the card is stored; its single slot now offers the next-frame
        // button.
        HomeActivity home = open(1);
        slot(home, 0, R.id.addNextFrameButton).performClick();
        assertEquals(CardTypeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offersNoFifthFrame() {
        signUpWithFrames(4);
        HomeActivity home = open(6);
        // Four frames give six items, and the trailing slot at position 5 hides its add button, so
        // no fifth frame can be added from it.
        assertEquals(View.GONE, slot(home, 5, R.id.addNextFrameButton).getVisibility());
    }

    @Test
    public void startsANewCardSavedAsDraftOrDropped() {
        signUpWithFrames(1);
        // Kept so its row can be reloaded after the dialog drops it.
        CartItem item = CartItem.getActive(false);
        HomeActivity home = open(1);

        home.findViewById(R.id.startNewCardButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button keeps the card as a draft and opens the drafts screen.
        assertEquals(MyDraftsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.startNewCardButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button drops the card: its cart item is marked deleted, the stored
        // accordion id is cleared, and the table returns to the add-card slot.
        assertTrue(BaseModel.load(CartItem.class, item.getId()).deleted);
        assertNull(AppSettings.getAccordionId());
        waitFor(() -> slot(home, 0, R.id.addCardImage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void copiesTheLastCard() {
        signUpWithFrames(0);
        CartItem last = TestSession.cartItem();
        Accordion original = (Accordion) last.getMailOrder().productEntity;
        // as AddToOrderCompleteFragment leaves it
        AppSettings.setRecentlyAddedCartItem(last.getId());
        HomeActivity home = open(1);

        slot(home, 0, R.id.copyLastButton).performClick();
        // The copy is built in the background; the wait ends once an active mail order exists with
        // one active panel.
        waitFor(() -> MailOrder.getActive(false) != null && AccordionPanel.getActivePanelsCount() == 1);
        Long copy = AppSettings.getAccordionId();
        // The copy is a new accordion, it is now the active mail order's product, and it sits
        // under a new active cart item.
        assertNotEquals(original.getId(), copy);
        assertEquals(copy, MailOrder.getActive(false).productEntity.getId());
        assertNotEquals(last.getId(), CartItem.getActive(false).getId());
    }

    @Test
    public void theTableAdShowsOnce() {
        signUpWithFrames(0);
        HomeActivity home = open(1);
        Dialog ad = advertisement();
        // Opening the table shows its ad and records the key "4" as seen.
        assertTrue(ad.isShowing());
        assertTrue(AppSettings.containsAdvertisement("4"));
        ad.findViewById(R.id.buttonAction).performClick();
        assertEquals(CardTypeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        open(1);
        // A second table shows no new pop-up, so the last ad dialog is still the same object as
        // the first one.
        assertTrue(advertisement() == ad);
    }

    @Test
    public void swipesToTheEnvelopeAndBack() {
        signUpWithFrames(1);
        HomeActivity home = open(1);
        RecyclerView cards = home.findViewById(R.id.homeRecyclerView);
        // Kept so the later check can tell that the add-to-order ad is a different dialog.
        Dialog tableAd = advertisement();

        // The arrow slides the envelope in: its right margin reaches 0, the list stops scrolling
        // sideways, and the address icon becomes clickable.
        home.findViewById(R.id.swipeArrow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View envelope = home.findViewById(R.id.envelopeContainer);
        assertEquals(0, ((android.view.ViewGroup.MarginLayoutParams) envelope.getLayoutParams()).rightMargin);
        assertFalse(cards.getLayoutManager().canScrollHorizontally());
        assertTrue(home.findViewById(R.id.ibAddressIcon).isClickable());

        // the add-to-order ad comes up; "do not show again" stores it
        Dialog ad = advertisement();
        assertNotEquals(tableAd, ad);
        ad.findViewById(R.id.textDoNotShowAgain).performClick();
        assertTrue(AppSettings.containsAdvertisement("5"));

        // a swipe right on the envelope brings the cards back
        long t = SystemClock.uptimeMillis();
        // A 200 px rightward swipe from x 20 to 220 within 40 ms; the checks below show each of
        // those effects undone.
        envelope.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        envelope.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 100, 0));
        envelope.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 220, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cards.getLayoutManager().canScrollHorizontally());
        assertFalse(home.findViewById(R.id.ibAddressIcon).isClickable());
        assertEquals(View.VISIBLE, home.findViewById(R.id.swipeArrow).getVisibility());
    }
}
