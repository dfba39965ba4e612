/*
 * Draws the list row at a given index by passing that PendingDraft to DraftCard. The lazy item
 * scope is unused, and the index must fall within items.
 */
package space.garbedex.starfablereply

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one pending draft row of the console list.
class ConsoleTabItemContent(
    private val items: List<PendingDraft>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        DraftCard(items[index])
    }
}
