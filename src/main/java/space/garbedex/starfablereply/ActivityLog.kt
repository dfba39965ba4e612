package space.garbedex.starfablereply

/** 一条工作记录：徽标、标题、详情。 */
data class ActivityLog(val badge: String, val title: String, val detail: String)
