/*
 * Renders one document page in a lazy list, with a gray page-number caption below it.
 * PageViewHolder builds an ItemsIndexedContent from the document's stranicy sizes and the shared
 * editor state, then invokes it at the given index. The invocation narrows razm to that page,
 * wraps state writes into remembered callbacks and passes everything to Stranica. Edits go through
 * izmenit along with nazad, vpered, poslShag and gotovo, while ramka is a single value shared by
 * all pages and tagged with the index of the page it belongs to.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

private class ItemsIndexedContent(
    private val items: List<Pair<Number, Number>>,
    private val d: Dokument,
    private val razm: SnapshotStateList<Razmeshchenie>,
    private val vybran: MutableState<Long?>,
    private val nazad: SnapshotStateList<List<Razmeshchenie>>,
    private val vpered: SnapshotStateList<List<Razmeshchenie>>,
    private val gotovo: MutableState<File?>,
    private val ramka: MutableState<Pair<Int, FloatArray>?>,
    private val poslShag: MutableLongState,
    private val rezhimVyd: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair holds the page width and then its height, and any Number type is read as a
        // Float.
        val pair = items[index]
        val w = pair.first.toFloat()
        val h = pair.second.toFloat()
        // Only placements whose str equals this index reach Stranica.
        val razmNaStranice = razm.filter { it.str == index }
        // Keyed on the state object, so Stranica keeps the same callback instance across
        // recompositions.
        val onVybrChanged = remember(vybran) {
            { newVal: Long? -> vybran.value = newVal }
        }
        val onIzmenit = remember(razm, nazad, vpered, gotovo) {
            { id: Long, patch: (Razmeshchenie) -> Razmeshchenie ->
                izmenit(razm, nazad, vpered, poslShag, gotovo, id, patch)
            }
        }
        // A stored Pair(2, r) gives r to page 2 and null to every other page.
        val ramkaForThisPage = ramka.value?.takeIf { it.first == index }?.second
        // Setting a frame tags it with this index, so it vanishes from whichever page held it
        // before.
        val onRamkaChanged = remember(ramka, index) {
            { r: FloatArray -> ramka.value = Pair(index, r) }
        }
        Stranica(
            d,
            index,
            w,
            h,
            razmNaStranice,
            vybran.value,
            onVybrChanged,
            onIzmenit,
            rezhimVyd.value,
            ramkaForThisPage,
            onRamkaChanged
        )
        // The caption is one-based, so index 0 shows стр. 1.
        Text(
            "стр. ${index + 1}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            color = Color.Gray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/** Одна страница в списке редактора (элемент itemsIndexed). */
@Composable
internal fun LazyItemScope.PageViewHolder(
    pageIndex: Int, dokument: Dokument, razm: SnapshotStateList<Razmeshchenie>, vybran: MutableState<Long?>,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    gotovo: MutableState<File?>, ramka: MutableState<Pair<Int, FloatArray>?>, poslShag: MutableLongState,
    rezhimVyd: MutableState<Boolean>
) = ItemsIndexedContent(dokument.stranicy, dokument, razm, vybran, nazad, vpered, gotovo, ramka, poslShag, rezhimVyd)(this, pageIndex)
