/*
 * Every call reaching this handler is answered notImplemented, whatever its method or arguments;
 * MainActivityTest expects exactly that for isSecure.
 */
package chat.tetra

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the tetra/security methods that MainActivity hands on, every one but the secure-flag
 * pair. No other method is named on this channel, so each answers notImplemented.
 */
class SecurityChannel(context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
