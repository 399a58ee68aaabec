/*
 * Lets Order columns be stored and loaded through BaseModelSerializer's class-and-id reference
 * string.
 */
package com.sylelia.feltcards.model.serializer;

import com.sylelia.feltcards.model.sync.orders.Order;

public final class OrderSerializer extends BaseModelSerializer<Order> {

    @Override
    public Class<Order> getDeserializedType() {
        return Order.class;
    }
}
