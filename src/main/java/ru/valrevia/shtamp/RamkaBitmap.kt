package ru.valrevia.shtamp

import android.graphics.Bitmap

/** Растр части страницы, ограниченной рамкой; см. Fragmenty.kartinka. */
suspend fun ramkaBitmap(dokument: Dokument, i: Int, koef: FloatArray): android.graphics.Bitmap =
    Fragmenty.kartinka(dokument, i, koef)
