/*
 * Shows a full-screen alert over the lock screen, started by MainActivity's showMarcoAlert, that
 * plays the alarm sound at full alarm volume and vibrates until the user presses the acknowledge
 * button. onCreate sets up the window and views, then startAlerting fires sound and vibration at
 * once and again on a repeating timer. The back button is ignored, so acknowledgeAlert is the
 * normal way out: it stops the alerts and stores the room and event ids with a timestamp in the
 * "marco_acknowledgment" preferences, which getPendingAcknowledgment in MainActivity accepts for
 * 60 seconds.
 */
package chat.tetra

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.flutter.plugin.common.MethodChannel

import java.util.Timer
import java.util.TimerTask

class MarcoAlertActivity : AppCompatActivity() {
    companion object {
        private const val CHANNEL_NAME = "chat.tetra/marco_polo"
        /**
         * Intent extra keys shared with MainActivity's showMarcoAlert, which fills them, and read
         * back here in onCreate and acknowledgeAlert.
         */
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_SENDER_NAME = "sender_name"
    }

    private var alertTimer: Timer? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var methodChannel: MethodChannel? = null
    // Coroutine scope tied to this activity, cancelled in onDestroy
    private val activityScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // From Android 8.1 these activity methods replace the deprecated window flags;
        // requestDismissKeyguard asks the system to dismiss the lock screen, prompting for
        // credentials if it is secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            // This branch also adds FLAG_KEEP_SCREEN_ON, which the newer branch does not set.
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_marco_alert)

        val senderName = intent.getStringExtra(EXTRA_SENDER_NAME)

        findViewById<TextView>(R.id.alert_message).text = "MARCO"
        findViewById<Button>(R.id.acknowledge_button).setOnClickListener {
            acknowledgeAlert()
        }

        // Android 12 moved vibrator access to VibratorManager, whose defaultVibrator is the
        // device's default one.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        startAlerting()
    }

    private fun startAlerting() {
        playAlertSound()
        vibrateDevice()

        // Sound and vibration fire once right away, then the timer repeats them every 30000 ms
        // after an initial 30000 ms delay, e.g. at 30 s, 60 s and 90 s, until acknowledgeAlert or
        // onDestroy cancels it. TimerTask runs on the timer's own thread, so runOnUiThread moves
        // the work to the main thread, where the player and vibrator are also used.
        alertTimer = Timer()
        alertTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    playAlertSound()
                    vibrateDevice()
                }
            }
        }, 30000, 30000)
    }

    private fun playAlertSound() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Forces the alarm stream to its maximum volume on every play; flag 0 shows no volume
            // UI, and the previous level is not restored.
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
            )

            // Releasing the previous player before creating a new one keeps only one player alive
            // across repeats. When no default alarm sound is set, the default notification sound
            // is used instead.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            val alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            mediaPlayer?.apply {
                setDataSource(applicationContext, alertUri)
                setAudioStreamType(AudioManager.STREAM_ALARM)
                // prepare is synchronous; any failure, e.g. an unusable URI, is caught below, so
                // vibration still runs.
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun vibrateDevice() {
        // Waits 0 ms, then gives three 1000 ms pulses separated by 500 ms pauses, about 4 s in
        // total; repeat index -1 plays the pattern once and leaves repetition to the timer.
        val pattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, -1)
        }
    }

    /**
     * Stops the timer, sound and vibration. It then saves the room and event ids with the current
     * time under the keys getPendingAcknowledgment reads, but only when both extras are present.
     * apply writes to disk asynchronously, but the values are visible in memory to the same
     * process at once.
     */
    private fun acknowledgeAlert() {
        alertTimer?.cancel()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        vibrator?.cancel()

        val roomId = intent.getStringExtra(EXTRA_ROOM_ID)
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        
        if (roomId != null && eventId != null) {
            val prefs = getSharedPreferences("marco_acknowledgment", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("pending_room_id", roomId)
                putString("pending_event_id", eventId)
                putLong("timestamp", System.currentTimeMillis())
                apply()
            }
        }

        setResult(RESULT_OK)
        finish()
    }

    /**
     * Repeats the cleanup for when the activity is destroyed without an acknowledgment, so the
     * timer and player do not keep running.
     */
    override fun onDestroy() {
        super.onDestroy()
        alertTimer?.cancel()
        mediaPlayer?.release()
        vibrator?.cancel()
        activityScope.cancel()
    }

    override fun onBackPressed() {
        // Disable back button - user must acknowledge
    }
}
