package space.garbedex.starfablereply

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import space.garbedex.starfablereply.TestApp.waitFor

/** Jobs 1-8, 10, 12 and 13: MainActivity's screen driven as a user drives it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() = TestApp.reset()
    @After fun tearDown() = scenario.close()

    private fun launch(tab: String? = null) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tab?.let { rule.onNodeWithText(it).performClick() }
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun waitForText(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun started() = shadowOf(ctx).nextStartedActivity
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun startShowsTheListenerStateAndTheBackendsProfileAndQuota() {
        StarFableApi.saveProfile(AppPrefs.getDeviceId(ctx), "", ProfileData(shopName = "星光茶室")).getOrThrow()
        launch()
        rule.onNodeWithText("⚪ 监听未连接").assertExists()
        AppPrefs.setListenerConnected(true)
        rule.onNodeWithText("🟢 监听已连接").assertExists()
        click("账户")
        waitForText("剩余免费回复 30 次")
        click("云端大脑")
        rule.onNodeWithText("星光茶室").assertExists()
    }

    @Test
    fun dingDongAsksForTheNotificationPermission() {
        launch()
        click("② 叮咚响声")
        scenario.onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
            openAppNotifSettings(it) // what the button does below Android 13
        }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
    }

    @Test
    fun listenerButtonOpensTheSystemListenerSettings() {
        launch()
        click("① 开监听")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
    }

    @Test
    fun replySettingsAreSavedThroughAppPrefs() {
        launch()
        rule.onAllNodes(isToggleable())[1].performClick()
        assertTrue(AppPrefs.isAutoMode(ctx))
        click("云端大脑")
        rule.onNode(isToggleable()).performClick()
        assertFalse(AppPrefs.isSkipGroups(ctx))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertEquals(12, AppPrefs.getDebounceSec(ctx))
        type("白名单（只回复这些人）", "阿明")
        type("黑名单（不回复这些人）", "广告")
        assertEquals("阿明" to "广告", AppPrefs.getWhitelist(ctx) to AppPrefs.getBlacklist(ctx))
    }

    @Test
    fun savingTheProfileKeepsTheBackendsCopy() {
        launch("云端大脑")
        type("店铺名称", "星光茶室")
        type("红线词", "退款")
        click("💾 保存配置并同步云端大脑")
        waitFor { AppPrefs.loadLocalProfile(ctx).shopName == "星光茶室" }
        val cloud = StarFableApi.fetchProfile(AppPrefs.getDeviceId(ctx), "").getOrThrow().profile
        assertEquals("星光茶室" to "退款", cloud.shopName to cloud.redlineWords)
    }

    @Test
    fun teachingABossSampleRaisesTheLearnedCount() {
        launch("云端大脑")
        type("客户问", "能便宜点吗")
        type("老板答", "老顾客送您一份小点心～")
        click("✨ 存入老板原声范例库")
        waitForText("已学会 1 条老板原声范例")
        assertEquals(1, AppPrefs.loadLocalProfile(ctx).goldCount)
    }

    @Test
    fun bindingARecoverCodeSendsItAndVipOpensTheSite() {
        launch("账户")
        type("VIP 找回码（SFSR-…）", "sfsr-abc123")
        click("绑定找回码")
        assertEquals("SFSR-ABC123", AppPrefs.getRecoverCode(ctx))
        waitForText("找回码：SFSR-ABC123")
        click("官网开通 VIP")
        val site = started()
        assertEquals(Intent.ACTION_VIEW to StarFableApi.BASE_URL, site.action to site.dataString)
    }

    @Test
    fun mockTestMakesADraftWithItsNotificationALogLineAndACrmCard() {
        launch()
        type("客户昵称", "小美")
        type("客户消息", "你好，周末有位置吗")
        click("🧪 模拟一条客户消息")
        waitFor { AppPrefs.draftsFlow.value.isNotEmpty() }
        assertEquals("你好，周末有位置吗", AppPrefs.draftsFlow.value.single().incomingMsg)
        assertTrue(AppPrefs.logsFlow.value.first().title.startsWith("模拟测试 · 小美"))
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(posted.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("小美"))
        rule.onNodeWithText("✅ 拟人发送").assertExists()
        click("客户CRM")
        waitForText("你好，周末有位置吗", substring = false)
    }

    @Test
    fun draftCardSendsTheChosenAlternativeCopiesAndDismisses() {
        fun draft(name: String) = PendingDraft(
            sbnKey = "k", customerName = name, incomingMsg = "在吗", risk = "yellow", riskReason = "询价",
            bursts = listOf("在的", "您请说"), alternatives = listOf(AltReply("简短版", "在的～")), pacingFirstMs = 8000, burstGapMs = 2000
        )
        AppPrefs.addOrReplaceDraft(draft("阿明"))
        launch()
        click("简短版：在的～")
        click("✅ 拟人发送") // the listener is not connected: the clipboard takes it
        assertEquals("在的～", clip())
        assertEquals("通知服务未连 · 已复制话术", AppPrefs.logsFlow.value.first().title)
        AppPrefs.addOrReplaceDraft(draft("小李"))
        click("📋 复制")
        rule.waitForIdle()
        assertEquals("在的\n您请说", clip())
        AppPrefs.addOrReplaceDraft(draft("老王"))
        click("忽略")
        rule.waitForIdle()
        assertTrue(AppPrefs.draftsFlow.value.isEmpty())
        assertEquals("已忽略 · 老王", AppPrefs.logsFlow.value.first().title)
    }

    @Test
    fun crmRefreshShowsOneCardPerCustomerWithItsDialogue() {
        launch("客户CRM")
        waitForText("还没有沉淀的客户记忆")
        StarFableApi.humanizeWeChat(AppPrefs.getDeviceId(ctx), "", "阿强", listOf("预算3000元", "想看看套餐"), "semi", ProfileData()).getOrThrow()
        click("刷新")
        waitForText("预算3000元", substring = false)
        rule.onAllNodesWithText("查看完整首轮对话历史").assertCountEquals(1)
        rule.onNodeWithText("想看看套餐").assertDoesNotExist()
        click("查看完整首轮对话历史")
        rule.onNodeWithText("想看看套餐").assertExists()
    }

    @Test
    fun workLogShowsNewestFirstOrTheEmptyNotice() {
        launch()
        rule.onNodeWithText("开启上方「① 开监听」后", substring = true).assertExists()
        AppPrefs.addLog("SYS", "第一条", "a")
        AppPrefs.addLog("GREEN", "第二条", "b")
        val (second, first) = listOf("第二条", "第一条").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(second < first)
        rule.onNodeWithText("开启上方「① 开监听」后", substring = true).assertDoesNotExist()
    }
}
