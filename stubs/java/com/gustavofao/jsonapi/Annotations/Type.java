// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Annotations.Type, written from the app's callers.
package com.gustavofao.jsonapi.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The JSON:API resource type of a model class. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Type {
    String value();
}
