// Stand-in for Flutter's engine and Android embedding, which no reachable registry serves: only the
// members this app calls. There is no Dart VM; BinaryMessenger.invokeMethod plays the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Every argument is ignored, unlike in Flutter's engine.
 */
@Suppress("UNUSED_PARAMETER")
class FlutterEngine(
    context: Context,
    dartVmArgs: Array<String>?,
    automaticallyRegisterPlugins: Boolean,
    waitForRestorationData: Boolean
) {
    val dartExecutor = DartExecutor()
}
