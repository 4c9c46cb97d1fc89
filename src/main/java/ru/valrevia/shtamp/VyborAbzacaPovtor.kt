package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState

// Второй коллбек выбора абзаца, с тем же действием.
class VyborAbzacaPovtor(
    private val a: Docx.Abzac,
    private val vybor: MutableState<Docx.Abzac?>
) : () -> Unit {
    /**
     * Same action as the first callback: stores the given paragraph.
     */
    override fun invoke() { vybor.value = a }
}
