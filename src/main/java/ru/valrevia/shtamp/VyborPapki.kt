package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Выбор папки архива: корень и все вложенные, путь отдаётся относительным («» — корень). */
@Composable
fun VyborPapki(title: String, close: () -> Unit, choose: (String) -> Unit) {
    val c = LocalContext.current
    val papki = remember { Arhiv.vsePapki(c) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close, content = NadpisZakryt.kontent) },
        title = { Text(title) },
        // A plain scrolling Column: a lazy list can't be measured inside the dialog.
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                papki.forEach { p ->
                    if (p.isEmpty()) TextButton(onClick = { choose(p) }, content = NadpisArhiv.kontent)
                    else TextButton(onClick = { choose(p) }) { Text("📁 $p") }
                }
            }
        }
    )
}
