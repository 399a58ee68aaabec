/*
 * Receives one grant result per requested permission, in request order.
 */
package com.sylelia.feltcards.ui.common;

public interface PermissionsCallback {

    void onResult(Boolean... results);

}
