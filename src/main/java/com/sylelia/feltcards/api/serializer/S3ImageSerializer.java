/*
 * Converts S3Image location data (prefix, bucket and key name) to and from a JSONObject for the
 * JSON:API layer. Errors in either direction are logged through Timber and produce null.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.model.sync.S3Image;
import com.gustavofao.jsonapi.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class S3ImageSerializer implements Serializer<S3Image> {
   @Override
   public Object serialize(S3Image object) {
      if (object == null)
         return null;

      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("prefix", object.prefix);
         jsonObject.put("bucket", object.bucket);
         jsonObject.put("s3_key_name", object.s3KeyName);
         return jsonObject;
      }
      catch (JSONException e) {
         Timber.e(e);
      }
      return null;
   }

   @Override
   public S3Image deserialize(Object object) {
      if (object == null)
         return null;

      // A JSON null such as JSONObject.NULL arrives as a non-null object whose text is "null".
      // This check turns it into a null result instead of a failed cast.
      if (object.toString().equals("null")) {
         return null;
      }

      try {
         // Non-JSONObject payloads fail this cast and end in the catch below. Absent keys leave
         // their fields unset.
         JSONObject jsonObject = (JSONObject) object;
         S3Image s3Image = new S3Image();
         if (jsonObject.has("prefix"))
            s3Image.prefix = jsonObject.getString("prefix");
         if (jsonObject.has("bucket"))
            s3Image.bucket = jsonObject.getString("bucket");
         if (jsonObject.has("s3_key_name"))
            s3Image.s3KeyName = jsonObject.getString("s3_key_name");
         return s3Image;
      }
      catch (Exception e) {
         Timber.e(e);
      }
      return null;
   }
}
