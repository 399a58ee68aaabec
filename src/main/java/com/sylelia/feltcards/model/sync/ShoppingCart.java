/*
 * Keeps a shopping cart for an account as a local row and a JSON API resource, with totals,
 * credits, a promo code and messages, a payment card and a purchase time. Cart items are not
 * stored in this table. beforeUpdate collects them from the CartItem rows for this cart's local
 * id. saveFromServer copies the cart fields, runs the parent chain, and then stores each item the
 * server sent. getActive finds the current account's cart, and the past-cart query lists purchased
 * carts, newest first.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.util.Callback;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = ShoppingCart.TABLE, id = "_id")
@Type("shopping-carts")
public class ShoppingCart extends SyncAccountModel {
    public static final String TABLE = "shopping_carts";
    public static final String TYPE = "shopping-carts";
    /**
     * Relationship paths to include in requests: items with their orders and product entities when
     * loading past orders, and only items for the usual post and get.
     */
    public static final String INCLUDE_PAST_ORDERS = "cart_items,cart_items.orders,cart_items.orders.product_entity";
    public static final String INCLUDE_POST = "cart_items";
    public static final String INCLUDE_GET = "cart_items";

    @SerialName("total")
    @Column(name = "total")
    public float total;

    @SerialName("subtotal")
    @Column(name = "subtotal")
    public float subTotal;

    @SerialName("subscription")
    @Column(name = "subscription")
    public Integer subscription;

    @SerialName("credits")
    @Column(name = "credits")
    public Integer credits;

    @SerialName("credit_card")
    @Column(name = "credit_card")
    public CreditCard creditCard;

    @SerialName("purchased")
    @Column(name = "purchased")
    public DateTime purchased;

    @SerialName("promo_code")
    @Column(name = "promo_code")
    public String promoCode;

    @SerialName("short_promotion_message")
    @Column(name = "short_promotion_message")
    public String shortPromotionMessage;

    @SerialName("promotion_message")
    @Column(name = "promotion_message")
    public String promotionMessage;

    /**
     * No column backs this list. It holds the items of a server payload, or the local items
     * gathered by beforeUpdate.
     */
    @SerialName("cart_items")
    public List<CartItem> cartItems;

    @Override
    public void saveFromServer(BaseModel modelSrc) {
        ShoppingCart shoppingCartSrc = (ShoppingCart) modelSrc;
        total = shoppingCartSrc.total;
        subTotal = shoppingCartSrc.subTotal;
        subscription = shoppingCartSrc.subscription;
        credits = shoppingCartSrc.credits;
        purchased = shoppingCartSrc.purchased;
        promoCode = shoppingCartSrc.promoCode;
        promotionMessage = shoppingCartSrc.promotionMessage;
        shortPromotionMessage = shoppingCartSrc.shortPromotionMessage;
        // The parent chain runs before the items, so the cart row is marked Synced first. Items
        // missing from the server's list are not removed here.
        super.saveFromServer(modelSrc);

        if (shoppingCartSrc.cartItems != null) {
            for (CartItem cartItemSrc : shoppingCartSrc.cartItems) {
                cartItemSrc.saveFromServer();
            }
        }
    }

    @Override
    public void beforeUpdate() {
        super.beforeUpdate();
        // Gathers this cart's items from local rows after the parent step, so the outgoing payload
        // carries them.
        cartItems = getCartItems();
    }

    /**
     * Returns null when no user is logged in or no account is stored. Otherwise it loads the cart
     * whose id the account holds.
     */
    public static ShoppingCart getActive() {
        if (!AuthService.isLoggedIn()) {
            return null;
        }
        Account account = Account.getAccount();
        if (account == null) {
            return null;
        }
        return ShoppingCart.load(ShoppingCart.class, account.shoppingCartId);
    }

    public List<CartItem> getCartItems() {
        return CartItem.fetchByShoppingCart(getId());
    }

    /**
     * Matches this account's carts that have a purchase time, with the newest purchase first.
     * Carts not yet bought are left out.
     */
    private static From getPastShoppingCartQuery(Long accountId) {
        return from(ShoppingCart.class).where("account = ?", accountId).and("purchased is not null").orderBy("purchased desc");
    }

    /**
     * Runs the past-cart query through fetchAll, which delivers the list to the callback.
     */
    public static void getPastShoppingCarts(Long accountId, Callback<List<ShoppingCart>> callback) {
        fetchAll(getPastShoppingCartQuery(accountId), callback);
    }
}
