/*
 * Declares a single-method callback that receives one value of type T.
 */
package com.sylelia.feltcards.util;

public interface Callback<T> {

    void call(T o);

}
