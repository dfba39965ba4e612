/*
 * Handles taps on draft notification buttons by reading the draft id, cancelling the notification,
 * looking up the draft, then branching on the action. COPY and DISMISS remove the draft here,
 * while SEND hands the id to WeChatNotificationService.
 */
package space.garbedex.starfablereply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 草稿通知的 Action 处理：
 *   SEND    —— 交给 WeChatNotificationService 按草稿 id 发送
 *   DISMISS —— 忽略并移除草稿，不发内容
 *   COPY    —— 复制到剪贴板并移除草稿
 */
class DraftActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a draft id is ignored, and no notification is cancelled.
        val draftId = intent.getStringExtra("draft_id") ?: return
        // A missing notif_id falls back to 0 before it is passed to cancel.
        val notifId = intent.getIntExtra("notif_id", 0)
        AlertNotifier.cancel(context, notifId) // 先撤掉对应通知
        // Looked up before branching, so null means the draft was already handled or expired.
        val draft = AppPrefs.findDraft(draftId)

        when (intent.action) {
            "space.garbedex.starfablereply.ACTION_SEND_DRAFT" -> {
                if (draft != null) {
                    WeChatNotificationService.sendDraftById(context.applicationContext, draftId)
                    Toast.makeText(context, "正在拟人发送给 ${draft.customerName}…", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "草稿已处理或过期", Toast.LENGTH_SHORT).show()
                }
            }
            "space.garbedex.starfablereply.ACTION_DISMISS_DRAFT" -> {
                // Removal runs even if the draft was null, but the log entry is written only if it
                // existed.
                AppPrefs.removeDraft(draftId)
                draft?.let { AppPrefs.addLog("SYS", "已忽略 · ${it.customerName}", "已交由老板自行处理") }
            }
            "space.garbedex.starfablereply.ACTION_COPY_DRAFT" -> {
                if (draft != null) {
                    // Bursts are joined one per line so they paste as separate lines.
                    AlertNotifier.copyToClipboard(context, draft.bursts.joinToString("\n"))
                    AppPrefs.removeDraft(draftId)
                    AppPrefs.addLog("SYS", "已复制话术 · ${draft.customerName}", draft.bursts.joinToString(" / "))
                    Toast.makeText(context, "已复制，直接去微信粘贴发送", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
