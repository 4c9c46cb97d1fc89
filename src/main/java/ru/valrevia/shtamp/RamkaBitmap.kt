package ru.valrevia.shtamp

import android.graphics.Bitmap

/** Растр части страницы, ограниченной рамкой; см. Fragmenty.kartinka. */
suspend fun ramkaBitmap(dokument: Dokument, str: Int, ramka: FloatArray): android.graphics.Bitmap =
    Fragmenty.kartinka(dokument, str, ramka)
