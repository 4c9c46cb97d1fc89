/*
 * Holds a composable RowScope lambda that draws the fixed text label "📂 Переместить в папку".
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NadpisPeremestitVPapku {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(text = "📂 Переместить в папку")
  }
}
