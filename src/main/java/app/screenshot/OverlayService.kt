/*
 * Runs as a foreground service that keeps a "Capture" button floating over other apps. onCreate
 * posts the notification first, then adds the button as an application overlay and publishes the
 * instance in running. onDestroy removes the button and clears running. setButtonVisible reaches
 * the button only through running, so it does nothing while no instance exists.
 */
package app.screenshot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat.TRANSLUCENT
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.*
import android.widget.Button

class OverlayService : Service() {
    private lateinit var button: Button

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("overlay", "Overlay", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // A service started with startForegroundService must call startForeground promptly, so
        // this comes before any other setup.
        startForeground(1, Notification.Builder(this, channel.id).setSmallIcon(android.R.drawable.ic_menu_camera).build())
        button = Button(this).apply { text = "Capture" }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves
        // key input to the windows beneath the button.
        val params = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, TRANSLUCENT)
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(button, params)
        running = this
    }

    override fun onDestroy() {
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(button)
        running = null
    }

    companion object {
        var running: OverlayService? = null

        fun setButtonVisible(visible: Boolean) {
            // GONE also frees the button's layout space, unlike INVISIBLE.
            running?.button?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
