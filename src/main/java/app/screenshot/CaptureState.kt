/*
 * Shares capture objects between MainActivity and CaptureRunnable. Reader and display are nulled
 * after each capture. The projection stays until its onStop callback clears it.
 */
package app.screenshot

import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection

class CaptureState {
    var projection: MediaProjection? = null
    var reader: ImageReader? = null
    var display: VirtualDisplay? = null
}
