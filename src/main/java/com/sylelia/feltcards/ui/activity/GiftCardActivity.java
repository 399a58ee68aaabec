/*
 * Shows a horizontal row of product cards, each with an image and an Add or Remove button, plus a
 * back button that closes the screen. onCreate builds the list and its adapter, and onResume asks
 * the adapter to reload each time the screen returns. Tapping a card opens
 * ProductSelectionDetailActivity for that product, Add opens ShipmentDateActivity, and Remove
 * marks the adapter's shipping order deleted and finishes. Both started screens get the product id
 * under the "PRODUCT_MODEL_ID" extra.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.products.ProductSelectionDetailActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;

import java.util.ArrayList;
import java.util.List;

public class GiftCardActivity extends BaseActivity {

    private GiftCardAdapter giftCardAdapter;

    /**
     * Intent extra key a caller may set; the adapter's constructor checks for it with hasExtra.
     */
    public static final String COLLECTION_ID = "COLLECTION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_selection);
        RecyclerView framesRecycler = findViewById(R.id.framesRecycler);
        // Cards scroll sideways; setHasFixedSize tells RecyclerView that changes to the items do
        // not resize the list itself.
        framesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        framesRecycler.setHasFixedSize(true);
        giftCardAdapter = new GiftCardAdapter();
        framesRecycler.setAdapter(giftCardAdapter);

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch this runs right after the adapter's constructor has already reloaded
        // once, so reload runs twice.
        giftCardAdapter.reload();
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private class GiftCardAdapter extends RecyclerView.Adapter<FrameViewHolder> {

        private List<ProductModel> productModels = new ArrayList<>();
        private ShippingOrder shippingOrder;

        public GiftCardAdapter() {

            if (getIntent().hasExtra(COLLECTION_ID)) {
                Long collectionId = getIntent().getLongExtra(COLLECTION_ID, 0);
            }
            reload();
        }

        // Drops every shown product and calls notifyDataSetChanged so the RecyclerView rebinds
        // against the emptied list.
        private void reload() {
            productModels.clear();
            notifyDataSetChanged();
        }

        @Override
        public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_selection_item_view, parent, false);
            return new FrameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FrameViewHolder holder, int position) {

            final ProductModel productModel = productModels.get(position);

            // Holders are recycled, so Add and the blue colour are reset on every bind; without
            // this a reused row could keep a red Remove state.
            holder.addFrameButton.setText("Add");
            holder.addFrameButton.setBackgroundColor(ContextCompat.getColor(GiftCardActivity.this, R.color.blueShade));

            // A null shippingOrder leaves every row as Add; otherwise the row whose id equals the
            // order's product id becomes Remove.
            if (shippingOrder != null && productModel.getId().equals(shippingOrder.productModel.getId())) {
                holder.addFrameButton.setText("Remove");
                holder.addFrameButton.setBackgroundColor(ContextCompat.getColor(GiftCardActivity.this, R.color.redColor));
            }

            // Tablets load the selectionIpad image, phones the selection image, with a dp40
            // loading indicator.
            holder.ivMainFrame.url(Utils.isTablet() ? productModel.images.selectionIpad : productModel.images.selection).showLoading(DPs.dp40).display();

            holder.rlFrameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GiftCardActivity.this, ProductSelectionDetailActivity.class);
                    intent.putExtra("PRODUCT_MODEL_ID", productModel.getId());
                    startActivity(intent);
                }
            });

            holder.addFrameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label set during binding is the only state consulted, so the text
                    // decides whether a tap removes or adds.
                    if (holder.addFrameButton.getText().toString().equals("Remove")) {
                        shippingOrder.markDelete();
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("PRODUCT_MODEL_ID", productModel.getId());
                        intent.setClass(GiftCardActivity.this, ShipmentDateActivity.class);
                        startActivity(intent);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return productModels.size();
        }
    }

    private class FrameViewHolder extends RecyclerView.ViewHolder {

        View rlFrameItem;
        Button addFrameButton;
        DisplayImageView ivMainFrame;

        private FrameViewHolder(View itemView) {
            super(itemView);
            rlFrameItem = itemView.findViewById(R.id.rlFrameItem);
            // Each card is half the screen width, so two cards fill the screen across.
            rlFrameItem.getLayoutParams().width = MainApplication.screenWidth / 2;
            addFrameButton = itemView.findViewById(R.id.addFrameButton);
            ivMainFrame = itemView.findViewById(R.id.ivMainFrame);
        }
    }
}
