package app.screenshot

import io.flutter.plugin.common.MethodChannel

class CaptureResultCallback(val mode: Int, val result: MethodChannel.Result) {
    fun deliver(bytes: ByteArray?) = result.success(bytes)
}
