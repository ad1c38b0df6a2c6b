/*
 * Robolectric tests that drive the handlers MainActivity registers, looking them up by channel
 * name in the messenger and calling them directly. The test class is itself the Result, so each
 * reply lands in answer and call returns it. The capture test uses native graphics and
 * FrameImageReader, so the image holds a real blue frame. It must grant a projection through
 * onActivityResult before capturing, then drain the UI looper before reading answer.
 */
package app.screenshot

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.*
import android.media.*
import android.media.projection.*
import android.os.*
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.trading.aialgoapp.MainActivity
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ChannelsTest : MethodChannel.Result {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Never reset, so a call that has not replied yet leaves the previous reply here. An error
    // keeps only its code.
    private var answer: Any? = null

    override fun success(result: Any?) { answer = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
    override fun notImplemented() { answer = "notImplemented" }

    // The channel defaults to screenshot and the name gets the app's channel prefix. A name with
    // no handler fails at the !!.
    private fun call(method: String, args: Map<String, Any>? = null, channel: String = "screenshot"): Any? {
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.handlers["com.trading.aialgoapp/$channel"]
        handler!!.onMethodCall(MethodCall(method, args), this)
        return answer
    }

    @Test
    fun isAppInstalled() {
        assertEquals(true, call("isAppInstalled", mapOf("packageName" to activity.packageName), "apps"))
        assertEquals(false, call("isAppInstalled", mapOf("packageName" to "none"), "apps"))
        // Null arguments are answered with an error, of which only the code is kept.
        assertEquals("INVALID_ARGUMENT", call("isAppInstalled", null, "apps"))
    }

    @Test
    fun launchApp() {
        assertEquals(true, call("launchApp", mapOf("packageName" to activity.packageName), "apps"))
        assertNotNull(shadowOf(activity).nextStartedActivity)
        assertEquals(false, call("launchApp", mapOf("packageName" to "none"), "apps"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // The apps channel does not answer hasOverlayPermission, though the screenshot channel
        // does.
        assertEquals("notImplemented", call("hasOverlayPermission", null, "apps"))
    }

    @Test
    fun requestOverlayPermission() {
        assertNull(call("requestOverlayPermission"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals("package:com.trading.aialgoapp", started.intent.dataString)
        // MainActivity ignores this code and keeps a projection only for 1002.
        assertEquals(1001, started.requestCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [FrameImageReader::class])
    fun requestMediaProjectionThenCaptureScreen() {
        // Before any projection is granted, a capture replies null.
        assertNull(call("captureScreen"))
        assertEquals(true, call("requestMediaProjection"))
        val grant = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder())
        // Replays the grant with the request code that started the grant screen, reaching
        // onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, grant)
        call("captureScreen")
        // The capture reply arrives only once queued UI-thread tasks run.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        val png = BitmapFactory.decodeStream((answer as ByteArray).inputStream())
        // It is sized from the display metrics, so it must hold png.width times png.height pixels.
        val pixels = activity.resources.displayMetrics.run { IntArray(widthPixels * heightPixels) }
        png.getPixels(pixels, 0, png.width, 0, 0, png.width, png.height)
        assertTrue(pixels.all { it == Color.BLUE })
        // Passes only if both the reader and the display were cleared.
        assertNull(activity.captureState.reader ?: activity.captureState.display)
    }

    @Test
    fun overlayPermissionGatesServiceStart() {
        assertEquals(false, call("hasOverlayPermission"))
        // Without overlay permission this still replies true but starts no service.
        assertEquals(true, call("startOverlayService"))
        assertNull(shadowOf(activity).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("hasOverlayPermission"))
        call("startOverlayService")
        assertEquals(OverlayService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }

    @Test
    fun overlayServiceShowsButtonUntilStopped() {
        val service = Robolectric.buildService(OverlayService::class.java).create()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // The service's button is looked up among the views recorded by the activity's window
        // manager shadow.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        val button = windows.views.filterIsInstance<Button>().single()
        assertEquals(true, call("isServiceRunning"))
        call("hideFloatingButton")
        assertEquals(View.GONE, button.visibility)
        call("showFloatingButton")
        assertEquals(View.VISIBLE, button.visibility)
        call("updateFloatingButtonVisibility", mapOf("visible" to false))
        assertEquals(View.GONE, button.visibility)
        // Stopping only records a stop request. The manual destroy runs onDestroy, which clears
        // running and removes the button.
        assertEquals(true, call("stopOverlayService"))
        assertEquals(OverlayService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(false, call("isServiceRunning"))
        assertFalse(button in windows.views)
    }
}

// Stands in for the screen: the latest image holds a blue frame.
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class FrameImageReader : ShadowNativeImageReader() {
    @RealObject
    lateinit var reader: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image = reader.acquireNextImage().apply {
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.BLUE)
        frame.copyPixelsToBuffer(planes[0].buffer)
        // copyPixelsToBuffer leaves the position at the end. Without rewinding,
        // copyPixelsFromBuffer in CaptureRunnable would find no bytes left.
        planes[0].buffer.rewind()
    }
}
