/*
 * Copies the image references of an Images model into a JSONObject under snake_case keys, and
 * reads them back the same way. The key names appear in both methods, so renaming a key on one
 * side alone breaks round trips. A JSON error while writing, or any exception while reading,
 * yields null instead of a partly filled object.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.model.Images;
import com.gustavofao.jsonapi.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSerializer implements Serializer<Images> {
   @Override
   public Object serialize(Images object) {
      if (object == null)
         return null;

      try {
         JSONObject jsonObject = new JSONObject();
         // Field and key names differ in places: tableImage goes under "table" and productImage
         // under "product". Android's org.json drops a key whose value is null, so unset fields
         // are left out of the output.
         jsonObject.put("selection", object.selection);
         jsonObject.put("selection_ipad", object.selectionIpad);
         jsonObject.put("table", object.tableImage);
         jsonObject.put("table_ipad", object.tableIpad);
         // slides and slides_ipad carry arrays and are read back with getJSONArray. The other keys
         // carry strings.
         jsonObject.put("slides", object.slides);
         jsonObject.put("slides_ipad", object.slidesIpad);
         jsonObject.put("product", object.productImage);
         jsonObject.put("icon", object.icon);
         jsonObject.put("full_screen_selection_ipad", object.fullScreenSelectionIpad);
         jsonObject.put("full_screen_selection", object.fullScreenSelection);
         return jsonObject;
      }
      catch (JSONException e) {
         return null;
      }
   }

   @Override
   public Images deserialize(Object object) {
      if (object == null)
         return null;

      try {
         // The payload must already be a JSONObject. Any other type throws ClassCastException,
         // which is caught below and yields null.
         JSONObject jsonObject = (JSONObject) object;
         Images product = new Images();
         // Each key is read only when present, so an absent key leaves its field as new Images()
         // set it.
         if (jsonObject.has("selection"))
            product.selection = jsonObject.getString("selection");
         if (jsonObject.has("selection_ipad"))
            product.selectionIpad = jsonObject.getString("selection_ipad");
         if (jsonObject.has("slides"))
            product.slides = jsonObject.getJSONArray("slides");
         if (jsonObject.has("slides_ipad"))
            product.slidesIpad = jsonObject.getJSONArray("slides_ipad");
         if (jsonObject.has("table"))
            product.tableImage = jsonObject.getString("table");
         if (jsonObject.has("product"))
            product.productImage = jsonObject.getString("product");
         if (jsonObject.has("table_ipad"))
            product.tableIpad = jsonObject.getString("table_ipad");
         if (jsonObject.has("icon"))
            product.icon = jsonObject.getString("icon");
         if (jsonObject.has("full_screen_selection_ipad"))
            product.fullScreenSelectionIpad = jsonObject.getString("full_screen_selection_ipad");
         if (jsonObject.has("full_screen_selection"))
            product.fullScreenSelection = jsonObject.getString("full_screen_selection");
         return product;
      }
      catch (Exception e) {
         return null;
      }
   }
}
