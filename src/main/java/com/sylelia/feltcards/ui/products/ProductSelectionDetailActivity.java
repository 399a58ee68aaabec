/*
 * Shows a product's slide images in a swipeable pager with a dot indicator, plus one button that
 * either adds this product to a cart item or removes it. onCreate reads the product and cart item
 * ids from the intent and builds the adapter, which picks tablet or phone slides and closes the
 * screen if there are none. It then checks whether an order already holds this product and wires
 * the button to ProductSelectionActivity.addOrderClick. EventBus events arrive on the main thread
 * and either flip the button or close the screen.
 */
package com.sylelia.feltcards.ui.products;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.GiftRemovedEvent;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.Order;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class ProductSelectionDetailActivity extends BaseActivity {
	private LinearLayout llDotsIndicator;
	private ProductModel productModel;
	private Button addButton;
	private Long cartItemId;
	private ProductSelectionDetailAdapter detailAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_selection_detail);

		// Registration happens before the early finish checks, so the unregister in onDestroy
		// stays paired with it even when the screen closes at once.
		EventBus.getDefault().register(this);

		this.llDotsIndicator = findViewById(R.id.llDotsIndicator);
		ViewPager viewPager = findViewById(R.id.frameViewPager);
		addButton = findViewById(R.id.add_frame_btn);


		Intent intent = getIntent();
		// getLongExtra returns a primitive long that is boxed here, so a missing extra gives -1.
		cartItemId = intent.getLongExtra("CART_ITEM_ID", -1);
		// A missing extra loads id 0, and the check below closes the screen when the result is
		// null or has no images.
		ProductModel productModel = ProductModel.load(ProductModel.class,intent.getLongExtra("PRODUCT_MODEL_ID", 0));
		this.productModel = productModel;

		if (productModel == null || cartItemId == null || productModel.images == null) {
			finish();
			return;
		}

		// The adapter constructor calls reload, which reads this.productModel and may call finish,
		// so it must run after the field is set and checked.
		this.detailAdapter = new ProductSelectionDetailAdapter();
		viewPager.setAdapter(detailAdapter);

		Order selectedOrder = null;

		// check whether frame or insert is already added in cart
		if (productModel.isShipping()) {
			selectedOrder = ShippingOrder.getByCartItem(cartItemId);
		} else if (productModel.isInsert()) {
			selectedOrder = Order.getByProductTypeAndCartItem(InsertOrder.class, productModel.product.code, cartItemId);
		}

		// Remove shows only when the found order holds this very product. An order for product 5
		// viewed from product 7 still shows Add.
		showAddRemoveButton(selectedOrder == null || !selectedOrder.productModel.id.equals(productModel.id));

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label is the only state. "Remove" passes true, so the text set by
				// showAddRemoveButton decides which action runs.
				ProductSelectionActivity.addOrderClick(ProductSelectionDetailActivity.this, productModel, cartItemId, addButton.getText().equals("Remove"));
			}
		});

		findViewById(R.id.back_button).setOnClickListener(view -> finish());

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});

		// Builds one dot per slide and highlights the first, matching the pager's starting page.
		this.resetDots();
	}

	private void showAddRemoveButton(boolean showAdd) {
		if (showAdd) {
			addButton.setBackgroundColor(ContextCompat.getColor(this, R.color.blueShade));
			addButton.setText("Add");
		} else {
			addButton.setBackgroundColor(ContextCompat.getColor(this, R.color.redColor));
			addButton.setText("Remove");
		}
	}

	/**
	 * A created shipping order closes this screen with the nothing animation on both sides of the
	 * transition.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ShippingOrderCreatedEvent event) {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.nothing);
	}

	/**
	 * Both handlers ignore the event's contents and switch the button for whatever product this
	 * screen shows.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(GiftRemovedEvent event) {
		showAddRemoveButton(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(InsertOrderUpdatedEvent event) {
		showAddRemoveButton(false);
	}


	/**
	 * Rebuilds the dots from the adapter's count, using 10px right padding as spacing. Call it
	 * again if the slide list changes.
	 */
	public void resetDots() {
		this.llDotsIndicator.removeAllViews();
		for (int i = 0; i < this.detailAdapter.getCount(); i++) {
			ImageView iv = new ImageView(this);
			iv.setPadding(0, 0, 10, 0);
			iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dot));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llDotsIndicator.addView(iv, params);
		}
		this.selectDot(0);
	}

	/**
	 * An index outside 0..count-1 leaves every dot unselected. The cast relies on resetDots adding
	 * only ImageViews.
	 */
	public void selectDot(int index) {

		for (int i = 0; i < llDotsIndicator.getChildCount(); i++) {
			int res = (i == index) ? R.drawable.selected_dot : R.drawable.dot;
			ImageView iv = (ImageView) llDotsIndicator.getChildAt(i);
			iv.setImageDrawable(ContextCompat.getDrawable(this, res));
		}
	}

	private class ProductSelectionDetailAdapter extends PagerAdapter {
		private JSONArray images;

		public ProductSelectionDetailAdapter() {
			super();
			// Starts with an empty array before reload runs. reload can still leave images null,
			// which getCount treats as zero pages.
			this.images = new JSONArray();
			this.reload();
		}

		public void reload() {
			// On tablets this uses slidesIpad, otherwise slides. A missing or empty list calls
			// finish instead of showing a blank pager.
			this.images = Utils.isTablet() ? productModel.images.slidesIpad : productModel.images.slides;
			if (this.images != null && this.images.length() != 0) {
				this.notifyDataSetChanged();
			} else {
				finish();
			}
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			// Each page is a RelativeLayout holding a full-size image. The layout itself is the
			// page key, which is why isViewFromObject compares identity and destroyItem casts back
			// to RelativeLayout.
			RelativeLayout layout = new RelativeLayout(ProductSelectionDetailActivity.this);
			DisplayImageView imageView = new DisplayImageView(ProductSelectionDetailActivity.this);
			layout.addView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			container.addView(layout);
			// optString returns an empty string for an index out of range instead of throwing.
			imageView.url(images.optString(position)).showLoading(DPs.dp40).centerInside().display();
			return layout;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((RelativeLayout) object);
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.length();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
