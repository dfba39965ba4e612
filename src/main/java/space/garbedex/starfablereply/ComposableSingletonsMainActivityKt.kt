/*
 * Holds fixed composable lambdas that each render a constant text label or notice, so callers can
 * pass the same instance instead of building a new lambda on every composition. The RowScope
 * lambdas fit row-shaped slots such as button content, and the LazyItemScope lambdas act as list
 * items. Two list items wrap a receiver-less text lambda in GoldCard, so the card content is also
 * shared by reference.
 */
package space.garbedex.starfablereply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each val is initialized once, when the object is first used, and then reused across
 * recompositions.
 */
internal object ComposableSingletonsMainActivityKt {
  internal val notifSoundLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "② 叮咚响声", color = GoldPrimary, fontSize = 12.sp)
  }

  internal val workLogHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "实时工作记录", color = GoldPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Has no receiver because it is only passed to GoldCard as content, not placed in a row or list
   * directly.
   */
  internal val emptyLogText: @Composable () -> Unit = @Composable {
    Text(text =
        "开启上方「① 开监听」后，微信收到单聊新消息时将自动合并防抖、判断红黄绿灯，并为您准备好拟人回复。",
        color = TextMuted, fontSize = 13.sp)
  }

  internal val emptyLogCard: @Composable LazyItemScope.() -> Unit = @Composable {
    GoldCard(emptyLogText)
  }

  /**
   * Like saveProfileLabel, saveBossSampleLabel and bindRecoverCodeLabel, it sets no color, so Text
   * uses the surrounding content color, such as the color a button provides.
   */
  internal val sendLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "✅ 拟人发送", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
  }

  internal val copyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "📋 复制", color = TextMain, fontSize = 12.sp)
  }

  internal val ignoreLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "忽略", color = TextMuted, fontSize = 12.sp)
  }

  internal val saveProfileLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "💾 保存配置并同步云端大脑", fontWeight = FontWeight.Bold)
  }

  internal val saveBossSampleLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "✨ 存入老板原声范例库", fontWeight = FontWeight.SemiBold)
  }

  internal val bindRecoverCodeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "绑定找回码", fontWeight = FontWeight.Bold)
  }

  internal val openVipLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "官网开通 VIP", color = GoldPrimary)
  }

  internal val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "刷新", color = GoldPrimary, fontSize = 12.sp)
  }

  internal val emptyCrmText: @Composable () -> Unit = @Composable {
    Text(text = "还没有沉淀的客户记忆。客户在微信发消息或您跑一次模拟测试后，这里会自动记录每位客户的预算、偏好与跟进阶段。",
        color = TextMuted, fontSize = 12.5.sp)
  }

  /**
   * Follows the emptyLogCard pattern: the empty-state notice from emptyCrmText is shown inside a
   * GoldCard as one list item.
   */
  internal val emptyCrmCard: @Composable LazyItemScope.() -> Unit = @Composable {
    GoldCard(emptyCrmText)
  }
}
