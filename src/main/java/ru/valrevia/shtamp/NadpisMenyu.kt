/*
 * Holds a composable RowScope lambda that draws the single "⋮" glyph, with its font size fixed at
 * 20 sp.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object NadpisMenyu {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(
      text = "⋮",
      fontSize = 20.sp
    )
  }
}
