package space.garbedex.starfablereply

import java.util.UUID

/** 一条待发草稿。 */
data class PendingDraft(
    val draftId: String = UUID.randomUUID().toString(),
    val sbnKey: String,
    val customerName: String,
    val incomingMsg: String,
    val risk: String,
    val riskReason: String,
    val bursts: List<String>,
    val alternatives: List<AltReply>,
    val pacingFirstMs: Long,
    val burstGapMs: Long,
    val createdAt: Long = System.currentTimeMillis()
)
