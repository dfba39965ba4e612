/*
 * Creates notification channels, then shows the Compose app in a dark gold theme and passes it a
 * callback that asks for notification access.
 */
package space.garbedex.starfablereply

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property so it exists before the activity starts, and the result only shows
     * a toast saying whether permission was granted.
     */
    private val notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Toast.makeText(this, if (granted) "已开启叮咚通知音权限" else "请到系统设置开启通知权限以接收响声提醒", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertNotifier.ensureChannels(this) // 创建通知渠道
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = GoldPrimary, onPrimary = BgObsidian, background = BgObsidian, surface = CardDark, onSurface = TextMain
            )) {
                // Remembered per activity so recomposition keeps passing the same lambda.
                val requestNotif = remember(this@MainActivity) {
                    {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so
                        // older versions open the app's notification settings instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            openAppNotifSettings(this@MainActivity)
                        }
                    }
                }
                StarFableReplyApp(requestNotif)
            }
        }
    }
}
