/*
 * Routes Flutter method-channel calls either to app-package queries or to screen capture and
 * overlay control, depending on the mode given at construction. App calls check whether a package
 * is installed or launch it. Screenshot calls check and request overlay permission, ask for
 * screen-capture consent, start, stop and toggle the overlay service, and capture the screen.
 * Capture reads the projection held in the activity's captureState, builds a screen-sized image
 * reader and virtual display, and hands them to CaptureRunnable after a short delay.
 */
package app.screenshot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.trading.aialgoapp.MainActivity
import compat.ServiceStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ScreenshotMethodHandler(
    val activity: MainActivity,
    // 0 handles app install/launch calls, any other value the screenshot/overlay calls
    val mode: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Mode 0 selects app calls and every other value, negatives included, selects screenshot
     * calls, so one instance never answers both sets.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> handleAppCall(call, result)
            else -> handleScreenshotCall(call, result)
        }
    }

    private fun handleAppCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAppInstalled" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName != null) {
                    // getPackageInfo throws NameNotFoundException for an unknown package, so
                    // reaching the next line means the package is installed. Other exceptions are
                    // not caught here.
                    val installed = try {
                        activity.packageManager.getPackageInfo(packageName, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                    result.success(installed)
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is required", null)
                }
            }

            "launchApp" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName != null) {
                    val launched = try {
                        // This returns null when the package is not installed or has no launcher
                        // activity, and that case reports false.
                        val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            // NEW_TASK opens the target app in its own task rather than on top of
                            // this activity's stack.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(launchIntent)
                            true
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        // Any failure during lookup or launch is printed and reported as false
                        // instead of as a channel error.
                        e.printStackTrace()
                        false
                    }
                    result.success(launched)
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is required", null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun handleScreenshotCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasOverlayPermission" -> result.success(Settings.canDrawOverlays(activity))

            "requestOverlayPermission" -> {
                // Request code 1001 sends the outcome to the activity's result callback. The
                // result below answers at once, so the caller has to check hasOverlayPermission
                // again later.
                activity.startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${activity.packageName}")
                    ),
                    1001
                )
                result.success(null)
            }

            "requestMediaProjection" -> {
                val projectionManager =
                    activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // True only means the consent dialog was launched; the user's answer arrives
                // through the activity under request code 1002.
                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1002)
                result.success(true)
            }

            "startOverlayService" -> {
                try {
                    Log.d("ScreenshotOverlay", "Flutter requested service start")
                    // Without overlay permission nothing is started, yet the call still reports
                    // true below; only an exception yields false.
                    if (Settings.canDrawOverlays(activity)) {
                        Log.d("ScreenshotOverlay", "✅ Starting overlay service...")
                        val intent = Intent(activity, OverlayService::class.java)
                        // API 26 and above start the service through ServiceStarter, while older
                        // versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ServiceStarter.start(activity, intent)
                        } else {
                            activity.startService(intent)
                        }
                        Log.d("ScreenshotOverlay", "✅ Service start command sent")
                    } else {
                        Log.e("ScreenshotOverlay", "❌ No overlay permission!")
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("ScreenshotOverlay", "Failed to start service: ${e.message}", e)
                    result.success(false)
                }
            }

            "captureScreen" -> captureScreen(result)

            "showFloatingButton",
            "hideFloatingButton" -> {
                // Both method names share this branch, and the name alone decides whether the
                // button is shown or hidden.
                OverlayService.setButtonVisible(call.method == "showFloatingButton")
                result.success(null)
            }

            "updateFloatingButtonVisibility" -> {
                // A missing visible argument leaves the button unchanged but still answers
                // success.
                call.argument<Boolean>("visible")?.let { OverlayService.setButtonVisible(it) }
                result.success(null)
            }

            "isServiceRunning" -> result.success(OverlayService.running != null)

            "stopOverlayService" -> {
                try {
                    activity.stopService(Intent(activity, OverlayService::class.java))
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun captureScreen(result: MethodChannel.Result) {
        val captureState = activity.captureState
        val callback = CaptureResultCallback(result)
        // With no projection stored, consent has not been granted, so null is delivered at once
        // and no reader or display is created.
        if (captureState.projection == null) {
            callback.deliver(null)
            return
        }

        val metrics = DisplayMetrics()
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        val w = metrics.widthPixels
        val h = metrics.heightPixels

        // The reader matches the full screen in pixels, uses RGBA_8888 and buffers up to two
        // images.
        captureState.reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        // The auto-mirror virtual display renders the default display onto the reader's surface,
        // so a 1080x2400 screen gives a 1080x2400 frame.
        captureState.display = captureState.projection?.createVirtualDisplay(
            "ScreenCapture",
            w,
            h,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            captureState.reader?.surface,
            null,
            null
        )

        // The 100 ms delay on the main looper gives the virtual display time to produce a frame
        // before CaptureRunnable reads it using the same width, height and callback.
        Handler(Looper.getMainLooper()).postDelayed(
            CaptureRunnable(captureState, w, h, callback),
            100
        )
    }
}
