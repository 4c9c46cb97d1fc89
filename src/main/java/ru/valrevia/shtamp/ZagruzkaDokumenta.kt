/*
 * Opens the document behind a Uri off the main thread and stores it in Compose state only when its
 * format is PDF, otherwise reporting a message in the error state.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun zagruzkaDokumenta(
    oshibka: MutableState<String>,
    gotovye: MutableState<List<File>>,
    kontekst: Context,
    uri: Uri,
    dokumentState: MutableState<Dokument?>
) {
    // Clears the old error and ready files before each attempt.
    oshibka.value = ""
    gotovye.value = emptyList()
    try {
        val dokument = withContext(Dispatchers.IO) { Dokumenty.otkryt(kontekst, uri) }
        // A rejected format leaves dokumentState holding its previous value.
        if (dokument.format != Format.PDF) {
            oshibka.value = "Здесь — только PDF. Другие форматы переведите в PDF (Подписать → документ → «как PDF» или «Конвертер»)."
            return
        }
        dokumentState.value = dokument
    } catch (t: Throwable) {
        oshibka.value = "Не открылся: ${t.message}"
    }
}
