/*
 * Saves the document as a DOCX with the placed images inserted, doing the file work on the IO
 * dispatcher. Each placement is matched to its stored element and PNG. The result reaches the
 * caller through Compose states: the saved file on success, or an error message on failure.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sohranitDocx(
    c: Context, d: Dokument,
    postanovki: List<Postanovka>,
    gotovo: MutableState<File?>, oshibka: MutableState<String>,
    idet: MutableState<Boolean>
) {
    try {
        val file = withContext(Dispatchers.IO) {
            // Постановки без элемента или без картинки пропускаются.
            val vstavki = postanovki.mapNotNull { p ->
                val e = Hranilishche.elementy.find { it.id == p.elementId }
                    ?: return@mapNotNull null
                val png = Hranilishche.png(c, e.id) ?: return@mapNotNull null
                Docx.Vstavka(p.nomerAbzaca, png, e.wPx, e.hPx, e.shirinaMm, p.dx, p.dy)
            }
            Sohranenie.docx(c, d, vstavki)
        }
        gotovo.value = file
    } catch (e: CancellationException) { throw e }
    catch (e: Throwable) {
        oshibka.value = "Не сохранилось: ${e.message}"
        Otchety.oshibka(c, "sohranit_DOCX", e)
    }
    // This is reached after success or ordinary failure, but not after cancellation, which is
    // rethrown first.
    idet.value = false
}
