/*
 * Abstract base for synced orders, holding the columns shared by insert, mail and shipping orders.
 * These are links to cart item, product, product entity, product model and delivery method, plus
 * an order type and fees. Before each update, orderType is recomputed from the product entity's
 * product, or else from the product model's product. saveFromServer merges server copies of the
 * related records field by field, then delegates to SyncModel. An order counts as syncable only
 * when its cart item belongs to a shopping cart, and the cart item, delivery method and product
 * entity are registered as its dependents.
 */
package com.sylelia.feltcards.model.sync.orders;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.DeliveryMethod;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.ProductEntity;
import com.sylelia.feltcards.model.sync.SyncModel;
import com.sylelia.feltcards.util.AppSettings;
import com.gustavofao.jsonapi.Annotations.SerialName;

import java.util.List;

public abstract class Order extends SyncModel {
    @Column(name = "delivery_method")
    @SerialName("delivery_method")
    public DeliveryMethod deliveryMethod;

    @Column(name = "order_type")
    @SerialName("order_type")
    public String orderType;

    /**
     * Raw List. It is replaced from the server only when the server sends a non-null value.
     */
    @Column(name = "fees")
    @SerialName("fees")
    public List fees;

    @Column(name = "cart_item", index = true)
    @SerialName("cart_item")
    public CartItem cartItem;

    @Column(name = "product")
    @SerialName("product")
    public Product product;

    @Column(name = "product_entity")
    @SerialName("product_entity")
    public ProductEntity productEntity;

    @Column(name = "product_model")
    @SerialName("product_model")
    public ProductModel productModel;

    @Override
    public void beforeUpdate() {
        // The entity's product takes precedence. If both the entity and the model carry products,
        // orderType becomes the entity product's code. If neither does, the current orderType is
        // kept.
        if (productEntity != null && productEntity.product != null) {
            orderType = productEntity.product.code;

        } else if (productModel != null && productModel.product != null) {
            orderType = productModel.product.code;
        }
        super.beforeUpdate();
    }

    @Override
    public void saveFromServer(BaseModel model) {
        final Order order = (Order) model;
        // Copied even when null, unlike the link fields below, which keep their local value when
        // the server omits them.
        orderType = order.orderType;
        if (order.cartItem != null) {
            // Each related record is stored through its own saveFromServer, and the returned
            // instance replaces the local reference.
            cartItem = (CartItem) order.cartItem.saveFromServer();
        }
        if (order.productEntity != null) {
            productEntity = (ProductEntity) order.productEntity.saveFromServer();
        }
        if (order.productModel != null) {
            productModel = (ProductModel) order.productModel.saveFromServer();
        }
        if (order.product != null) {
            product = (Product) order.product.saveFromServer();
        }
        if (order.deliveryMethod != null) {
            deliveryMethod = (DeliveryMethod) order.deliveryMethod.saveFromServer();
        }
        if (order.fees != null) {
            fees = order.fees;
        }

        super.saveFromServer(model);
    }

    @Override
    public Long save(boolean triggerSync) {
        return super.save(triggerSync);
    }

    /**
     * Returns null for a null cart item id. Otherwise it returns the first row matching both the
     * order type and the cart item.
     */
    public static <T extends Order> T getByProductTypeAndCartItem(Class<T> model, String type, Long cartItemId) {
        return cartItemId == null
                ? null
                : (T) from(model)
                .where("order_type = ?", type)
                .and("cart_item = ?", cartItemId).executeSingle();
    }

    public static <T extends Order> T getFirstByActiveCartItem(Class<T> model) {
        return getFirstByCartItem(model, AppSettings.getCartItemId());
    }

    public static <T extends Order> T getFirstByCartItem(Class<T> model, Long cartItemId) {
        return cartItemId == null
                ? null
                : (T) from(model)
                .where("cart_item = ?", cartItemId)
                .executeSingle();
    }

    /**
     * A null entity yields no query and therefore a count of 0.
     */
    public static int getCount(Class<? extends Order> model, ProductEntity productEntity) {
        final From query = getQuery(model, productEntity);
        return query == null ? 0 : query.count();
    }

    public static <T extends Order> List<T> get(Class<T> model, ProductEntity productEntity) {
        return getQuery(model, productEntity).execute();
    }

    public static <T extends Order> T get(DeliveryMethod deliveryMethod) {
        return (T) getQuery(deliveryMethod).executeSingle();
    }

    /**
     * Returns null for a null entity so callers can short-circuit. Orders are matched by the
     * entity's ref key.
     */
    private static From getQuery(Class<? extends Order> model, ProductEntity productEntity) {
        return productEntity == null
                ? null
                : from(model)
                .and("product_entity = ?", productEntity.getRefKey());
    }

    // Envelopes belong to mail orders, every other delivery method to shipping orders
    private static From getQuery(DeliveryMethod deliveryMethod) {
        return deliveryMethod == null
                ? null
                : from(deliveryMethod instanceof Envelope ? MailOrder.class : ShippingOrder.class)
                .and("delivery_method = ?", deliveryMethod.getRefKey());
    }

    /**
     * Narrows the entity query to orders whose cart item has a shopping cart, the same condition
     * syncable() checks.
     */
    public static <T extends Order> T getSyncable(Class<T> model, ProductEntity productEntity) {
        From query = getQuery(model, productEntity);
        return query == null
                ? null
                : (T) query
                .join(CartItem.class).on("cart_item = cart_items._id")
                .and("cart_items.shopping_cart is not null").executeSingle();
    }

    @Override
    public void markDelete() {
        super.markDelete();
        if (cartItem != null) {
            cartItem.saveOnline();
        }
    }

    @Override
    public DependentList getDependents() {
        // Adds the cart item, delivery method and product entity to the dependents collected by
        // SyncModel.
        return super.getDependents()
                .put(cartItem, deliveryMethod, productEntity);
    }

    @Override
    public boolean syncable() {
        // Besides SyncModel's own check, the order needs a cart item that is attached to a
        // shopping cart.
        return super.syncable() && cartItem != null && cartItem.shoppingCart != null;
    }
}
