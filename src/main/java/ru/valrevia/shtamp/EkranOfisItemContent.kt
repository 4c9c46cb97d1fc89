/*
 * Draws one lazy-list row per index: a null entry draws nothing, and any other entry goes to
 * StrokaYacheyki, unselected, with a click action that shares okno.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class EkranOfisItemContent(
    private val items: List<Xlsx.Yacheyka?>,
    private val okno: MutableState<Xlsx.Yacheyka?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val yacheyka: Xlsx.Yacheyka = items[index] ?: return
        // Keyed on yacheyka, so the action is rebuilt only when that entry changes.
        val action: () -> Unit = remember(yacheyka) { XlsxCellSelectB(yacheyka, okno) }
        StrokaYacheyki(yacheyka = yacheyka, vybrannaya = false, onClick = action)
    }
}
