/*
 * Draws the list row at a given index: the item is treated as a cell and passed to StrokaYacheyki
 * with a tap handler that opens that cell in okno. The start and end group calls must stay paired,
 * in nesting order, around the remembered handler.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState

private class XlsxItemContent(
    private val items: List<*>,
    private val okno: MutableState<Xlsx.Yacheyka?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val composer = currentComposer
        val item = items[index]
        composer.startReplaceGroup(-799789488)
        // The cast throws if the list holds anything other than cells.
        val y = item as Xlsx.Yacheyka
        // Обработчик тапа запоминается, пока ячейка та же.
        composer.startReplaceGroup(-1633490746)
        val changed = composer.changed(y)
        var onClick = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered yet, as on the first composition of
        // this row.
        if (changed || onClick === Composer.Empty) {
            onClick = XlsxCellSelectA(y, okno)
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        StrokaYacheyki(y, true, onClick as () -> Unit)
        composer.endReplaceGroup()
    }
}
