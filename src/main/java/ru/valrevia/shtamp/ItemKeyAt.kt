package ru.valrevia.shtamp

/** Ключ элемента списка по его индексу. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
): (Int) -> Any {
    /**
     * The index must lie within the item list, otherwise the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
