package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState

// Коллбек выбора абзаца: запоминает выбранный абзац.
class VyborAbzaca(
    private val a: Docx.Abzac,
    private val vybor: MutableState<Docx.Abzac?>
) : () -> Unit {
    /**
     * Stores the same paragraph object passed at construction.
     */
    override fun invoke() { vybor.value = a }
}
