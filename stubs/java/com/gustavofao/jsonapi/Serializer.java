// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Serializer, written from the app's callers.
package com.gustavofao.jsonapi;

/**
 * Converts an attribute type to its JSON value and back. deserialize gets the raw org.json value
 * (String, Number, Boolean, JSONObject or JSONArray); serialize returns one of these.
 */
public interface Serializer<T> {
    Object serialize(T object);

    T deserialize(Object object);
}
