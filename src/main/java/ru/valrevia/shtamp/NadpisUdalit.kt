/*
 * Holds a composable RowScope lambda that draws "Удалить" in the fixed color 0xFFC62828, the same
 * value NadpisUdalitVMenyu uses.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object NadpisUdalit {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(
      text = "Удалить",
      color = Color(0xFFC62828)
    )
  }
}
