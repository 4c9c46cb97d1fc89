package ru.valrevia.shtamp

import java.io.File

import kotlin.jvm.internal.Lambda

class EkranArhivItemsDefault2(
    private val key: Function1<Any, Any>,
    private val items: List<File>
) : Lambda<Any>(1), (Int) -> Any {

    /**
     * Maps a list position to the key of the file there; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
