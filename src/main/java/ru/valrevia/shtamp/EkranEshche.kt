/*
 * Builds one scrollable Compose column with a content card, the update, cloud and share blocks, a
 * version list, report controls, usage help, safety notes and an optional screen-lock warning. The
 * report switch and the send button share the remembered flag vklOtch, so sending is possible only
 * while reports are on. A send runs Otchety.otpravit in a coroutine and writes its result into the
 * status text soobsch. Each version entry gets a label by comparing its kod with the fixed value
 * 17.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// The "Ещё" screen: version history, the report switch, the report field and the safety notes.
@Composable
fun EkranEshche() {
    // The same context is passed to the content card and to every Otchety call below.
    val kontekst = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("Ещё", color = SINIY, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            EkranEsheContent(kontekst)
        }
        Spacer(modifier = Modifier.height(8.dp))
        KartochkaObnovleniya()
        Spacer(modifier = Modifier.height(12.dp))
        KartochkaOblako()
        Spacer(modifier = Modifier.height(12.dp))
        KnopkiPodelitsya()
        // История версий, новые сверху
        if (Obnovlenie.vse.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text("История версий", fontWeight = FontWeight.Bold)
            // sortedByDescending returns a new list, so Obnovlenie.vse keeps its own order and
            // only the display puts the highest kod first.
            for (m in Obnovlenie.vse.sortedByDescending { it.kod }) {
                // For example, kod 17 gets "● у вас", 18 gets "новая" and 16 gets an empty label,
                // so only the date and two trailing spaces show.
                val oznaka = when {
                    m.kod == 17 -> "● у вас"
                    m.kod > 17 -> "новая"
                    else -> ""
                }
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    Row {
                        // weight(1f) gives the name all the width left over, which pushes the date
                        // and label to the right edge.
                        Text("${m.imya}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The orange colour depends on an exact match with the "новая" string
                        // above, so renaming that label needs a change here too.
                        Text("${m.kogda}  $oznaka", color = if (oznaka == "новая") Color(0xFFE65100) else Color.Gray, fontSize = 12.sp)
                    }
                    for (punkt in m.chto) {
                        Text("• $punkt", color = Color.DarkGray, fontSize = 13.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("Отчёты разработчику", fontWeight = FontWeight.Bold)
        // Otchety.vklyucheny is read only on first composition, so a change made to the stored
        // setting elsewhere does not move this switch while the screen stays shown.
        var vklOtch by remember { mutableStateOf(Otchety.vklyucheny(kontekst)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Local state is set first so the switch flips at once, then the choice is persisted,
            // and only turning reports on also calls otmetitSessiyu.
            Switch(checked = vklOtch, onCheckedChange = { v ->
                vklOtch = v
                Otchety.sohranit(kontekst, v)
                if (v) Otchety.otmetitSessiyu(kontekst)
            })
            Text("  Отправлять отчёты о работе и сбоях", fontSize = 14.sp)
        }
        // The installation number from Otchety.ustroystvo is joined straight into the notice text.
        Text(
            "Что делали, ошибки и падения — чтобы чинить быстро. Без имён файлов, текста документов, подписей и печатей. Номер установки: " + Otchety.ustroystvo(kontekst),
            color = Color.Gray, fontSize = 12.sp,
        )
        // An empty soobsch hides the status line, and once set it stays until the next send
        // replaces it.
        var poluchatel by remember { mutableStateOf("") }
        var soobsch by remember { mutableStateOf("") }
        // This scope is cancelled when the screen leaves composition, so a send still running at
        // that moment never sets its message.
        val scope = rememberCoroutineScope()
        OutlinedTextField(
            value = poluchatel, onValueChange = { poluchatel = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("E-mail получателя") },
            placeholder = { Text("name@pochta.example") },
            minLines = 2,
        )
        // The button stays disabled for an empty or spaces-only address, and also while the report
        // switch is off.
        Button(
            onClick = {
                scope.launch {
                    val ok = Otchety.otpravit(kontekst, poluchatel)
                    // A false result cannot tell no connection from a bad address, so one shared
                    // message covers both cases.
                    soobsch = if (ok) "Отчёт отправлен." else "Не удалось отправить (нет связи или неверный адрес)."
                }
            },
            enabled = poluchatel.isNotBlank() && vklOtch,
        ) { Text("Отправить сейчас") }
        if (soobsch.isNotEmpty()) Text(soobsch, fontSize = 13.sp)
        // ── Помощь ──
        Spacer(modifier = Modifier.height(16.dp))
        Text("Как пользоваться", fontWeight = FontWeight.Bold)
        Text(
            "1. «Подписи и печати» — добавьте свои (из картинки, пальцем или по реквизитам). Профили — для разных ИП, сетей, сотрудников.\n" +
                "2. «Подписать» → откройте документ (или «Открыть с помощью → Штамп» из почты/мессенджера).\n" +
                "3. Нажмите подпись или печать внизу — она встанет на страницу. Двигайте пальцем; двумя пальцами — размер и поворот.\n" +
                "4. «Сохранить» → «Отправить» или «В телефон».",
            fontSize = 14.sp,
        )
        // ── Безопасность ──
        Spacer(modifier = Modifier.height(16.dp))
        Text("Безопасность", fontWeight = FontWeight.Bold)
        Text(
            "• Подписи и печати хранятся только в этом телефоне, зашифрованы ключом телефона.\n" +
                "• Приложение открывается отпечатком или кодом телефона и закрывается само через минуту вне приложения.\n" +
                "• Документы не покидают телефон. Исключение — перевод редких форматов (.doc, .xls…) и «Подписать как PDF»: только с вашего согласия, на наш сервер в России, файл там сразу удаляется. Подписи и печати не отправляются никогда.\n" +
                "• Вставленная картинка подписи — это факсимиле: по закону (ст. 160 ГК РФ) оно действует, если стороны об этом договорились. Для госорганов и банков обычно нужна живая подпись или ЭЦП.",
            fontSize = 14.sp,
        )
        // The red warning appears only while Zamok.bezBlokirovki is true when this part is
        // composed.
        if (Zamok.bezBlokirovki) {
            Text(
                "⚠️ В телефоне не включена блокировка экрана — «Штамп» открывается без проверки. Включите PIN или отпечаток в настройках телефона.",
                color = KRAS, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
