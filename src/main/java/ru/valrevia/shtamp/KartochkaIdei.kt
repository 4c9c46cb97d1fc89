/*
 * Shows the card of extra tools: template filling, camera scanning into PDF, text recognition from
 * a picked file, and listing the signatures inside a PDF. Each tool starts an activity-result
 * launcher; its callback writes remembered state, and the `okno` string picks which dialog is
 * drawn below. Work runs through `fon`: coroutines on the main thread, with blocking steps moved
 * to IO via `withContext`, and failures written to `soobshch` and reported. A scan goes from the
 * `snyat` permission check to the camera, then appends a processed page to `skany`. Filled
 * templates and scan PDFs end up in `gotovyy`, which is shown under the card.
 */
package ru.valrevia.shtamp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MIME type given to the picker, so only Word `.docx` files can be chosen as templates.
 */
private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

// Имя выбранного файла: у content:// — из провайдера, у file:// — из пути.
private fun imyaFayla(c: Context, uri: Uri): String =
    runCatching {
        c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "fayl"

private fun skopirovat(c: Context, uri: Uri, kuda: File): File {
    // Throws if the resolver returns no stream. The target file is overwritten, and both streams
    // are closed by `use`.
    c.contentResolver.openInputStream(uri)!!.use { vh -> kuda.outputStream().use { vh.copyTo(it) } }
    return kuda
}

// Подписи внутри PDF: кто, когда, почему — по строке на подпись.
private fun podpisiVPdf(c: Context, uri: Uri): String {
    // PdfBox-Android needs its resource loader initialised before `PDDocument.load`.
    PDFBoxResourceLoader.init(c.applicationContext)
    // The input stream is closed once loading is done; the document itself is closed by the `use`
    // below.
    val dok = c.contentResolver.openInputStream(uri)!!.use { PDDocument.load(it) }
    return dok.use { d ->
        val podpisi = d.signatureDictionaries
        // Two signatures give a count line plus two lines. A missing name prints "без имени" and a
        // missing date prints "дата не указана". The reason is appended only when present.
        if (podpisi.isEmpty()) "В документе нет электронных подписей"
        else "Подписей: ${podpisi.size}\n" + podpisi.joinToString("\n") { s ->
            val kogda = s.signDate?.let { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(it.time) } ?: "дата не указана"
            "✍ ${s.name ?: "без имени"} · $kogda" + (s.reason?.let { " · $it" } ?: "")
        }
    }
}

// Карточка «Ещё возможности» на экране «Подписать»: шаблоны, скан, формы, проверка подписи.
@Composable
fun KartochkaIdei() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    val buf = LocalClipboardManager.current
    // One cache file is reused for every shot. Each result is decoded at once, so the next shot
    // can overwrite it.
    val foto = remember { File(c.cacheDir, "skan.jpg") }
    // An empty string means no dialog; "shablon", "skan" and "tekst" select the dialogs in the
    // `when` at the end.
    val okno = remember { mutableStateOf("") }
    val skany = remember { mutableStateListOf<Bitmap>() }
    val soobshch = remember { mutableStateOf("") }
    // The last produced file, either a filled template or a scan PDF. It stays on screen until
    // replaced.
    var gotovyy by remember { mutableStateOf<File?>(null) }
    var tekst by remember { mutableStateOf("") }
    // While null, the template dialog lists templates; once set, it shows that template's fields.
    var shablon by remember { mutableStateOf<File?>(null) }
    val polya = remember { mutableStateListOf<String>() }
    // Values are keyed by field name and cleared whenever another template is opened.
    val znacheniya = remember { mutableStateMapOf<String, String>() }
    // Read once, then refreshed only after a template is added.
    var shablonov by remember { mutableStateOf(Shablony.spisok(c)) }

    // Launching on Main keeps the state writes on the UI thread. Any Throwable from `rabota`
    // becomes a "❌" message and is passed to `Otchety.oshibka` under the `chto` tag.
    fun fon(chto: String, rabota: suspend () -> Unit) = scope.launch(Dispatchers.Main) {
        try { rabota() } catch (e: Throwable) {
            soobshch.value = "❌ ${e.message ?: e.javaClass.simpleName}"
            Otchety.oshibka(c, chto, e)
        }
    }

    // Каждый снимок — страница скана; окно «skan» предлагает ещё страницу или PDF.
    val kamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) foto.inputStream().use { BitmapFactory.decodeStream(it) }?.let { skany.add(Skaner.obrabotat(it)) }
        // This check also runs when the shot was cancelled, so the dialog comes back if earlier
        // pages exist. With no pages, nothing opens.
        if (skany.isNotEmpty()) okno.value = "skan"
    }
    // Камере нужно разрешение CAMERA (оно объявлено в манифесте, значит без него Android не даст снять).
    val razreshenie = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { da ->
        if (da) kamera.launch(FileProvider.getUriForFile(c, "${c.packageName}.fayly", foto))
        else soobshch.value = "Без доступа к камере отсканировать не получится"
    }
    // Launches the camera directly when CAMERA is granted, otherwise asks for it and lets the
    // `razreshenie` callback launch. It is shared with the card content and the "Ещё страница"
    // button.
    val snyat: (ManagedActivityResultLauncher<Uri, Boolean>, Context, File) -> Unit = { zapusk, kontekst, faylFoto ->
        if (kontekst.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            zapusk.launch(FileProvider.getUriForFile(kontekst, "${kontekst.packageName}.fayly", faylFoto))
        else razreshenie.launch(Manifest.permission.CAMERA)
    }
    // A cancelled picker only clears the message.
    val vybratDokDlyaProverki = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) soobshch.value = ""
        else fon("proverka_podpisi") {
            soobshch.value = withContext(Dispatchers.IO) {
                // Read failures are caught here and become a fixed message, so they never reach
                // `fon`'s error reporting.
                try { podpisiVPdf(c, uri) } catch (e: Exception) { "Не удалось прочитать документ как PDF" }
            }
        }
    }
    // Бланк в PDF открывается в редакторе, как любой документ.
    val vybratFormu = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) Sostoyanie.zhdetUri = uri
    }
    // The picked file is copied to cache because `DdSluzhba.raspoznat` takes a `File`.
    val vybratDlyaTeksta = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) fon("raspoznat") {
            soobshch.value = "Распознаю текст…"
            tekst = withContext(Dispatchers.IO) {
                val f = skopirovat(c, uri, File(c.cacheDir, "forma-" + imyaFayla(c, uri)))
                // The `finally` deletes the cache copy even when recognition throws.
                try { DdSluzhba.raspoznat(c, f) } finally { f.delete() }
            }
            // The message is cleared and the text dialog opened only after recognition succeeds.
            soobshch.value = ""
            okno.value = "tekst"
        }
    }
    val dobavitShablon = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) fon("shablon_dobavit") {
            // The file is saved under its display name, so a template with the same name replaces
            // the older one.
            withContext(Dispatchers.IO) { skopirovat(c, uri, File(Shablony.papka(c), imyaFayla(c, uri))) }
            // Re-reading the folder makes the new template appear in the open dialog.
            shablonov = Shablony.spisok(c)
        }
    }

    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // The card body receives the launchers and shared state, so its buttons start the same
        // flows as the dialogs.
        KartochkaIdeiContent(snyat, vybratDokDlyaProverki, kamera, c, foto, okno, skany,
            vybratFormu, vybratDlyaTeksta, soobshch)
    }
    // Shown under the card whenever a result file exists.
    gotovyy?.let { Spacer(Modifier.height(8.dp)); GotovyyFayl(it) }

    when (okno.value) {
        "shablon" -> {
            // Resetting `shablon` makes the next opening start from the template list.
            val zakryt = { okno.value = ""; shablon = null }
            AlertDialog(onDismissRequest = zakryt,
                title = { Text(shablon?.nameWithoutExtension ?: "Свой шаблон") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        val f = shablon
                        if (f == null) {
                            if (shablonov.isEmpty()) Text("Шаблонов пока нет. Добавьте документ Word (.docx), где поля записаны как {{Поле}}.", fontSize = 13.sp)
                            for (s in shablonov) TextButton(onClick = {
                                fon("shablon_polya") {
                                    // Fields are parsed on IO. The lists are replaced before
                                    // `shablon` is set, so the editor never shows the previous
                                    // template's fields.
                                    val p = withContext(Dispatchers.IO) { Shablony.polya(s) }
                                    polya.clear(); polya.addAll(p); znacheniya.clear(); shablon = s
                                }
                            }) { Text(s.name) }
                            TextButton(onClick = { dobavitShablon.launch(arrayOf(DOCX)) }) { Text("Добавить шаблон…") }
                        } else {
                            if (polya.isEmpty()) Text("В шаблоне нет полей {{…}}.", fontSize = 13.sp)
                            // A field with no entry yet shows as empty.
                            for (p in polya) OutlinedTextField(znacheniya[p] ?: "", { znacheniya[p] = it },
                                label = { Text(p) }, singleLine = true)
                        }
                    }
                },
                confirmButton = {
                    shablon?.let { f ->
                        TextButton(onClick = {
                            fon("shablon_zapolnit") {
                                // `toMap` takes a snapshot, so edits made while filling do not
                                // change this run. The dialog closes only after success.
                                gotovyy = withContext(Dispatchers.IO) { Shablony.zapolnit(c, f, znacheniya.toMap()) }
                                zakryt()
                            }
                        }) { Text("Заполнить") }
                    }
                },
                dismissButton = { TextButton(onClick = zakryt) { Text("Закрыть") } })
        }
        "skan" -> AlertDialog(onDismissRequest = { okno.value = "" },
            title = { Text("Скан") },
            text = { Text("Страниц: ${skany.size}") },
            confirmButton = {
                TextButton(onClick = {
                    fon("skan") {
                        // Every page collected in `skany` goes into one PDF.
                        gotovyy = withContext(Dispatchers.IO) { skanirovatPdf(c, skany) }
                        okno.value = ""
                    }
                }) { Text("Готово — в PDF") }
            },
            dismissButton = { TextButton(onClick = { snyat(kamera, c, foto) }) { Text("Ещё страница") } })
        "tekst" -> AlertDialog(onDismissRequest = { okno.value = "" },
            title = { Text("Текст формы") },
            text = { SelectionContainer(Modifier.verticalScroll(rememberScrollState())) { Text(tekst) } },
            confirmButton = {
                TextButton(onClick = {
                    buf.setText(AnnotatedString(tekst)); soobshch.value = "Текст скопирован"; okno.value = ""
                }) { Text("Копировать") }
            },
            dismissButton = { TextButton(onClick = { okno.value = "" }) { Text("Закрыть") } })
    }
}
