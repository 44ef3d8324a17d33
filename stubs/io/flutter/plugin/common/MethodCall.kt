// Stand-in for Flutter's engine and Android embedding, which no reachable registry serves: only the
// members this app calls. There is no Dart VM; BinaryMessenger.invokeMethod plays the Dart side.
package io.flutter.plugin.common

/**
 * Non-null arguments that are not a map give null here; Flutter's argument() throws
 * ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
