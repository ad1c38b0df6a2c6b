/*
 * Passes a capture's output, PNG bytes or null, to a Flutter result as a success reply.
 */
package app.screenshot

import io.flutter.plugin.common.MethodChannel

class CaptureResultCallback(val result: MethodChannel.Result) {
    fun deliver(bytes: ByteArray?) = result.success(bytes)
}
