/*
 * Renders one gold customer card from a fixed list, called per index from a lazy list row. The
 * instance holds the list, and each call reads items[index]. It derives an uppercase grade and its
 * color, then lays out in one column a profile row, a rating line, a summary, the first dialogue
 * message and a history button.
 */
package space.garbedex.starfablereply

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CrmVipTabItemContent(
    private val items: List<CustomerItem>
) {

    // Content of one LazyColumn row in the CRM VIP tab: a gold card per customer.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
        val item = items[index]
        var showAll by remember(item.customerKey) { mutableStateOf(false) }
        // Kotlin's uppercase() ignores locale, so "a" and "A" both become "A" and pick the green
        // color.
        val grade = item.summary.intentGrade.uppercase()
        // Grade A is shown green, grade C muted, everything else gold.
        val gradeColor = when (grade) {
            "A" -> BadgeGreen
            "C" -> TextMuted
            else -> GoldPrimary
        }

        GoldCard {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A blank customer name becomes fixed fallback text, so the row always has a
                // label. gradeColor is passed on so the profile row matches the rating line's
                // color.
                ProfileRow(item.customerKey, item.customerName.ifBlank { "未昵称" }, gradeColor)

                // The grade is uppercased again here, so the letter shown is the one the color was
                // chosen by, while the risk level appears exactly as stored.
                Text(
                    text = "意向评级: ${item.summary.intentGrade.uppercase()} | 风险评级: ${item.summary.riskLevel}",
                    color = gradeColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )

                // The summary is capped at two lines with an ellipsis, which keeps long summaries
                // from stretching the card.
                Text(
                    text = item.summary.notes,
                    color = TextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Only the first dialogue entry is shown, and an empty dialogue list yields fixed
                // placeholder text instead of a blank block.
                val firstMsg = item.dialogues.firstOrNull() ?: "暂无首轮接触对话"
                // A near-transparent white fill and rounded corners set the first message apart
                // from the rest of the card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.015f), RoundedCornerShape(6.dp))
                        .padding(8.dp)
                ) {
                    Text(
                        text = "第一条客户消息",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = GoldPrimary
                    )
                    // There is no maxLines here, so unlike the summary a long first message grows
                    // the card to its full length.
                    Text(
                        text = firstMsg,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        modifier = Modifier.padding(top = 3.dp)
                    )
                }

                OutlinedButton(
                    onClick = { showAll = !showAll },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = GoldPrimary),
                    border = BorderStroke(0.5.dp, GoldPrimary.copy(alpha = 0.5f)),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    // The null content description leaves the button's label text as what
                    // accessibility services read.
                    Icon(Icons.Default.History, null, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("查看完整首轮对话历史", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // The history button shows every message received from this customer, oldest first.
                if (showAll) item.dialogues.forEach { Text(it, color = TextSecondary, fontSize = 11.sp) }
            }
        }
    }
}
