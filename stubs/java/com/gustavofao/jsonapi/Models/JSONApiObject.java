// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Models.JSONApiObject, written from the app's callers.
package com.gustavofao.jsonapi.Models;

import org.json.JSONObject;

/** A parsed response document. */
public class JSONApiObject {
    private final JSONList<Resource> data;
    private final JSONObject rawData;

    public JSONApiObject(JSONList<Resource> data, JSONObject rawData) {
        this.data = data;
        this.rawData = rawData;
    }

    /** The primary resources, as a list also when data is a single object; empty without data. */
    public JSONList<? extends Resource> getData() {
        return data;
    }

    /** The whole response document; null for an empty body. */
    public JSONObject getRawData() {
        return rawData;
    }
}
