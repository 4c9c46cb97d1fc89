package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

// Замена текста во всём документе: новый файл пишется в папку кэша,
// возвращаются новый документ и число замен.
suspend fun zamenaTeksta(
    d: Dokument, c: Context,
    chto: MutableState<String>, na: MutableState<String>
): Pair<Dokument, Int> {
    // Reads and writes on the caller's thread; no dispatcher switch here.
    val (svezhiyBaytov, skolko) =
        Docx.zamenit(d.fayl.readBytes(), chto.value, na.value)
    // The folder is fixed, so each replacement deletes the previous replacement's file.
    val papka = File(c.cacheDir, "zamena").apply {
        deleteRecursively(); mkdirs()
    }
    val file = File(papka, d.imya)
    file.writeBytes(svezhiyBaytov)
    return Pair(Dokumenty.izFayla(file), skolko)
}
