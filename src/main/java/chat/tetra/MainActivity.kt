/*
 * Hosts the Flutter UI on an engine shared for the whole process and answers six Dart method
 * channels with native Android calls. The channels cover battery-optimization exemption, VPN
 * detection, the Marco alert screen, screenshot blocking plus a delegated security handler,
 * notification permission, and an unread-messages notification. configureFlutterEngine binds each
 * channel to a companion handler that receives the current activity, so calls run against
 * whichever activity instance configured the engine last. The Marco alert flow spans two classes:
 * showMarcoAlert starts MarcoAlertActivity, which on acknowledgment writes room and event ids to
 * shared preferences, and getPendingAcknowledgment later reads and clears them.
 */
package chat.tetra

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.play.core.splitcompat.SplitCompat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private lateinit var batteryChannel: MethodChannel
    private lateinit var vpnChannel: MethodChannel
    private lateinit var marcoAlertChannel: MethodChannel
    private lateinit var securityChannel: MethodChannel
    private lateinit var notificationChannel: MethodChannel
    private lateinit var backgroundSyncChannel: MethodChannel

    /**
     * Hands Flutter the companion's shared engine instead of letting FlutterActivity build a new
     * one, so a recreated activity reattaches to the same engine and its Dart state.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine {
        return provideEngine(this)
    }

    /**
     * Installs SplitCompat for this activity right after the base context is set, so code and
     * resources from Play dynamic feature modules downloaded at runtime can be loaded here.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        SplitCompat.installActivity(this)
    }

    /**
     * Runs each time an activity attaches to the engine. Because the engine outlives the activity,
     * setting a handler again on the same channel name replaces the one bound to the previous
     * activity, so later calls reach the new instance. The channel name strings must match those
     * used on the Dart side exactly.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Setup battery optimization channel
        batteryChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "tetra/battery_optimization")
        batteryChannel.setMethodCallHandler { call, result ->
            handleBatteryOptimization(this, call, result)
        }
        
        // Setup VPN check channel
        vpnChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "tetra/vpn_check")
        vpnChannel.setMethodCallHandler { call, result ->
            handleVpnCheck(this, call, result)
        }
        
        // Setup Marco Alert channel
        marcoAlertChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chat.tetra/marco_alert")
        marcoAlertChannel.setMethodCallHandler { call, result ->
            handleMarcoAlert(this, call, result)
        }
        
        // Setup Security channel
        val securityHandler = SecurityChannel(this)
        securityChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "tetra/security")
        securityChannel.setMethodCallHandler { call, result ->
            handleSecurity(this, securityHandler, call, result)
        }
        
        // Setup Notification channel
        notificationChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "tetra/notifications")
        notificationChannel.setMethodCallHandler { call, result ->
            handleNotifications(this, call, result)
        }
        
        // Setup Background Sync channel
        backgroundSyncChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "chat.tetra/background_sync")
        backgroundSyncChannel.setMethodCallHandler { call, result ->
            handleBackgroundSync(this, call, result)
        }
    }

    /**
     * Reports true only when the currently active network carries the VPN transport; no active
     * network, or no capabilities for it, gives false.
     */
    private fun checkVpnConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Posts the single unread summary notification; the fixed id means each call replaces the
     * previous notification rather than adding another.
     */
    private fun showUnreadNotification(unreadCount: Int, roomsWithUnread: Int, accountsWithUnread: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return

        // Channels exist only from Android 8; creating one whose id already exists keeps the
        // user's settings for it, so repeating this on every call does not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the unread-messages notification channel
            val channel = NotificationChannel("tetra_unread_messages", "Unread messages", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // Tapping opens the app's launch activity. FLAG_IMMUTABLE is required for PendingIntents
        // on Android 12 and above, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // matching PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The room count is shown only above one, e.g. count 5 in 3 rooms gives "5 new messages in
        // 3 rooms", while 5 in 1 room gives "5 new messages".
        val text = if (roomsWithUnread > 1) {
            "$unreadCount new messages in $roomsWithUnread rooms"
        } else {
            "$unreadCount new messages"
        }

        // The channel id here must match the one created above, or Android 8 and later will not
        // show the notification.
        val notification = NotificationCompat.Builder(this, "tetra_unread_messages")
            .setContentTitle("Tetra")
            .setContentText(text)
            .setSmallIcon(R.drawable.notifications_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        notificationManager.notify(2002, notification)
    }

    /**
     * Only forwards to the superclass, so the outcome of the dialog started by
     * requestNotificationPermission is not sent to Dart; Dart has to query areNotificationsEnabled
     * again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        var engine: FlutterEngine? = null
        
        /**
         * Reuses one engine held in the companion for the life of the process, so Dart state
         * survives activity recreation. The first call creates it on the application context, so it
         * holds no activity, with plugins registered automatically and without waiting for
         * restoration data.
         */
        fun provideEngine(context: Context): FlutterEngine {
            val eng = engine ?: FlutterEngine(context.applicationContext, emptyArray(), true, false)
            engine = eng
            return eng
        }
        
        private fun handleBatteryOptimization(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "isIgnoringBatteryOptimizations" -> {
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    
                    // True when the app is already exempt from Doze battery optimization.
                    val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    
                    result.success(isIgnoring)
                }
                "requestDisableBatteryOptimizations" -> {
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:${activity.packageName}")
                        }
                        // Opens the system dialog asking the user to exempt this package.
                        // success(true) only means the dialog was launched, so Dart must call
                        // isIgnoringBatteryOptimizations again to learn the user's choice. A
                        // device with no handler for the action lands in the catch and is reported
                        // as ERROR.
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("ERROR", "Failed to request battery optimization disable", e.message)
                    }
                }
                else -> result.notImplemented()
            }
        }
        
        private fun handleVpnCheck(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "isVpnConnected" -> {
                    val isVpnConnected = activity.checkVpnConnection()
                    result.success(isVpnConnected)
                }
                else -> result.notImplemented()
            }
        }
        
        private fun handleMarcoAlert(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "showMarcoAlert" -> {
                    val roomId = call.argument<String>("room_id")
                    val eventId = call.argument<String>("event_id")
                    val senderName = call.argument<String>("sender_name")
                    
                    // All three arguments are required; if any is absent the call fails with
                    // INVALID_PARAMS and no screen is shown.
                    if (roomId == null || eventId == null || senderName == null) {
                        result.error("INVALID_PARAMS", "Missing required parameters", null)
                        return
                    }
                    
                    val intent = Intent(activity, MarcoAlertActivity::class.java).apply {
                        putExtra(MarcoAlertActivity.EXTRA_ROOM_ID, roomId)
                        putExtra(MarcoAlertActivity.EXTRA_EVENT_ID, eventId)
                        putExtra(MarcoAlertActivity.EXTRA_SENDER_NAME, senderName)
                        // NEW_TASK lets the alert start from this context as a task entry, and
                        // CLEAR_TOP closes activities above an existing instance in its task so
                        // that instance comes to the front.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    activity.startActivity(intent)
                    // true means the alert screen was started, not acknowledged; the
                    // acknowledgment arrives later through getPendingAcknowledgment.
                    result.success(true)
                }
                "getPendingAcknowledgment" -> {
                    val prefs = activity.getSharedPreferences("marco_acknowledgment", Context.MODE_PRIVATE)
                    val roomId = prefs.getString("pending_room_id", null)
                    val eventId = prefs.getString("pending_event_id", null)
                    val timestamp = prefs.getLong("timestamp", 0)
                    
                    // An acknowledgment counts only if both ids exist and it was saved less than
                    // 60000 ms ago, e.g. saved at t and read at t+45 s returns the ids, while at
                    // t+75 s it returns null. A missing timestamp reads as 0, which is always
                    // stale.
                    if (roomId != null && eventId != null && (System.currentTimeMillis() - timestamp) < 60000) {
                        // Clearing on a successful read makes the acknowledgment single-use, so a
                        // second call returns null; stale entries are not cleared here and stay
                        // until the next acknowledgment overwrites them.
                        prefs.edit().clear().apply()
                        result.success(mapOf("room_id" to roomId, "event_id" to eventId))
                    } else {
                        result.success(null)
                    }
                }
                "hasOverlayPermission" -> {
                    // Before Android 6 the overlay permission is granted at install time, so it is
                    // reported as granted.
                    val canDraw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Settings.canDrawOverlays(activity)
                    } else {
                        true
                    }
                    result.success(canDraw)
                }
                else -> result.notImplemented()
            }
        }
        
        private fun handleSecurity(activity: MainActivity, securityHandler: SecurityChannel, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "enableSecureFlag" -> {
                    try {
                        // FLAG_SECURE blocks screenshots and screen recording of this activity's
                        // window and hides its content in the recent-apps view; disableSecureFlag
                        // removes it again.
                        activity.window.setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                        )
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("ERROR", "Failed to enable secure flag", e.message)
                    }
                }
                "disableSecureFlag" -> {
                    try {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("ERROR", "Failed to disable secure flag", e.message)
                    }
                }
                else -> {
                    // Every other method name, unknown ones included, is passed to
                    // securityHandler, so this channel never answers notImplemented itself.
                    securityHandler.onMethodCall(call, result)
                }
            }
        }
        
        private fun handleNotifications(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "areNotificationsEnabled" -> {
                    // Reflects whether notifications are turned on for the app, which on Android
                    // 13 and later also covers the runtime permission.
                    val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    result.success(enabled)
                }
                "requestNotificationPermission" -> {
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13; older
                    // versions have no dialog, so the else branch opens settings instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val permission = Manifest.permission.POST_NOTIFICATIONS
                        val permissionState = ContextCompat.checkSelfPermission(activity, permission)
                        
                        Log.d("MainActivity", "Current notification permission: $permissionState (0=granted, -1=denied)")
                        
                        if (permissionState != PackageManager.PERMISSION_GRANTED) {
                            // The rationale flag is true after an earlier denial, so the user is
                            // sent to the app's notification settings. It is false both before the
                            // first request and after a permanent denial, in which case the system
                            // returns a denial without showing the dialog.
                            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                            
                            if (shouldShowRationale) {
                                Log.d("MainActivity", "Should show rationale - permission was denied before")
                                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                activity.startActivity(intent)
                            } else {
                                Log.d("MainActivity", "Requesting notification permission")
                                ActivityCompat.requestPermissions(
                                    activity,
                                    arrayOf(permission),
                                1001
                            )
                        }
                        // success(true) only confirms that a dialog or settings screen was
                        // started, not that the permission was granted.
                        result.success(true)
                    } else {
                        Log.d("MainActivity", "Permission already granted")
                        result.success(true)
                    }
                } else {
                    Log.d("MainActivity", "Android version < 13, opening settings")
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    activity.startActivity(intent)
                    result.success(true)
                }
                }
                else -> result.notImplemented()
            }
        }
        
        private fun handleBackgroundSync(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "startBackgroundSync" -> {
                    result.success(true)
                }
                "stopBackgroundSync" -> {
                    result.success(true)
                }
                "showUnreadNotification" -> {
                    // Missing arguments default to 0 and the notification is still posted, e.g. no
                    // arguments at all gives "0 new messages".
                    val unreadCount = call.argument<Int>("count") ?: 0
                    val roomsWithUnread = call.argument<Int>("rooms") ?: 0
                    val accountsWithUnread = call.argument<Int>("accounts") ?: 0
                    
                    activity.showUnreadNotification(unreadCount, roomsWithUnread, accountsWithUnread)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
