package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Надпись кнопки, которая переносит документ в корзину или восстанавливает его.
 */
@Composable
internal fun RowScope.KorzinaMetka(vKorz: Boolean) {
    // The label names the action, so it shows the opposite of the current state, offering restore
    // when the document is in the trash.
    Text(
        if (vKorz) "↩️ Восстановить" else "🗑 В корзину",
        fontSize = 13.sp
    )
}
