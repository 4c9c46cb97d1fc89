/*
 * Renders the editor's document pages as a vertical LazyColumn inside a BoxWithConstraints scope,
 * with the column's width set to the box's maximum width times the zoom factor and horizontal
 * scrolling to pan it. The class holds the editor's shared state: placements, selection, undo and
 * redo stacks, result file, frame, last step and selection mode. It hands that state unchanged to
 * PageViewHolder for each page and reads only masshtab itself.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

// Содержимое BoxWithConstraints редактора: список страниц документа
// с горизонтальной прокруткой, ширина которого зависит от масштаба.
internal class EkranRedaktorBoxContent(
    private val spisok: LazyListState,
    private val d: Dokument,
    private val razm: SnapshotStateList<Razmeshchenie>,
    private val vybran: MutableState<Long?>,
    private val nazad: SnapshotStateList<List<Razmeshchenie>>,
    private val vpered: SnapshotStateList<List<Razmeshchenie>>,
    private val gotovo: MutableState<File?>,
    private val ramka: MutableState<Pair<Int, FloatArray>?>,
    private val masshtab: MutableFloatState,
    private val poslShag: MutableLongState,
    private val rezhimVyd: MutableState<Boolean>
) {
    /**
     * Invoked with the BoxWithConstraints receiver so maxWidth is known, and recomposes when
     * masshtab changes.
     */
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        // Width comes after horizontalScroll, so the scaled width applies to the scrolled content;
        // with maxWidth 400.dp and masshtab 1.5 the column is 600.dp and scrolls by 200.dp.
        val mod = Modifier.fillMaxHeight().horizontalScroll(rememberScrollState())
            .width(boxWithConstraints.maxWidth * masshtab.floatValue)
        val values = PaddingValues(8.dp)
        // Positional arguments are modifier, state and contentPadding; spisok is owned outside
        // this class.
        LazyColumn(mod, spisok, values) {
            val stranicy = d.stranicy
            // Items carry no key, so they are identified by position; only the index is handed on.
            itemsIndexed(stranicy) { index, _ ->
                PageViewHolder(
                    pageIndex = index,
                    dokument = d,
                    razm = razm,
                    vybran = vybran,
                    nazad = nazad,
                    vpered = vpered,
                    gotovo = gotovo,
                    ramka = ramka,
                    poslShag = poslShag,
                    rezhimVyd = rezhimVyd
                )
            }
        }
    }
}
