/*
 * Callable click handler that, when invoked, writes its file into the menyuFayla state.
 */
package ru.valrevia.shtamp

import androidx.compose.runtime.MutableState
import java.io.File

internal class SetMenyuFaylaAction(private val f: File, private val menyuFayla: MutableState<File?>) : () -> Unit {
    override fun invoke() {
        menyuFayla.value = f
    }
}
