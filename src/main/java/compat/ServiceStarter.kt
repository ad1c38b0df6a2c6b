/*
 * Starts a service as foreground, so the service must then call startForeground.
 */
package compat

import android.content.Context
import android.content.Intent

object ServiceStarter {
    fun start(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
