/*
 * Stamps each chosen file in turn on the IO dispatcher, collecting results and counting failures,
 * while shared Compose state shows progress; afterwards results are published, the status becomes
 * a summary or is cleared, and totals are logged.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Проштамповать выбранные файлы пакетом и показать итог. */
suspend fun paketVybor(
    spisok: List<Uri>,
    ctx: Context,
    paketIdet: MutableState<String>,
    shablon: Rasstanovki.Shablon,
    paket: MutableState<List<File>>
) {
    val gotovo = mutableListOf<File>()
    var neudachi = 0
    spisok.forEachIndexed { k, uri ->
        paketIdet.value = "Подписываю ${k + 1} из ${spisok.size}…"
        try {
            gotovo += withContext(Dispatchers.IO) {
                sobratPaketFayla(ctx, uri, k, shablon)
            }
        } catch (t: CancellationException) { throw t }
        catch (t: Throwable) {
            // A failed file is only counted and reported, so the remaining files are still
            // processed; cancellation is rethrown instead.
            neudachi++
            Otchety.oshibka(ctx, "paket", t)
        }
    }
    paket.value = gotovo
    // Cleared when nothing failed; for example 2 successes out of 3 files gives "Готово: 2, не
    // получилось: 1".
    paketIdet.value = if (neudachi > 0)
        "Готово: ${gotovo.size}, не получилось: $neudachi (не PDF или повреждён)" else ""
    Otchety.sobytie(ctx, "paket", JSONObject()
        .put("faylov", spisok.size).put("ok", gotovo.size))
}
