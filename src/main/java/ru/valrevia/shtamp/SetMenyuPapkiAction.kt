/*
 * Callable click handler that writes its folder into menyuPapki; fileEntryContent uses it for the
 * actions button.
 */
package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState
import java.io.File

internal class SetMenyuPapkiAction(private val p: File, private val menyuPapki: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        menyuPapki.value = p
    }
}
