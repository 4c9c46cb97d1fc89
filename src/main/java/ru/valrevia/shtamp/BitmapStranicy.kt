package ru.valrevia.shtamp

import android.graphics.Bitmap

/** Растр страницы заданной ширины; при ошибке — null. */
suspend fun bitmapStranicy(dokument: Dokument, indeks: Int, pikseli: Int): Bitmap? {
    // Any rendering error, not just a missing page, yields null.
    return try { Dokumenty.stranica(dokument, indeks, pikseli) } catch (t: Throwable) { null }
}
