package ru.valrevia.shtamp

import java.io.File

import kotlin.jvm.internal.Lambda

class EkranArhivItemsDefault3(
    private val contentType: Function1<Any, Any>,
    private val items: List<File>
) : Lambda<Any>(1), (Int) -> Any {

    /**
     * Maps a list position to the content type of that file; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
