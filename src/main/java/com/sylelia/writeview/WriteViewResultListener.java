/*
 * Listener that receives the written result as ImageData, plus a readiness signal.
 */
package com.sylelia.writeview;

import com.sylelia.writeview.models.ImageData;

public interface WriteViewResultListener {

    void onResult(ImageData imageData);

    void onReady();
}
