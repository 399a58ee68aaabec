/*
 * Stores mail orders and finds the one for the active cart item, optionally creating it along with
 * an Accordion product entity. When forced, getActive creates and syncs a missing order. It also
 * attaches a new Accordion when AppSettings holds no accordion id. In both cases it records the
 * accordion's id in AppSettings. The remaining lookups delegate to Order's shared query helpers.
 */
package com.sylelia.feltcards.model.sync.orders;

import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ProductEntity;
import com.sylelia.feltcards.util.AppSettings;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@Table(name = MailOrder.TABLE, id = "_id")
@Type(MailOrder.TYPE)
public class MailOrder extends Order {
    public static final String TABLE = "mail_orders";
    public static final String TYPE = "mail-orders";

    @Override
    public void saveFromServer(BaseModel model) {
        super.saveFromServer(model);
    }

    /**
     * The no-argument form forces creation, unlike the getActive(false) call InsertOrder uses.
     */
    public static MailOrder getActive() {
        return getActive(true);
    }

    public static MailOrder getActive(boolean force) {
        return getActive(force, null);
    }

    public static MailOrder getActive(boolean force, ProductEntity productEntity) {
        MailOrder order = getByCartItem(AppSettings.getCartItemId());
        if (force && order == null) {
            if (productEntity == null) {
                // With no entity supplied, a new Accordion is synced first so the order can
                // reference it. Its id is recorded in AppSettings once the order is saved.
                productEntity = new Accordion();
                productEntity.saveOnline();
            }

            order = new MailOrder();
            order.productEntity = productEntity;
            // Forces an active cart item to exist, so the new order always has one.
            order.cartItem = CartItem.getActive(true);
            order.saveOnline();
            AppSettings.setAccordionId(productEntity.getId());
        } else if (force && AppSettings.getAccordionId() == null) {
            productEntity  = new Accordion();
            productEntity.saveOnline();
            order.productEntity = productEntity;
            order.saveOnline();
            AppSettings.setAccordionId(productEntity.getId());
        }

        return order;
    }

    public static MailOrder getByCartItem(Long id) {
        return getFirstByCartItem(MailOrder.class, id);
    }

    /**
     * Returns 0 for a null entity because Order.getCount checks for the null query.
     */
    public static int getOrdersCountByProductEntity(ProductEntity productEntity) {
        return getCount(MailOrder.class, productEntity);
    }

    /**
     * Needs a non-null entity, since Order.get calls execute on the query directly.
     */
    public static List<MailOrder> getOrdersByProductEntity(ProductEntity productEntity) {
        return get(MailOrder.class, productEntity);
    }
}
