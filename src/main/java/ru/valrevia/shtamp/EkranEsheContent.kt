/*
 * Builds the top of the "Ещё" screen inside a padded column from values read from Obnovlenie: the
 * version header with the number of pending updates, the build line with the last check time, a
 * button that starts a manual check, and a switch for automatic installation. The switch keeps its
 * own remembered state and writes each change back through Obnovlenie.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Верхняя часть экрана «Ещё»: версия, обновления, настройки автообновлений. */
@Composable
fun ColumnScope.EkranEsheContent(context: Context) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Версия 1.6", fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // n is the size of Obnovlenie.novye. When it is 0 the screen shows a green "последняя
            // ✓"; otherwise it shows an orange count, so 2 gives "новых: 2".
            val n = Obnovlenie.novye.size
            Text(if (n == 0) "последняя ✓" else "новых: $n",
                color = if (n == 0) ZEL else Color(0xFFE65100),
                fontWeight = FontWeight.Bold)
        }
        // The time suffix appears only when proveryaliV > 0. The value is read as epoch
        // milliseconds and shown as HH:mm, so 0 (never checked) leaves the build line bare.
        Text("номер сборки 17" +
                (if (Obnovlenie.proveryaliV > 0)
                    " · проверено в " + java.text.SimpleDateFormat("HH:mm",
                        java.util.Locale("ru")).format(java.util.Date(Obnovlenie.proveryaliV)) else ""),
            color = Color.Gray, fontSize = 12.sp)
        // A manual check passes chashche = false, and the label reads "Проверяю…" while
        // Obnovlenie.proveryaet is true.
        Button(onClick = { Obnovlenie.proverit(context, chashche = false) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(if (Obnovlenie.proveryaet) "Проверяю…" else "Проверить обновления")
        }
        // The stored setting is read once and then remembered, and each toggle updates both this
        // state and the stored value.
        var avto by remember { mutableStateOf(Obnovlenie.avtoUstanovka(context)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = avto, onCheckedChange = {
                avto = it; Obnovlenie.zapomnitAvto(context, it) })
            Text("  Ставить обновления сами", fontSize = 14.sp)
        }
        Text("Скачиваются и ставятся сами, в том числе ночью, когда приложение закрыто. " +
                "Android 12+ ставит без вопросов, начиная со второго обновления; на старых — " +
                "одно нажатие «Обновить».", color = Color.Gray, fontSize = 12.sp)
    }
}
