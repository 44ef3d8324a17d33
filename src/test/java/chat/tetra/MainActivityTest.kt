/*
 * Plays the Dart side of MainActivity's six method channels through the messenger of the engine
 * held in MainActivity.engine, and checks each answer against Robolectric shadows of the Android
 * services behind it. Each test sets shadow state, makes a call, then reads what the shadows
 * recorded: started activities, permission requests and posted notifications. The stub messenger
 * runs the handler during the call.
 */
package chat.tetra

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity; fields initialize
     * in order, so setup() has run before the engine is read below.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart: BinaryMessenger = MainActivity.engine!!.dartExecutor.binaryMessenger
    /**
     * Records activities started from the app and holds which permissions count as granted or
     * denied.
     */
    private val app = shadowOf(activity.application)

    private fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
        dart.invokeMethod(channel, method, arguments)

    @Test
    fun secondActivityGetsTheSameEngineAndEachChannelAnswers() {
        val first = MainActivity.engine
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(first, MainActivity.engine)
        Example.calls.forEach { (channel, method) ->
            val answer = call(channel, method)
            // Only notImplemented or an error fails here; a success whose value is null passes.
            assertTrue("$channel $method: $answer", !answer.notImplemented && answer.errorCode == null)
            // Every channel must also answer a method name it doesn't know with notImplemented.
            assertTrue("$channel unknown", call(channel, "noSuchMethod").notImplemented)
        }
    }

    @Test
    fun batteryOptimizationFollowsPowerManagerAndOpensTheRequestScreen() {
        val power = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Both values are tried so a fixed answer can't pass; the shadow keys the setting by
        // package name, which must be the app's own.
        for (ignoring in listOf(true, false)) {
            power.setIgnoringBatteryOptimizations("chat.tetra", ignoring)
            assertEquals(ignoring, call("tetra/battery_optimization", "isIgnoringBatteryOptimizations").value)
        }
        assertEquals(true, call("tetra/battery_optimization", "requestDisableBatteryOptimizations").value)
        val started = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals(Uri.parse("package:chat.tetra"), started.data)

        // From here, starting an intent that no activity resolves throws; the channel must then
        // answer error code ERROR instead of crashing.
        app.checkActivities(true)
        assertEquals("ERROR", call("tetra/battery_optimization", "requestDisableBatteryOptimizations").errorCode)
    }

    @Test
    fun vpnIsConnectedOnlyWhenTheActiveNetworkHasTheVpnTransport() {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // Traced: Wi-Fi alone gives false, adding the VPN transport gives true, and both null
        // capabilities and no active network info must give false rather than throw.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        assertEquals(false, call("tetra/vpn_check", "isVpnConnected").value)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(true, call("tetra/vpn_check", "isVpnConnected").value)
        shadowOf(connectivity).setNetworkCapabilities(network, null)
        assertEquals(false, call("tetra/vpn_check", "isVpnConnected").value)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(false, call("tetra/vpn_check", "isVpnConnected").value)
    }

    @Test
    fun secureFlagIsSetAndClearedAndOtherMethodsReachSecurityChannel() {
        // A lambda, so each use reads the window flags again after the channel has changed them.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertEquals(true, call("tetra/security", "enableSecureFlag").value)
        assertTrue(secure())
        assertEquals(true, call("tetra/security", "disableSecureFlag").value)
        assertTrue(!secure())
        // Any other method on this channel must come back notImplemented, as SecurityChannel
        // answers everything.
        assertTrue(call("tetra/security", "isSecure").notImplemented)
    }

    @Test
    fun notificationPermissionIsAskedOrSettingsOpenedOnlyWhenNotGranted() {
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        assertEquals(false, call("tetra/notifications", "areNotificationsEnabled").value)
        notifications.setNotificationsEnabled(true)
        assertEquals(true, call("tetra/notifications", "areNotificationsEnabled").value)

        val shadowActivity = shadowOf(activity)
        // When granted, the call still answers true but neither requests the permission nor starts
        // any activity.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, call("tetra/notifications", "requestNotificationPermission").value)
        assertNull(shadowActivity.lastRequestedPermission)
        assertNull(app.nextStartedActivity)

        // Denied with no rationale: a request with code 1001 for this one permission is made, seen
        // both as the recorded request and as a started ACTION_REQUEST_PERMISSIONS activity.
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, call("tetra/notifications", "requestNotificationPermission").value)
        val request = shadowActivity.lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app.nextStartedActivity.action)

        // Still denied, but with the rationale flag set, the same call opens this app's
        // notification settings instead.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals(true, call("tetra/notifications", "requestNotificationPermission").value)
        val settings = app.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("chat.tetra", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun unreadNotificationIsPostedOnItsChannelAndReplacedByTheNext() {
        val manager = activity.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // Traced: count 5 and rooms 3 give "5 new messages in 3 rooms"; accounts 2 doesn't show in
        // the text.
        assertEquals(true, call("chat.tetra/background_sync", "showUnreadNotification",
            mapOf("count" to 5, "rooms" to 3, "accounts" to 2)).value)
        // The notification is found by the fixed ID 2002, which is why the second call below
        // replaces it instead of adding one.
        val posted = notifications.getNotification(2002)
        assertEquals("tetra_unread_messages", posted.channelId)
        assertNotEquals(null, manager.getNotificationChannel("tetra_unread_messages"))
        assertEquals("Tetra", posted.extras.getString("android.title"))
        assertEquals("5 new messages in 3 rooms", posted.extras.getString("android.text"))
        assertEquals(R.drawable.notifications_icon, posted.smallIcon.resId)
        assertTrue(posted.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // With rooms 1 the room part is dropped, leaving "5 new messages", and there is still only
        // one notification.
        call("chat.tetra/background_sync", "showUnreadNotification", mapOf("count" to 5, "rooms" to 1))
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("5 new messages", notifications.getNotification(2002).extras.getString("android.text"))
        assertEquals(true, call("chat.tetra/background_sync", "stopBackgroundSync").value)
    }
}
