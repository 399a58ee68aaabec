/*
 * Holds three string values read from the JSON keys on its fields; it has no logic and no table.
 */
package com.sylelia.feltcards.model;

import com.gustavofao.jsonapi.Annotations.SerialName;

public class S3BucketInfo {

    @SerialName("sylelia-envelopes")
    public String feltEnvelope;

    @SerialName("sylelia-contacts")
    public String feltContact;

    @SerialName("sylelia-accordion")
    public String feltAccordion;
}
