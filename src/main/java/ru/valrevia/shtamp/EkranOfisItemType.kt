/*
 * Maps a lazy-list index to the content type of that entry in items.
 */
package ru.valrevia.shtamp

class EkranOfisItemType(
    private val contentType: (Xlsx.Yacheyka?) -> Any?,
    private val items: List<Xlsx.Yacheyka?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
