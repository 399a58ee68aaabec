/*
 * Reads and writes S3BucketInfo for the JSON:API layer, placing its three string fields under
 * fixed keys. Both directions print the stack trace on failure and return null, so callers must
 * handle a null result.
 */
package com.sylelia.feltcards.api.serializer;

import com.sylelia.feltcards.model.S3BucketInfo;
import com.gustavofao.jsonapi.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps S3BucketInfo fields to the hyphenated "sylelia-" keys and back.
 */
public class S3BucketInfoSerializer implements Serializer<S3BucketInfo> {
   @Override
   public Object serialize(S3BucketInfo object) {
      if (object == null)
         return null;

      try {
         JSONObject jsonObject = new JSONObject();
         // org.json drops keys whose value is null, so unset fields do not appear in the output.
         jsonObject.put("sylelia-accordion", object.feltAccordion);
         jsonObject.put("sylelia-envelopes", object.feltEnvelope);
         jsonObject.put("sylelia-contacts", object.feltContact);
         return jsonObject;
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public S3BucketInfo deserialize(Object object) {
      if (object == null)
         return null;

      try {
         // A payload that is not a JSONObject throws ClassCastException, which is caught below and
         // yields null. Absent keys leave the matching field unset.
         JSONObject jsonObject = (JSONObject) object;
         S3BucketInfo s3BucketInfo = new S3BucketInfo();
         if (jsonObject.has("sylelia-accordion"))
            s3BucketInfo.feltAccordion = jsonObject.getString("sylelia-accordion");
         if (jsonObject.has("sylelia-envelopes"))
            s3BucketInfo.feltEnvelope = jsonObject.getString("sylelia-envelopes");
         if (jsonObject.has("sylelia-contacts"))
            s3BucketInfo.feltContact = jsonObject.getString("sylelia-contacts");
         return s3BucketInfo;
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }
}
