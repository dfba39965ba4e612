/*
 * A thin suspend wrapper that returns StarFableApi's profile Result unchanged.
 */
package space.garbedex.starfablereply

suspend fun fetchProfileResult(devId: String, rec: String): kotlin.Result<ProfileResponse> =
        StarFableApi.fetchProfile(devId, rec)
