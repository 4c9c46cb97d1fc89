package ru.valrevia.shtamp

/**
 * Same as NullKeyLambda: always returns null.
 */
object AltNullKeyLambda : ((kotlin.Any?) -> Any?) {
    override fun invoke(p1: kotlin.Any?) = null
}
