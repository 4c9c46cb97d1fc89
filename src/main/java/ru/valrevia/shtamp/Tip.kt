/*
 * Lists the stamp kinds, each with a display name and a default width in millimetres.
 */
package ru.valrevia.shtamp

enum class Tip(val nazvanie: String, val shirinaMm: Float) {
    PODPIS("Подпись", 33f),
    PECHAT("Печать", 40f),
    SHTAMP("Штамп / прочее", 50f)
}
