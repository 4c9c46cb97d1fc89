/*
 * Draws the "more options" card inside a caller's ColumnScope. It owns no state of its own: every
 * button either writes a shared MutableState (okno, soobshch), clears the shared skany list, or
 * starts an activity-result launcher passed in by the caller. Results from those launchers go back
 * to the caller, so this code only fires them.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Содержимое карточки «Ещё возможности»
@Composable
internal fun ColumnScope.KartochkaIdeiContent(
    snyat: (ManagedActivityResultLauncher<Uri, Boolean>, Context, File) -> Unit,
    vybratDokDlyaProverki: ManagedActivityResultLauncher<Array<String>, Uri?>,
    kamera: ManagedActivityResultLauncher<Uri, Boolean>,
    c: Context,
    foto: File,
    okno: MutableState<String>,
    skany: SnapshotStateList<Bitmap>,
    vybratFormu: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vybratDlyaTeksta: ManagedActivityResultLauncher<Array<String>, Uri?>,
    soobshch: MutableState<String>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Ещё возможности", fontWeight = FontWeight.Bold)
        // Both buttons in each row get weight(1f), so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only sets the window key; whatever reads okno decides what the "shablon" value
            // opens.
            OutlinedButton(onClick = { okno.value = "shablon" }, modifier = Modifier.weight(1f)) { Text("Свой шаблон…") }
            // skany is emptied before snyat starts the camera, so pages from an earlier scan are
            // dropped before any new capture.
            OutlinedButton(onClick = {
                skany.clear(); snyat(kamera, c, foto)
            }, modifier = Modifier.weight(1f)) { Text("Отсканировать…") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The picker here is limited to PDF files.
            OutlinedButton(onClick = { vybratFormu.launch(arrayOf("application/pdf")) }, modifier = Modifier.weight(1f)) { Text("Взять форму…") }

            // This picker accepts images or PDFs.
            OutlinedButton(onClick = { vybratDlyaTeksta.launch(arrayOf("image/*", "application/pdf")) }, modifier = Modifier.weight(1f)) { Text("Своя форма…") }
        }

        OutlinedButton(onClick = { soobshch.value = "Выберите подписанный документ"; vybratDokDlyaProverki.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) { Text("Проверить подпись на документе…") }
        // An empty soobshch hides the status line completely.
        if (soobshch.value.isNotEmpty()) Text(soobshch.value, fontSize = 13.sp)
    }
}
