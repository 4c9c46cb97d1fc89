/*
 * Draws the start screen as one scrolling column: a title, an optional update card, a button that
 * opens the system document picker, two buttons for conversion and tools, an error line, a hint
 * card when storage is empty, and the idea, usage and sharing sections. The screen hands work on
 * through shared state. The picker callback writes the chosen Uri into Sostoyanie.zhdetUri, and
 * the tools button sets Sostoyanie.instrumenty, so whatever reads those fields takes over from
 * there. The caller supplies the error text, and this screen only shows it.
 */
package ru.valrevia.shtamp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============ ЭКРАН ПОДПИСЬ ============

@Composable
fun EkranPodpisat(oshibka: String, setOshibka: (String) -> Unit) {
    // Импорт подписи — по кнопке, через системный выбор документа.
    val ctx = LocalContext.current
    var podpis by remember { mutableStateOf(false) }
    // OpenDocument returns null when the user cancels the picker, so only a real pick overwrites
    // Sostoyanie.zhdetUri, and a cancel leaves any earlier Uri in place.
    val izbran = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) Sostoyanie.zhdetUri = uri }
    // verticalScroll comes before padding, so the 16 dp padding sits inside the scrolled content
    // and scrolls with it, rather than framing a fixed viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("ValreVia", color = Color.Gray, fontSize = 12.sp, letterSpacing = 3.sp)
        Text("ШТАМП", color = SINIY, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp)
        Text("подпись · печать · ЭЦП", color = SINIY, fontSize = 13.sp)
        Text("Подпись и печать в любой документ — за минуту, без принтера и сканера.", color = Color.DarkGray)
        Spacer(Modifier.height(16.dp))
        // == Карточка обновления — когда есть новые версии или идёт работа с обновлением ==
        if (Obnovlenie.novye.isNotEmpty() || Obnovlenie.etap !in setOf(Obnovlenie.Etap.NICHEGO, Obnovlenie.Etap.POSLEDNYAYA, Obnovlenie.Etap.PROVERYAYU)) {
            // The card appears when new versions are listed, or when the update stage is outside
            // the three quiet stages NICHEGO, POSLEDNYAYA and PROVERYAYU. For example, an empty
            // list in any other stage still shows the card.
            KartochkaObnovleniya()
            Spacer(Modifier.height(12.dp))
        }
        Button(onClick = { izbran.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth().height(60.dp)) { Text("Сделать подпись из картинки", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold) }
        Spacer(Modifier.height(8.dp))
        // == Две кнопки: конвертер и инструменты ==
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // ctx is the Context read from LocalContext during composition, and the click lambda
            // captures it for otkrytKonverter.
            OutlinedButton(onClick = { otkrytKonverter(ctx) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("Просто конвертировать в PNG", textAlign = TextAlign.Center) }
            // This button only sets a flag on shared state. What opens as a result depends on the
            // code that reads Sostoyanie.instrumenty.
            OutlinedButton(onClick = { Sostoyanie.instrumenty = true }, modifier = Modifier.weight(1f).height(52.dp)) { Text("Сделать подпись (→ ЭЦП / печать)", textAlign = TextAlign.Center) }
        }
        // An empty string means there is no error, and the text takes no space. Any other value is
        // shown in the KRAS colour under the buttons.
        if (oshibka.isNotEmpty()) Text(oshibka, Modifier.padding(top = 8.dp), color = KRAS)
        // The hint card shows only while Hranilishche.elementy is empty. Once the storage holds
        // any element, the card goes away.
        if (Hranilishche.elementy.isEmpty()) {
            Spacer(Modifier.height(16.dp))
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Быстрый выбор или коллаж из референсов", fontWeight = FontWeight.Bold)
                    Text("Со своим фото обойтись можно сразу. Быстрый выбор и коллаж появятся, если подключить картинки самодельных референсов — потом, отдельно.", color = Color.DarkGray, fontSize = 13.sp)
                }
            }
        }
        // == ИДЕЯ ПРОГРАММЫ ==
        Spacer(Modifier.height(16.dp))
        KartochkaIdei()
        // == «Как пользоваться» ==
        Spacer(Modifier.height(16.dp))
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) { Column(Modifier.padding(14.dp)) {
            Text("Как пользоваться", fontWeight = FontWeight.ExtraBold, color = SINIY)
            Text("• Печать отдельно: «Открыть печати» → выбрать фигуру → «+ Сделать свою» (или открыть библиотеку) → тут появится печатью; фигуру за края утянет и поставит на документ само.", color = Color.DarkGray, fontSize = 12.sp)
            Text("• «Пробел» = печать из библиотеки по коду; ссылка на печать ищет саму. Несколько печатей сразу — картинка (коллаж).", color = Color.DarkGray, fontSize = 12.sp)
            Text("• Документ: нарисовал / вставил картинку (иконка Image) / добавил печать — всё на одной доске, двигаешь, удаляешь ✕, слои, авто-шпалы на страницу.", color = Color.DarkGray, fontSize = 12.sp)
            Text("• Сохранить JPG — готовая картинка. Экспорт PDF требует надстройку (облако и DCP-ключ). Ссылками поделиться как файлом — голосом, без сторов.", color = Color.DarkGray, fontSize = 12.sp)
            Text("• Связь: feedback@contact.example", color = Color.DarkGray, fontSize = 12.sp)
        } }
        Spacer(Modifier.height(16.dp))
        // The sharing buttons close the column, so they are reached only after scrolling past the
        // usage card.
        KnopkiPodelitsya()
    }
}
