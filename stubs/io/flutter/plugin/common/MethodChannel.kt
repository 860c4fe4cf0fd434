// Stand-in for the Flutter engine, a host that can't be had here: a named channel between native
// code and the Dart side over a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}
