/*
 * Builds the workbook on the IO dispatcher and reports through three states: gotovo receives the
 * file, oshibka a message on failure.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sohranitXlsx(
    kontekst: Context,
    dokument: Dokument,
    postanovki: SnapshotStateList<PostanovkaX>,
    gotovo: MutableState<File?>,
    oshibka: MutableState<String?>,
    idet: MutableState<Boolean>
) {
    try {
        val fayl = withContext(Dispatchers.IO) { sobratFayl(kontekst, dokument, postanovki) }
        gotovo.value = fayl
    } catch (e: Throwable) {
        oshibka.value = "Не сохранилось: ${e.message}"
        // The report key is "sohranit_" followed by the document format's name.
        Otchety.oshibka(kontekst, "sohranit_${dokument.format.name}", e)
    }
    // Reached after both success and a caught failure, so the in-progress flag is always cleared.
    idet.value = false
}
