/*
 * Shows each item of the active shopping cart as its own page in a swipeable pager, with a row of
 * dot indicators that follows the selected page and a button that deletes the current item. The
 * inner adapter fetches the items asynchronously. When the callback fires, it rebuilds the pages
 * and the dots and then selects the page index from the launching intent, falling back to the
 * first page when that index is out of range. Deleting marks the current item, saves the active
 * cart and pushes it through the cart service. On success it reloads the list and posts a
 * DeleteOrderEvent, which OrderSummaryActivity handles by reloading its own cart. The dot methods
 * and the adapter share the pager and the item list, so the dots are rebuilt after every reload
 * before one is selected.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.DeleteOrderEvent;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.ui.fragment.OrderDetailFragment;
import com.sylelia.feltcards.util.Callback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrderDetailActivity extends CloseableActivity {

    private LinearLayout llDotsIndicator;
    private ViewPager orderViewPager;
    private OrderDetailAdapter orderDetailAdapter;
    /**
     * Intent extra key for the starting page, reused as the fragment argument key that carries
     * each page's position.
     */
    public static final String INDEX = "INDEX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail, R.color.darkGrey);
        llDotsIndicator = findViewById(R.id.llDotsIndicator);
        orderViewPager = findViewById(R.id.orderDetailPager);

        // The adapter starts its fetch in the constructor, so the pager stays empty until the
        // callback fills the list; a missing extra starts at page 0.
        orderDetailAdapter = new OrderDetailAdapter(getSupportFragmentManager(), getIntent().getIntExtra(INDEX, 0));
        orderViewPager.setAdapter(orderDetailAdapter);
        orderViewPager.setOffscreenPageLimit(0);
        findViewById(R.id.ibDeleteOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmation("Are you sure you want to remove this order?", new Callback<Boolean>() {
                    @Override
                    public void call(Boolean value) {
                        // Boolean.TRUE.equals treats a null answer the same as a refusal.
                        if (Boolean.TRUE.equals(value)) {
                            orderDetailAdapter.deleteOrder();
                        }
                    }
                });
            }
        });

        orderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with swipes; reload also calls selectDot itself after it
                // sets the page in code.
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Creates one dot per adapter item with 10px of right padding; it must run after each reload
     * because the item count can change.
     */
    public void resetDots() {
        llDotsIndicator.removeAllViews();
        for (int i = 0; i < orderDetailAdapter.getCount(); i++) {
            ImageView dotImageView = new ImageView(this);
            dotImageView.setPadding(0, 0, 10, 0);
            dotImageView.setImageDrawable(ContextCompat.getDrawable(OrderDetailActivity.this, R.drawable.dot));
            LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llDotsIndicator.addView(dotImageView, mParam);

        }
    }

    /**
     * An index outside the current dots leaves every dot unselected.
     */
    public void selectDot(int dotIndex) {

        for (int i = 0; i < llDotsIndicator.getChildCount(); i++) {
            int drawable = i == dotIndex ? R.drawable.selected_dot : R.drawable.dot;
            ImageView dotImageView = (ImageView) llDotsIndicator.getChildAt(i);
            dotImageView.setImageDrawable(ContextCompat.getDrawable(OrderDetailActivity.this, drawable));
        }

    }

    private class OrderDetailAdapter extends FragmentStatePagerAdapter {

        /**
         * Owned by the adapter and refilled in place on each reload, so getCount and getItem
         * always read the same list.
         */
        private List<CartItem> items = new ArrayList<>();


        public OrderDetailAdapter(FragmentManager fm, int currentItem) {
            super(fm);
            reload(currentItem);
        }

        /**
         * Example: with 3 items, a selectedIndex of 3 is out of range, so page 0 is shown and its
         * dot is selected.
         */
        public void reload(final int selectedIndex) {

            CartItem.fetchByActiveShoppingCart(new Callback<List<CartItem>>() {

                @Override
                public void call(List<CartItem> cartItems) {
                    items.clear();
                    items.addAll(cartItems);


                    if(items.size() == 0){
                        finish();
                    }

                    // Together with getItemPosition returning POSITION_NONE, this makes the pager
                    // rebuild every page from the new list.
                    notifyDataSetChanged();
                    resetDots();

                    if (selectedIndex < items.size()) {
                        orderViewPager.setCurrentItem(selectedIndex);
                        selectDot(selectedIndex);
                    } else {
                        orderViewPager.setCurrentItem(0);
                        selectDot(0);
                    }
                }
            });

        }

        // Forces the pager to recreate its pages whenever the data changes.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            OrderDetailFragment fragment = new OrderDetailFragment();

            Bundle bundle = new Bundle();
            // The fragment gets only the cart item's id and its position, not the item itself.
            bundle.putLong("CART_ITEM_ID", items.get(position).getId());
            bundle.putInt(INDEX, position);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public void deleteOrder() {

            // Captured before the async update so the success callback reloads relative to the
            // page that was deleted.
            final int position = orderViewPager.getCurrentItem();

            if (items.size() > 0) {
                items.get(position).markDelete();
                // The deletion mark is saved on the active cart before updateActive sends it.
                ShoppingCart.getActive().save();

                Services.getShoppingCartService().updateActive(OrderDetailActivity.this, new ApiCallback<ShoppingCart>() {

                    @Override
                    public void success(ShoppingCart shoppingCart) {
                        super.success(shoppingCart);

                        // items still holds the list from before the reload, including the deleted
                        // entry. Example: with 3 items, deleting position 2 reloads at 1, while
                        // deleting position 0 reloads at 0, which then shows the item that
                        // followed.
                        if (position == items.size() - 1) {
                            reload(position - 1);
                        } else {
                            reload(position);
                        }

                        EventBus.getDefault().post(new DeleteOrderEvent());
                    }

                });

            }
        }
    }
}
