/*
 * Invoking it stores its cell in okno, exactly like XlsxCellSelectA.
 */
package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState

internal class XlsxCellSelectB(
    private val y: Xlsx.Yacheyka,
    private val okno: MutableState<Xlsx.Yacheyka?>,
) : () -> Unit {
    override fun invoke() { okno.value = y }
}
