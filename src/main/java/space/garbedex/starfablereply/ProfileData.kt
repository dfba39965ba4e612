package space.garbedex.starfablereply

/** 店铺档案数据。 */
data class ProfileData(
    val shopName: String = "",
    val industry: String = "通用门店/咨询",
    val offerRules: String = "",
    val personaStyle: String = "亲切自然、像真实老朋友顾问、短句口语、不夸大、不乱承诺折扣",
    val forbiddenWords: String = "",
    val redlineWords: String = "",
    val workStartHour: Int = 9,
    val workEndHour: Int = 23,
    val goldCount: Int = 0
)
