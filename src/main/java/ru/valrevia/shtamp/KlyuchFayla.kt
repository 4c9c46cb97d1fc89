/*
 * Maps a list index to key applied to that file in items.
 */
package ru.valrevia.shtamp

import java.io.File

class KlyuchFayla(
    private val key: Function1<Any, Any>,
    private val items: List<File>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
