/*
 * Stores an S3Image column as a JSON string of its prefix, bucket and key name, built with the
 * app's own JSONObject class, and rebuilds the S3Image from that string on load.
 */
package com.sylelia.feltcards.model.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.sync.S3Image;

import timber.log.Timber;

public class S3ImageSerializer extends TypeSerializer {

	@Override
	public Class<?> getDeserializedType() {
		return S3Image.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
    }

    @Override
    public Object serialize(Object data) {
        if (data == null) {
            return null;
        }
        S3Image s3Image = (S3Image) data;
        JSONObject jsonObject = new JSONObject();
        // Any failure while building the string is logged through Timber and returns null.
        try {
            jsonObject.put("prefix", s3Image.prefix);
            jsonObject.put("bucket", s3Image.bucket);
            jsonObject.put("s3_key_name", s3Image.s3KeyName);
            return jsonObject.toString();

        } catch (Exception e) {
			Timber.e(e);
        }

        return null;
    }

    @Override
    public Object deserialize(Object data) {
        if (data == null) {
            return null;
        }

        // Only keys that are present are copied, so missing ones keep the S3Image defaults.
        // Unreadable JSON, or input that is not a String, is logged and returns null, so the error
        // does not propagate into the row load.
        try {
            JSONObject jsonObject = new JSONObject((String) data);
            S3Image s3Image = new S3Image();

            if (jsonObject.has("prefix")) {
                s3Image.prefix = jsonObject.getString("prefix");
            }

            if (jsonObject.has("bucket")) {
                s3Image.bucket = jsonObject.getString("bucket");
            }

            if (jsonObject.has("s3_key_name")) {
                s3Image.s3KeyName = jsonObject.getString("s3_key_name");
            }

            return s3Image;
        } catch (Exception e) {
			Timber.e(e);
        }

        return null;
    }
}
