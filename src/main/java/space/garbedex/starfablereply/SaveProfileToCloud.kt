/*
 * Saves an edited profile to the server on Dispatchers.IO, using the device id and recover code
 * from AppPrefs. Back on the caller's dispatcher, success puts the server's returned profile into
 * Compose state and local prefs, and failure shows a toast with the error message.
 */
package space.garbedex.starfablereply

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveProfileToCloud(
        ctx: Context,
        next: ProfileData,
        profileState: MutableState<ProfileData>
) {
    withContext(Dispatchers.IO) {
                StarFableApi.saveProfile(
                        AppPrefs.getDeviceId(ctx),
                        AppPrefs.getRecoverCode(ctx),
                        next
                )
            }
            .onSuccess { saved ->
                profileState.value = saved
                // The copy returned by the server is stored, not next, so the local cache matches
                // what the cloud kept.
                AppPrefs.saveLocalProfile(ctx, saved)
                Toast.makeText(ctx, "已保存到云端大脑", Toast.LENGTH_SHORT).show()
            }
            .onFailure { Toast.makeText(ctx, "云端保存失败：${it.message}", Toast.LENGTH_SHORT).show() }
}
