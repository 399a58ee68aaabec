/*
 * Maps a cart item between the sync API and the cart_items table, and tracks one "active" cart
 * item whose id is kept in AppSettings. getActive creates and saves that item on demand,
 * markActiveDelete and markActiveDone clear the stored id, and makeCopy duplicates the current
 * item's mail order and its inserts into the active item. On a server merge, the shopping cart is
 * saved first, then the base class handles the model, then every included order is saved. The
 * shopping-cart queries either join through the current account or filter by a given cart id, and
 * return null when that id is missing.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Fee;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.Order;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

@Table(id = "_id", name = CartItem.TABLE)
@Type(CartItem.TYPE)
public class CartItem extends SyncAccountModel {

    /**
     * Name of the relationship included when cart items are requested.
     */
    public static final String INCLUDE_GET = "orders";
    public static final String TYPE = "cart-items";
    public static final String TABLE = "cart_items";

    @SerialName("formatted_description")
    @Column(name = "formatted_description")
    public String formattedDescription;

    @SerialName("subtotal")
    @Column(name = "subtotal")
    public Integer subtotal;

    @SerialName("cancellable")
    @Column(name = "cancellable")
    public boolean cancellable;

    @SerialName("cancelled")
    @Column(name = "cancelled")
    public DateTime cancelled;

    @SerialName("payment")
    @Column(name = "payment")
    public String payment;

    @SerialName("delivery_status")
    @Column(name = "delivery_status")
    public String deliveryStatus;

    /**
     * Raw fee objects stored as they arrive; getFees turns them into Fee instances.
     */
    @SerialName("fees")
    @Column(name = "fees")
    public List fees;

    @SerialName("shopping_cart")
    @Column(name = "shopping_cart", index = true)
    public ShoppingCart shoppingCart;

    /**
     * Not a column; it only carries the orders included in a server response so saveFromServer can
     * save them.
     */
    @SerialName("orders")
    private List<Order> orders;

    /**
     * Starts the subtotal at zero so a new local item does not hold a null subtotal.
     */
    public CartItem() {
        subtotal = 0;
    }

    @Override
    public void saveFromServer(BaseModel model) {
        CartItem server = (CartItem) model;
        formattedDescription = server.formattedDescription;
        subtotal = server.subtotal;
        cancellable = server.cancellable;
        cancelled = server.cancelled;
        payment = server.payment;
        deliveryStatus = server.deliveryStatus;
        fees = server.fees;
        if(server.shoppingCart != null) {
            shoppingCart = (ShoppingCart) server.shoppingCart.saveFromServer();
        }
        // The base class runs before the orders are saved, after the shopping cart has already
        // been resolved.
        super.saveFromServer(server);
        if(Utils.isNotEmpty(server.orders)) {
            for(Order order : server.orders) {
                order.saveFromServer();
            }
        }
    }

    /**
     * Lists the shopping cart as a dependent so it is handled along with this item.
     */
    @Override
    public DependentList getDependents() {
        DependentList dependents = super.getDependents();
        return dependents.put(this.shoppingCart);
    }

    /**
     * An item without a shopping cart is never reported as syncable.
     */
    @Override
    public boolean syncable() {
        return super.syncable() && shoppingCart != null;
    }

    /**
     * Also clears the "recently added" setting when it points at this item, so that setting does
     * not refer to a deleted row.
     */
    @Override
    public void markDelete() {
        super.markDelete();

        if(AppSettings.getRecentlyAddedCartItem() != null &&
          this.getId().equals(AppSettings.getRecentlyAddedCartItem())) {
            AppSettings.setRecentlyAddedCartItem(null);
        }
    }

    public MailOrder getMailOrder(){
        return MailOrder.getByCartItem(getId());
    }

    public List<InsertOrder> getInsertOrders() {
        return InsertOrder.getByCartItem(getId());
    }

    public ShippingOrder getShippingOrder() { return ShippingOrder.getByCartItem(getId()); }

    /**
     * Copies into the active cart item, which getActive creates if needed, not into this item. The
     * accordion is copied and its id is stored in AppSettings. Inserts are then linked to the new
     * mail order, at most one per product id; for example, inserts for products "A", "a" and "B"
     * yield two copies. Nothing is copied when there is no mail order.
     */
    public void makeCopy() {
        CartItem cartItem = getActive();
        MailOrder mailOrder = getMailOrder();
        if(mailOrder != null) {
            MailOrder mailOrderCopy = new MailOrder();
            mailOrderCopy.cartItem = cartItem;
            if(mailOrder.productEntity != null) {
                Accordion a = ((Accordion) mailOrder.productEntity).copy();
                mailOrderCopy.productEntity = a;

                AppSettings.setAccordionId(a.getId());
            }

            mailOrderCopy.saveOnline();
            List<InsertOrder> insertOrderList = getInsertOrders();
            List<InsertOrder> alreadyAdded = new ArrayList<>();
            for(InsertOrder insertOrder : insertOrderList) {
                if(!exists(alreadyAdded, insertOrder.productModel.id)) {
                    alreadyAdded.add(insertOrder);
                    InsertOrder copy = new InsertOrder();
                    copy.productModel = insertOrder.productModel;
                    copy.cartItem = cartItem;
                    copy.parentOrder = mailOrderCopy;
                    copy.orderType = insertOrder.orderType;
                    copy.saveOnline();
                }
            }
        }
    }

    /**
     * Compares product ids without regard to case.
     */
    private boolean exists(List<InsertOrder> list, String productId) {
        for(InsertOrder insertOrder : list) {
            if(insertOrder.productModel.id.equalsIgnoreCase(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each fee must be a JsonElement whose "nameValuePairs" object has info, amount, name and
     * description; an entry that fails is logged and skipped, so the result may be shorter than
     * fees.
     */
    public List<Fee> getFees() {
        List<Fee> toReturn = new ArrayList<>();
        JsonObject jObject, nameValuePairs;
        for (Object js: fees) {
            try {

                jObject = ((JsonElement)js).getAsJsonObject();
                nameValuePairs = jObject.get("nameValuePairs").getAsJsonObject();
                Fee fee = new Fee();
                fee.info = nameValuePairs.get("info").getAsString();
                fee.amount = nameValuePairs.get("amount").getAsInt();
                fee.name = nameValuePairs.get("name").getAsString();
                fee.description = nameValuePairs.get("description").getAsString();
                toReturn.add(fee);
            }
            catch (Exception e) {
                Timber.w(e);
            }
        }

        return toReturn;
    }

    /**
     * Returns the active cart item.
     * If no cart item exists, creates one automatically.
     * @return The active cart item.
     */
    public static CartItem getActive() {
        return getActive(true);
    }

    /**
     * Returns the active cart item.
     * @param create Creates a cart item if one does not exist.
     * @return The active cart item.
     */
    public static CartItem getActive(boolean create) {
        Long cartItemId = AppSettings.getCartItemId();

        // A new item is created only when no id is stored; a stored id is loaded as is, even if
        // that row no longer exists.
        if (create && cartItemId == null) {
            CartItem cartItem = new CartItem();
            cartItem.account = Account.getAccount();
            cartItem.saveOnline();

            AppSettings.setCartItemId(cartItem.getId());
        }

        return load(CartItem.class, AppSettings.getCartItemId());
    }

    /**
     * Marks the active cart item as deleted.
     */
    public static void markActiveDelete() {
        // The id is removed before marking the item deleted, so later getActive calls create a
        // fresh item.
        CartItem cartItem = getActive(false);
        AppSettings.removeCartItemId();
        if(cartItem != null) {
            cartItem.markDelete();
        }
    }

    /**
     * Marks the active cart item as done.
     */
    public static boolean markActiveDone() {
        AppSettings.removeCartItemId();
        return true;
    }

    /**
     * Returns zero when there is no account, instead of running a query.
     */
    public static int countByShoppingCart() {
        From query = getByShoppingCartQuery();
        if (query == null){
            return 0;
        }
        return query.count();
    }

    public static List<CartItem> fetchByShoppingCart(Long shoppingCartId) {
        return getByShoppingCartQuery(shoppingCartId).execute();
    }

    public static void fetchByActiveShoppingCart(Callback<List<CartItem>> callback) {
        From query = getByShoppingCartQuery();
        fetchAll(query, callback);
    }

    public static void fetchByShoppingCart(Long shoppingCartId, Callback<List<CartItem>> callback) {
        From query = getByShoppingCartQuery(shoppingCartId);
        fetchAll(query, callback);
    }

    /**
     * Query for fetching cart items in the current account's shopping cart.
     * @return The From query, or null if there is no account id.
     */
    private static From getByShoppingCartQuery() {
        Long accountId = AppSettings.getAccountId();
        if (accountId == null) {
            return null;
        }

        // Finds the account's cart by joining cart_items to shopping_carts to accounts_v2, newest
        // items first.
        return from(CartItem.class)
                .join(ShoppingCart.class).on("cart_items.shopping_cart = shopping_carts._id")
                .join(Account.class).on("accounts_v2.shopping_cart = shopping_carts._id")
                .where("accounts_v2._id = ?", accountId)
                .orderBy("cart_items.created desc");
    }

    /**
     * Query for fetching cart items in a given shopping cart.
     * @param shoppingCartId The shopping cart id from which to query.
     * @return The From query, or null if the shopping cart id is null.
     */
    private static From getByShoppingCartQuery(Long shoppingCartId) {
        if (shoppingCartId == null) {
            return null;
        }
        return from(CartItem.class).where("shopping_cart = ?", shoppingCartId);
    }
}
