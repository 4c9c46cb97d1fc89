/*
 * Key function that ignores its argument and always gives null.
 */
package ru.valrevia.shtamp

object AltNullKeyLambda : ((kotlin.Any?) -> Any?) {
    override fun invoke(element: kotlin.Any?) = null
}
