/*
 * Holds a composable RowScope lambda that draws the fixed text label "🗂 Архив".
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NadpisArhiv {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(text = "🗂 Архив")
  }
}
