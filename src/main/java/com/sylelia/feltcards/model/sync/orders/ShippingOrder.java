/*
 * Persists shipping orders, each backed by a Shipment that serves as its delivery method.
 * createOrder loads the product model and saves a new Shipment for the current account. It then
 * picks the cart item and saves the order with save(). The lookups by cart item and by shopping
 * cart follow the same pattern as InsertOrder's.
 */
package com.sylelia.feltcards.model.sync.orders;

import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Shipment;
import com.gustavofao.jsonapi.Annotations.Type;

@Table(name = ShippingOrder.TABLE, id = "_id")
@Type(ShippingOrder.TYPE)
public class ShippingOrder extends Order {
    public static final String TABLE = "shipping_orders";
    public static final String TYPE = "shipping-orders";

    @Override
    public void saveFromServer(BaseModel model) {
        super.saveFromServer(model);
    }

    public static ShippingOrder createOrder(Long productModelId, Long cartItemId) {
        // The id must load a product model that has a product, because productModel.product and
        // its code are dereferenced below.
        final ProductModel productModel = load(ProductModel.class, productModelId);
        final Shipment shipment = new Shipment();
        shipment.productModel = productModel;
        shipment.account = Account.getAccount();
        // The shipment is saved before the order so the order's delivery_method column can
        // reference it.
        shipment.save();

        ShippingOrder shippingOrder = new ShippingOrder();
        shippingOrder.productModel = productModel;
        shippingOrder.product = productModel.product;
        // Null and -1 both mean "use the active cart item". For example, cartItemId -1 takes
        // CartItem.getActive(), while 7 loads cart item 7.
        if (cartItemId == null || cartItemId == -1) {
            shippingOrder.cartItem = CartItem.getActive();
        } else {
            shippingOrder.cartItem = load(CartItem.class, cartItemId);
        }
        // Because a Shipment is not an Envelope, Order.get(DeliveryMethod) resolves this shipment
        // back to a shipping order.
        shippingOrder.deliveryMethod = shipment;
        shippingOrder.orderType = productModel.product.code;
        shippingOrder.save();

        return shippingOrder;
    }

    public static ShippingOrder getByCartItem(Long id) {
        return getFirstByCartItem(ShippingOrder.class, id);
    }

    public static ShippingOrder getByActiveCartItem() {
        return getFirstByActiveCartItem(ShippingOrder.class);
    }

    /**
     * Returns 0 for a null id. Otherwise it counts shipping orders whose cart item belongs to the
     * given shopping cart.
     */
    public static int countByShoppingCart(Long id) {
        return id != null
                ? from(ShippingOrder.class)
                    .join(CartItem.class).on("shipping_orders.cart_item = cart_items._id")
                    .where("cart_items.shopping_cart = ?", id).count()
                : 0;
    }
}
