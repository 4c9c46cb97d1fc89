/*
 * A Compose panel that renders a caller-owned list of strings above either a GotovyyFayl view of a
 * file or a full-width confirm button. It keeps no state, so list, file and idet all come from the
 * caller, and taps are only reported back through onRemove and onConfirm.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Lists the pending entries, each with its own button that reports the entry's index,
// and shows either the finished file or the action button.
@Composable
internal fun NizOfisa(
    list: List<String>,
    onRemove: (Int) -> Unit,
    file: File?,
    idet: Boolean,
    nazvanieKnopki: String,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With an empty list the header and rows are skipped entirely.
        if (list.isNotEmpty()) {
            Text("Будет поставлено:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            list.forEachIndexed { i, s ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(s, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The index is the entry's position in this list, so the caller must remove by
                    // position and pass a new list.
                    TextButton(onClick = { onRemove(i) }) { Text("×") }
                }
            }
        }
        // A non-null file replaces the button, so onConfirm cannot fire again until the caller
        // passes null.
        if (file != null) {
            GotovyyFayl(file)
        } else {
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth(),
                enabled = !idet && list.isNotEmpty(),
            ) {
                // While idet is true a fixed label replaces nazvanieKnopki.
                Text(if (idet) "Сохраняю…" else nazvanieKnopki)
            }
        }
    }
}
