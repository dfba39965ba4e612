/*
 * Test support: the backend stand-in from stubs/ on loopback with StarFableApi pointed at it, a
 * clean slate for AppPrefs' in-memory flows (they outlive a test), and a wait for background work.
 */
package space.garbedex.starfablereply

import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import space.garbedex.starfablereply.stubs.ReplyBackendStub

object TestApp {
    private val backend by lazy { ReplyBackendStub().start() }

    fun reset() {
        System.setProperty("starfable.base_url", backend.baseUrl)
        AppPrefs.setListenerConnected(false)
        for (name in listOf("_logsFlow", "_draftsFlow")) {
            @Suppress("UNCHECKED_CAST")
            val flow = AppPrefs::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableStateFlow<List<Any>>
            flow.value = emptyList()
        }
    }

    fun waitFor(cond: () -> Boolean) {
        repeat(400) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        fail("timed out")
    }
}
