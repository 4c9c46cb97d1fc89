package ru.valrevia.shtamp

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Файл архива как документ. Редактор работает с копией в cacheDir, архивный файл остаётся как был;
 * дальше — тот же путь, что у выбранного файла (Dokumenty.izFayla).
 */
fun openDokument(context: Context, file: File): Dokument {
    val kopiya = if (file.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) file
    else file.copyTo(File(File(context.cacheDir, "vhod").apply { mkdirs() }, file.name), overwrite = true)
    return Dokumenty.izFayla(kopiya)
}

// All rows share one content type (null), as LazyColumn's items() does by default.
@Suppress("UNCHECKED_CAST")
private val bezTipa = PustoyTip as (Any) -> Any

private fun kogda(t: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(t))

/** Вкладка «Архив»: папки и файлы текущей папки, меню папки и файла. */
@Composable
fun EkranArhiv() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    val put = remember { mutableStateOf("") }
    val kuda = remember { mutableStateOf(Arhiv.kudaSohranyat(c)) }
    val menyuFayla = remember { mutableStateOf<File?>(null) }
    val menyuPapki = remember { mutableStateOf<File?>(null) }
    val soobshchenie = remember { mutableStateOf<String?>(null) }
    val otpravka = remember { mutableStateOf<File?>(null) }
    // One journal window for a file or a folder (then it lists every file inside).
    val zhurnal = remember { mutableStateOf<File?>(null) }
    val vygruzhaem = remember { mutableStateOf<File?>(null) }
    val peremestit = remember { mutableStateOf<File?>(null) }
    val pereimenovat = remember { mutableStateOf<File?>(null) }
    val udalit = remember { mutableStateOf<File?>(null) }
    var novaya by remember { mutableStateOf(false) }
    // Bumped after every change, so the lists are read from disk again.
    var izmeneno by remember { mutableIntStateOf(0) }

    // An archive change; a refusal (the require message from Arhiv) is shown, not thrown.
    fun sdelat(d: () -> String?) {
        soobshchenie.value = try { d() } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
        izmeneno++
    }

    // The file is known only at click time, so the picker takes any type.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val f = vygruzhaem.value
        vygruzhaem.value = null
        if (uri != null && f != null) sdelat {
            c.contentResolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            "Выгружено: ${f.name}"
        }
    }

    val tekushchaya = Arhiv.papka(c, put.value)
    val (papki, fajly) = remember(put.value, izmeneno) { Arhiv.soderzhimoe(tekushchaya) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // «🗂 Архив» leads back to the root from any depth.
            TextButton(onClick = { put.value = "" }, content = NadpisArhiv.kontent)
            Text(if (put.value.isEmpty()) "" else "/ ${put.value}", Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis, color = Color.Gray)
            TextButton(onClick = { novaya = true }) { Text("➕ Папка") }
        }
        soobshchenie.value?.let { Text(it, color = KRAS, fontSize = 13.sp) }
        LazyColumn(Modifier.weight(1f)) {
            if (put.value.isNotEmpty()) fileCardItem(put)(this)
            items(
                papki.size,
                key = KlyuchFayla({ (it as File).path }, papki),
                contentType = TipFayla(bezTipa, papki),
            ) { i ->
                val p = papki[i]
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .clickable(onClick = remember(p) { SetPutOnClick(c, p, put) })) {
                    fileEntryContent(p, c, kuda, menyuPapki)
                }
            }
            items(
                fajly.size,
                key = KlyuchFayla({ (it as File).path }, fajly),
                contentType = TipFayla(bezTipa, fajly),
            ) { i ->
                val f = fajly[i]
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .clickable(onClick = remember(f) { SetMenyuFaylaAction(f, menyuFayla) })) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
                        Text(text = "📄", fontSize = 22.sp)
                        Column(Modifier.weight(1f).padding(start = 10.dp, top = 10.dp, bottom = 10.dp)) {
                            Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${humanSize(f.length())} · ${kogda(f.lastModified())}", color = Color.Gray, fontSize = 12.sp)
                        }
                        TextButton(onClick = remember(f) { SetMenyuFaylaAction(f, menyuFayla) },
                            content = NadpisMenyu.kontent)
                    }
                }
            }
            if (papki.isEmpty() && fajly.isEmpty()) item {
                Text("Пусто. Готовые файлы ложатся в «${Arhiv.PO_UMOLCHANIYU}» или в выбранную папку.",
                    color = Color.Gray, modifier = Modifier.padding(vertical = 16.dp))
            }
        }
    }

    menyuFayla.value?.let { f ->
        AlertDialog(
            onDismissRequest = { menyuFayla.value = null },
            confirmButton = { TextButton(onClick = { menyuFayla.value = null }, content = NadpisZakryt.kontent) },
            title = { Text(f.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            // Seven tall rows: on a short screen they scroll instead of being cut off.
            text = {
                Box(Modifier.verticalScroll(rememberScrollState())) {
                    EkranArhivColumnContent(scope, c, f, launcher, menyuFayla, soobshchenie, otpravka, zhurnal,
                        vygruzhaem, peremestit, pereimenovat, udalit)
                }
            },
        )
    }
    menyuPapki.value?.let { p ->
        val zakryt = { menyuPapki.value = null }
        AlertDialog(
            onDismissRequest = zakryt,
            confirmButton = { TextButton(onClick = zakryt, content = NadpisZakrytMenyuPapki.kontent) },
            title = { Text("📁 ${p.name}") },
            text = {
                Column {
                    TextButton(onClick = {
                        kuda.value = Arhiv.otnositelnyy(c, p)
                        Arhiv.zapomnitKuda(c, kuda.value)
                        zakryt()
                    }, content = NadpisSohranyatSyuda.kontent)
                    TextButton(onClick = { pereimenovat.value = p; zakryt() }) { Text("✏\uFE0F Переименовать") }
                    // A folder at the root goes «в папку»; a nested one «в другую папку».
                    TextButton(onClick = { peremestit.value = p; zakryt() },
                        content = if (p.parentFile == Arhiv.koren(c)) NadpisPeremestitVPapku.kontent
                        else NadpisPeremestitVDruguyu.kontent)
                    TextButton(onClick = { zhurnal.value = p; zakryt() }, content = NadpisZhurnal.kontent)
                    TextButton(onClick = { udalit.value = p; zakryt() }, content = NadpisUdalitVMenyu.kontent)
                }
            },
        )
    }
    if (novaya) OknoImeni("Новая папка", "", "Создать", { novaya = false }) { imya ->
        sdelat { Arhiv.sozdatPapku(c, tekushchaya, imya); null }
    }
    pereimenovat.value?.let { f ->
        OknoImeni("Новое имя", f.name, "Переименовать", { pereimenovat.value = null }) { imya ->
            sdelat { Arhiv.pereimenovat(c, f, imya); null }
        }
    }
    peremestit.value?.let { f ->
        VyborPapki("Куда переместить «${f.name}»?", { peremestit.value = null }) { putPapki ->
            sdelat { Arhiv.peremestit(c, f, Arhiv.papka(c, putPapki)); null }
            peremestit.value = null
        }
    }
    udalit.value?.let { f ->
        AlertDialog(
            onDismissRequest = { udalit.value = null },
            title = { Text("Удалить «${f.name}»?") },
            text = { Text(if (f.isDirectory) "Папка и всё, что в ней (файлов: ${Arhiv.skolkoFaylov(f)})." else "Файл удалится из архива.") },
            confirmButton = {
                TextButton(onClick = { sdelat { Arhiv.udalit(c, f); null }; udalit.value = null },
                    content = NadpisUdalit.kontent)
            },
            dismissButton = { TextButton(onClick = { udalit.value = null }, content = NadpisZakryt.kontent) },
        )
    }
    zhurnal.value?.let { f ->
        val zapisi = remember(f) { Zhurnal.dlya(c, f) }
        AlertDialog(
            onDismissRequest = { zhurnal.value = null },
            confirmButton = { TextButton(onClick = { zhurnal.value = null }, content = NadpisZakryt.kontent) },
            title = { Text("🧾 ${f.name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (zapisi.isEmpty()) Text("Записей нет.", color = Color.Gray)
                    zapisi.forEach { z ->
                        Text("${kogda(z.vremya)} · ${z.ishodnyy} → ${z.gotovyy}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text("${z.chto} · страниц: ${z.stranic}", fontSize = 13.sp)
                        Spacer(Modifier.padding(4.dp))
                    }
                }
            },
        )
    }
    otpravka.value?.let { f -> OknoOtpravki(f) { otpravka.value = null } }
}

/** Окно с одним полем имени: новая папка или переименование. */
@Composable
private fun OknoImeni(zagolovok: String, bylo: String, knopka: String, zakryt: () -> Unit, gotovo: (String) -> Unit) {
    var imya by remember { mutableStateOf(bylo) }
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text(zagolovok) },
        text = { OutlinedTextField(imya, { imya = it }, Modifier.fillMaxWidth(), singleLine = true) },
        confirmButton = { TextButton(onClick = { gotovo(imya); zakryt() }) { Text(knopka) } },
        dismissButton = { TextButton(onClick = zakryt, content = NadpisZakryt.kontent) },
    )
}
