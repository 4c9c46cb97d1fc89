/*
 * Shows a dialog that collects a line of text, a colour and a line height in millimetres, then
 * hands all three to the caller. Separately, it guesses a paper width in millimetres from the
 * shape of a document's first page.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// ============================================================
//  ОКНО: вставка текста 
// ============================================================
@Composable
internal fun OknoTeksta(otmena: () -> Unit, gotovo: (String, Float, Int) -> Unit) {
    var s by remember { mutableStateOf("") }
    // Chooses between the two colour chips. When false, black is selected and the confirm action
    // passes an opaque black ARGB integer.
    var siniy by remember { mutableStateOf(false) }
    // Высота строки в мм, ползунок 2.5-12.
    var vysota by remember { mutableFloatStateOf(4.5f) }
    // Tapping outside the dialog calls otmena, the same as the cancel button. The confirm button
    // stays disabled while the text is blank, so gotovo never receives an empty or whitespace-only
    // string.
    AlertDialog(onDismissRequest = otmena,
        title = { Text("Вставить текст", fontSize = 16.sp) },
        text = { Column {
            OutlinedTextField(value = s, onValueChange = { s = it },
                placeholder = { Text("строка текста") },
                modifier = Modifier.fillMaxWidth(), minLines = 2)
             Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = !siniy, onClick = { siniy = false }, label = { Text("чёрный") })
                Spacer(Modifier.width(6.dp))
                FilterChip(selected = siniy, onClick = { siniy = true }, label = { Text("синий") })
             }
            Text("Высота строки: %.1f мм".format(vysota), fontSize = 13.sp)
            // Height is passed to gotovo unrounded. The label only shows it rounded to one
            // decimal.
            Slider(vysota, { vysota = it }, valueRange = 2.5f..12f)
        } },
        // цвет: синий 0xFF1A237E или чёрный 0xFF000000
        confirmButton = { TextButton(enabled = s.isNotBlank(),
            onClick = { gotovo(s, vysota, if (siniy) Generator.SINIY_RUCHKA else 0xFF000000.toInt()) }) { Text("Дальше — разместить") } },
        dismissButton = { TextButton(onClick = otmena) { Text("Отмена") } }
    )
}

// ============================================================
//  4. ЭКРАН РЕДАКТОРА
// ============================================================
// автоугадка типа бумаги по отношению сторон первой страницы

internal fun ugadatList(d: Dokument): Float {
    // For PDF documents, or documents with no pages, the first page is never read and A-width 210
    // mm is returned.
    if (d.format == Format.PDF || d.stranicy.isEmpty()) return 210f
    val (w, h) = d.stranicy[0]
    // The ratio is height divided by width, so portrait pages come out above 1 and landscape pages
    // below 1.
    val otn = h / w
    // The first match wins. For example, a ratio of 1.45 is within 0.08 of 1.414 and returns 210,
    // a ratio of 0.74 returns 297, and a ratio of 2.4 returns 80.
    return when {
        abs(otn - 1.414f) < 0.08f -> 210f  // A
        abs(otn - 0.707f) < 0.05f -> 297f  // A ландшафт
        otn > 2.2f -> 80f   // ролл, 80 мм
        else -> 210f
    }
}
