// Stand-in for Flutter's engine and Android embedding, which no reachable registry serves: only the
// members this app calls. There is no Dart VM; invokeMethod plays the Dart side.
package io.flutter.plugin.common

/** Holds the handler set for each channel name. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Dart side does: hands [method] to the handler set for [channel] and takes its answer back. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        // No codec runs: the handler gets the very map passed in and its result is kept as is,
        // whereas Flutter encodes both.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), answer) ?: answer.notImplemented()
        return answer
    }

    /** The answer the Dart side gets: a value, an error code, or notImplemented. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            notImplemented = true
        }

        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode"
            else -> value.toString()
        }
    }
}
