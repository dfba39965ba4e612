package space.garbedex.starfablereply

/** 档案与账户额度。 */
data class ProfileResponse(
    val profile: ProfileData,
    val quota: AccountQuota
)
