/*
 * Hosts the Flutter engine and registers two method channels, each served by its own
 * ScreenshotMethodHandler built with this activity and a different integer. Both handlers reach
 * the single captureState. The projection grant comes back through onActivityResult, which stores
 * the projection there and registers a stop callback that clears it again.
 */
package com.trading.aialgoapp

import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import app.screenshot.CaptureState
import app.screenshot.ScreenshotMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * One instance per activity, shared by both channel handlers and read by the tests after a
     * capture.
     */
    val captureState = CaptureState()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.trading.aialgoapp/apps").setMethodCallHandler(ScreenshotMethodHandler(this, 0))
        MethodChannel(messenger, "com.trading.aialgoapp/screenshot").setMethodCallHandler(ScreenshotMethodHandler(this, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, including 1001 from the overlay settings screen, and so
        // are denied grants.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // If getMediaProjection returns null, the stored projection becomes null and no
            // callback is registered.
            captureState.projection = projectionManager.getMediaProjection(resultCode, data)?.apply {
                // Needed by createVirtualDisplay from Android 14.
                registerCallback(object : MediaProjection.Callback() {
                    // Clearing it here means a capture after the user stops sharing sees no
                    // projection.
                    override fun onStop() {
                        captureState.projection = null
                    }
                }, null)
            }
        }
    }
}
