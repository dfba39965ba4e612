/*
 * Sends one question-answer pair to the server under a fixed category label, with the device id
 * and recover code from AppPrefs, on Dispatchers.IO. The result is handled back on the caller's
 * dispatcher, where success updates state and failure shows the error in a toast.
 */
package space.garbedex.starfablereply

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun learnFromBossSample(
        ctx: Context,
        q: String,
        a: String,
        profileState: MutableState<ProfileData>
) {
    withContext(Dispatchers.IO) {
                StarFableApi.learnFromBoss(
                        AppPrefs.getDeviceId(ctx),
                        AppPrefs.getRecoverCode(ctx),
                        "老板话术库",
                        q,
                        a
                )
            }
            .onSuccess { count ->
                // The server returns the total number of learned samples.
                profileState.value = profileState.value.copy(goldCount = count)
                // Only goldCount changed, and the whole updated profile is then written to
                // local prefs so the cache stays in step with the state.
                AppPrefs.saveLocalProfile(ctx, profileState.value)
                Toast.makeText(ctx, "已学会！当前共记住 $count 条老板原声范例", Toast.LENGTH_SHORT).show()
            }
            .onFailure { Toast.makeText(ctx, "学习失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
