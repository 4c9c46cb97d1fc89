package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tekstIzPdfLoader(c: Context, d: Dokument, str: Int, r: FloatArray, tekst: MutableState<String?>) {
    // Any extraction failure is reported and turned into an empty string; cancellation is not a failure.
    val text = try {
        withContext(Dispatchers.IO) {
            Fragmenty.tekst(c, d, str, r)
        }
    } catch (e: CancellationException) { throw e }
    catch (e: Throwable) {
        Otchety.oshibka(c, "tekst_iz_pdf", e)
        ""
    }
    // Runs after the IO block, so the state is written only once the result is ready.
    tekst.value = text
}
