/*
 * Adapts an item list into an index-to-content-type function whose result is null.
 */
package ru.valrevia.shtamp

private class ItemsContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index]?.let { null }
}
