package space.garbedex.starfablereply

/** 账户额度。 */
data class AccountQuota(
    val isVip: Boolean = false,
    val planLabel: String = "免费体验",
    val freeLeft: Int = 0,
    val credits: Int = 0,
    val recoverCode: String = ""
)
