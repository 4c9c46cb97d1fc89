/*
 * Maps a list index to the key computed for that item.
 */
package ru.valrevia.shtamp

private class XlsxItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
