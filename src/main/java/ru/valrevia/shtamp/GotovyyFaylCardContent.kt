/*
 * Renders a card for a finished file. Most of its buttons only raise caller-owned MutableState
 * flags (send, sign with the finished file, re-file), and whoever observes those flags does the
 * actual work. Save is the exception, because it launches the supplied activity-result launcher
 * directly. The archive row appears only while vArhive holds a file, and the message line only
 * while soobshchenie is non-empty.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Содержимое карточки готового файла: отправка, сохранение, подпись,
// напоминание и место файла в архиве.
@Composable private fun GotovyyFaylCardContent(
    file: File,
    naPodpis: MutableState<Boolean>,
    sOtpravkoy: MutableState<Boolean>,
    sohranit: ManagedActivityResultLauncher<String, Uri?>, vArhive: MutableState<File?>, c: Context,
    perelozhit: MutableState<Boolean>, soobshchenie: MutableState<String>
) {
    Column(Modifier.padding(12.dp)) {
        Text("Готово: ${file.name}", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Button({ sOtpravkoy.value = true }) { Text("📤 Отправить") }
            // The file's name is the launcher's input, so the result arrives as a Uri or null in
            // the callback the caller registered.
            OutlinedButton({ sohranit.launch(file.name) }) { Text("💾 Сохранить") }
        }
        Button({ naPodpis.value = true }, Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("✍️ Подписать готовым файлом")
        }
        Ecp.KnopkaPodpisi(file)
        KnopkaNapomnit(file)
        vArhive.value?.let { af ->  // «↻» только если файл уже лежит в архиве
            val rel = Arhiv.otnositelnyy(c, af.parentFile!!).ifEmpty { "Архив" }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the path text all spare width, which keeps the ↻ button at the
                // row's end.
                Text("🗂 В архиве: $rel", Modifier.weight(1f), fontSize = 13.sp)
                TextButton({ perelozhit.value = true }) { Text("↻") }
            }
        }
        if (soobshchenie.value.isNotEmpty()) Text(soobshchenie.value)
    }
}
