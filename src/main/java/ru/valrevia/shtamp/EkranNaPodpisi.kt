package ru.valrevia.shtamp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * These colours are shared with the other screens: KRAS marks errors and refusals, and ZEL marks
 * signed documents.
 */
val KRAS = Color(0xFFC62828)
val ZEL = Color(0xFF2E7D32)

/** Вкладка «На подписи»: отправленные и входящие документы с их состоянием. */
@Composable
fun EkranNaPodpisi() {
    val c = LocalContext.current
    // null means not loaded yet, and an empty list means loaded with nothing in it. The two cases
    // show a progress bar and the empty text respectively.
    var spisok by remember { mutableStateOf<List<DdSluzhba.Otpravlennyy>?>(null) }
    var oshibka by remember { mutableStateOf("") }
    // Incrementing raz re-keys the LaunchedEffect and reloads the list. "Обновить" and changes
    // made in the document window both use it.
    var raz by remember { mutableIntStateOf(0) }
    var otkryt by remember { mutableStateOf<String?>(null) }
    // A failed load keeps the previous spisok, so after a refresh fails the error appears above
    // the old list. Cancellation is rethrown, so leaving the screen writes no error.
    LaunchedEffect(raz) {
        try {
            spisok = withContext(Dispatchers.IO) { DdSluzhba.spisok(c) }
            oshibka = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            oshibka = "❌ " + (e.message ?: e.javaClass.simpleName)
        }
    }
    Column(
        Modifier.fillMaxSize().background(FON).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("На подписи", color = SINIY, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { raz++ }) { Text("Обновить") }
        }
        if (oshibka.isNotEmpty()) Text(oshibka, color = KRAS, fontSize = 13.sp)
        val vse = spisok
        if (vse == null) {
            // The progress bar shows only before the first result. If the first load fails, only
            // the error line remains.
            if (oshibka.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
        } else if (vse.isEmpty()) {
            Text("Пока ничего нет. Готовый документ отправляется на подпись кнопкой «Отправить на подпись».",
                color = Color.Gray, fontSize = 13.sp)
        } else {
            // partition puts matching items first, so vhod holds the incoming documents. Sent
            // documents are still listed first below.
            val (vhod, ishod) = vse.partition { it.vhodyashchiy }
            for ((zagolovok, chast) in listOf("📤 Отправленные" to ishod, "📥 Входящие" to vhod)) {
                if (chast.isEmpty()) continue
                Text(zagolovok, fontWeight = FontWeight.Bold)
                chast.forEach { d -> Karta(Modifier.clickable { otkryt = d.id }) { StrokaDokumenta(d) } }
            }
        }
    }
    // Closing the window clears otkryt. Any change reported from the window bumps raz, so the list
    // is reloaded.
    otkryt?.let { id -> OknoDokumenta(id, { otkryt = null }) { raz++ } }
}

@Composable
private fun StrokaDokumenta(d: DdSluzhba.Otpravlennyy) {
    // An unknown state code is shown as its raw text, in gray.
    val (status, cvet) = statusDok(d.sostoyanie)
    Text(d.imya, fontWeight = FontWeight.SemiBold)
    Text(status + (d.podpisal?.let { " · $it" } ?: ""), color = cvet, fontSize = 13.sp)
    Text(
        (if (d.vhodyashchiy) "от: ${d.otKogo}" else "кому: ${d.komu}") + " · " + vremyaKratko(d.sozdan),
        color = Color.Gray, fontSize = 12.sp,
    )
    if (d.prichinaOtkaza.isNotBlank()) Text(d.prichinaOtkaza, color = KRAS, fontSize = 12.sp)
}

/** Окно-карточка документа: грузит карточку заново при каждом raz и показывает окно подписи. */
@Composable
fun OknoDokumenta(id: String, zakryt: () -> Unit, izmenilos: () -> Unit) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    val idet = remember { mutableStateOf(false) }
    val d = remember { mutableStateOf<JSONObject?>(null) }
    val soobshch = remember { mutableStateOf("") }
    val raz = remember { mutableIntStateOf(0) }
    val vvod = remember { mutableStateOf("") }
    val podpisOkno = remember { mutableStateOf<JSONObject?>(null) }
    val komm = remember { mutableStateOf("") }
    // The card loads when the window opens and again on each change of its own raz. A failed
    // reload keeps the last card and sets the message.
    LaunchedEffect(raz.intValue) {
        withContext(Dispatchers.Main) {
            try {
                d.value = withContext(Dispatchers.IO) { zagruzkaKartochki(c, id) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                soobshch.value = "❌ " + (e.message ?: e.javaClass.simpleName)
            }
        }
    }
    // Turning off the platform default width lets the card use the full screen width.
    Dialog(onDismissRequest = zakryt, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // OknoDokumentaContent returns a composable lambda, which is invoked here at once.
        OknoDokumentaContent(c, zakryt, idet, d, soobshch, scope, izmenilos, id, raz, vvod, podpisOkno, komm)()
        // The signing dialog sits on top of the card while podpisOkno is set. Both dismissing it
        // and "Закрыть" clear podpisOkno.
        podpisOkno.value?.let { p ->
            AlertDialog(
                onDismissRequest = { podpisOkno.value = null },
                confirmButton = { TextButton(onClick = { podpisOkno.value = null }) { Text("Закрыть") } },
                title = { Text("Подпись") },
                text = { OknoDokumentaPodpis(p, scope, c, izmenilos, id, podpisOkno, d, idet, soobshch, raz).Content() },
            )
        }
    }
}

/** Текст и цвет состояния документа. */
fun statusDok(sostoyanie: String): Pair<String, Color> = when (sostoyanie) {
    "chernovik" -> "📝 Черновик" to Color.Gray
    "zhdet" -> "⏳ Ждёт подписи" to Color(0xFFE08A00)
    "chastichno" -> "✍️ Подписан частично" to Color(0xFFE08A00)
    "podpisan" -> "✅ Подписан" to ZEL
    "otkaz" -> "❌ Отказ" to KRAS
    "annulirovan" -> "🚫 Аннулирован" to Color.Gray
    else -> sostoyanie to Color.Gray
}

/** Время сервера (ISO-8601) коротко, по местному времени; пустое — пусто, непонятное — как есть. */
fun vremyaKratko(s: String): String {
    // The literal text "null" is treated like a blank value and gives an empty string.
    if (s.isBlank() || s == "null") return ""
    // An offset timestamp is tried first. A timestamp without an offset is taken as device-local
    // time. Anything else is returned unchanged.
    val t = runCatching { OffsetDateTime.parse(s).toInstant() }
        .recoverCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant() }
        .getOrNull() ?: return s
    return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(t)
}

/** Текст в «поделиться». */
fun podelitsyaTekstom(c: Context, tekst: String, zagolovok: String) {
    // NEW_TASK: c need not be an Activity.
    c.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst), zagolovok
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun podelitsyaSsylkoyNaPodpis(c: Context, imya: String, ssylka: String) =
    podelitsyaTekstom(c, "Прошу подписать документ «$imya»: $ssylka", "Ссылка на подпись")
