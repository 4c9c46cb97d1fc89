package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Singleton holding one RowScope label composable for a button or menu row.
 */
internal object NadpisZakrytMenyuPapki {
  /**
   * Close label; the same one as [NadpisZakryt], so it points there.
   */
  val kontent: @Composable RowScope.() -> Unit = NadpisZakryt.kontent
}
