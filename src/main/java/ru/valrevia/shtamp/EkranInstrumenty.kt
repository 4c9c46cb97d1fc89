/*
 * Shows a screen where the user picks one PDF and runs one tool on it: a first-page stamp, an
 * opening password, compression at three levels, or splitting into one file per page. The chosen
 * document, the list of produced files, the busy label and the error text are Compose state shared
 * by every card. Each tool runs its work on Dispatchers.IO inside a coroutine and writes its
 * result to gotovye. While the busy label is non-empty, every tool button is disabled, so only one
 * job runs at a time. Results are listed at the bottom, with a before/after size line when there
 * is exactly one output file.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Экран инструментов PDF: штамп, пароль, сжатие и разделение.
 */
@Composable
fun EkranInstrumenty(zakryt: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a file is chosen; every tool card and the size comparison read it, and a
    // job keeps its result only if this still holds the same instance.
    val dokument = remember { mutableStateOf<Dokument?>(null) }
    val gotovye = remember { mutableStateOf<List<File>>(emptyList()) }
    // Busy label: an empty string means idle. The progress bar and the enabled state of every tool
    // button depend on it.
    val idet = remember { mutableStateOf("") }
    val oshibka = remember { mutableStateOf("") }
    val tekstShtampa = remember { mutableStateOf("КОПИЯ") }
    val progress = remember { mutableFloatStateOf(0.18f) }
    val parol = remember { mutableStateOf("") }
    val bezPechati = remember { mutableStateOf(false) }
    val bezKopii = remember { mutableStateOf(false) }
    // Shared runner for the password, compression and split tools. It does nothing when no
    // document is loaded. The document is captured before launch, so the job works on that file
    // even if the user picks another one meanwhile.
    fun sdelat(chto: String, rabota: (Dokument) -> List<File>) {
        val dok = dokument.value ?: return
        idet.value = "$chto…"
        oshibka.value = ""
        scope.launch {
            // The elapsed time is taken when "ms" is put, so it covers the IO work and the
            // building of the report.
            val vremya = System.currentTimeMillis()
            try {
                // The result is stored before the report is built, so the report's file count and
                // size read the new list; a failure in rabota leaves the previous result list in
                // place, and so does a result for a document that was replaced meanwhile.
                gotovye.value = withContext(Dispatchers.IO) { rabota(dok) }.takeIf { dokument.value === dok } ?: gotovye.value
                // Sizes use integer division by 1024. For example, a 1,536,000-byte source is
                // reported as kb_do 1500.
                Otchety.sobytie(context, "instrument", JSONObject()
                    .put("chto", chto)
                    .put("faylov", gotovye.value.size)
                    .put("kb_do", dok.fayl.length() / 1024)
                    .put("kb_posle", gotovye.value.sumOf { it.length() } / 1024)
                    .put("ms", System.currentTimeMillis() - vremya))
            } catch (e: Sohranenie.Oshibka) {
                // A Sohranenie.Oshibka message is shown as it is and is not reported. Any other
                // Throwable gets a prefixed message and is logged under "instrument_" plus the
                // tool label.
                oshibka.value = e.message ?: "Не получилось"
            } catch (e: Throwable) {
                oshibka.value = "Не получилось: ${e.message}"
                Otchety.oshibka(context, "instrument_$chto", e)
            }
            // Runs after both the success and the failure path, so the buttons are enabled again
            // once the job ends.
            idet.value = ""
        }
    }
    // A cancelled picker gives a null uri, and then nothing changes.
    val vybor = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // Results of the previous document are cleared so the size comparison below never pairs a
        // new source with old output; only a PDF is taken.
        if (uri != null) scope.launch { zagruzkaDokumenta(oshibka, gotovye, context, uri, dokument) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = zakryt) { Text("‹ Назад") }
        Text("🛠 Инструменты PDF", color = SINIY, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The MIME filter limits the system picker to PDF files.
        Button(onClick = { vybor.launch(arrayOf("application/pdf")) }, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Выбрать PDF") }
        if (oshibka.value.isNotEmpty()) Text(oshibka.value, color = KRAS)
        // The tool cards appear only after a document has loaded; a failed load leaves them hidden
        // and shows only the error.
        dokument.value?.let { dok ->
            Text("${dok.imya} · ${dok.stranicy.size} стр. · ${dok.fayl.length() / 1024} КБ", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            if (idet.value.isNotEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(idet.value)
            }
            Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = CardDefaults.cardColors(Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    Text("🏷 Свой штамп первой страницы", fontWeight = FontWeight.Bold)
                    OutlinedTextField(tekstShtampa.value, { tekstShtampa.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row {
                        OutlinedButton({ tekstShtampa.value = "КОПИЯ" }) { Text("КОПИЯ") }
                        Spacer(Modifier.width(6.dp))
                        OutlinedButton({ tekstShtampa.value = "ЧЕРНОВИК" }) { Text("ЧЕРНОВИК") }
                        Spacer(Modifier.width(6.dp))
                        OutlinedButton({ tekstShtampa.value = "ОБРАЗЕЦ" }) { Text("ОБРАЗЕЦ") }
                    }
                    // The stamp runs its own coroutine instead of sdelat. It produces one file,
                    // sends no "instrument" event, and reports errors that are not
                    // Sohranenie.Oshibka under "instrument_stamp".
                    Button(
                        onClick = {
                            idet.value = "Ставлю штамп…"
                            oshibka.value = ""
                            scope.launch {
                                try {
                                    gotovye.value = withContext(Dispatchers.IO) {
                                        // tekstShtampa.value is read on the IO thread when the work
                                        // starts, so edits made while stamping do not affect this
                                        // run.
                                        listOf(Instrumenty.shtamp(context, dok, tekstShtampa.value))
                                    }.takeIf { dokument.value === dok } ?: gotovye.value
                                } catch (e: Sohranenie.Oshibka) { oshibka.value = e.message ?: "Не получилось" }
                                catch (e: Exception) { oshibka.value = "Не получилось: ${e.message}"; Otchety.oshibka(context, "instrument_stamp", e) }
                                idet.value = ""
                            }
                        },
                        enabled = tekstShtampa.value.isNotBlank() && idet.value.isEmpty(),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp)
                    ) { Text("Поставить на первую страницу") }
                }
            }
            Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = CardDefaults.cardColors(Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    Text("🔐 Пароль на открытие", fontWeight = FontWeight.Bold)
                    OutlinedTextField(parol.value, { parol.value = it }, singleLine = true, label = { Text("Придумайте пароль") }, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(bezPechati.value, { bezPechati.value = it })
                        Text("Запретить печать", fontSize = 14.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(bezKopii.value, { bezKopii.value = it })
                        Text("Запретить копировать текст", fontSize = 14.sp)
                    }
                    Text("Пароль нигде не хранится — запишите его. Шифрование AES-256.", color = Color.Gray, fontSize = 12.sp)
                    // The current password and both restriction checkboxes are passed in one call,
                    // and the result is wrapped as a one-file list.
                    Button(onClick = {
                        sdelat("Пароль") { dok -> listOf(Instrumenty.parol(context, dok, parol.value, bezPechati.value, bezKopii.value)) }
                    }, enabled = parol.value.length >= 4 && idet.value.isEmpty()) { Text("Поставить пароль") }
                }
            }
            Card(Modifier.fillMaxWidth().padding(top = 10.dp), colors = CardDefaults.cardColors(Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    Text("🗜 Сжать", fontWeight = FontWeight.Bold)
                    Text("Пережимает фото и сканы внутри PDF. Текст остаётся чётким.", color = Color.Gray, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each preset passes its own fixed pair of arguments to Instrumenty.szhat
                        // and yields a single output file.
                        OutlinedButton({ sdelat("Сжать немного") { listOf(Instrumenty.szhat(context, it, 2200, 0.75f)) } }, enabled = idet.value.isEmpty()) { Text("Немного") }
                        OutlinedButton({ sdelat("Сжать сильно") { listOf(Instrumenty.szhat(context, it, 1400, 0.55f)) } }, enabled = idet.value.isEmpty()) { Text("Сильно") }
                        OutlinedButton({ sdelat("Сжать максимально") { listOf(Instrumenty.szhat(context, it, 1000, 0.40f)) } }, enabled = idet.value.isEmpty()) { Text("Максимум") }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("✂️ Разделить", fontWeight = FontWeight.Bold)
                    // Instrumenty.razdelit already returns a list, so it is passed through
                    // unwrapped. The button is disabled for a one-page document.
                    OutlinedButton({ sdelat("Разделить") { Instrumenty.razdelit(context, it) } }, enabled = idet.value.isEmpty() && dok.stranicy.size > 1) {
                        Text("На одну PDF на страницу")
                    }
                }
            }
        }
        // The results area sits outside the document block and is driven only by the result list.
        if (gotovye.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            dokument.value?.let { dok ->
                if (gotovye.value.size == 1)
                    Text("Было ${dok.fayl.length() / 1024} КБ → стало ${gotovye.value[0].length() / 1024} КБ", color = Color.DarkGray)
            }
            // Every produced file gets its own GotovyyFayl row, in the order the tool returned
            // them.
            gotovye.value.forEach {
                GotovyyFayl(it)
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
