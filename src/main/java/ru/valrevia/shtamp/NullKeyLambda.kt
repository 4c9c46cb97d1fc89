/*
 * Ignores whatever it is given and returns null as the key.
 */
package ru.valrevia.shtamp

object NullKeyLambda : ((kotlin.Any?) -> Any?) {
    override fun invoke(p1: kotlin.Any?) = null
}
