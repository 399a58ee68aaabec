/*
 * Stores an S3BucketInfo column as a JSON string holding its three bucket names under fixed keys,
 * and rebuilds the object from that string on load.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.model.S3BucketInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class S3BucketInfoSerializer extends TypeSerializer{
	
	@Override
	public Class<?> getDeserializedType() {
		return S3BucketInfo.class;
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
		S3BucketInfo s3BucketInfo = (S3BucketInfo) data;
		JSONObject jsonObject = new JSONObject();
		// These key names are the stored format. Renaming one means rows already saved under the
		// old name no longer fill that field on load.
		try {
			jsonObject.put("sylelia-accordion", s3BucketInfo.feltAccordion);
			jsonObject.put("sylelia-envelopes", s3BucketInfo.feltEnvelope);
			jsonObject.put("sylelia-contacts", s3BucketInfo.feltContact);
			return jsonObject.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	public S3BucketInfo deserialize(Object data) {
		if(data == null){
			return null;
		}

		// A key missing from the stored string leaves its field at the default. Invalid JSON, or
		// input that is not a String, is printed and gives null.
		try {
			JSONObject jsonObject = new JSONObject((String) data);
			S3BucketInfo s3BucketInfo = new S3BucketInfo();

			if(jsonObject.has("sylelia-accordion")){
				s3BucketInfo.feltAccordion = jsonObject.getString("sylelia-accordion");
			}
			
			if(jsonObject.has("sylelia-envelopes")){
				s3BucketInfo.feltEnvelope = jsonObject.getString("sylelia-envelopes");
			}
			
			if(jsonObject.has("sylelia-contacts")){
				s3BucketInfo.feltContact = jsonObject.getString("sylelia-contacts");
			}

			return s3BucketInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
}
