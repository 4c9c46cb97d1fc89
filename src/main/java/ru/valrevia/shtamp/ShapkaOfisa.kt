/*
 * Draws a screen header with a back button and the document name, plus a checkable list of stored
 * elements whose selection is kept as a list of element ids. VyborElementov reads and edits the
 * list passed in, and rememberOtmecheny creates that list with a first selection.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun Shapka(dokument: Dokument, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onClick) {
            Text("◀ НАЗАД", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the name all width left after the button, so a long name is cut to one
        // line with an ellipsis.
        Text(
            text = dokument.imya,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
internal fun VyborElementov(otmecheny: MutableList<String>) {
    // Elements of the current profile come first
    val elementy = Hranilishche.elementy.sortedWith(compareBy { it.profil != Sostoyanie.profil })
    // With an empty store only this hint shows, and the loop below draws nothing.
    if (elementy.isEmpty()) {
        Text("Нет подписей и печатей — добавьте во вкладке «Подписи и печати».", color = Color(0xFFC62828))
    }

    for (el in elementy) {
        // Clicking anywhere on the row flips whether the element's id is in the list.
        val toggle: () -> Unit = remember(otmecheny, el) {
            {
                if (otmecheny.contains(el.id)) {
                    otmecheny.remove(el.id)
                } else {
                    otmecheny.add(el.id)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().clickable(onClick = toggle),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is read during composition, so the box only redraws on change when otmecheny is
            // a snapshot list such as the one from rememberOtmecheny.
            val checked = otmecheny.contains(el.id)
            // The checkbox passes the opposite of checked, so add runs only when the id is absent
            // and makes no duplicate.
            val onToggleCheckbox: (Boolean) -> Unit = remember(otmecheny, el) {
                { value: Boolean ->
                    if (value) {
                        otmecheny.add(el.id)
                    } else {
                        otmecheny.remove(el.id)
                    }
                }
            }

            Checkbox(
                checked = checked,
                onCheckedChange = onToggleCheckbox
            )
            Text("${el.imya} · ${el.profil}", fontSize = 14.sp)
        }
    }
}

// Initially marks the first signature and the first seal, preferring the current profile
@Composable
internal fun rememberOtmecheny(): SnapshotStateList<String> =
    remember {
        // Booleans sort false first and the sort is stable, so with current profile A, profiles
        // [B, A, A] order as A, A, B.
        val elementy = Hranilishche.elementy.sortedWith(compareBy { it.profil != Sostoyanie.profil })
        // remember has no keys, so this seeds once and later store or profile changes reselect
        // nothing; the list holds at most two ids.
        mutableStateListOf<String>().also { list ->
            elementy.firstOrNull { it.tip == Tip.PODPIS }?.let { list += it.id }
            elementy.firstOrNull { it.tip == Tip.PECHAT }?.let { list += it.id }
        }
    }
