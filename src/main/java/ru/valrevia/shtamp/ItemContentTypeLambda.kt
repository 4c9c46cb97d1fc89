/*
 * Looks up the paragraph at an index and returns contentType for it.
 */
package ru.valrevia.shtamp

class ItemContentTypeLambda(private val contentType: (Docx.Abzac) -> Any?, private val items: List<Docx.Abzac>) : Function1<Int, Any?> {
    override fun invoke(indeks: Int): Any? {
        return contentType(items[indeks])
    }
}
