/*
 * Creates notification channels, then shows the Compose app in a dark gold theme and passes it a
 * callback that asks for notification access. The app's screen lives here too: a header with the
 * listener state and four tabs (console, cloud brain, account, CRM) that join the settings in
 * AppPrefs, the backend calls and the drafts and logs flows.
 */
package space.garbedex.starfablereply

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property so it exists before the activity starts, and the result only shows
     * a toast saying whether permission was granted.
     */
    private val notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Toast.makeText(this, if (granted) "已开启叮咚通知音权限" else "请到系统设置开启通知权限以接收响声提醒", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertNotifier.ensureChannels(this) // 创建通知渠道
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = GoldPrimary, onPrimary = BgObsidian, background = BgObsidian, surface = CardDark, onSurface = TextMain
            )) {
                // Remembered per activity so recomposition keeps passing the same lambda.
                val requestNotif = remember(this@MainActivity) {
                    {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so
                        // older versions open the app's notification settings instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            openAppNotifSettings(this@MainActivity)
                        }
                    }
                }
                StarFableReplyApp(requestNotif)
            }
        }
    }
}

val GoldPrimary = Color(0xFFD4AF37)
val TextMain = Color(0xFFF3ECD9)
val TextSecondary = Color(0xFFC2B99F)
val TextMuted = Color(0xFF8C857A)
val BadgeGreen = Color(0xFF43B581)
val BgObsidian = Color(0xFF0E0E11)
val CardDark = Color(0xFF1B1A1F)

/** Below Android 13 notifications need no runtime permission, so the app's settings screen opens. */
fun openAppNotifSettings(activity: Activity) {
    activity.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
    )
}

@Composable
fun GoldCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CardDark),
        border = BorderStroke(0.5.dp, GoldPrimary.copy(alpha = 0.6f))
    ) {
        Box(Modifier.padding(12.dp)) { content() }
    }
}

@Composable
fun ProfileRow(key: String, name: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(key, color = TextMuted, fontSize = 11.sp)
    }
}

private fun riskColor(risk: String): Color = when (risk.lowercase()) {
    "red" -> Color(0xFFE5484D)
    "yellow" -> Color(0xFFF5C542)
    "green", "sent" -> BadgeGreen
    else -> TextMuted
}

/** Copy and dismiss go through DraftActionReceiver, as the notification's buttons do. */
private fun draftAction(ctx: Context, action: String, draftId: String) {
    ctx.sendBroadcast(AlertNotifier.draftActionIntent(ctx, action, draftId))
}

@Composable
fun DraftCard(draft: PendingDraft) {
    val ctx = LocalContext.current
    // Bursts one per line; an edited text or a chosen alternative is sent as the override reply.
    var reply by remember(draft.draftId) { mutableStateOf(draft.bursts.joinToString("\n")) }
    GoldCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(riskColor(draft.risk), CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(draft.customerName, color = TextMain, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(draft.riskReason, color = riskColor(draft.risk), fontSize = 12.sp)
            }
            Text("客户：${draft.incomingMsg}", color = TextSecondary, fontSize = 12.sp)
            OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = { Text("拟人回复（一行一句）") })
            draft.alternatives.forEach { alt ->
                Text("${alt.label}：${alt.text}", color = GoldPrimary, fontSize = 12.sp,
                    modifier = Modifier.clickable { reply = alt.text })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { WeChatNotificationService.sendDraftById(ctx, draft.draftId, reply) },
                    content = ComposableSingletonsMainActivityKt.sendLabel)
                OutlinedButton(onClick = { draftAction(ctx, "ACTION_COPY_DRAFT", draft.draftId) },
                    content = ComposableSingletonsMainActivityKt.copyLabel)
                TextButton(onClick = { draftAction(ctx, "ACTION_DISMISS_DRAFT", draft.draftId) },
                    content = ComposableSingletonsMainActivityKt.ignoreLabel)
            }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, initial: Boolean, save: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextMain, modifier = Modifier.weight(1f))
        Switch(on, { on = it; save(it) })
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })
}

@Composable
fun StarFableReplyApp(requestNotif: () -> Unit) {
    val ctx = LocalContext.current
    // The calls' results end in toasts, which need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val connected by AppPrefs.listenerConnectedFlow.collectAsState()
    val drafts by AppPrefs.draftsFlow.collectAsState()
    val logs by AppPrefs.logsFlow.collectAsState()
    val profile = remember { mutableStateOf(AppPrefs.loadLocalProfile(ctx)) }
    var quota by remember { mutableStateOf(AccountQuota()) }
    var customers by remember { mutableStateOf(emptyList<CustomerItem>()) }
    var tab by remember { mutableIntStateOf(0) }

    // The start takes the backend's profile; later refreshes only update the quota.
    suspend fun loadCloud(withProfile: Boolean) {
        withContext(Dispatchers.IO) { fetchProfileResult(AppPrefs.getDeviceId(ctx), AppPrefs.getRecoverCode(ctx)) }
            .onSuccess { if (withProfile) profile.value = it.profile; quota = it.quota }
            .onFailure { Toast.makeText(ctx, "云端加载失败：${it.message}", Toast.LENGTH_SHORT).show() }
    }
    suspend fun loadCustomers() {
        withContext(Dispatchers.IO) { fetchCustomersResult(AppPrefs.getDeviceId(ctx), AppPrefs.getRecoverCode(ctx)) }
            .onSuccess { customers = it }
            .onFailure { Toast.makeText(ctx, "客户记忆加载失败：${it.message}", Toast.LENGTH_SHORT).show() }
    }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main) {
            loadCloud(true)
            loadCustomers()
        }
    }

    Column(Modifier.fillMaxSize().background(BgObsidian)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), color = GoldPrimary, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (connected) "🟢 监听已连接" else "⚪ 监听未连接", color = if (connected) BadgeGreen else TextMuted, fontSize = 12.sp)
        }
        TabRow(selectedTabIndex = tab, containerColor = BgObsidian, contentColor = GoldPrimary) {
            listOf("控制台", "云端大脑", "账户", "客户CRM").forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (tab) {
                0 -> {
                    item {
                        GoldCard {
                            Column {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Button(onClick = { ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) {
                                        Text("① 开监听", fontSize = 12.sp)
                                    }
                                    OutlinedButton(onClick = requestNotif, content = ComposableSingletonsMainActivityKt.notifSoundLabel)
                                }
                                SettingSwitch("启用自动回复助手", AppPrefs.isEnabled(ctx)) { AppPrefs.setEnabled(ctx, it) }
                                SettingSwitch("全自动模式（绿灯自动发）", AppPrefs.isAutoMode(ctx)) { AppPrefs.setAutoMode(ctx, it) }
                            }
                        }
                    }
                    item {
                        val testName = remember { mutableStateOf("") }
                        val testMsg = remember { mutableStateOf("") }
                        val testing = remember { mutableStateOf(false) }
                        GoldCard {
                            Column {
                                Text("模拟测试", color = GoldPrimary, fontWeight = FontWeight.Bold)
                                Field("客户昵称", testName.value) { testName.value = it }
                                Field("客户消息", testMsg.value) { testMsg.value = it }
                                Button(enabled = !testing.value, onClick = {
                                    testing.value = true
                                    scope.launch {
                                        runMockTest(ctx, AppPrefs.isAutoMode(ctx), profile.value, testName, testMsg, testing) {
                                            scope.launch { loadCloud(false); loadCustomers() }
                                        }
                                    }
                                }) { Text(if (testing.value) "测试中…" else "🧪 模拟一条客户消息") }
                            }
                        }
                    }
                    val keyOf = ConsoleTabKeyOf({ (it as PendingDraft).draftId }, drafts)
                    val draftRow = ConsoleTabItemContent(drafts)
                    items(drafts.size, key = { keyOf(it)!! }, contentType = ConsoleTabContentTypeOf(ConsoleTabNullContentType, drafts)) {
                        draftRow(this, it)
                    }
                    item(content = ComposableSingletonsMainActivityKt.workLogHeader)
                    if (logs.isEmpty()) item(content = ComposableSingletonsMainActivityKt.emptyLogCard)
                    items(logs) { log ->
                        Row {
                            Text(log.badge, color = riskColor(log.badge), fontSize = 11.sp, modifier = Modifier.width(56.dp))
                            Column {
                                Text(log.title, color = TextMain, fontSize = 13.sp)
                                Text(log.detail, color = TextMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
                1 -> item {
                    var edit by remember(profile.value) { mutableStateOf(profile.value) }
                    val q = remember { mutableStateOf("") }
                    val a = remember { mutableStateOf("") }
                    var wl by remember { mutableStateOf(AppPrefs.getWhitelist(ctx)) }
                    var bl by remember { mutableStateOf(AppPrefs.getBlacklist(ctx)) }
                    var debounce by remember { mutableFloatStateOf(AppPrefs.getDebounceSec(ctx).toFloat()) }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        GoldCard {
                            Column {
                                Field("店铺名称", edit.shopName) { edit = edit.copy(shopName = it) }
                                Field("行业", edit.industry) { edit = edit.copy(industry = it) }
                                Field("优惠规则", edit.offerRules) { edit = edit.copy(offerRules = it) }
                                Field("人设风格", edit.personaStyle) { edit = edit.copy(personaStyle = it) }
                                Field("禁用词", edit.forbiddenWords) { edit = edit.copy(forbiddenWords = it) }
                                Field("红线词", edit.redlineWords) { edit = edit.copy(redlineWords = it) }
                                Field("上班时间（时）", edit.workStartHour.toString()) { edit = edit.copy(workStartHour = it.toIntOrNull() ?: 0) }
                                Field("下班时间（时）", edit.workEndHour.toString()) { edit = edit.copy(workEndHour = it.toIntOrNull() ?: 0) }
                                Button(onClick = { scope.launch { saveProfileToCloud(ctx, edit, profile) } },
                                    modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.saveProfileLabel)
                            }
                        }
                        GoldCard {
                            Column {
                                Text("已学会 ${profile.value.goldCount} 条老板原声范例", color = GoldPrimary)
                                Field("客户问", q.value) { q.value = it }
                                Field("老板答", a.value) { a.value = it }
                                OutlinedButton(onClick = { scope.launch { learnFromBossSample(ctx, q.value, a.value, profile) } },
                                    content = ComposableSingletonsMainActivityKt.saveBossSampleLabel)
                            }
                        }
                        GoldCard {
                            Column {
                                SettingSwitch("跳过群聊", AppPrefs.isSkipGroups(ctx)) { AppPrefs.setSkipGroups(ctx, it) }
                                Text("连发合并等待 ${debounce.toInt()} 秒", color = TextMain)
                                Slider(debounce, { debounce = it; AppPrefs.setDebounceSec(ctx, it.toInt()) }, valueRange = 5f..20f, steps = 14)
                                Field("白名单（只回复这些人）", wl) { wl = it; AppPrefs.setWhitelist(ctx, it) }
                                Field("黑名单（不回复这些人）", bl) { bl = it; AppPrefs.setBlacklist(ctx, it) }
                            }
                        }
                    }
                }
                2 -> item {
                    var code by remember { mutableStateOf(AppPrefs.getRecoverCode(ctx)) }
                    GoldCard {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("${quota.planLabel}｜${if (quota.isVip) "VIP 会员" else "未开通 VIP"}", color = GoldPrimary, fontWeight = FontWeight.Bold)
                            Text("剩余免费回复 ${quota.freeLeft} 次 · 积分 ${quota.credits}", color = TextMain)
                            if (quota.recoverCode.isNotBlank()) Text("找回码：${quota.recoverCode}", color = TextSecondary)
                            Field("VIP 找回码（SFSR-…）", code) { code = it }
                            Button(onClick = {
                                AppPrefs.setRecoverCode(ctx, code)
                                scope.launch { loadCloud(false) }
                            }, content = ComposableSingletonsMainActivityKt.bindRecoverCodeLabel)
                            OutlinedButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StarFableApi.BASE_URL))) },
                                content = ComposableSingletonsMainActivityKt.openVipLabel)
                        }
                    }
                }
                else -> {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("客户记忆", color = TextMain, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { loadCustomers() } }, content = ComposableSingletonsMainActivityKt.refreshLabel)
                        }
                    }
                    if (customers.isEmpty()) item(content = ComposableSingletonsMainActivityKt.emptyCrmCard)
                    val crm = CrmVipTabItemContent(customers)
                    items(customers.size) { crm(this, it) }
                }
            }
        }
    }
}
