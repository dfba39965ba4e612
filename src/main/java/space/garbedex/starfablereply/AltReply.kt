package space.garbedex.starfablereply

/** 一条备选回复。 */
data class AltReply(val label: String, val text: String)
