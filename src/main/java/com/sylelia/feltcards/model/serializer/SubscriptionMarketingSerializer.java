/*
 * Stores a SubscriptionMarketing column as the JSON Gson builds from the object, and rebuilds it
 * with Gson on load, so the stored keys follow Gson's mapping of the class's fields.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.model.SubscriptionMarketing;
import com.google.gson.Gson;

import timber.log.Timber;

public class SubscriptionMarketingSerializer extends TypeSerializer {
	
	@Override
	public Class<?> getDeserializedType() {
		return SubscriptionMarketing.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
	}

	@Override
	public String serialize(Object data) {
		if(data == null){
			return null;
		}
		String gson = null;
		try {
			Gson g = new Gson();
			// A Gson failure is logged and stores null.
			gson = g.toJson(data);
		} catch (Exception e) {
			Timber.e(e);
        }
		return gson;
    }

    @Override
    public Object deserialize(Object data) {
        if (data == null) {
            return null;
        }
		SubscriptionMarketing subscriptionMarketing = null;
		// Parse errors are logged and give null, so the error does not fail the row load.
		try {
			Gson g = new Gson();
			subscriptionMarketing = g.fromJson(data.toString(), SubscriptionMarketing.class);
        } catch (Exception e) {
			Timber.e(e);
        }

		return subscriptionMarketing;
	}
}
