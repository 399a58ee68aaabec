/*
 * Uses Gson to turn SubscriptionMarketing into a JSON string, and to rebuild it from the value's
 * string text. Errors are logged through Timber and never propagate to the caller.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.model.SubscriptionMarketing;
import com.google.gson.Gson;
import com.gustavofao.jsonapi.Serializer;

import timber.log.Timber;

public class SubscriptionMarketingSerializer implements Serializer<SubscriptionMarketing> {
   @Override
   public Object serialize(SubscriptionMarketing object) {
      if (object == null)
         return null;

      String post = null;
      try {
         post = new Gson().toJson(object);
      }
      catch (Exception ignored) {
         Timber.e(ignored);
      }
      // If Gson fails, null is returned.
      return post;
   }

   @Override
   public SubscriptionMarketing deserialize(Object object) {
      if (object == null)
         return null;

      SubscriptionMarketing subscriptionMarketing = new SubscriptionMarketing();

      try {
         // If parsing throws, the empty instance created above is returned instead of null, so
         // callers receive an object with default fields.
         subscriptionMarketing = new Gson().fromJson(object.toString(), SubscriptionMarketing.class);
      }
      catch (Exception ignored) {
         Timber.e(ignored);
      }
      return subscriptionMarketing;
   }
}
