package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Проштамповать один файл из пакета: скопировать во временную папку,
 * расставить штампы по шаблону и сохранить как PDF. Не-PDF файлы отклоняются.
 */
suspend fun sobratPaketFayla(
    ctx: Context,
    uri: Uri,
    indeks: Int,
    shablon: Rasstanovki.Shablon
): File {
    val ishodnyy = Dokumenty.otkryt(ctx, uri)
    // Each index gets its own cache folder, wiped first, so leftovers from an earlier batch never
    // mix with this file's copy.
    val papka = File(ctx.cacheDir, "paket/$indeks").apply {
        deleteRecursively(); mkdirs()
    }
    val kopiya = ishodnyy.fayl.copyTo(File(papka, ishodnyy.imya), overwrite = true)
    val doc = Dokumenty.izFayla(kopiya)
    // Only PDF is accepted; the exception is counted as a failure by the batch caller.
    if (doc.format != Format.PDF) {
        throw Sohranenie.Oshibka("не PDF")
    }
    // Stamp numbers start at 1000000 and rise by one per stamp placed, restarting for every file
    // in the batch.
    var nomer = 1_000_000L
    val razmeshcheniya = Rasstanovki.primenit(
        shablon, doc,
        // ширина страницы из пунктов в миллиметры
        { doc.stranicy[it].first * 25.4f / 72f }
    ) { nomer++ }
    val result = Sohranenie.pdf(ctx, doc, razmeshcheniya)
    Zhurnal.zapisat(
        ctx,
        doc.fayl,
        result,
        chtoPostavleno(razmeshcheniya) + " (пакетом)",
        doc.stranicy.size
    )
    return result
}
