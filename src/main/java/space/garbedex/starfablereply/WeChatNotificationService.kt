/*
 * Watches notifications posted by the WECHAT_PKG package, drops system, group, listed and
 * self-echoed messages, and debounces consecutive messages for each notification key into a
 * MessageBucket. When a bucket's delay runs out and no newer generation has replaced it,
 * processCustomerBurst sends the merged messages to StarFableApi.humanizeWeChat. The result is
 * either sent automatically after a paced delay through the notification's RemoteInput action, or
 * saved as a PendingDraft with a draft notification shown. sendDraftById is the outside entry
 * point: it sends a stored draft through the connected instance, or falls back to the clipboard.
 * The paths share state in concurrent maps, which drive debouncing, deduplication, echo
 * suppression and a 35-second auto-mode cooldown per customer.
 */
package space.garbedex.starfablereply

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WeChatNotificationService : NotificationListenerService() {
    companion object {
        const val WECHAT_PKG = "com.tencent.mm"
        /**
         * Set in onListenerConnected and cleared only while it still points at this service, so a
         * stale service never clears a newer one. It is volatile because sendDraftById reads it
         * from other threads.
         */
        @Volatile private var instance: WeChatNotificationService? = null

        /**
         * A title is dropped in onNotificationPosted when it contains any of these as a substring,
         * not only when it equals one.
         */
        private val SYSTEM_TITLES = listOf(
            "微信团队", "微信支付", "微信运动", "文件传输助手", "服务通知",
            "订阅号消息", "公众号", "腾讯新闻", "折叠的群聊",
        )
        /**
         * Matched with contains anywhere in the text, the same way as SYSTEM_TITLES.
         */
        private val IGNORED_TEXT_PHRASES = listOf(
            "邀请你语音通话", "邀请你视频通话", "撤回了一条消息",
            "你已添加了", "已成功付款",
        )

        /**
         * The override is split on newlines, trimmed, emptied lines dropped and only the first two
         * kept, e.g. "hi\n\n ok \nbye" gives ["hi","ok"]. A blank override falls back to
         * draft.bursts. Once the draft is found, it is removed on every path.
         */
        fun sendDraftById(context: Context, draftId: String, overrideReply: String? = null) {
            val draft = AppPrefs.findDraft(draftId) ?: return
            val bursts = if (!overrideReply.isNullOrBlank()) {
                overrideReply.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.take(2)
            } else draft.bursts
            // Read once so that a disconnect running at the same time cannot null it between the
            // check and the use.
            val svc = instance
            if (svc == null) {
                // Listener not connected: fall back to the clipboard
                AlertNotifier.copyToClipboard(context, bursts.joinToString("\n"))
                AppPrefs.removeDraft(draftId)
                AppPrefs.addLog("SYS", "通知服务未连 · 已复制话术", "${draft.customerName}：请直接去微信粘贴发送")
                return
            }
            // Runs on the service's IO scope, so the gaps between bursts do not block the caller.
            // Cancelling the scope in onDestroy stops it.
            svc.scope.launch {
                val sent = svc.sendBurstsToLiveNotification(draft.sbnKey, draft.customerName, bursts, draft.burstGapMs)
                AppPrefs.removeDraft(draftId)
                if (sent) {
                    // Recording this time makes processCustomerBurst use semi mode for this
                    // customer for the next 35 seconds.
                    svc.lastReplyAt[draft.customerName] = System.currentTimeMillis()
                    AppPrefs.addLog("SENT", "老板确认已发送 · ${draft.customerName}", bursts.joinToString(" / "))
                } else {
                    AlertNotifier.copyToClipboard(context, bursts.joinToString("\n"))
                    AppPrefs.addLog("YELLOW", "通知已过期 · 已自动复制", "${draft.customerName} 的微信通知已关闭，话术已复制到剪贴板")
                }
                // Report edited replies so the backend can learn from them
                if (!overrideReply.isNullOrBlank() && overrideReply.trim() != draft.bursts.joinToString("\n").trim()) {
                    StarFableApi.learnFromBoss(
                        AppPrefs.getDeviceId(context), AppPrefs.getRecoverCode(context),
                        draft.customerName, draft.incomingMsg, bursts.joinToString(" "),
                    )
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing debounce or send coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by sbn.key. An entry leaves the map when its debounce fires or when the notification
     * is removed.
     */
    private val buckets = ConcurrentHashMap<String, MessageBucket>()
    /**
     * Every accepted post takes a new, strictly increasing number, so only the job holding a key's
     * latest number goes on to processing.
     */
    private val genCounter = AtomicLong(0)
    /**
     * Maps "sbnKey|normalized text" to the time first seen. Pruned after 30 seconds, it drops the
     * same text reposted on the same notification.
     */
    private val seenIncoming = ConcurrentHashMap<String, Long>()
    /**
     * Maps "customerName|normalized reply" to the send time and is pruned after 60 seconds.
     * onNotificationPosted uses it to ignore the echo of a reply.
     */
    private val ownSentHashes = ConcurrentHashMap<String, Long>()
    /**
     * Keyed by customerName and never pruned; only the 35-second window in processCustomerBurst
     * reads it.
     */
    private val lastReplyAt = ConcurrentHashMap<String, Long>()

    /**
     * Successive buckets for the same key share one messages list, because compute passes
     * existing.messages on. generation tells which debounce job owns the bucket.
     */
    data class MessageBucket(
        val sbnKey: String,
        val customerName: String,
        val messages: MutableList<String>,
        val generation: Long,
        var job: Job? = null,
    )

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Publishing the instance is what lets sendDraftById send directly instead of copying to
        // the clipboard.
        instance = this
        AppPrefs.setListenerConnected(true)
        AlertNotifier.ensureChannels(this)
        AppPrefs.addLog("SYS", "微信通知监听已连接", "已就绪：自动跳过群聊 · 8-12秒连发合并 · 红灯强拦截")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if (instance === this) instance = null
        AppPrefs.setListenerConnected(false)
        AppPrefs.addLog("SYS", "微信通知监听已断开", "请在系统通知使用权中重新保持开启")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
        AppPrefs.setListenerConnected(false)
        // Cancelling stops pending debounce delays, pacing delays and sends in progress.
        scope.cancel()
    }

    /**
     * Dismissing a notification cancels the pending debounce for its key. Once the debounce has
     * fired, the bucket is already removed, so processing that has started is not stopped here.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        if (sbn == null || sbn.packageName != WECHAT_PKG) return
        val bucket = buckets.remove(sbn.key)
        if (bucket != null) {
            bucket.job?.cancel()
            AppPrefs.addLog("SYS", "老板已查看 · ${bucket.customerName}", "检测到微信通知已消除，自动中止后台排队")
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null || sbn.packageName != WECHAT_PKG) return
        if (!AppPrefs.isEnabled(this)) return
        val notification = sbn.notification ?: return
        val flags = notification.flags
        // Skip ongoing, foreground-service and group-summary notifications
        if ((flags and Notification.FLAG_ONGOING_EVENT) != 0 ||
            (flags and Notification.FLAG_FOREGROUND_SERVICE) != 0 ||
            (flags and Notification.FLAG_GROUP_SUMMARY) != 0) return

        val extras = notification.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val text = extractLatestMessageText(notification, extras).trim()
        if (title.isBlank() || text.isBlank()) return
        if (SYSTEM_TITLES.any { title.contains(it) }) return
        if (IGNORED_TEXT_PHRASES.any { text.contains(it) }) return

        // Groups are skipped only when the skip-groups setting is on; otherwise they go on like
        // private chats.
        val isGroup = detectWeChatGroup(notification, extras, title, text)
        if (isGroup && AppPrefs.isSkipGroups(this)) return

        // Strip the unread counter suffix, e.g. "Name (3条)"
        val customerName = title.replace(Regex("""\s*[（(]\d+条?[)）]$"""), "").trim().ifBlank { title }
        // The blacklist matches case-insensitive substrings. The whitelist filters only when it is
        // non-empty, so an empty whitelist allows every name.
        val bl = AppPrefs.parseNameList(AppPrefs.getBlacklist(this))
        if (bl.any { customerName.contains(it, true) }) return
        val wl = AppPrefs.parseNameList(AppPrefs.getWhitelist(this))
        if (wl.isNotEmpty() && wl.none { customerName.contains(it, true) }) return

        val now = System.currentTimeMillis()
        // Pruning on every post keeps both maps limited to recent entries, so the dedupe and echo
        // windows are 30 and 60 seconds.
        pruneOldEntries(seenIncoming, now, 30_000L)
        pruneOldEntries(ownSentHashes, now, 60_000L)
        val normalizedMsg = normalizeMsg(text)
        // Ignore echoes of replies this service just sent
        val ownKey = "$customerName|$normalizedMsg"
        if (ownSentHashes.containsKey(ownKey)) return
        // Loose echo check: a message is also dropped when its normalized text contains any recent
        // own reply to this customer. For example, a sent "See you" stored as "seeyou" drops an
        // incoming "Ok, see you!" (normalized "ok,seeyou!").
        if (ownSentHashes.keys.any { key ->
                key.startsWith("$customerName|") && normalizedMsg.contains(key.substringAfter("|"))
            }) return
        val dedupeKey = "${sbn.key}|$normalizedMsg"
        // putIfAbsent is atomic, so when the same key and text arrive twice only the first post
        // continues.
        if (seenIncoming.putIfAbsent(dedupeKey, now) != null) return

        // Merge consecutive messages into one bucket; a newer generation supersedes the pending job
        val gen = genCounter.incrementAndGet()
        // compute runs atomically per key. It reuses the existing list, adds the text unless it
        // repeats the last entry, cancels the previous job and returns a bucket stamped with the
        // new generation.
        val bucket = buckets.compute(sbn.key) { _, existing ->
            val msgs = existing?.messages ?: mutableListOf()
            if (msgs.lastOrNull() != text) msgs.add(text)
            existing?.job?.cancel()
            MessageBucket(sbn.key, customerName, msgs, gen)
        } ?: return
        // The setting is in seconds, e.g. 10 becomes 10000 ms.
        val debounceMs = AppPrefs.getDebounceSec(this) * 1000L
        AppPrefs.addLog("SYS", "收到消息 · $customerName", "已防抖缓冲 ${debounceMs / 1000}s：「${text.take(40)}」")

        // After the delay the job re-reads the map and exits if the bucket is gone or carries a
        // newer generation. The list is copied under its lock and the bucket removed before
        // processing, so later posts start a new bucket; if a newer bucket replaced it meanwhile,
        // that bucket's job handles the shared list.
        bucket.job = scope.launch {
            delay(debounceMs)
            val current = buckets[sbn.key] ?: return@launch
            if (current.generation != gen) return@launch
            val finalList = synchronized(current.messages) { current.messages.toList() }
            if (!buckets.remove(sbn.key, current)) return@launch
            processCustomerBurst(sbn.key, customerName, finalList)
        }
    }

    /**
     * Uses auto mode only when auto is enabled, the time is within working hours and the last
     * reply to this customer was at least 35 seconds ago. For example, with a reply 20 seconds
     * ago, (now − last) = 20000 < 35000, so mode is semi. If the API call fails, a RED log entry
     * is written and no draft is made.
     */
    private suspend fun processCustomerBurst(sbnKey: String, customerName: String, messages: List<String>) {
        if (messages.isEmpty()) return
        val now = System.currentTimeMillis()
        val recentlyReplied = (now - (lastReplyAt[customerName] ?: 0L)) < 35_000L
        val inWorkingHoursNow = AppPrefs.isInWorkingHours(this)
        val useAuto = AppPrefs.isAutoMode(this) && inWorkingHoursNow && !recentlyReplied
        val mode = if (useAuto) "auto" else "semi"
        val deviceId = AppPrefs.getDeviceId(this)
        val recoverCode = AppPrefs.getRecoverCode(this)

        val localProfile = AppPrefs.loadLocalProfile(this)
        val result = StarFableApi.humanizeWeChat(
            deviceId, recoverCode, customerName, messages, mode,
            localProfile,
        ).getOrElse { err ->
            AppPrefs.addLog("RED", "云端大脑暂不可用 · $customerName", err.message ?: "网络异常")
            return
        }

        // Server pacing is clamped, e.g. a totalFirstMs of 30000 becomes 25000 and a burstGapMs of
        // 1000 becomes 2000.
        val draft = PendingDraft(
            sbnKey = sbnKey,
            customerName = customerName,
            incomingMsg = messages.joinToString("\n"),
            risk = result.risk,
            riskReason = result.riskReason,
            bursts = result.bursts,
            alternatives = result.alternatives,
            pacingFirstMs = result.totalFirstMs.coerceIn(8_000, 25_000),
            burstGapMs = result.burstGapMs.coerceIn(2_000, 5_500),
        )

        // Auto mode alone is not enough: the server must also allow it and rate the risk green.
        val canAutoSend = useAuto && result.autoSendAllowed && result.risk == "green"
        if (canAutoSend) {
            AppPrefs.addLog("GREEN", "绿灯拟人打字中 · $customerName",
                "模拟阅读+打字 ${"%.1f".format(draft.pacingFirstMs / 1000.0)} 秒后分 ${draft.bursts.size} 句发送")
            delay(draft.pacingFirstMs)
            // Checked again after the pacing wait, so disabling the service during the wait stops
            // the send.
            if (!AppPrefs.isEnabled(this)) return
            val sent = sendBurstsToLiveNotification(
                sbnKey = sbnKey,
                customerName = customerName,
                bursts = draft.bursts,
                burstGapMs = draft.burstGapMs,
            )
            if (sent) {
                lastReplyAt[customerName] = System.currentTimeMillis()
                AppPrefs.addLog("SENT", "已自动拟人发送 · $customerName", draft.bursts.joinToString(" / "))
                AlertNotifier.showAutoSentReceipt(this, customerName, draft.bursts)
            } else {
                // If the live notification or its reply action is gone, the auto path becomes a
                // draft the same way the semi path does.
                AppPrefs.addOrReplaceDraft(draft)
                AlertNotifier.showDraftNotification(this, draft)
                AppPrefs.addLog("YELLOW", "转为人工提醒 · $customerName", "微信通知已关闭或暂不支持快捷回复，已推送响声草稿供复制")
            }
            return
        }

        AppPrefs.addOrReplaceDraft(draft)
        AlertNotifier.showDraftNotification(this, draft)
        // Any risk value other than red or yellow is logged as GREEN.
        val badge = when {
            result.risk == "red" -> "RED"
            result.risk == "yellow" -> "YELLOW"
            else -> "GREEN"
        }
        // Green risk outside working hours shows the night status. Green risk inside working
        // hours, whether auto is off or a recent reply blocked it, shows the semi-automatic
        // status.
        val statusText = when {
            result.risk == "red" -> "🔴 红灯强拦截(${result.riskReason}) · 已响声通知老板"
            result.risk == "yellow" -> "🟡 黄灯需确认(${result.riskReason}) · 已推草稿"
            !inWorkingHoursNow -> "🌙 非工作时段不自动发 · 已静存草稿"
            else -> "🟢 半自动草稿已备好 · 通知栏可一键拟人发送"
        }
        AppPrefs.addLog(badge, "$customerName · $statusText", draft.bursts.joinToString(" / "))
    }

    /**
     * Sends bursts in order and looks up the live notification again before each one. It returns
     * true if at least one burst went out, even when a later one fails; an empty list returns
     * false. The gap is clamped to 2000–5500 ms before every burst after index 0, and blank bursts
     * skipped earlier still count toward the index.
     */
    private suspend fun sendBurstsToLiveNotification(
        sbnKey: String,
        customerName: String,
        bursts: List<String>,
        burstGapMs: Long,
    ): Boolean {
        if (bursts.isEmpty()) return false
        var success = 0
        bursts.forEachIndexed { idx, burst ->
            val content = burst.trim()
            if (content.isEmpty()) return@forEachIndexed
            if (idx > 0) delay(burstGapMs.coerceIn(2_000, 5_500))
            val sbn = findLiveWeChatNotification(sbnKey, customerName) ?: return success > 0
            val replyAction = findReplyAction(sbn.notification) ?: return success > 0
            // Recorded before sending, so the notification the reply itself triggers is recognized
            // as an echo in onNotificationPosted.
            ownSentHashes["$customerName|${normalizeMsg(content)}"] = System.currentTimeMillis()
            try {
                // Reply through the notification's RemoteInput action
                val intent = Intent()
                val params = Bundle().apply {
                    putCharSequence(replyAction.remoteInput.resultKey, content)
                }
                // addResultsToIntent stores the bundle under the RemoteInput's result key, which
                // is where the receiving app reads inline replies.
                RemoteInput.addResultsToIntent(arrayOf(replyAction.remoteInput), intent, params)
                replyAction.actionIntent.send(this, 0, intent)
                success++
            } catch (_: Exception) {
                return success > 0
            }
        }
        return success > 0
    }

    /**
     * Tries the exact key first, then a notification from this package whose title equals the name
     * or is the name followed by an ASCII or full-width "(", e.g. "Amy(2)". If activeNotifications
     * throws, for instance while the service is not connected, it returns null.
     */
    private fun findLiveWeChatNotification(sbnKey: String, customerName: String): StatusBarNotification? {
        val active = try {
            activeNotifications
        } catch (_: Exception) {
            null
        } ?: return null
        active.firstOrNull { it.packageName == WECHAT_PKG && it.key == sbnKey }?.let { return it }
        // Fall back to a WeChat notification whose title matches the customer
        return active.firstOrNull { sbn ->
            if (sbn.packageName != WECHAT_PKG) return@firstOrNull false
            val title = sbn.notification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
            title == customerName ||
                title.startsWith("$customerName(") ||
                title.startsWith("$customerName（")
        }
    }

    private data class ReplyActionHandle(
        val actionIntent: PendingIntent,
        val remoteInput: RemoteInput,
    )

    /**
     * Collects the notification's actions, then any wearable-extender actions. It returns the
     * first action that has both remote inputs and an intent, preferring a free-form input within
     * that action.
     */
    private fun findReplyAction(notification: Notification?): ReplyActionHandle? {
        if (notification == null) return null
        val allActions = mutableListOf<Notification.Action>()
        notification.actions?.let { allActions.addAll(it) }
        try {
            val extender = Notification.WearableExtender(notification)
            allActions.addAll(extender.actions)
        } catch (_: Exception) {
        }
        for (action in allActions) {
            val inputs = action.remoteInputs ?: continue
            val input = inputs.firstOrNull { it.allowFreeFormInput } ?: inputs.firstOrNull() ?: continue
            val pi = action.actionIntent ?: continue
            return ReplyActionHandle(pi, input)
        }
        return null
    }

    /**
     * Prefers the last MessagingStyle message. Otherwise it takes android.text before
     * android.bigText and removes a counter prefix, e.g. "[3条] hello" becomes "hello".
     */
    private fun extractLatestMessageText(notification: Notification, extras: Bundle): String {
        try {
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
            val last = style?.messages?.lastOrNull()?.text?.toString()
            if (!last.isNullOrBlank()) return last
        } catch (_: Exception) {
        }
        val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        val plain = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Strip the "[N条]" unread counter prefix
        return (plain ?: big ?: "").replace(Regex("""^\[\d+条]\s*"""), "").trim()
    }

    /**
     * Any one of these checks marks a group: the explicit group flag; a conversation title that
     * differs from the title; a title ending in "(12)" or "（12）"; a MessagingStyle group or more
     * than one distinct sender name; or text shaped "sender: text". For example, the text "Bob:
     * hi" under the title "Team" returns true.
     */
    private fun detectWeChatGroup(
        notification: Notification,
        extras: Bundle,
        title: String,
        text: String,
    ): Boolean {
        if (extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)) return true
        val convTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
        if (!convTitle.isNullOrBlank() && convTitle != title) return true
        if (Regex("""\(\d+\)$|（\d+）$""").containsMatchIn(title)) return true
        try {
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
            if (style != null) {
                if (style.isGroupConversation) return true
                val names = style.messages.mapNotNull { it.person?.name?.toString() }.toSet()
                if (names.size > 1) return true
            }
        } catch (_: Exception) {
        }
        // Group messages are shown as "sender: text"
        val prefixed = Regex("""^([^:：\n]{1,18})[:：]\s*(.+)$""").find(text)
        if (prefixed != null) {
            val author = prefixed.groupValues[1].trim()
            if (author.isNotEmpty() && author != title && !author.startsWith("[")) return true
        }
        return false
    }

    /**
     * Removes all whitespace, lowercases and keeps 80 characters, e.g. "Hello  World" becomes
     * "helloworld". Longer messages compare only on their first 80 characters.
     */
    private fun normalizeMsg(text: String): String =
        text.replace(Regex("""\s+"""), "").lowercase().take(80)

    /**
     * Removing through the entry iterator is allowed on a ConcurrentHashMap while other threads
     * write to it.
     */
    private fun pruneOldEntries(map: ConcurrentHashMap<String, Long>, now: Long, maxAgeMs: Long) {
        val it = map.entries.iterator()
        while (it.hasNext()) {
            if (now - it.next().value > maxAgeMs) it.remove()
        }
    }
}
