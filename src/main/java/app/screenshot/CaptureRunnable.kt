/*
 * Reads the newest frame from the shared reader, encodes it as PNG and delivers the bytes, or
 * delivers null when no image is ready. Both branches then release the virtual display and close
 * the reader, nulling them. So every capture needs a fresh reader and display set up before this
 * runs.
 */
package app.screenshot

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class CaptureRunnable(
    val captureState: CaptureState,
    val w: Int,
    val h: Int,
    val callback: CaptureResultCallback
) : Runnable {

    override fun run() {
        val image = captureState.reader?.acquireLatestImage()
        if (image == null) {
            callback.deliver(null)
        } else {
            val plane = image.planes[0]
            // A row may hold more than w pixels.
            val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(plane.buffer)
            val out = ByteArrayOutputStream()
            // The bitmap width comes from the row stride, so padding pixels are cut off here: a
            // rowStride of 4352 bytes with pixelStride 4 gives 1088 columns, cropped to w = 1080.
            Bitmap.createBitmap(bitmap, 0, 0, w, h).compress(Bitmap.CompressFormat.PNG, 100, out)
            image.close()
            callback.deliver(out.toByteArray())
        }
        captureState.display?.release()
        captureState.display = null
        captureState.reader?.close()
        captureState.reader = null
    }
}
