/*
 * Plain holder for an S3 location: prefix, bucket and key name, each with its JSON field name.
 */
package com.sylelia.feltcards.model.sync;

import com.gustavofao.jsonapi.Annotations.SerialName;

public class S3Image {

    @SerialName("prefix")
    public String prefix;
    @SerialName("bucket")
    public String bucket;
    @SerialName("s3_key_name")
    public String s3KeyName;
}
