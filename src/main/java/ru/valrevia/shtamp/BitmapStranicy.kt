package ru.valrevia.shtamp

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException

/** Растр страницы заданной ширины; при ошибке — null. */
suspend fun bitmapStranicy(dokument: Dokument, indeks: Int, pikseli: Int): Bitmap? {
    // Any rendering error, not just a missing page, yields null; cancellation goes on to the caller.
    return try { Dokumenty.stranica(dokument, indeks, pikseli) }
    catch (t: CancellationException) { throw t } catch (t: Throwable) { null }
}
