/*
 * Bridges EditSettings and the JSON:API layer. Reading builds EditSettings from the value's string
 * text, and writing hands the object back unchanged.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.model.dto.EditSettings;
import com.gustavofao.jsonapi.Serializer;

import org.json.JSONException;

public class EditSettingsSerializer implements Serializer<EditSettings> {
   @Override
   public EditSettings deserialize(Object object) {
      if (object == null)
         return null;

      try {
         // A JSONException from the constructor is printed and null is returned, so unreadable
         // text yields no settings rather than an error.
         return new EditSettings(object.toString());
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public Object serialize(EditSettings object) {
      if (object == null)
         return null;

      return object;
   }
}
