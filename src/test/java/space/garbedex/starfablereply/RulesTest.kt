package space.garbedex.starfablereply

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: AppPrefs' clamps, hours and lists, and StarFableApi's error paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun numericSettingsAreClampedWhenWrittenAndWhenRead() {
        AppPrefs.setDebounceSec(ctx, 30)
        assertEquals(20, AppPrefs.getDebounceSec(ctx))
        ctx.getSharedPreferences("sf_reply_prefs_v1", Context.MODE_PRIVATE).edit().putInt("debounce_sec", 2).putInt("work_end", 99).commit()
        assertEquals(5 to 23, AppPrefs.getDebounceSec(ctx) to AppPrefs.getWorkEndHour(ctx))
        AppPrefs.setWorkHours(ctx, -3, 30)
        assertEquals(0 to 23, AppPrefs.getWorkStartHour(ctx) to AppPrefs.getWorkEndHour(ctx))
    }

    @Test
    fun workingHoursAreInclusiveAndWrapPastMidnight() {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        AppPrefs.setWorkHours(ctx, (h + 1) % 24, h)
        assertTrue(AppPrefs.isInWorkingHours(ctx))
        AppPrefs.setWorkHours(ctx, (h + 1) % 24, (h + 23) % 24)
        assertFalse(AppPrefs.isInWorkingHours(ctx))
    }

    @Test
    fun nameListsSplitOnEverySeparator() {
        assertEquals(listOf("a", "b", "c", "d"), AppPrefs.parseNameList("a, b，,c\n;d；"))
    }

    @Test
    fun backendErrorsBecomeFriendlyFailuresAndOnlyPrefixedCodesAreSent() {
        var answer = 200 to "{}"
        var recover: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            recover = ex.requestHeaders.getFirst("X-SFS-Recover")
            val body = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("starfable.base_url", "http://127.0.0.1:${server.address.port}")
        try {
            fun failure(status: Int, body: String, code: String = "") =
                StarFableApi.fetchProfile("dev", code.also { answer = status to body }).exceptionOrNull()?.message
            assertEquals("请求太快，请稍候几秒再试", failure(200, """{"ok":false,"error":"too_fast"}"""))
            assertEquals("客户消息为空", failure(400, """{"ok":false,"error":"missing_messages"}"""))
            assertEquals("免费次数已用完，请绑定 VIP 找回码或前往官网开通会员", failure(402, """{"ok":false,"error":"free_exhausted"}"""))
            assertEquals("云端响应异常 (500: unknown)", failure(500, "{}", "SFSR-1"))
            assertEquals("SFSR-1", recover)
            assertNull(failure(200, """{"ok":true}""", "ABC-1"))
            assertNull(recover)
        } finally {
            server.stop(0)
        }
    }
}
