/*
 * Builds the signed pptx on the IO dispatcher. On success the file goes into gotovo; on failure an
 * error message goes into oshibka and a report is filed.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sohranitPptx(
    context: Context, dokument: Dokument,
    postanovki: SnapshotStateList<PostanovkaP>, shirinaSlaydaMm: Float,
    gotovo: MutableState<File?>, oshibka: MutableState<String>, idet: MutableState<Boolean>,
) {
    try {
        gotovo.value = withContext(Dispatchers.IO) {
            buildPptxFile(context, dokument, postanovki, shirinaSlaydaMm)
        }
    } catch (e: Throwable) {
        oshibka.value = "Не сохранилось: ${e.message}"
        Otchety.oshibka(context, "sohranit_${dokument.format.name}", e)
    }
    // Reset after both success and failure, so the busy flag does not stay set.
    idet.value = false
}
