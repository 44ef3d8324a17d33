/*
 * Tests the chat.tetra/marco_alert channel together with MarcoAlertActivity. showMarcoAlert only
 * starts the alert; showAlert then builds it from that intent. The alert then rings the default
 * alarm sound, vibrates and shows over the lock screen. Acknowledging stops both, finishes the
 * activity and leaves a room and event record that getPendingAcknowledgment hands back once. Every
 * alert built is kept in alerts so @After can destroy it.
 */
package chat.tetra

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarcoAlertTest.Keyguard::class])
class MarcoAlertTest {
    /** Records the dismiss request, which Robolectric's own shadow can't take without a callback. */
    @Implements(KeyguardManager::class)
    class Keyguard : ShadowKeyguardManager() {
        @Implementation
        override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
            dismissedFor = activity
        }

        companion object {
            /**
             * Kept in the companion because Robolectric creates the shadow instance itself; it
             * isn't cleared between tests.
             */
            var dismissedFor: Activity? = null
        }
    }

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = MainActivity.engine!!.dartExecutor.binaryMessenger
    /**
     * Each of the three keys is required; the backslash keeps $event a literal rather than a
     * string template.
     */
    private val arguments = mapOf("room_id" to "!room", "event_id" to "\$event", "sender_name" to "Ann")
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val alerts = mutableListOf<ActivityController<MarcoAlertActivity>>()
    private val audio = main.getSystemService(AudioManager::class.java)
    private val device = main.getSystemService(VibratorManager::class.java).defaultVibrator
    private val vibrator = shadowOf(device)
    /**
     * The preferences file that holds the pending acknowledgment; tests read it and seed it
     * directly.
     */
    private val prefs = main.getSharedPreferences("marco_acknowledgment", Context.MODE_PRIVATE)

    @Before
    fun alarmSoundPlays() {
        // ShadowMediaPlayer can only take a data source it has media info for, so the default
        // alarm URI is registered before any alert plays it.
        val alarm = DataSource.toDataSource(main, Settings.System.DEFAULT_ALARM_ALERT_URI)
        ShadowMediaPlayer.addMediaInfo(alarm, ShadowMediaPlayer.MediaInfo())
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
    }

    @After
    fun closeAlerts() = alerts.forEach { it.destroy() }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        dart.invokeMethod("chat.tetra/marco_alert", method, arguments)

    private fun showMarcoAlert(): Intent {
        assertEquals(true, call("showMarcoAlert", arguments).value)
        // The alert is only recorded as started, not run; showAlert builds it from this intent.
        return shadowOf(main.application).nextStartedActivity
    }

    private fun showAlert(): MarcoAlertActivity =
        Robolectric.buildActivity(MarcoAlertActivity::class.java, showMarcoAlert()).setup().also { alerts.add(it) }.get()

    @Test
    fun showMarcoAlertStartsTheAlertWithItsExtras() {
        val intent = showMarcoAlert()
        assertEquals(MarcoAlertActivity::class.java.name, intent.component!!.className)
        arguments.forEach { (key, value) -> assertEquals(value, intent.getStringExtra(key)) }
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun anyMissingArgumentAnswersInvalidParamsAndStartsNothing() {
        for (key in arguments.keys) {
            // Each key is removed in turn; a null nextStartedActivity proves nothing was started.
            assertEquals("INVALID_PARAMS", call("showMarcoAlert", arguments - key).errorCode)
            assertNull(shadowOf(main.application).nextStartedActivity)
        }
    }

    @Test
    fun alertShowsOverTheLockScreenRingsAtFullVolumeAndVibratesOnce() {
        // Volume starts at 1, so the full-volume check below shows that the alert raised it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        val alert = showAlert()
        assertTrue(shadowOf(alert).showWhenLocked && shadowOf(alert).turnScreenOn)
        assertSame(alert, Keyguard.dismissedFor)
        assertTrue(alert.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals("MARCO", alert.findViewById<TextView>(R.id.alert_message).text.toString())
        assertTrue(alert.findViewById<Button>(R.id.acknowledge_button).text.isNotBlank())

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, player.sourceUri)
        assertEquals(AudioManager.STREAM_ALARM, player.theAudioStreamType)
        // A 0 ms wait, then three 1000 ms buzzes with 500 ms gaps; repeat -1 means the pattern
        // plays once.
        assertArrayEquals(longArrayOf(0, 1000, 500, 1000, 500, 1000), vibrator.pattern)
        assertEquals(-1, vibrator.repeat)

        // Back must leave the alert open; only acknowledging finishes it.
        alert.onBackPressed()
        assertFalse(alert.isFinishing)
    }

    @Test
    fun acknowledgeStopsTheAlertAndItsRecordIsAnsweredOnce() {
        assertNull(call("getPendingAcknowledgment").value)
        val alert = showAlert()
        alert.findViewById<Button>(R.id.acknowledge_button).performClick()
        // END means the player was released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertFalse(vibrator.isVibrating)
        assertEquals(Activity.RESULT_OK, shadowOf(alert).resultCode)
        assertTrue(alert.isFinishing)
        // The timestamp written on acknowledge must be less than 5 s old.
        assertTrue(System.currentTimeMillis() - prefs.getLong("timestamp", 0) < 5000)

        // Room and event come back without the sender, then the next read is null and the keys are
        // gone: reading consumes the record.
        assertEquals(mapOf("room_id" to "!room", "event_id" to "\$event"), call("getPendingAcknowledgment").value)
        assertNull(call("getPendingAcknowledgment").value)
        assertFalse(prefs.contains("pending_room_id"))
    }

    @Test
    fun aRecordOlderThanAMinuteAnswersNullAndStays() {
        // Written 61 s ago, one second past a minute, so the read answers null and the record is
        // left in place.
        prefs.edit().putString("pending_room_id", "!room").putString("pending_event_id", "\$event")
            .putLong("timestamp", System.currentTimeMillis() - 61000).commit()
        assertNull(call("getPendingAcknowledgment").value)
        assertEquals("!room", prefs.getString("pending_room_id", null))
    }

    @Test
    fun overlayPermissionFollowsTheSystem() {
        for (allowed in listOf(true, false)) {
            ShadowSettings.setCanDrawOverlays(allowed)
            assertEquals(allowed, call("hasOverlayPermission").value)
        }
    }

    /** Waits out the real 30 s timer: the alert left open rings and vibrates again, the acknowledged one does not. */
    @Test
    fun alertRepeatsEveryThirtySecondsUntilAcknowledged() {
        showAlert().findViewById<Button>(R.id.acknowledge_button).performClick()
        showAlert()
        // Stopping the vibrator first means isVibrating at the end can only come from a repeat.
        device.cancel()
        Thread.sleep(31000)
        // Runs what is queued on the main looper after the sleep.
        shadowOf(Looper.getMainLooper()).idle()
        // Traced: the acknowledged alert gives player 1, the open one player 2 and its repeat
        // player 3, hence size 3 with the last one playing.
        assertEquals(3, players.size)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        assertTrue(vibrator.isVibrating)
    }
}
