/*
 * Shows a horizontal row of card types and a horizontal row of featured collection items, and
 * routes a tap on either one to the matching selection screen. Card types are read first from the
 * local store and are replaced in place when a server fetch returns. The featured row is read
 * through ProductCollectionItem and rebuilt after a pull-to-refresh refetches the product tables.
 * The static INSERT_ORDER_ID links this screen to a pending InsertOrder: onResume describes it in
 * a banner, and finish deletes it and clears the id. Three EventBus events each close the screen,
 * so the activity registers in onCreate and unregisters in onDestroy.
 */
package com.sylelia.feltcards.ui.cards;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.events.RemoveSelectionActivities;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.model.DesignTypeDisplay;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductCollection;
import com.sylelia.feltcards.model.ProductCollectionItem;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.ProductModelServiceLevel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.ui.activity.AddCashActivity;
import com.sylelia.feltcards.ui.activity.CloseableActivity;
import com.sylelia.feltcards.ui.cards.adapters.CardTypeAdapter;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DeepLinkUtils;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.HorizontalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Lets the user pick a card type or a featured product
public class CardTypeActivity extends CloseableActivity {
    private RecyclerView recyclerCardType;
    private CardTypeAdapter cardTypeAdapter;
    CollectionsAdapter featuredProductsAdapter;
    HorizontalSwipeRefreshLayout horizontalSwipeRefreshLayout;
    /**
     * Static, so every instance shares it. This class only reads it and resets it to null, which
     * happens in finish() after the matching InsertOrder is deleted.
     */
    public static Long INSERT_ORDER_ID;

    private TextView tvSelectedText;
    private RecyclerView recyclerFeaturedProducts;

    /**
     * The card type adapter is given this same list object, so clear and addAll on it change what
     * the row shows once notifyDataSetChanged runs.
     */
    private List<DesignTypeDisplay> cardTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_type);

        EventBus.getDefault().register(this);

        // A CATEGORY extra forwards at once to CardSelectionActivity with the same category. That
        // screen is launched on top while this one still completes its own setup underneath.
        if (this.getIntent().hasExtra("CATEGORY")) {
            Intent intent = new Intent(this, CardSelectionActivity.class);
            intent.putExtra("CATEGORY", this.getIntent().getStringExtra("CATEGORY"));
            startActivity(intent);
        }

        recyclerFeaturedProducts = findViewById(R.id.recyclerFeaturedProducts);
        tvSelectedText = findViewById(R.id.tvSelectedText);

        // Holds only active card types, highest priority first, taken from the local store. This
        // is the list shown until the server fetch below replaces it.
        cardTypes = DesignTypeDisplay.fromActive(DesignTypeDisplay.class).orderBy("priority DESC").execute();
        cardTypeAdapter = new CardTypeAdapter(cardTypes, cardType -> {
            // A card type with an empty name does nothing when tapped, and so does an unknown
            // name. Names match ignoring case, so "Photo_Card" matches photo_card.
            if (!TextUtils.isEmpty(cardType.name)) {
                if (cardType.name.equalsIgnoreCase("greeting_card")) {
                    Intent intent = new Intent(this, CardSelectionActivity.class);
                    startActivity(intent);
                } else if (cardType.name.equalsIgnoreCase("photo_card")) {
                    // photo_card and full_photo_card take the same path: each opens the
                    // photo-frame category with 2 and the type's deepLinkInfo.
                    DeepLinkUtils.openPhotoFrameCategory(this, 2, cardType.deepLinkInfo);
                } else if (cardType.name.equalsIgnoreCase("full_photo_card")) {
                    DeepLinkUtils.openPhotoFrameCategory(this, 2, cardType.deepLinkInfo);
                }
            }

            // The listener has to return a value, and every branch returns null.
            return null;
        });


        Services.get(DesignTypeDisplay.class).fetchAll(this, true, new ApiCallback<List<DesignTypeDisplay>>() {
            @Override
            public void success(List<DesignTypeDisplay> cardTypes) {
                // The list passed to success is not used. The local store is queried again with
                // the same filter and order. The parameter shadows the field, which is why the
                // lines below write CardTypeActivity.this.
                List<DesignTypeDisplay> newCardTypes = DesignTypeDisplay.fromActive(DesignTypeDisplay.class).orderBy("priority DESC").execute();

                // A null or empty re-read keeps the current entries instead of emptying the row.
                if (newCardTypes != null && newCardTypes.size() > 0) {
                    CardTypeActivity.this.cardTypes.clear();
                    CardTypeActivity.this.cardTypes.addAll(newCardTypes);
                    CardTypeActivity.this.cardTypeAdapter.notifyDataSetChanged();
                }
            }
        });

        recyclerCardType = findViewById(R.id.recyclerCardType);
        recyclerCardType.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerCardType.setAdapter(cardTypeAdapter);

        featuredProductsAdapter = new CollectionsAdapter();
        recyclerFeaturedProducts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerFeaturedProducts.setAdapter(featuredProductsAdapter);

        horizontalSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh wipes the five product tables and refetches them strictly in sequence.
        // Each fetch starts only inside the previous one's success. The last success, or any
        // fetch's failure, reloads the featured list, stops the spinner and dismisses the dialog.
        horizontalSwipeRefreshLayout.setOnRefreshListener(() -> {
            final ProgressDialog dialog = showProgressDialog();
            final Runnable endRefresh = () -> {
                featuredProductsAdapter.reload();
                horizontalSwipeRefreshLayout.setRefreshing(false);
                Utils.dismiss(dialog);
            };
            // Each fetch in the chain ends the refresh when it fails.
            abstract class RefreshStep<T> extends ApiCallback<T> {
                @Override
                public void failure(Throwable t) {
                    endRefresh.run();
                }
            }

            // All five tables are emptied before the first fetch starts. If a fetch fails, the
            // remaining steps never run, so the tables those steps would fill stay empty when the
            // featured row reloads.
            Product.deleteAll(Product.class);
            ProductModel.deleteAll(ProductModel.class);
            ProductCollection.deleteAll(ProductCollection.class);
            ProductCollectionItem.deleteAll(ProductCollectionItem.class);
            ProductModelServiceLevel.deleteAll(ProductModelServiceLevel.class);

            // Fetch order is Product, ProductModel, ProductCollection, ProductCollectionItem,
            // ProductModelServiceLevel, each started by the previous step's success.
            Services.get(Product.class).fetchAll(this, false, new RefreshStep<List<Product>>() {
                @Override
                public void success(List<Product> data) {
                    Services.get(ProductModel.class).fetchAll(CardTypeActivity.this, false, new RefreshStep<List<ProductModel>>() {
                        @Override
                        public void success(List<ProductModel> data) {
                            Services.get(ProductCollection.class).fetchAll(CardTypeActivity.this, false, new RefreshStep<List<ProductCollection>>() {
                                @Override
                                public void success(List<ProductCollection> data) {
                                    Services.get(ProductCollectionItem.class).fetchAll(CardTypeActivity.this, false, new RefreshStep<List<ProductCollectionItem>>() {
                                        @Override
                                        public void success(List<ProductCollectionItem> data) {
                                            Services.get(ProductModelServiceLevel.class).fetchAll(CardTypeActivity.this, false, new RefreshStep<List<ProductModelServiceLevel>>() {
                                                @Override
                                                public void success(List<ProductModelServiceLevel> data) {
                                                    endRefresh.run();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner appears only when a pending insert order id is set and its InsertOrder still
        // loads with a productModel.
        if (INSERT_ORDER_ID != null) {
            InsertOrder insertOrder = InsertOrder.load(InsertOrder.class, INSERT_ORDER_ID);

            if (insertOrder != null && insertOrder.productModel != null) {
                tvSelectedText.setVisibility(View.VISIBLE);

                // productModel.name is used first; when it is null, the product name is used. For
                // example, a product named "Gift Cards" gives "The gift card will be added to your
                // order.", and one named "Stickers" gives "The stickers will be added to your
                // order". When both names are null, the banner is made visible with whatever text
                // it already had.
                if (insertOrder.productModel.name != null) {
                    tvSelectedText.setText(insertOrder.productModel.name + " will be added to your order");
                } else if (insertOrder.product != null && insertOrder.product.name != null) {
                    if (insertOrder.product.name.equals("Gift Cards")) {
                        tvSelectedText.setText("The gift card will be added to your order.");
                    } else {
                        tvSelectedText.setText("The " + insertOrder.product.name.toLowerCase() + " will be added to your order");
                    }

                }
            }
        }
    }

    @Override
    public void finish() {
        // After the activity finishes, the pending InsertOrder is deleted and the static id is
        // cleared. So any route that calls finish also discards the pending insert.
        super.finish();

        if (INSERT_ORDER_ID != null) {
            InsertOrder insertOrder = InsertOrder.load(InsertOrder.class, INSERT_ORDER_ID);

            if (insertOrder != null) {
                insertOrder.delete();
            }

            INSERT_ORDER_ID = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemoveSelectionActivities event) {
        // All three handlers finish using the no-op animation in both directions, so the screen
        // closes without a visible transition. Because finish() is overridden, each handler also
        // deletes the pending insert order.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InsertOrderUpdatedEvent event) {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShippingOrderCreatedEvent event) {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    /* *****************************************************************************
     *
     * GIFT LISTING
     *
     * ****************************************************************************/

    class CollectionHolder extends RecyclerView.ViewHolder {
        private TextView tvCollectionItem;
        private DisplayImageView ivGiftItem;
        private View llGiftView;

        public CollectionHolder(@NonNull View itemView) {
            super(itemView);

            tvCollectionItem = itemView.findViewById(R.id.tvCollectionItem);
            ivGiftItem = itemView.findViewById(R.id.ivGiftItem);
            llGiftView = itemView.findViewById(R.id.llGiftView);
        }
    }

    /**
     * The featured row's adapter. Its single list object is created once and refilled in place by
     * reload.
     */
    class CollectionsAdapter extends RecyclerView.Adapter<CollectionHolder> {
        private List<ProductCollectionItem> collectionItems;

        public CollectionsAdapter() {
            collectionItems = new ArrayList<>();

            // Loads on construction, so the row fills without waiting for a pull-to-refresh.
            reload();
        }

        public void reload() {
            // Items arrive through a callback, and only then is the list cleared and refilled, so
            // the old items stay on screen until the new ones are ready.
            ProductCollectionItem.getFeatureCollectionItems(productCollectionItems -> {
                collectionItems.clear();
                collectionItems.addAll(productCollectionItems);
                notifyDataSetChanged();
            });
        }

        @NonNull
        @Override
        public CollectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
            return new CollectionHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CollectionHolder holder, int position) {
            final ProductCollectionItem collectionItem = collectionItems.get(position);

            // The view is hidden first, so a recycled holder bound to a null item stays hidden
            // instead of showing the previous item's content.
            holder.llGiftView.setVisibility(View.GONE);

            if (collectionItem == null) {
                return;
            }

            // The first non-null link wins, in the order product, productModel, productCollection.
            // A product model shows modelName rather than name. An image is loaded only when the
            // linked object has images.
            if (collectionItem.product != null) {
                if (collectionItem.product.images != null) {
                    holder.ivGiftItem.url(collectionItem.product.images.icon).centerInside().display();
                }

                holder.tvCollectionItem.setText(collectionItem.product.name);
            } else if (collectionItem.productModel != null) {
                if (collectionItem.productModel.images != null) {
                    holder.ivGiftItem.url(collectionItem.productModel.images.icon).centerInside().display();
                }

                holder.tvCollectionItem.setText(collectionItem.productModel.modelName);
            } else if (collectionItem.productCollection != null) {
                if (collectionItem.productCollection.images != null) {
                    holder.ivGiftItem.url(collectionItem.productCollection.images.icon).centerInside().display();
                }

                holder.tvCollectionItem.setText(collectionItem.productCollection.name);
            }

            holder.llGiftView.setVisibility(View.VISIBLE);

            // The rounded, bordered background is rebuilt on every bind from the transparent and
            // white colours and DPs.dp2.
            holder.llGiftView.setBackground(DrawableUtils.roundedBordered(getColorRes(R.color.transparent), DPs.dp2, getColorRes(R.color.white), DPs.dp2));

            holder.llGiftView.setOnClickListener(v -> {
                // A product whose code is "c" opens AddCashActivity. Every other item, including
                // items with no product, opens ProductSelectionActivity with the item's id under
                // PRODUCT_COLLECTION_ITEM_ID.
                if (collectionItem.product != null && collectionItem.product.code != null && collectionItem.product.code.equals("c")) {
                    Intent intent = new Intent(CardTypeActivity.this, AddCashActivity.class);
                    CardTypeActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(CardTypeActivity.this, ProductSelectionActivity.class);
                    intent.putExtra("PRODUCT_COLLECTION_ITEM_ID", collectionItem.getId());
                    CardTypeActivity.this.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return collectionItems.size();
        }
    }
}
