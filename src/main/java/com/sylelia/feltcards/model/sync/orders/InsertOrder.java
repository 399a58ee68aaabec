/*
 * Persists and queries insert orders, an Order subtype kept in its own table and tied to a parent
 * order. createOrder builds one from a product-model code. It attaches the active cart item and
 * the current mail order, then either saves locally or saves and syncs. Every query that takes a
 * cart item or shopping cart id returns an empty list, zero or null when that id is null, without
 * querying. saveFromServer stores the parent order first and then lets Order merge the shared
 * fields.
 */
package com.sylelia.feltcards.model.sync.orders;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.util.AppSettings;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@Table(name = InsertOrder.TABLE, id = "_id")
@Type(InsertOrder.TYPE)
public class InsertOrder extends Order {
    public static final String TABLE = "insert_orders";
    public static final String TYPE = "insert-orders";
    /**
     * Declared as the abstract Order. createOrder fills it with the active MailOrder, which may be
     * null when the active cart item has no mail order yet.
     */
    @Column(name = "parent_order")
    @SerialName("parent_order")
    public Order parentOrder;

    @Override
    public void saveFromServer(BaseModel model) {
        final InsertOrder insertOrder = (InsertOrder) model;
        if (insertOrder.parentOrder != null) {
            // The incoming parent is saved through its own saveFromServer, and the field keeps the
            // instance that call returns rather than the deserialized one.
            parentOrder = (Order) insertOrder.parentOrder.saveFromServer();
        }

        super.saveFromServer(model);
    }

    public static InsertOrder createOrder(String code, boolean triggerSync) {
        // With force false, getActive never creates a mail order or an accordion, so the parent
        // can be null here.
        final MailOrder parentOrder = MailOrder.getActive(false);
        final InsertOrder insertOrder = new InsertOrder();
        insertOrder.productModel = ProductModel.getByCode(code);
        // When the code matches no product model, or the model has no product, both product and
        // orderType stay unset.
        if (insertOrder.productModel != null && insertOrder.productModel.product != null) {
            insertOrder.product = insertOrder.productModel.product;
            insertOrder.orderType = insertOrder.productModel.product.code;
        }
        insertOrder.cartItem = CartItem.getActive(false);
        insertOrder.parentOrder = parentOrder;
        // Left without a product entity, so Order.beforeUpdate derives orderType from the product
        // model's product rather than from an entity.
        insertOrder.productEntity = null;

        // With triggerSync true the new order is saved and pushed online. With false it is only
        // stored locally.
        if (triggerSync) {
            insertOrder.saveOnline();
        } else {
            insertOrder.save();
        }

        return insertOrder;
    }

    @Override
    public Long save(boolean triggerSync) {
        return super.save(triggerSync);
    }

    public static List<InsertOrder> getByActiveCartItem() {
        return getByCartItem(AppSettings.getCartItemId());
    }

    /**
     * The joins through product_models to products exist only to sort by products.priority,
     * ascending by SQL default.
     */
    public static List<InsertOrder> getByCartItem(Long id) {
        return id == null
                ? new ArrayList<InsertOrder>()
                : from(InsertOrder.class)
                    .join(ProductModel.class).on("insert_orders.product_model = product_models._id")
                    .join(Product.class).on("product_models.product = products._id")
                    .where("cart_item = ?", id)
                    .orderBy("products.priority")
                    .execute();
    }

    public static int countByCartItem(Long id) {
        return id == null
                ? 0
                : from(InsertOrder.class)
                    .where("cart_item = ?", id).count();
    }

    public static InsertOrder getCashOrderByActiveCartItem() {
        return getCashOrderByCartItem(AppSettings.getCartItemId());
    }

    /**
     * Matches order_type against the literal "c" within the cart item. executeSingle gives the
     * first match, or null when no row matches.
     */
    public static InsertOrder getCashOrderByCartItem(Long id) {
        return id == null
                ? null
                : (InsertOrder) from(InsertOrder.class)
                .where("cart_item = ?", id)
                .and("order_type = ?", "c")
                .executeSingle();
    }

    /**
     * The order must be non-null, because its ref key is read to match the parent_order column.
     */
    public static List<InsertOrder> getByParentOrder(Order order) {
        return from(InsertOrder.class)
                .where("parent_order = ?", order.getRefKey()).execute();
    }

    /**
     * A null productModelId is still passed into the query. Only a null cartItemId short-circuits
     * to null.
     */
    public static Order getByProductModelAndCartItem(Long productModelId, Long cartItemId) {
        return cartItemId == null
                ? null
                : (Order) from(InsertOrder.class)
                .where("product_model = ?", productModelId)
                .and("cart_item = ?", cartItemId)
                .executeSingle();
    }

    /**
     * Counts insert orders across all cart items of one shopping cart by joining on cart_items and
     * filtering cart_items.shopping_cart.
     */
    public static int countByShoppingCart(Long id) {
        return id != null
                ? from(InsertOrder.class)
                    .join(CartItem.class).on("insert_orders.cart_item = cart_items._id")
                    .where("cart_items.shopping_cart = ?", id).count()
                : 0;
    }
}
