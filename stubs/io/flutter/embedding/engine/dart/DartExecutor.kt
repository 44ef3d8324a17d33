// Stand-in for Flutter's engine and Android embedding, which no reachable registry serves: only the
// members this app calls. There is no Dart VM; BinaryMessenger.invokeMethod plays the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no FlutterJNI, unlike Flutter's DartExecutor.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
