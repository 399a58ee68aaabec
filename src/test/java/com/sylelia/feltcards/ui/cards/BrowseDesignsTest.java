/*
 * Browses greeting-card designs in CardSelectionActivity after a sign-up. Category and
 * sub-category spinners fill from the server, and a pager of category pages holds a card list per
 * page. The grid toggle hides captions. Saving an AccountDesign and running a refresh adds a
 * category at the front, whose first card opens CardDetailActivity.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.AccountDesign;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.GreetingFront;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseDesignsTest {
    /** The laid-out card view at position `card` of category page `page`. */
    static View card(RecyclerView pager, int page, int card) {
        // Scrolling first gets the page's row laid out so CardTypeTest.row can return it. The card
        // list inside that page is then read the same way.
        pager.scrollToPosition(page);
        View pageView = CardTypeTest.row(pager, page);
        RecyclerView cards = pageView.findViewById(R.id.rvCategoryCardList);
        return CardTypeTest.row(cards, card);
    }

    @Test
    public void browsesTheServersCategoriesAndOpensADesign() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        CardSelectionActivity activity = Robolectric.buildActivity(CardSelectionActivity.class).setup().get();
        Spinner categories = activity.findViewById(R.id.categoryDropDown);
        // Three categories with Birthday third are expected; selecting Birthday fills three
        // sub-categories.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
        assertEquals("Birthday", categories.getAdapter().getItem(2));
        categories.setSelection(2);
        Spinner subCategories = activity.findViewById(R.id.subCatergoryDropDown);
        waitFor(() -> subCategories.getAdapter() != null && subCategories.getAdapter().getCount() == 3);
        assertEquals("For Her", subCategories.getAdapter().getItem(1));

        RecyclerView pager = activity.findViewById(R.id.rvCardList);
        // Six stored GreetingFront rows mark that the designs have arrived.
        waitFor(() -> BaseModel.count(GreetingFront.class) == 6);
        View first = card(pager, 2, 0);
        assertTrue(((TextView) first.findViewById(R.id.tvCardName)).getText().toString().startsWith("Designed by "));
        // Grid view shows the standard-view toggle and hides each card's name. The card is looked
        // up again after the switch.
        activity.findViewById(R.id.ivGridView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivStandardView).getVisibility());
        assertEquals(View.GONE, card(pager, 2, 0).findViewById(R.id.tvCardName).getVisibility());

        // Links design "3" to the account, then runs the refresh listener held in
        // SwipeRefreshLayout's private mListener field, as a pull would. This adds a fourth
        // category, "Pro", at index 0.
        new AccountDesign(Account.getAccount(), BaseModel.fetchById(GreetingFront.class, "3")).save();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> categories.getAdapter().getCount() == 4);
        assertEquals("Pro", categories.getAdapter().getItem(0));

        card(pager, 0, 0).findViewById(R.id.ivCardImage).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen must receive the local id of design "3" as GIFT_CARD_ID.
        assertTrue(detail.getLongExtra("GIFT_CARD_ID", 0) == BaseModel.fetchById(GreetingFront.class, "3").getId());
    }
}
