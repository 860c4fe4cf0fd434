// Stand-in for the Flutter engine, a host that can't be had here: a channel method's name and
// its arguments, passed as they are (no codec).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
