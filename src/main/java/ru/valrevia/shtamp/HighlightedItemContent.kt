/*
 * Draws one highlighted lazy-list row: it counts the postanovki whose nomerAbzaca equals the
 * paragraph's nomer and passes that count, true and a per-paragraph remembered VyborAbzaca to
 * Stroka.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class HighlightedItemContent(private val items: List<*>, private val postanovki: SnapshotStateList<Postanovka>, private val vybor: MutableState<Docx.Abzac?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(it: LazyItemScope, indeks: Int) {
    // Any item that is not a Docx.Abzac throws ClassCastException here.
    val abzac = items[indeks] as Docx.Abzac
    val postanovok = postanovki.count { it.nomerAbzaca == abzac.nomer }
            Stroka(abzac, postanovok, true, remember(abzac) { VyborAbzaca(abzac, vybor) })
}
}
