/*
 * Shows an import dialog for a bitmap: the user chooses whether to strip its white background and
 * how strongly, picks a type and a name, then saves. The three settings are keys of a background
 * computation whose result drives both the preview and the save button, which stays disabled until
 * a first result exists. Saving passes that processed bitmap, the name and the type to the caller.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
internal fun OknoImporta(
    bitmap: Bitmap,
    tip: Tip,
    otmena: () -> Unit,
    sohranit: (Bitmap, String, Tip) -> Unit
) {
    // These states are remembered without keys, so a later change of the bitmap or tip arguments
    // does not reset them while the dialog stays shown.
    var ubratFon by remember { mutableStateOf(true) }
    // The starting threshold lies inside the slider's 120..245 range below.
    var porog by remember { mutableFloatStateOf(190f) }
    var imya by remember { mutableStateOf(tip.nazvanie) }
    var vybranTip by remember { mutableStateOf(tip) }

    // прозрачная версия пересчитывается при изменении настроек (в фоновом потоке)
    val gotovaya by produceState<Bitmap?>(null, bitmap, ubratFon, porog) {
        // Any change of bitmap, ubratFon or porog cancels the running producer and starts a new
        // one. The old value stays until the new result arrives, so "Обрабатываю…" appears only
        // before the first result. With the box unchecked, the original bitmap itself is the
        // result.
        value = withContext(Dispatchers.Default) { obrabotkaBitmap(bitmap, ubratFon, porog) }
    }

    // Tapping outside or pressing back calls otmena, the same as the cancel button.
    AlertDialog(
        onDismissRequest = otmena,
        title = { Text("Добавить: ${vybranTip.nazvanie}") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // предпросмотр
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .background(Color(0xFFDDE3EA)),
                    contentAlignment = Alignment.Center
                ) {
                    gotovaya?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(6.dp)
                        )
                    } ?: Text("Обрабатываю…")
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = ubratFon, onCheckedChange = { ubratFon = it })
                    Text("Убрать белый фон")
                }
                if (ubratFon) {
                    // Uses the same rounding that obrabotkaBitmap applies, so 190.6 shows 191 and
                    // Generator.ubratFon receives 191.
                    Text("Сколько убирать: ${porog.roundToInt()}", fontSize = 12.sp)
                    // Each drag step changes porog and restarts the processing. When the box is
                    // unchecked the slider is hidden, but porog keeps its value for when it is
                    // checked again.
                    Slider(value = porog, onValueChange = { porog = it }, valueRange = 120f..245f)
                }

                Row(verticalAlignment = Alignment.Top) {
                    // If the name still equals some type's default name, it follows the newly
                    // picked chip. A name the user typed themselves is kept. A type missing from
                    // TIP_IKONKA gets an empty label.
                    Tip.entries.forEach { t ->
                        FilterChip(
                            selected = vybranTip == t,
                            onClick = {
                                vybranTip = t
                                if (imya in Tip.entries.map { x -> x.nazvanie }) imya = t.nazvanie
                            },
                            label = { Text(TIP_IKONKA[t] ?: "") })
                    }
                }
                // If the field is blank at save time, the selected type's name is sent instead.
                OutlinedTextField(
                    value = imya,
                    onValueChange = { imya = it },
                    label = { Text("Название") },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    gotovaya?.let { sohranit(it, imya.ifBlank { vybranTip.nazvanie }, vybranTip) }
                },
                enabled = gotovaya != null
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = otmena) { Text("Отмена") } }
    )
}

// Подпись чипа для каждого типа.
private val TIP_IKONKA = mapOf(
    Tip.PODPIS to "✍️ Подпись",
    Tip.PECHAT to "🔵 Печать",
    Tip.SHTAMP to "🏷 Штамп",
)

// Предпросмотр: белый фон убран по порогу ползунка, а без галочки — картинка как есть.
private fun obrabotkaBitmap(bitmap: Bitmap, ubratFon: Boolean, porog: Float): Bitmap =
    if (ubratFon) Generator.ubratFon(bitmap, porog.roundToInt()) else bitmap
