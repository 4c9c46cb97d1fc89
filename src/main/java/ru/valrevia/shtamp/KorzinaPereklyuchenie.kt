/*
 * Sends the inverted trash flag to DdSluzhba.korzina, then returns the new state's label.
 */
package ru.valrevia.shtamp

import android.content.Context

internal suspend fun KorzinaPereklyuchenie(c: Context, id: String, vKorz: Boolean): String {
    DdSluzhba.korzina(c, id, !vKorz)
    return if (vKorz) "↩️ Восстановлен" else "🗑 В корзине"
}
