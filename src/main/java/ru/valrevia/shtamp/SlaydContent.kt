/*
 * Draws one white card per slide, showing its number, up to two lines of its text and how many
 * placements sit on it. Tapping a card puts that slide into the shared okno state through a
 * remembered SlaydSelectAction.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Содержимое ленточки слайда: номер, текст слайда и число расставленных печатей.
// Счёт слайдов идёт с нуля (в pptx).
@Composable
private fun ColumnScope.SlaydContent(slayd: Pptx.Slayd, postanovki: SnapshotStateList<PostanovkaP>) {
    Row(
        Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // nomer counts from zero, so slide 0 is shown as 1.
        Text("${slayd.nomer + 1}", Modifier.width(32.dp), color = SINIY, fontWeight = FontWeight.Bold)
        // Blank or whitespace-only text is replaced by a placeholder, so the row never looks
        // empty.
        val tekst = slayd.tekst.ifBlank { "(без текста)" }
        Text(
            text = tekst, modifier = Modifier.weight(1f),
            fontSize = 14.sp, overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Counted again on each recomposition over the whole list. Reading the snapshot list here
        // makes the badge refresh when placements change.
        val n = postanovki.count { it.slayd == slayd.nomer }
        // With zero placements no badge is shown.
        if (n > 0) Text("✍️×$n", color = SINIY, fontWeight = FontWeight.Bold)
    }
}

// Карточка слайда в списке EkranPptx; нажатие открывает окно этого слайда.
@Composable
internal fun SlaydKartochka(
    slaydy: List<Pptx.Slayd>,
    okno: MutableState<Pptx.Slayd?>,
    postanovki: SnapshotStateList<PostanovkaP>,
    idx: Int,
) {
    val slayd = slaydy[idx]
    // Keyed on the slide, so the action is rebuilt only when a different slide lands at this
    // index.
    val vybrat = remember(slayd) { SlaydSelectAction(slayd, okno) }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = vybrat),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) { SlaydContent(slayd, postanovki) }
}
