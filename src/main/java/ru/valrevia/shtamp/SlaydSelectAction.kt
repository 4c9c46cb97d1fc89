/*
 * Click action that writes its slide into the shared okno state.
 */
package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState

internal class SlaydSelectAction(
    private val slayd: Pptx.Slayd,
    private val okno: MutableState<Pptx.Slayd?>
): () -> Unit {
    override fun invoke() { okno.value = slayd }
}
