/*
 * Turns a key function of index and item into one that takes only the index.
 */
package ru.valrevia.shtamp

private class ItemsKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
