/*
 * Holds a composable RowScope lambda that draws "🗑 Удалить" in color 0xFFC62828, a value
 * NadpisUdalit repeats, so change both together.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object NadpisUdalitVMenyu {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(
      text = "🗑 Удалить",
      color = Color(0xFFC62828)
    )
  }
}
