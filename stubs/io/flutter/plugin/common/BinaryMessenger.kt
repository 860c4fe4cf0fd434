// Stand-in for the Flutter engine, a host that can't be had here. Without a codec, messages are
// MethodCalls as they are, not bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, message: MethodCall)
}
