/*
 * Renders an element as a card row with a thumbnail loaded from Hranilishche, its name, type and
 * rounded width, and action buttons. The width buttons write a changed copy of the element back
 * through Hranilishche.izmenit, while deleting is left to the caller's udalit callback. The card
 * keeps no state of its own, so it shows new values only when it is recomposed with a new element.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Draws one card for an element: its picture, name, type, width and buttons
// that change the width or delete the element.
@Composable
internal fun KartochkaElementa(element: Element, udalit: () -> Unit) {
    val context = LocalContext.current
    // The bitmap is read once per element.id and kept across recompositions; it is read again only
    // when the id changes.
    val bm = remember(element.id) { Hranilishche.kartinka(context, element.id) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Эскиз.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .border(1.dp, Color(0xFFE0E0E0)),
                contentAlignment = Alignment.Center
            ) {
                // When no bitmap is returned, the bordered 84 dp box stays empty.
                if (bm != null) {
                    Image(
                        bitmap = bm.asImageBitmap(),
                        contentDescription = element.imya,
                        modifier = Modifier.fillMaxSize().padding(4.dp)
                    )
                }
            }
            // weight(1f) gives this column whatever width is left after the thumbnail and the
            // delete button.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(element.imya, fontWeight = FontWeight.Bold)
                Text(element.tip.nazvanie, color = Color.Gray, fontSize = 13.sp)
                // Each click saves a copy one millimetre narrower or wider, clamped to the range:
                // 5.4 minus 1 is 4.4 and is saved as 5, while 199.5 plus 1 is saved as 200.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ширина меняется шагом 1 мм в пределах 5–200 мм.
                    TextButton(onClick = {
                        Hranilishche.izmenit(
                            context,
                            element.copy(shirinaMm = (element.shirinaMm - 1f).coerceAtLeast(5f))
                        )
                    }) { Text("−") }
                    // The width is shown rounded to whole millimetres, so 12.5 shows as 13 while
                    // the stored value keeps its fraction.
                    Text("${element.shirinaMm.roundToInt()} мм")
                    TextButton(onClick = {
                        Hranilishche.izmenit(
                            context,
                            element.copy(shirinaMm = (element.shirinaMm + 1f).coerceAtMost(200f))
                        )
                    }) { Text("+") }
                }
            }
            // This button only calls udalit, and removing the element is up to the caller.
            TextButton(onClick = udalit) { Text("✕") }
        }
    }
}
