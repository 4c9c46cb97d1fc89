package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Сохранение исправленного абзаца: новый файл пишется в папку кэша,
// и документ в состоянии заменяется документом из этого файла.
suspend fun sohranitAbzac(
    c: Context, d: Dokument, a: Docx.Abzac,
    t: MutableState<String>, pravka: MutableState<Docx.Abzac?>,
    otvet: MutableState<String>
) {
    try {
        val dokument = withContext(Dispatchers.IO) {
            val svezhiyBaytov = Docx.izmenitAbzac(d.fayl.readBytes(), a.nomer, t.value)
            // The folder alternates between two names: the new file goes into the one that does not
            // hold the open document, so the open file survives until the new one is in place.
            val papka = File(c.cacheDir, "pravka-${if (d.fayl.parentFile?.name == "pravka-0") 1 else 0}")
            // Clearing first leaves only the new file in this folder.
            papka.deleteRecursively()
            papka.mkdirs()
            val file = File(papka, d.imya)
            file.writeBytes(svezhiyBaytov)
            Dokumenty.izFayla(file)
        }
        Otchety.sobytie(c, "abzac_izmenen", JSONObject().put("dlina", t.value.length))
        // State changes only after the write and reload succeed; on failure the edit stays open.
        pravka.value = null
        Sostoyanie.dokument = dokument
    } catch (e: CancellationException) { throw e }
    catch (e: Throwable) {
        otvet.value = e.message ?: "Не получилось"
    }
}
