/*
 * Holds a composable RowScope lambda that draws the fixed text label "📥 Сохранять сюда новые".
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NadpisSohranyatSyuda {
  val kontent: @Composable RowScope.() -> Unit = {
    Text(text = "📥 Сохранять сюда новые")
  }
}
