/*
 * Single-method callback that hands one value of type T back to the caller.
 */
package com.sylelia.writeview;

public interface Callback<T>{
    void call(T data);
}
