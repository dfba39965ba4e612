/*
 * A thin suspend wrapper that returns StarFableApi's profile Result unchanged.
 */
package space.garbedex.starfablereply

suspend fun fetchProfileResult(deviceId: String, recoverCode: String): Result<ProfileResponse> =
        StarFableApi.fetchProfile(deviceId, recoverCode)
