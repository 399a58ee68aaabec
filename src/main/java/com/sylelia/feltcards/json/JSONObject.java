package com.sylelia.feltcards.json;

import org.json.JSONException;

/**
 * org.json.JSONObject whose put methods throw no checked exception, so a value can be put without
 * a try block. A value JSON cannot hold (a NaN or infinite number) throws IllegalArgumentException.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
