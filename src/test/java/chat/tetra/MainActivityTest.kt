package chat.tetra

import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart: BinaryMessenger = MainActivity.engine!!.dartExecutor.binaryMessenger

    @Test
    fun startAnswersOnTheSharedEngine() {
        assertEquals(true, dart.invokeMethod("chat.tetra/background_sync", "startBackgroundSync").value)
    }
}
