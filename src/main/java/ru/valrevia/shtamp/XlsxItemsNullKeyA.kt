/*
 * Function object that returns null for whatever argument it receives.
 */
package ru.valrevia.shtamp

private object XlsxItemsNullKeyA : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
