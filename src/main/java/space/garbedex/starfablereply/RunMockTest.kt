/*
 * Runs a simulated customer message through the humanize API and turns the reply into a draft. The
 * API call, with the stored device id and recover code, runs on the IO dispatcher. Back on the
 * caller's context, the testing flag is cleared and the result handled. Success stores a
 * PendingDraft, notifies, logs and triggers onRefreshCloud. Failure only shows a toast.
 */
package space.garbedex.starfablereply

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends a test message through the humanize API and stores the result as a simulated draft.
suspend fun runMockTest(
    ctx: Context,
    autoMode: Boolean,
    profile: ProfileData,
    testName: MutableState<String>,
    testMsg: MutableState<String>,
    testing: MutableState<Boolean>,
    onRefreshCloud: () -> Unit
) {
    val res = withContext(Dispatchers.IO) {
        StarFableApi.humanizeWeChat(
            AppPrefs.getDeviceId(ctx), AppPrefs.getRecoverCode(ctx),
            testName.value.ifBlank { "测试客户" }, listOf(testMsg.value.trim()),
            if (autoMode) "auto" else "semi", profile
        )
    }
    // Cleared before either branch, so the flag resets on success and failure alike.
    testing.value = false
    res.onSuccess { data ->
        val draft = PendingDraft(
            sbnKey = "sim_${System.currentTimeMillis()}",
            customerName = testName.value.ifBlank { "测试客户" },
            incomingMsg = testMsg.value.trim(),
            risk = data.risk,
            riskReason = data.riskReason,
            bursts = data.bursts,
            alternatives = data.alternatives,
            pacingFirstMs = data.totalFirstMs,
            burstGapMs = data.burstGapMs
        )
        AppPrefs.addOrReplaceDraft(draft)
        AlertNotifier.showDraftNotification(ctx, draft)
        // Level is the uppercased risk; e.g. totalFirstMs 2400 gives "2.4s", followed by the
        // bursts joined with slashes.
        AppPrefs.addLog(data.risk.uppercase(), "模拟测试 · ${draft.customerName} (${data.risk})",
            "拟人耗时 ${String.format("%.1f", data.totalFirstMs / 1000.0)}s｜${data.bursts.joinToString(" / ")}")
        onRefreshCloud()
    }
    res.onFailure { e -> Toast.makeText(ctx, "模拟失败：${e.message}", Toast.LENGTH_LONG).show() }
}
