/*
 * Callable click handler that replaces put with the path Arhiv.otnositelnyy computes for its
 * folder and context.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class SetPutOnClick(private val c: Context, private val p: File, private val put: MutableState<String>) : () -> Unit {
    override fun invoke() {
        put.value = Arhiv.otnositelnyy(c, p)
    }
}
