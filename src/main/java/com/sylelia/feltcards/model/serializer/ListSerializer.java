/*
 * Stores a List column as a Gson JSON string and reads it back as a list of Gson JsonObjects and
 * strings.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public final class ListSerializer extends TypeSerializer{
	
	@Override
	public Class<?> getDeserializedType() {
		return List.class;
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
		
		try {
			
			// A Gson failure is logged and gives null.
			Gson gson = new Gson();
			return gson.toJson(data);
			
		} catch (Exception e) {
			Timber.d(e);
		}

		return null;
	}

	@Override
	public List<Object> deserialize(Object data) {
		
		if(data == null){
			return null;
		}
		
		// Elements do not keep their original types: [{"a":1},"x",2] comes back as a JsonObject,
		// "x" and "2". Elements that getAsString cannot read, such as null, are skipped. Input
		// that is not a JSON array gives an empty list, not null.
		List<Object> objectList = new ArrayList<Object>();
		
		JsonParser parser = new JsonParser();

		try {
			
			JsonArray array = parser.parse(data.toString()).getAsJsonArray();
			for(int i=0; i<array.size();i++){
				
				try {
					
					if(array.get(i).isJsonObject()){
						objectList.add(array.get(i).getAsJsonObject());
					} else {
						objectList.add(array.get(i).getAsString());
					}
					
				} catch (Exception e) {
					//Skips elements that cannot be read
				}
				
			}
			
		} catch (Exception ex) {
			Timber.e(ex);
		}

		return objectList;
	}
	
}
