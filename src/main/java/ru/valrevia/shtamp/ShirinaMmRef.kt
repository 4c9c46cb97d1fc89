package ru.valrevia.shtamp

import androidx.compose.runtime.MutableFloatState

// Ссылка на shirinaMm: возвращает ширину страницы pageIndex в мм.
internal class ShirinaMmRef(
    private val d: Dokument,
    private val listMm: MutableFloatState
) : (Int) -> Float {
    /**
     * Recomputed on every call from the current listMm value.
     */
    override fun invoke(pageIndex: Int): Float = shirinaMm(d, listMm, pageIndex)
}
