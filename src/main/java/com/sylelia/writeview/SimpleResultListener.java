/*
 * Listener base whose onReady does nothing, so subclasses implement only onResult.
 */
package com.sylelia.writeview;

public abstract class SimpleResultListener implements WriteViewResultListener{

    @Override
    public void onReady() {
    }

}
