package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holding one RowScope label composable for a button or menu row.
 */
internal object EkranArhivLambda513016627 {
  /**
   * Close label; the same one as [EkranArhivLambda36670645], so it points there.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit = EkranArhivLambda36670645.`lambda-1`
}
