/*
 * Looks up the paragraph at an index and returns key for it.
 */
package ru.valrevia.shtamp

class ItemKeyLambda(private val key: (kotlin.Any?) -> Any, private val items: List<Docx.Abzac>) : Function1<Int, Any> {
    override fun invoke(indeks: Int) = key(items[indeks])
}
