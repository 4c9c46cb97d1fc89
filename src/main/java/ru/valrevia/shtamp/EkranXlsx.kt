/*
 * Reads an Excel workbook off the main thread, then shows its cells filtered by sheet and search
 * text, and collects placements of chosen elements relative to cell corners. A LaunchedEffect
 * keyed on the document fills listy and yacheyki, which drive the sheet chips and the cell list.
 * The cell list is handed vybrannaya, and a non-null value there opens the placement dialog.
 * Confirming the dialog appends one PostanovkaX per checked element to postanovki. NizOfisa lists
 * those placements, removes them by index and starts nachatObrabotku with the shared state
 * holders.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToInt

// Screen for an Excel workbook: loads its sheets, lets the user pick a sheet and filter cells,
// and places signatures and stamps relative to chosen cells.
@Composable
fun EkranXlsx(d: Dokument, zakryt: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Sheets, cells, the saved file and placements are keyed on the document, so opening another
    // document resets them. The error text is cleared when another document loads; the selected
    // sheet and search are not reset.
    var listy by remember(d) { mutableStateOf<List<Xlsx.Listok>>(emptyList()) }
    var yacheyki by remember(d) { mutableStateOf<List<Xlsx.Yacheyka>?>(null) }
    // soobshchenie, rezultat and zanyato are kept as state objects so they can be passed to
    // nachatObrabotku, while the delegates oshibka, gotovo and dialog read and write the same
    // state here.
    val soobshchenie = remember { mutableStateOf("") }
    var oshibka by soobshchenie
    // Holds a sheet's nomer rather than a position in listy, and stays 0 until loading picks the
    // first sheet's nomer.
    var list by remember { mutableIntStateOf(0) }
    var poisk by remember { mutableStateOf("") }
    val rezultat = remember(d) { mutableStateOf<File?>(null) }
    var gotovo by rezultat
    val vybrannaya = remember { mutableStateOf<Xlsx.Yacheyka?>(null) }
    var okno by vybrannaya
    val zanyato = remember { mutableStateOf(false) }
    var dialog by zanyato
    val postanovki = remember(d) { mutableStateListOf<PostanovkaX>() }

    // The error is cleared before each load. CancellationException is rethrown so that switching
    // documents or leaving the screen cancels quietly. Any other failure leaves yacheyki null, and
    // the non-empty error then hides the reading hint.
    LaunchedEffect(d) {
        oshibka = ""
        runCatching { withContext(Dispatchers.IO) { loadXlsxData(d) } }
            .onSuccess { (l, y) -> listy = l; yacheyki = y; list = l.firstOrNull()?.nomer ?: 0 }
            .onFailure { if (it is CancellationException) throw it; oshibka = "Книга не читается: ${it.message}" }
    }

    Column(Modifier.fillMaxSize()) {
        Shapka(d, zakryt)
        KnopkaKakPdf(d)
        Text("…или нажмите ячейку — подпись и печать встанут от её левого верхнего угла (файл останется Excel).",
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.DarkGray, fontSize = 13.sp)
        // Sheet chips appear only when the workbook has two or more sheets.
        if (listy.size > 1) Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) { for (l in listy) FilterChip(list == l.nomer, { list = l.nomer }, { Text(l.imya) }) }
        OutlinedTextField(poisk, { poisk = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("Поиск: текст или адрес ячейки") }, singleLine = true)
        if (oshibka.isNotEmpty()) Text(oshibka, Modifier.padding(12.dp), color = KRAS)

        val sp = yacheyki
        if (sp == null && oshibka.isEmpty()) Text("Читаю книгу…", Modifier.padding(12.dp))
        if (sp != null) {
            // Text matches by case-insensitive substring, but the address must match exactly: the
            // query "b3" finds the address B3 but not B30, unless B30's text contains "b3".
            val s = poisk.trim().lowercase()
            val naListe = sp.filter {
                it.list == list && (s.isEmpty() || it.tekst.lowercase().contains(s) || it.adres.lowercase() == s)
            }
            // Without a search query, cells that look like signature lines are offered first
            val verh = if (s.isEmpty()) naListe.filter { Docx.pohozheNaPodpis(it.tekst) } else emptyList()
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(8.dp),
            ) { yacheykiLazyItems(verh, naListe, vybrannaya, this) }
        } else Spacer(Modifier.weight(1f))

        // Descriptions keep the order of postanovki, so index i in the remove callback points at
        // the same placement. An unknown element id is shown as "?", and offsets are rounded, so
        // 42.6 mm is shown as "+43".
        val opisaniya = postanovki.map { p ->
            val nazvanie = Hranilishche.elementy.firstOrNull { it.id == p.elementId }?.imya ?: "?"
            "$nazvanie → ${p.adres} (+${p.dx.roundToInt()} / +${p.dy.roundToInt()} мм)"
        }
        // Removing a placement resets the saved file to null because it no longer matches the
        // placement list.
        NizOfisa(opisaniya, { i -> postanovki.removeAt(i); gotovo = null },
            gotovo, dialog, "Сохранить книгу Excel") { nachatObrabotku(scope, zanyato, soobshchenie, context, d, postanovki, rezultat) }

        // The dialog lives only while a cell is selected, so otm, dx and dy leave composition on
        // close and start fresh, at 0 mm, the next time it opens.
        okno?.let { yacheyka ->
            val otm = rememberOtmecheny()
            var dx by remember { mutableFloatStateOf(0f) }
            var dy by remember { mutableFloatStateOf(0f) }
            AlertDialog(onDismissRequest = { okno = null },
                title = { Text("${yacheyka.adres}: «${yacheyka.tekst.take(50)}»", fontSize = 16.sp) },
                text = { Column {
                    VyborElementov(otm)
                    Text("Правее угла ячейки: ${dx.roundToInt()} мм", fontSize = 13.sp)
                    Slider(dx, { dx = it }, valueRange = 0f..120f)
                    Text("Ниже угла ячейки: ${dy.roundToInt()} мм", fontSize = 13.sp)
                    Slider(dy, { dy = it }, valueRange = 0f..60f)
                    Text("Печать встанет на 30 мм правее подписи.", color = Color.DarkGray, fontSize = 12.sp)
                } },
                confirmButton = { TextButton({
                    // Adds one placement for each checked element, in the order of
                    // Hranilishche.elementy. Stamps get dx + 30, so a slider value of 20 mm places
                    // the stamp at 50 mm and the signature at 20 mm. All of them share dy.
                    Hranilishche.elementy.filter { otm.contains(it.id) }.forEach { el ->
                        postanovki.add(PostanovkaX(
                            yacheyka.list, yacheyka.adres, yacheyka.stolbec, yacheyka.stroka, el.id,
                            if (el.tip == Tip.PECHAT) dx + 30f else dx, dy,
                        ))
                    }
                    // The placement set has changed, so any earlier saved file is dropped.
                    // Clearing okno closes the dialog.
                    gotovo = null; okno = null
                }, enabled = otm.isNotEmpty()) { Text("Поставить") } },
                dismissButton = { TextButton({ okno = null }) { Text("Отмена") } })
        }
    }
}
