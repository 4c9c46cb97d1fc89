/*
 * Shows a Compose alert dialog that asks the user to cancel or to agree to sending a file for
 * conversion on a server. The checkbox value lives only in remembered local state. It is saved
 * through Konvert.zapomnitNeSprashivat only when the confirm button is pressed, just before da
 * runs. Cancelling or dismissing calls otmena and leaves the stored setting unchanged.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

// Consent dialog of the screen: asks whether the document may be sent for conversion,
// with a checkbox to stop asking again.
@Composable
fun SoglasieNaPerevod(otmena: () -> Unit, da: () -> Unit) {
    // Read during composition so the confirm click handler can later pass it to Konvert.
    val c = LocalContext.current
    // Starts unchecked each time the dialog enters composition, and remember keeps it across
    // recompositions.
    var bolshe by remember { mutableStateOf(false) }
    // Back or an outside tap goes to otmena, like the cancel button.
    AlertDialog(
        onDismissRequest = otmena,
        confirmButton = {
            TextButton(onClick = {
                if (bolshe) Konvert.zapomnitNeSprashivat(c, true)
                da()
            }) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = otmena) { Text("Отмена") } },
        title = { Text("Перевод файла на сервере") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Телефон не умеет читать этот формат сам. Документ уйдёт на сервер Acme (Россия), " +
                            "LibreOffice переведёт его, и файл сразу удалится — на сервере ничего не хранится. Нужен интернет.",
                    fontSize = 14.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling only changes local state.
                    Checkbox(checked = bolshe, onCheckedChange = { bolshe = it })
                    Text("Больше не спрашивать", fontSize = 14.sp)
                }
            }
        })
}
