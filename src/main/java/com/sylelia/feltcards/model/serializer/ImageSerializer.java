/*
 * Stores an Images column as one JSON string of its ten image fields, with the two slides fields
 * as JSON arrays, and rebuilds an Images object from that string on load. Both methods use fixed
 * key names, so they must list the same set of keys for a value to round-trip.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.model.Images;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageSerializer extends TypeSerializer{
	
	@Override
	public Class<?> getDeserializedType() {
		return Images.class;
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
		Images image = (Images) data;
		JSONObject jsonObject = new JSONObject();
		// With org.json, putting a null value removes the key. Unset fields are therefore absent
		// from the stored string and stay unset after loading.
		try {
			jsonObject.put("selection", image.selection);
			jsonObject.put("selection_ipad", image.selectionIpad);
			jsonObject.put("table", image.tableImage);
			jsonObject.put("table_ipad", image.tableIpad);
			jsonObject.put("slides",image.slides);
			jsonObject.put("slides_ipad", image.slidesIpad);
			jsonObject.put("product", image.productImage);
			jsonObject.put("icon", image.icon);
			jsonObject.put("full_screen_selection_ipad", image.fullScreenSelectionIpad);
			jsonObject.put("full_screen_selection", image.fullScreenSelection);

			return jsonObject.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	public Images deserialize(Object data) {
		if(data == null){
			return null;
		}

		// Each field is set only when its key exists, so a stored string without a newer key such
		// as full_screen_selection still loads. Invalid JSON, input that is not a String, or a
		// slides value that is not an array is printed and gives null, not a partly filled Images.
		try {
			
			JSONObject jsonObject = new JSONObject((String) data);
			Images image = new Images();

			if(jsonObject.has("selection")){
				image.selection = jsonObject.getString("selection");
			}
			
			if(jsonObject.has("selection_ipad")){
				image.selectionIpad = jsonObject.getString("selection_ipad");
			}
			
			if(jsonObject.has("slides")){
				image.slides = jsonObject.getJSONArray("slides");
			}
			
			if(jsonObject.has("slides_ipad")){
				image.slidesIpad = jsonObject.getJSONArray("slides_ipad");
			}
			
			if(jsonObject.has("table")){
				image.tableImage = jsonObject.getString("table");
			}
			if(jsonObject.has("product")){
				image.productImage = jsonObject.getString("product");
			}
			
			if(jsonObject.has("table_ipad")){
				image.tableIpad = jsonObject.getString("table_ipad");
			}
			
			if(jsonObject.has("icon")){
				image.icon = jsonObject.getString("icon");
			}

			if(jsonObject.has("full_screen_selection_ipad")){
				image.fullScreenSelectionIpad = jsonObject.getString("full_screen_selection_ipad");
			}

			if(jsonObject.has("full_screen_selection")){
				image.fullScreenSelection = jsonObject.getString("full_screen_selection");
			}
			
			return image;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
