/*
 * Maps an index to contentType of the file at that index in items.
 */
package ru.valrevia.shtamp

import java.io.File

class TipFayla(
    private val contentType: Function1<Any, Any>,
    private val items: List<File>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = contentType(items[index])
}
