/*
 * Maps EventType constants to lowercase strings for the server and back by upper-casing the
 * incoming text.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.enums.EventType;
import com.gustavofao.jsonapi.Serializer;

import java.util.Locale;

public class EventTypeSerializer implements Serializer<EventType> {
   @Override
   public Object serialize(EventType eventType) {
      if (eventType == null) {
         return null;
      }
      return eventType.toString().toLowerCase(Locale.ROOT);
   }

   @Override
   public EventType deserialize(Object payload) {
      if (payload == null) {
         return null;
      }
      // Locale.ROOT keeps the case change independent of the device locale. A name with no
      // matching constant makes valueOf throw IllegalArgumentException.
      return EventType.valueOf(payload.toString().toUpperCase(Locale.ROOT));
   }
}
