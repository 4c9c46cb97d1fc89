/*
 * Holds one element's metadata: type, names, width in mm, pixel size.
 */
package ru.valrevia.shtamp

data class Element(
    val id: String,
    val tip: Tip,
    val imya: String,
    val profil: String,
    val shirinaMm: Float, // ширина, мм
    val wPx: Int,
    val hPx: Int
)
