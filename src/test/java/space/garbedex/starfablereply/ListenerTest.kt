package space.garbedex.starfablereply

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipboardManager
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.garbedex.starfablereply.TestApp.waitFor

/** Jobs 9 and 11: WeChat notifications posted to the listener, and the draft notification's buttons. */
@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val controller = Robolectric.buildService(WeChatNotificationService::class.java)
    private val svc = controller.get()
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        TestApp.reset()
        AppPrefs.setDebounceSec(ctx, 5)
        controller.create()
        svc.onListenerConnected()
    }

    @After fun tearDown() {
        controller.destroy()
    }

    /** A live WeChat notification with a RemoteInput reply action, as WeChat posts it. */
    private fun wechat(title: String, text: String, id: Int, pkg: String = WeChatNotificationService.WECHAT_PKG): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(ctx, id, Intent("wechat.REPLY"), PendingIntent.FLAG_MUTABLE)
        val n = Notification.Builder(ctx, "wx").setSmallIcon(R.drawable.ic_launcher_fg).setContentTitle(title).setContentText(text)
            .addAction(Notification.Action.Builder(null, "回复", reply).addRemoteInput(RemoteInput.Builder("reply").build()).build())
            .build()
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0L)
            .also { shadowOf(svc).addActiveNotification(it) }
    }
    private fun post(title: String, text: String, id: Int = 1, pkg: String = WeChatNotificationService.WECHAT_PKG) =
        svc.onNotificationPosted(wechat(title, text, id, pkg))
    private fun titles() = AppPrefs.logsFlow.value.map { it.title }
    private fun received() = titles().filter { it.startsWith("收到消息") }
    private fun sent() = shadowOf(ctx).broadcastIntents.filter { it.action == "wechat.REPLY" }
        .map { RemoteInput.getResultsFromIntent(it)!!.getCharSequence("reply").toString() }
    private fun draft(name: String, sbnKey: String = "gone") = PendingDraft(
        sbnKey = sbnKey, customerName = name, incomingMsg = "在吗", risk = "yellow", riskReason = "询价",
        bursts = listOf("在的", "您请说"), alternatives = emptyList(), pacingFirstMs = 8000, burstGapMs = 2000
    )

    @Test
    fun filtersDropWhatTheListenerMustNotAnswer() {
        AppPrefs.setBlacklist(ctx, "广告")
        post("微信支付", "已支付 20 元", 1)
        post("阿明", "阿明撤回了一条消息", 2)
        post("周末群", "Bob: 出来玩", 3)
        post("广告小号", "加我", 4)
        post("阿明", "在吗", 5, pkg = "com.other")
        assertEquals(emptyList<String>(), received())
        AppPrefs.setSkipGroups(ctx, false)
        AppPrefs.setWhitelist(ctx, "周末群，阿明")
        post("周末群", "Bob: 出来玩", 3)
        post("阿明 (2条)", "在吗", 6)
        post("小李", "在吗", 7)
        assertEquals(listOf("收到消息 · 阿明", "收到消息 · 周末群"), received())
        AppPrefs.setEnabled(ctx, false)
        post("阿明", "还在吗", 6)
        assertEquals(2, received().size)
    }

    @Test
    fun burstsAreMergedIntoOneRequestAndKeptAsADraft() {
        post("阿明", "你好")
        post("阿明", "你好")
        post("阿明", "周末有位置吗")
        waitFor { AppPrefs.draftsFlow.value.isNotEmpty() }
        val d = AppPrefs.draftsFlow.value.single()
        assertEquals("你好\n周末有位置吗", d.incomingMsg)
        assertTrue(d.pacingFirstMs in 8_000..25_000 && d.burstGapMs in 2_000..5_500)
        assertTrue(notifications.single().extras.getString(Notification.EXTRA_TITLE)!!.endsWith("阿明"))
        val customer = StarFableApi.fetchCustomers(AppPrefs.getDeviceId(ctx), "").getOrThrow().single()
        assertEquals(listOf("你好", "周末有位置吗"), customer.dialogues)
        assertEquals("初次咨询", customer.summary.stage)
    }

    @Test
    fun autoModeSendsGreenRepliesWithPacingAndKeepsTheRestAsDrafts() {
        AppPrefs.setAutoMode(ctx, true)
        AppPrefs.saveLocalProfile(ctx, ProfileData(redlineWords = "退款", workStartHour = 0, workEndHour = 23))
        post("阿明", "你好呀", 1)
        post("小李", "我要退款", 2)
        waitFor { sent().isNotEmpty() && "已自动拟人发送 · 阿明" in titles() }
        assertEquals("小李", AppPrefs.draftsFlow.value.single().customerName)
        assertTrue(titles().any { it.startsWith("小李 · 🔴") })
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "已自动回复 · 阿明" })
        post("阿明", sent().first(), 1) // the echo of its own reply
        post("阿明", "那明天呢", 1) // within 35 s of a reply: a draft, not a send
        waitFor { AppPrefs.draftsFlow.value.size == 2 }
        assertEquals(2, received().count { it.endsWith("阿明") })
    }

    @Test
    fun anEditedReplyGoesOutThroughTheNotificationAndIsLearned() {
        val d = draft("老王", wechat("老王", "能便宜点吗", 9).key)
        AppPrefs.addOrReplaceDraft(d)
        WeChatNotificationService.sendDraftById(ctx, d.draftId, "老顾客给您九折\n今天就能定")
        waitFor { StarFableApi.fetchProfile(AppPrefs.getDeviceId(ctx), "").getOrThrow().profile.goldCount == 1 }
        assertEquals(listOf("老顾客给您九折", "今天就能定"), sent())
    }

    @Test
    fun draftNotificationButtonsSendCopyAndDismiss() {
        fun tap(d: PendingDraft, action: Int) {
            AppPrefs.addOrReplaceDraft(d)
            AlertNotifier.showDraftNotification(ctx, d)
            notifications.single().actions[action].actionIntent.send()
            waitFor { notifications.isEmpty() }
        }
        tap(draft("老王", wechat("老王", "在吗", 9).key), 0)
        waitFor { sent().size == 2 && "老板确认已发送 · 老王" in titles() }
        tap(draft("阿强"), 0) // its WeChat notification is gone: copied instead
        waitFor { "通知已过期 · 已自动复制" in titles() }
        tap(draft("小李"), 1)
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("在的\n您请说", clip)
        tap(draft("小周"), 2)
        assertEquals("已忽略 · 小周", titles().first())
        assertTrue(AppPrefs.draftsFlow.value.isEmpty())
    }
}
