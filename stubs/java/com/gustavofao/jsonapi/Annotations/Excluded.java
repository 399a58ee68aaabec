// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Annotations.Excluded, written from the app's callers.
package com.gustavofao.jsonapi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field that is neither read from nor written to documents. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Excluded {
}
