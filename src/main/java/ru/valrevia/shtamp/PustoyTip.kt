/*
 * Function object that ignores its argument and always returns null.
 */
package ru.valrevia.shtamp

object PustoyTip : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
