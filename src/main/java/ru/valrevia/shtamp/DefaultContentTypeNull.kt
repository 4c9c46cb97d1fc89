package ru.valrevia.shtamp

/** contentType по умолчанию для элементов списка: всегда null. */
internal object DefaultContentTypeNull : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items share one content type.
     */
    override fun invoke(element: Any?): Nothing? = null
}
