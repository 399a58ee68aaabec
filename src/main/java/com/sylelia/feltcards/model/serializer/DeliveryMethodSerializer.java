/*
 * Lets DeliveryMethod columns be stored and loaded through BaseModelSerializer's class-and-id
 * reference string.
 */
package com.sylelia.feltcards.model.serializer;

import com.sylelia.feltcards.model.sync.DeliveryMethod;

public final class DeliveryMethodSerializer extends BaseModelSerializer<DeliveryMethod> {

    @Override
    public Class<DeliveryMethod> getDeserializedType() {
        return DeliveryMethod.class;
    }
}
