/*
 * A Compose screen where the user draws a signature by dragging a finger inside a bordered white
 * box, with undo, redo, a pen-width slider, a caption field and a confirm button. A drag fills the
 * in-progress point list. When the finger lifts, that list is appended to the finished strokes and
 * the redo list is emptied. The Canvas hands the density, the stroke list, the width state and the
 * in-progress line to ekranPodpisPaltsemRisovat on each draw. Back and Return move whole strokes
 * between the two remembered lists. The confirm button passes the strokes, density, context,
 * callback, width state and caption state to ekranPodpisPaltsemKnopkaOk.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The same onClick serves the top arrow button and is also handed to the confirm handler.
 */
@Composable
internal fun EkranPodpisPaltsem(onClick: () -> Unit) {
    val context = LocalContext.current
    /** Каждая линия — список точек. */
    val shtriki = remember { mutableStateListOf<List<Offset>>() }
    /** «Вернуть»: линии, снятые с [shtriki] кнопкой «Назад»; новый росчерк очищает этот список. */
    val otmenyonnye = remember { mutableStateListOf<List<Offset>>() }
    // Holds the stroke being drawn right now; it is empty whenever no finger is dragging, and that
    // emptiness is what the placeholder check relies on.
    val pryamaya = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // A single width value is kept for the whole screen, not one per stroke; it starts at 6 and
    // the slider keeps it within 2 to 14.
    val shirina = remember { mutableFloatStateOf(6f) }
    val tekstPolya = remember { mutableStateOf("Подпись") }
    // Pixels per dp, read from the composition and passed to both drawing and confirmation.
    val plotnost = LocalDensity.current.density
    val otstup = 8.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClick) { Text("←") }
            Text(
                "Распишитесь пальцем",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "Совет: поверните телефон боком — места больше. Пишите крупно: в документе подпись уменьшится. " +
                "Можно по частям: отпустили палец — росчерк сохранён; «↶ Назад» убирает последний.",
            color = Color.DarkGray,
            fontSize = 13.sp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = otstup)
                .background(Color.White)
                .border(1.dp, Color(0xFFB0BEC5))
                .pointerInput(Unit) {
                    // Points are positions local to the box in pixels. A touch that never moves
                    // past the touch slop starts no drag, so a bare tap adds no stroke. Each
                    // onDrag builds a new list with the plus operator, so the state value changes
                    // and the canvas redraws.
                    detectDragGestures(
                        onDragStart = { pryamaya.value = listOf(it) },
                        onDrag = { izmenenie, _ ->
                            pryamaya.value = pryamaya.value + izmenenie.position
                        },
                        onDragEnd = {
                            if (pryamaya.value.isNotEmpty()) {
                                shtriki.add(pryamaya.value)
                                // Новый мазок после «Назад» — «будущее» снова обнуляется
                                otmenyonnye.clear()
                            }
                            pryamaya.value = emptyList()
                        },
                    )
                },
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = { ekranPodpisPaltsemRisovat(plotnost, shtriki, shirina, pryamaya, this) },
            )
            // The hint disappears as soon as a drag starts, even before the first stroke is
            // finished.
            if (shtriki.isEmpty() && pryamaya.value.isEmpty()) {
                Text(
                    "здесь",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFFCFD8DC),
                    fontSize = 28.sp,
                )
            }
        }
        Text(
            "Толщина пера: ${shirina.floatValue.roundToInt()}",
            fontSize = 12.sp,
        )
        Slider(
            value = shirina.floatValue,
            onValueChange = { shirina.floatValue = it },
            valueRange = 2f..14f,
        )
        OutlinedTextField(
            value = tekstPolya.value,
            onValueChange = { tekstPolya.value = it },
            label = { Text("Подпись под рисунком (можно пусто)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Row(
            modifier = Modifier.padding(top = otstup),
            horizontalArrangement = Arrangement.spacedBy(otstup),
            verticalAlignment = Alignment.Top,
        ) {
            // These lambdas are remembered with no keys; that is enough because they only touch
            // the two remembered lists, which stay the same objects across recompositions.
            val sNazad = remember<() -> Unit> {
                {
                    // The redo list works as a stack: with strokes [A, B], two presses of Back
                    // leave redo [B, A], and one press of Return then restores A first, giving
                    // [A].
                    val posl = shtriki.removeLastOrNull()
                    posl?.let { otmenyonnye.add(it) }
                }
            }
            val sVpered = remember<() -> Unit> {
                {
                    val v = otmenyonnye.removeLastOrNull()
                    v?.let { shtriki.add(it) }
                }
            }
            OutlinedButton(
                onClick = sNazad,
                modifier = Modifier.weight(1f),
                enabled = shtriki.isNotEmpty(),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text("↶ Назад", fontSize = 12.sp, maxLines = 1)
            }
            OutlinedButton(
                onClick = sVpered,
                modifier = Modifier.weight(1f),
                enabled = otmenyonnye.isNotEmpty(),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text("↷ Вернуть", fontSize = 12.sp, maxLines = 1)
            }
            // Also remembered without keys; it gets the redo list and the stroke list, the same
            // objects every time.
            val sOchistit = remember { { ekranPodpisPaltsemOchistit(otmenyonnye, shtriki) } }
            OutlinedButton(
                onClick = sOchistit,
                modifier = Modifier.weight(1f),
                enabled = shtriki.isNotEmpty(),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text("Стереть", fontSize = 12.sp, maxLines = 1)
            }
        }
        // Keyed on density, context and callback, so a change in any of them rebuilds the lambda.
        // The width and caption are passed as state holders, so their current values are available
        // when the button is pressed.
        val sOk = remember(plotnost, context, onClick) {
            { ekranPodpisPaltsemKnopkaOk(shtriki, plotnost, context, onClick, shirina, tekstPolya) }
        }
        // Enabled only once at least one finished stroke exists; a drag still in progress does not
        // count.
        Button(
            onClick = sOk,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .height(48.dp),
            enabled = shtriki.isNotEmpty(),
        ) {
            Text("Готово — вставить на страницу")
        }
    }
}
