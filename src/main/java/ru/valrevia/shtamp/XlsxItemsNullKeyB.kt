/*
 * Function object that returns null for any argument, like XlsxItemsNullKeyA.
 */
package ru.valrevia.shtamp

private object XlsxItemsNullKeyB : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
