// Stand-in for the Flutter engine, a host that can't be had here: the Dart side's end of the
// channels. What the Dart screens would do, a caller does through call and reads in sent.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What native code sent to Dart, in order: channel name and call. */
    val sent = ArrayList<Pair<String, MethodCall>>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: MethodCall) {
        sent += channel to message
    }

    /** A call from Dart: a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
