/*
 * Root composable that decides what the app shows: the lock screen until Zamok reports unlocked,
 * then an editor chosen by the open document's format, then the tools screen, and otherwise five
 * bottom-bar tabs. Navigation state sits in Sostoyanie, so other screens move between views by
 * writing there, and this function recomposes. Two effects run beside the UI: a repeating
 * background refresh on the IO dispatcher, and loading of a pending file once unlocked, whose
 * error text is kept locally and passed to the signing tab.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

val SINIY = Color(0xFF2B3FA0)
val FON = Color(0xFFF4F1EA)

@Composable
fun Koren() {
    val context = LocalContext.current
    var oshibka by remember { mutableStateOf("") }
    // Фоновая работа: сразу и затем каждые 15 минут, пока корневой экран на месте.
    LaunchedEffect(Unit) {
        while (true) {
            // Keyed on Unit, so the loop starts once and ends only when its coroutine is cancelled
            // as Koren leaves composition; the IO switch keeps the refresh off the main thread.
            withContext(Dispatchers.IO) { obnovlenieFon(context) }
            delay(15 * 60 * 1000L)
        }
    }
    // Computed once and kept across recompositions; dismissing sets it false, so the dialog stays
    // hidden while this composition lives.
    var obnovleno by remember { mutableStateOf(Obnovlenie.chtoNovogoPosleObnovleniya(context) != null) }
    // Ожидающий файл открываем только после входа.
    val zhdetUri = Sostoyanie.zhdetUri
    val voshli = Zamok.otkryto
    // Keyed on both values, so opening runs when the user unlocks after a file arrived, or when a
    // new URI arrives while unlocked.
    LaunchedEffect(zhdetUri, voshli) {
        // Reads the state again instead of the captured keys, so the checks use current values.
        val zhdetUri = Sostoyanie.zhdetUri ?: return@LaunchedEffect
        if (!Zamok.otkryto) return@LaunchedEffect
        val nachalo = System.currentTimeMillis()
        try {
            oshibka = ""
            val doc = withContext(Dispatchers.IO) { Dokumenty.otkryt(context, zhdetUri) }
            Sostoyanie.dokument = doc
            // kb uses integer division, so a 2,500-byte file is logged as 2; ms is measured from
            // just before the IO call.
            Otchety.sobytie(context, "otkryt", JSONObject()
                .put("format", doc.format.name)
                .put("rassh", doc.rasshirenie)
                .put("kb", doc.fayl.length() / 1024)
                .put("stranic", doc.stranicy.size)
                .put("ms", System.currentTimeMillis() - nachalo))
        } catch (e: CancellationException) {
            // отмена — не ошибка, пробрасываем дальше
            throw e
        } catch (e: Throwable) {
            // Falls back to the exception class name when there is no message; the text is shown
            // on tab 0 through EkranPodpisat.
            oshibka = "Не открылся документ: ${e.message ?: e.javaClass.simpleName}"
            Otchety.oshibka(context, "otkryt", e)
        }
        // Cleared after both success and failure, so the same URI is not opened twice; a cancelled
        // run skips this line and retries on the next launch. The null value changes a key, and
        // that rerun returns at once.
        Sostoyanie.zhdetUri = null
    }
    val dokument = Sostoyanie.dokument
    // Composed before the routing below, so after unlock it also overlays an open document.
    if (obnovleno && voshli) {
        // Uses the list from the Obnovlenie.vse entry whose kod is 17; a missing entry or an empty
        // list gives the generic text.
        val nov = Obnovlenie.vse.firstOrNull { it.kod == 17 }
        val chto = nov?.chto ?: emptyList()
        AlertDialog(onDismissRequest = { obnovleno = false }, confirmButton = {
            TextButton(onClick = { obnovleno = false }) { Text("OK") } },
            title = { Text("Что нового") },
            text = { Text(if (chto.isEmpty()) "Обновление установлено." else chto.joinToString("\n") { "• $it" }) })
    }
    // Checked first, so the lock screen hides even an open document.
    if (!voshli) { EkranZamka(); return }
    if (dokument != null) {
        when (dokument.format) {
        // Each close callback clears the document, and the next recomposition falls through to the
        // tools screen or the tabs.
        Format.PDF, Format.KARTINKA -> EkranRedaktor(dokument) { Sostoyanie.dokument = null }
        Format.DOCX -> EkranDocx(dokument) { Sostoyanie.dokument = null }
        Format.XLSX -> EkranXlsx(dokument) { Sostoyanie.dokument = null }
        Format.PPTX -> EkranPptx(dokument) { Sostoyanie.dokument = null }
        Format.DRUGOE -> EkranPerevod(dokument) { Sostoyanie.dokument = null }
        }
        return
    }
    if (Sostoyanie.instrumenty) { EkranInstrumenty { Sostoyanie.instrumenty = false }; return }
    val vkladka = Sostoyanie.vkladka
    // Нижняя панель без системных отступов.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height left above the navigation bar.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Index 4 and any value outside 0..3 show EkranEshche; a value outside 0..4 leaves no
            // bar item highlighted.
            when (vkladka) {
                0 -> EkranPodpisat(oshibka) { oshibka = it }
                1 -> EkranElementy()
                2 -> EkranArhiv()
                3 -> EkranNaPodpisi()
                else -> EkranEshche()
            }
        }
        NavigationBar(containerColor = Color.White, tonalElevation = 0.dp, windowInsets = WindowInsets(0, 0, 0, 0)) {
            val otkrytaya = Sostoyanie.vkladka
            NavigationBarItem(selected = otkrytaya == 0, onClick = { Sostoyanie.vkladka = 0 },
                icon = { Icon(Icons.Filled.Draw, null) }, label = { Text("Подписать") },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Color(0xFFE3E8EE)))
            NavigationBarItem(selected = otkrytaya == 1, onClick = { Sostoyanie.vkladka = 1 },
                icon = { Icon(Icons.Filled.DesignServices, null) }, label = { Text("Элементы") },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Color(0xFFE3E8EE)))
            NavigationBarItem(selected = otkrytaya == 2, onClick = { Sostoyanie.vkladka = 2 },
                icon = { Icon(Icons.Filled.FolderOpen, null) }, label = { Text("Архив") },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Color(0xFFE3E8EE)))
            NavigationBarItem(selected = otkrytaya == 3, onClick = { Sostoyanie.vkladka = 3 },
                icon = { Icon(Icons.Filled.Dns, null) }, label = { Text("На подписи") },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Color(0xFFE3E8EE)))
            NavigationBarItem(selected = otkrytaya == 4, onClick = { Sostoyanie.vkladka = 4 },
                icon = { Icon(Icons.Filled.MoreHoriz, null) }, label = { Text("Ещё") },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Color(0xFFE3E8EE)))
        }
    }
}
