// Stand-in for ActiveAndroid (com.activeandroid) serializer.TypeSerializer, written from the app's callers.
package com.activeandroid.serializer;

/**
 * Converts a field type the database cannot hold into one it can. Registered through the
 * manifest meta-data AA_SERIALIZERS and chosen by the field's declared type.
 */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
