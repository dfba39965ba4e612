/*
 * Bundles one reply decision: risk verdict, action, auto-send flag, bursts, alternatives,
 * millisecond delays, updated summary and quota.
 */
package space.garbedex.starfablereply

data class HumanizeResult(
    val risk: String, val riskReason: String, val action: String, val autoSendAllowed: Boolean,
    val bursts: List<String>, val alternatives: List<AltReply>,
    val readDelayMs: Long, val typeDelayMs: Long, val burstGapMs: Long, val totalFirstMs: Long,
    val summary: CustomerSummary, val quota: AccountQuota,
)
