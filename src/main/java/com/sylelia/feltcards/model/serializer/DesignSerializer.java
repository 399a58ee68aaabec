/*
 * Lets Design columns be stored and loaded through BaseModelSerializer's class-and-id reference
 * string.
 */
package com.sylelia.feltcards.model.serializer;

import com.sylelia.feltcards.model.Design;

public final class DesignSerializer extends BaseModelSerializer<Design> {

    @Override
    public Class<Design> getDeserializedType() {
        return Design.class;
    }
}
