/*
 * Prints each pair in calls with the answer the shared engine's messenger gives. MainActivityTest
 * loops over the same list and requires every pair to be neither notImplemented nor an error, so a
 * pair added here is checked there too.
 */
package chat.tetra

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity under Robolectric and, as the Dart side would, calls one method on each channel. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Read only after setup(); the !! turns an engine that is still null at that point into a
        // test failure.
        val messenger = MainActivity.engine!!.dartExecutor.binaryMessenger
        calls.forEach { (channel, method) ->
            println("$channel $method -> ${messenger.invokeMethod(channel, method)}")
        }
    }

    companion object {
        /** One named method on each of MainActivity's six channels. */
        val calls = listOf(
            "tetra/battery_optimization" to "isIgnoringBatteryOptimizations",
            "tetra/vpn_check" to "isVpnConnected",
            "chat.tetra/marco_alert" to "hasOverlayPermission",
            "tetra/security" to "enableSecureFlag",
            "tetra/notifications" to "areNotificationsEnabled",
            "chat.tetra/background_sync" to "startBackgroundSync",
        )
    }
}
