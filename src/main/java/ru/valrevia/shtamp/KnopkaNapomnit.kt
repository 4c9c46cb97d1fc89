package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import java.io.File

// «Напомнить» на готовом файле: окно «через сколько дней» и заметка; ставит KnopkaNapomnitKontent.
@Composable
fun KnopkaNapomnit(file: File) {
    val c = LocalContext.current
    // All state is keyed by the file. Another file resets the dialog, the default of 7 days, the
    // note and the result line.
    val okno = remember(file) { mutableStateOf(false) }
    val dney = remember(file) { mutableStateOf("7") }
    val chto = remember(file) { mutableStateOf("") }
    val gotovo = remember(file) { mutableStateOf("") }
    TextButton(onClick = { okno.value = true }) { Text("⏰ Напоминание…") }
    if (gotovo.value.isNotEmpty()) Text(gotovo.value, fontSize = 13.sp)
    if (okno.value) AlertDialog(
        onDismissRequest = { okno.value = false },
        title = { Text("Напомнить о файле") },
        text = {
            Column {
                // The number keyboard only suggests digits. The field still holds raw text, which
                // is passed on unparsed.
                OutlinedTextField(dney.value, { dney.value = it },
                    label = { Text("Через сколько дней") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(chto.value, { chto.value = it }, label = { Text("Заметка") })
            }
        },
        confirmButton = { KnopkaNapomnitKontent(c, file, dney, chto, gotovo, okno)() },
        dismissButton = { TextButton(onClick = { okno.value = false }) { Text("Отмена") } }
    )
}
