/*
 * Picks the update button's label: a retry prompt after an error or while waiting, otherwise the
 * target version's name.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.KnopkaObnovleniyaText(etap: Obnovlenie.Etap, versiya: Obnovlenie.Versiya) {
    Text(if (etap == Obnovlenie.Etap.OSHIBKA || etap == Obnovlenie.Etap.ZHDU) "Повторить"
         else "Обновить до ${versiya.imya}")
}
