package ru.valrevia.shtamp

import android.content.Context

// Настройки редактора: список форматов бумаги и сторона печати (хранится в SharedPreferences).
object Redaktor {

    // Форматы бумаги: название и ШИРИНА В ММ.
    val LISTY = listOf(
        "A4" to 210f,
        "A4 альбом" to 297f,
        "A5" to 148f,
        "A3" to 297f,
        "Letter" to 215.9f,
        "Чек 80 мм" to 80f,
        "Чек 58 мм" to 58f,
    )

    /**
     * Printing on top is on by default when nothing has been saved.
     */
    fun pechatSverhu(c: Context): Boolean =
        c.getSharedPreferences("redaktor", 0).getBoolean("pechat_sverhu", true)

    fun zapomnit(c: Context, v: Boolean) {
        c.getSharedPreferences("redaktor", 0).edit().putBoolean("pechat_sverhu", v).apply()
    }
}
