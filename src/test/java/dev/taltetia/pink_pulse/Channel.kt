package dev.taltetia.pink_pulse

import io.flutter.plugin.common.MethodChannel

/** What the Dart side gets back from one call on the channel. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        done = true
    }

    override fun notImplemented() {
        code = "notImplemented"
        done = true
    }
}

/** Calls a method on MainActivity's channel as the Dart side does. */
fun MainActivity.call(method: String, arguments: Any? = null) = Reply().also {
    flutterEngine!!.dartExecutor.call("dev.taltetia/pink_pulse", method, arguments, it)
}
