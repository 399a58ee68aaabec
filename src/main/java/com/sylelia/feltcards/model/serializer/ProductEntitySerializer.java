/*
 * Lets ProductEntity columns be stored and loaded through BaseModelSerializer's class-and-id
 * reference string.
 */
package com.sylelia.feltcards.model.serializer;

import com.sylelia.feltcards.model.sync.ProductEntity;

public final class ProductEntitySerializer extends BaseModelSerializer<ProductEntity> {

    @Override
    public Class<ProductEntity> getDeserializedType() {
        return ProductEntity.class;
    }
}
