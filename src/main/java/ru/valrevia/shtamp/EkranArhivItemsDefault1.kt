package ru.valrevia.shtamp

import kotlin.jvm.internal.Lambda

/**
 * Takes any item and always returns null, whatever it is given.
 */
object EkranArhivItemsDefault1 : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
