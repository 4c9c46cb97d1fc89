/*
 * Index-to-key adapter, the same as XlsxItemsKey over its own list.
 */
package ru.valrevia.shtamp

private class XlsxItemsKeyB(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
