// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Annotations.SerialName, written from the app's callers.
package com.gustavofao.jsonapi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The attribute or relationship name of a field in documents. A null value is written as an
 * explicit null unless includeNull is false, in which case the member is left out.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SerialName {
    String value();

    boolean includeNull() default true;
}
