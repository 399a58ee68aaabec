/*
 * Lists product models or collection items in a horizontal carousel and lets the user add or
 * remove them as shipping or insert orders for one cart item. onCreate resolves the collection
 * item and the cart item from intent extras. The adapter then loads its models and gathers the
 * product model ids that already have orders for that cart item, and those rows show Remove.
 * Button taps go to the static addOrderClick, which creates, replaces or deletes orders and posts
 * EventBus events. The activity listens for those events, reloading on GiftRemovedEvent and
 * finishing on the order events.
 */
package com.sylelia.feltcards.ui.products;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.GiftRemovedEvent;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.ProductCollectionItem;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.activity.ShipmentDateActivity;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProductSelectionActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private ProductSelectionAdapter productSelectionAdapter;

    /**
     * Null unless a PRODUCT_COLLECTION_ITEM_ID extra was given. When set, it decides which list
     * the adapter shows.
     */
    private ProductCollectionItem collectionItem;

    /**
     * Cart item the orders belong to. It comes from the CART_ITEM_ID extra, or from AppSettings
     * when that extra is missing.
     */
    private Long cartItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_selection);
        // Registered here and unregistered only in onDestroy, so the activity still gets events,
        // and finishes on them, while another screen is on top.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        // -1 marks a missing extra.
        Long collectionItemId = intent.getLongExtra("PRODUCT_COLLECTION_ITEM_ID", -1);
        if (collectionItemId != -1) {
            collectionItem = ProductCollectionItem.load(ProductCollectionItem.class, collectionItemId);
        }
        cartItemId = intent.getLongExtra("CART_ITEM_ID", -1);
        if (cartItemId == -1) {
            cartItemId = AppSettings.getCartItemId();
        }
        recyclerView = findViewById(R.id.framesRecycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter's constructor calls reload, which reads collectionItem and scrolls
        // recyclerView. Both must be set before this line.
        productSelectionAdapter = new ProductSelectionAdapter();
        recyclerView.setAdapter(productSelectionAdapter);

        View backButton = findViewById(R.id.ibBack);
        backButton.setOnClickListener(v -> {
            ProductSelectionActivity.this.finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GiftRemovedEvent event) {
        ((ProductSelectionAdapter) recyclerView.getAdapter()).loadOrders();
        productSelectionAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShippingOrderCreatedEvent event) {
        // A new shipping order closes this screen with no animation.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InsertOrderUpdatedEvent event) {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    private class ProductSelectionAdapter extends RecyclerView.Adapter<ProductViewHolder> {

        /**
         * Holds either ProductModel or ProductCollectionItem rows, depending on how the screen was
         * opened. bind handles both.
         */
        private List<? extends BaseModel> models = new ArrayList<>();

        /**
         * String ids of product models that already have a shipping or insert order for
         * cartItemId.
         */
        private List<String> productModels = new ArrayList<>();

        public ProductSelectionAdapter() {
            reload();
            // Stable ids come from each model's database id through getItemId.
            setHasStableIds(true);
        }

        /**
         * Source order is: the collection item's product, then the product of its product model,
         * which lists sibling models, then the child items of its collection. With no collection
         * item, it uses the siblings of the PRODUCT_MODEL_ID model. If none of these apply, the
         * list stays empty.
         */
        private void reload() {
            models.clear();
            ProductModel selectedProduct = null;
            if (getIntent().hasExtra("PRODUCT_MODEL_ID")) {
                selectedProduct = ProductModel.load(ProductModel.class, getIntent().getLongExtra("PRODUCT_MODEL_ID", -1L));
            }
            if (collectionItem != null) {
                if (collectionItem.product != null) {
                    models = ProductModel.getByProduct(collectionItem.product.getId());
                } else if (collectionItem.productModel != null) {
                    models = ProductModel.getByProduct(collectionItem.productModel.product.getId());
                } else if (collectionItem.productCollection != null) {
                    models = ProductCollectionItem.getByParentProductCollection(collectionItem.productCollection.getId());
                }
            } else if (selectedProduct != null) {
                models = ProductModel.getByProduct(selectedProduct.product.getId());
            }
            loadOrders();
            notifyDataSetChanged();
            // After loading, scrolls to the model the screen was opened for.
            if (collectionItem != null && collectionItem.productModel != null) {
                recyclerView.scrollToPosition(models.indexOf(collectionItem.productModel));
            } else if (selectedProduct != null) {
                recyclerView.scrollToPosition(models.indexOf(selectedProduct));
            }
        }

        /**
         * Looks up a single shipping order for the cart item plus all of its insert orders, and
         * notes each one's product model id.
         */
        public void loadOrders() {
            productModels.clear();
            ShippingOrder order = ShippingOrder.getByCartItem(cartItemId);
            if (order != null) {
                productModels.add(order.productModel.id);
            }
            List<InsertOrder> orders = InsertOrder.getByCartItem(cartItemId);
            for (InsertOrder row : orders) {
                productModels.add(row.productModel.id);
            }
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_selection_item_view, parent, false);
            ProductViewHolder holder = new ProductViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ProductViewHolder viewHolder, int position) {
            viewHolder.bind(models.get(position), productModels);
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public long getItemId(int position) {
            return models.get(position).getId();
        }
    }

    /**
     * Adds or removes an order for productModel. Shipping products either delete the existing
     * shipping order or open ShipmentDateActivity to create one. Insert products either delete,
     * swap or create an insert order. alreadyAdded chooses removal, and a null productModel does
     * nothing.
     */
    public static void addOrderClick(BaseActivity activity, ProductModel productModel, Long cartItemId, boolean alreadyAdded) {
        if (productModel == null) return;
        if (productModel.isShipping()) {
            ShippingOrder oldOrder = ShippingOrder.getByCartItem(cartItemId);
            if (alreadyAdded) {
                if (oldOrder != null) {
                    // A shipping order can be removed only for the current cart item from
                    // AppSettings. For any other cart item, an error is shown.
                    if (!cartItemId.equals(AppSettings.getCartItemId())) {
                        activity.showError(R.string.cannot_remove_gift_message);
                    } else {
                        oldOrder.markDelete();
                        EventBus.getDefault().post(new GiftRemovedEvent());
                    }
                }
                // Returns even when there was no order to remove, so Remove never falls through to
                // adding.
                return;
            }
            Intent intent = new Intent(activity, ShipmentDateActivity.class);
            // Forwards this screen's extras, then overrides the product and cart ids for the date
            // screen.
            intent.putExtras(activity.getIntent());
            intent.putExtra("PRODUCT_MODEL_ID", productModel.getId());
            intent.putExtra("CART_ITEM_ID", cartItemId);
            activity.startActivity(intent);
        } else if (productModel.isInsert()) {
            // Looked up by product type code, so each product type has at most one insert order
            // per cart item.
            final InsertOrder alreadyAddedOrder = InsertOrder.getByProductTypeAndCartItem(InsertOrder.class, productModel.product.code, cartItemId);
            if (alreadyAdded) {
                if (alreadyAddedOrder != null) {
                    alreadyAddedOrder.markDelete();
                    alreadyAddedOrder.save();
                    EventBus.getDefault().post(new GiftRemovedEvent());
                }
                return;
            }
            // An insert of the same type is switched to this model and saved online, not
            // duplicated. The event then closes the screen.
            if (alreadyAddedOrder != null) {
                alreadyAddedOrder.productModel = productModel;
                alreadyAddedOrder.saveOnline();
                EventBus.getDefault().post(new InsertOrderUpdatedEvent());
                return;
            } else {
                int addedInsertsCount = InsertOrder.countByCartItem(cartItemId);
                // At most 3 insert orders per cart item. With 3 already present, a fourth is
                // refused with a dialog.
                if (addedInsertsCount >= 3) {
                    activity.showErrorDialog(activity.getString(R.string.insert_orders_already_added));
                    return;
                }
                CartItem cartItem = CartItem.load(CartItem.class, cartItemId);
                List<InsertOrder> orders = InsertOrder.getByActiveCartItem();
                if (orders != null) {
                    int existingIndex = -1;
                    // Marks for deletion an insert order in the active cart that has the same
                    // model code, ignoring case.
                    for (int i = 0; i < orders.size(); i++) {
                        if (orders.get(i).productModel.code.equalsIgnoreCase(productModel.code)) {
                            existingIndex = i;
                            break;
                        }
                    }
                    if (existingIndex != -1) {
                        orders.get(existingIndex).markDelete();
                    }
                }
                InsertOrder insertOrder = new InsertOrder();
                insertOrder.productModel = productModel;
                insertOrder.product = productModel.product;
                insertOrder.orderType = productModel.product.code;
                // With no stored cart item, or when this is the current cart item with no active
                // accordion panels, the insert is saved locally and the flow goes to
                // CardTypeActivity. Otherwise it is attached to the cart item and the active mail
                // order, and saved online.
                if (cartItem == null || (AppSettings.getCartItemId() != null && (cartItemId.equals(AppSettings.getCartItemId()) && AccordionPanel.getActivePanelsCount() == 0))) {
                    insertOrder.save();
                    // The value save() returns is passed to CardTypeActivity through its static
                    // INSERT_ORDER_ID field.
                    CardTypeActivity.INSERT_ORDER_ID = insertOrder.save();
                    Intent intent = new Intent(activity, CardTypeActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses a CardTypeActivity already in the task and
                    // clears the screens above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
                } else {
                    insertOrder.cartItem = cartItem;
                    insertOrder.parentOrder = MailOrder.getActive(false);
                    insertOrder.saveOnline();
                    // The event finishes this activity through its own subscriber.
                    EventBus.getDefault().post(new InsertOrderUpdatedEvent());
                }
            }
        }
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivModelSelection;
        private View rlModelItem;
        private Button addModelButton;
        private View divider;
        private ProgressBar progressBar;

        private ProductViewHolder(View itemView) {
            super(itemView);
            rlModelItem = itemView.findViewById(R.id.rlFrameItem);
            addModelButton = itemView.findViewById(R.id.addFrameButton);
            ivModelSelection = itemView.findViewById(R.id.ivMainFrame);
            progressBar = itemView.findViewById(R.id.progressBar);
            divider = itemView.findViewById(R.id.divider);
        }

        /**
         * Resets the label, colour and divider on every bind, because recycled holders keep the
         * previous row's state.
         */
        private void bind(final BaseModel model, List<String> alreadyAddedItems) {
            String imageUrl = null;
            divider.setVisibility(View.VISIBLE);
            // Hides the divider when the carousel has a single item.
            if (productSelectionAdapter.models.size() == 1) {
                divider.setVisibility(View.INVISIBLE);
            }
            ProductModel selectedProduct = null;
            addModelButton.setText("Add");
            addModelButton.setBackgroundColor(ContextCompat.getColor(ProductSelectionActivity.this, R.color.blueShade));
            if (model instanceof ProductCollectionItem) {
                ProductCollectionItem collectionItem = (ProductCollectionItem) model;
                selectedProduct = collectionItem.productModel;
                if (selectedProduct != null && selectedProduct.images != null) {
                    imageUrl = Utils.isTablet() ? selectedProduct.images.getSelectionForIpad() : selectedProduct.images.getSelection();
                } else if (collectionItem.productCollection != null && collectionItem.productCollection.images != null) {
                    imageUrl = Utils.isTablet() ? collectionItem.productCollection.images.getSelectionForIpad() : collectionItem.productCollection.images.getSelection();
                }
            } else if (model instanceof ProductModel) {
                selectedProduct = (ProductModel) model;
                if (selectedProduct.images != null) {
                    imageUrl = Utils.isTablet() ? selectedProduct.images.getSelectionForIpad() : selectedProduct.images.getSelection();
                }
            }
            // Compares the model's string id with the ids collected by loadOrders.
            boolean alreadyAdded = selectedProduct != null && alreadyAddedItems.contains(selectedProduct.id);
            if (alreadyAdded) {
                addModelButton.setText("Remove");
                addModelButton.setBackgroundColor(ContextCompat.getColor(ProductSelectionActivity.this, R.color.redColor));
            }
            // A null stockDate counts as out of stock. This check runs after the Remove check, so
            // the Out of Stock label wins over Remove.
            boolean outOfStock = selectedProduct != null && selectedProduct.stockDate == null;
            if (outOfStock) {
                addModelButton.setText("Out of Stock");
                addModelButton.setBackgroundColor(ContextCompat.getColor(ProductSelectionActivity.this, R.color.redColor));
            }
            // The progress bar is hidden on both success and failure. Returning false lets Glide
            // set the image or the placeholder as usual.
            Glide.with(ProductSelectionActivity.this)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.activity_background)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .centerCrop())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(ivModelSelection);
            boolean finalOutOfStock = outOfStock;
            // Out-of-stock rows ignore taps. Other rows open the detail screen only when the model
            // has slide images.
            rlModelItem.setOnClickListener(v -> {
                if (finalOutOfStock) {
                    return;
                }
                ProductModel clickedProduct = null;
                if (model instanceof ProductModel) {
                    clickedProduct = (ProductModel) model;
                } else if (model instanceof ProductCollectionItem) {
                    ProductCollectionItem collectionItem = (ProductCollectionItem) model;
                    if (collectionItem.productModel != null) {
                        clickedProduct = collectionItem.productModel;
                    }
                }
                if (clickedProduct != null && clickedProduct.images != null && clickedProduct.images.slides != null) {
                    Intent intent = new Intent(ProductSelectionActivity.this, ProductSelectionDetailActivity.class);
                    intent.putExtra("PRODUCT_MODEL_ID", clickedProduct.getId());
                    intent.putExtra("CART_ITEM_ID", cartItemId);
                    startActivity(intent);
                }
            });
            boolean finalAlreadyAdded = alreadyAdded;
            addModelButton.setOnClickListener(v -> {
                if (finalOutOfStock) {
                    return;
                }
                if (model instanceof ProductModel) {
                    addOrderClick(ProductSelectionActivity.this, (ProductModel) model, cartItemId, finalAlreadyAdded);
                } else if (model instanceof ProductCollectionItem) {
                    ProductCollectionItem collectionItem = (ProductCollectionItem) model;
                    // A collection item that points at a collection or a product opens another
                    // instance of this screen for that item, carrying the current extras. One that
                    // points only at a model orders it directly.
                    if (collectionItem.productCollection != null || collectionItem.product != null) {
                        Intent intent = new Intent(ProductSelectionActivity.this, ProductSelectionActivity.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("PRODUCT_COLLECTION_ITEM_ID", model.getId());
                        startActivity(intent);
                    } else if (collectionItem.productModel != null) {
                        addOrderClick(ProductSelectionActivity.this, collectionItem.productModel, cartItemId, finalAlreadyAdded);
                    }
                }
            });
        }

    }

}
