// Stand-in for Flutter's engine and Android embedding, which no reachable registry serves: only the
// members this app calls. There is no Dart VM; BinaryMessenger.invokeMethod plays the Dart side.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** An Activity whose create step asks [provideFlutterEngine] for its engine, then hands it to [configureFlutterEngine]. */
open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this) ?: FlutterEngine(this, emptyArray(), true, false)
        configureFlutterEngine(engine)
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    /**
     * Empty here, whereas Flutter's registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
