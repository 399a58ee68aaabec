/*
 * Drives the card-type screen under Robolectric. It waits for the three card types to load, taps
 * rows and checks the intents they start. It then fires a pull-to-refresh so the featured gifts
 * load, and records which screens their tiles open. Finally it drops the network and refreshes
 * again, expecting the spinner and the latest dialog to stop. The static row helper is reused by
 * PhotoCardTest and SaveFrameTest to reach a laid-out row of any RecyclerView.
 */
package com.sylelia.feltcards.ui.cards;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.ui.activity.AddCashActivity;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardTypeTest {
    /**
     * Robolectric lays nothing out by itself, so the recycler is measured and laid out at 2000 by
     * 1000 pixels before asking for a holder. Without this, findViewHolderForAdapterPosition
     * returns null and itemView throws. Only rows that fit in those 1000 pixels are bound, so the
     * position must be an early one.
     */
    static View row(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 2000, 1000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensTheTypesAndTheFeaturedGifts() {
        CardTypeActivity activity = Robolectric.buildActivity(CardTypeActivity.class).setup().get();
        RecyclerView types = activity.findViewById(R.id.recyclerCardType);
        // Types load asynchronously; waitFor polls until the adapter holds all three before any
        // row is tapped.
        waitFor(() -> types.getAdapter().getItemCount() == 3);

        row(types, 0).performClick();
        Intent greeting = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardSelectionActivity.class.getName(), greeting.getComponent().getClassName());
        // The default given to getIntExtra is 0, so this holds both when the first row sends type
        // 0 and when it sends no type.
        assertEquals(0, greeting.getIntExtra(CardSelectionActivity.TYPE, 0));
        row(types, 2).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        // Position 2, the photo type, also carries category "2" as a string and the full_photo
        // style, neither of which the first row is checked for.
        assertEquals(2, photo.getIntExtra(CardSelectionActivity.TYPE, 0));
        assertEquals("2", photo.getStringExtra(CardSelectionActivity.CATEGORY));
        assertEquals("full_photo", photo.getStringExtra(CardSelectionActivity.PHOTO_STYLE));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        RecyclerView featured = activity.findViewById(R.id.recyclerFeaturedProducts);
        waitFor(() -> featured.getAdapter().getItemCount() == 3);
        // each featured tile opens its product, or the cash screen for the cash gift
        java.util.Set<String> opened = new java.util.HashSet<>();
        // The class names go into a set, so tiles opening the same screen count once: three taps
        // yielding exactly two names means the product screen and the cash screen were both
        // reached.
        for (int i = 0; i < 3; i++) {
            row(featured, i).findViewById(R.id.llGiftView).performClick();
            opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(ProductSelectionActivity.class.getName(),
                AddCashActivity.class.getName())), opened);

        // pulled again with no network: the first fetch fails, and the spinner and the dialog stop
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The spinner is switched on first so the wait below proves the failing fetch turned it
        // off, rather than it never having been on.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
