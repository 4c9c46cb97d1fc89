/*
 * Tap handler: invoking it writes its cell into the shared okno state.
 */
package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState

internal class XlsxCellSelectA(
    private val y: Xlsx.Yacheyka,
    private val okno: MutableState<Xlsx.Yacheyka?>,
) : () -> Unit {
    override fun invoke() { okno.value = y }
}
