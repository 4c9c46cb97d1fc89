/*
 * Builds the editing screen for one document: a top bar with back, undo and redo, a row of status
 * messages, a pinch-zoomable page area, and a scrollable control panel below it. Every piece of
 * editor state is created here as remembered Compose state and passed by reference to top-level
 * helpers, so helpers change the same holders the UI reads and the screen recomposes from them.
 * Holders keyed on dokument start fresh for a new document, while the counter, stamp-order flag,
 * busy flag and dialog flags carry over. The file also renders page bitmaps off the main thread,
 * turns one-finger drags into a normalized selection frame, and provides plain state getters and
 * setters.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.hypot

/** Редактор PDF и картинок: страницы, элементы на них, фрагменты, расстановки, пакет, сохранение. */
@Composable
fun EkranRedaktor(dokument: Dokument, zakryt: () -> Unit) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    val lenta = rememberLazyListState()
    // Current placements on the pages; every helper that adds, moves or removes one receives this
    // list together with the history lists.
    val razm = remember(dokument) { mutableStateListOf<Razmeshchenie>() }
    // Undo and redo history hold whole snapshots of the placement list, not single steps; the
    // arrow buttons are enabled only while the matching list is non-empty.
    val nazad = remember(dokument) { mutableStateListOf<List<Razmeshchenie>>() }
    val vpered = remember(dokument) { mutableStateListOf<List<Razmeshchenie>>() }
    // Handed, together with nazad and vpered, to each helper that changes placements, but not to
    // the undo and redo handlers.
    val poslShag = remember { mutableLongStateOf(0L) }
    // Starts at 1 and is not keyed on dokument, so its value carries over when another document is
    // opened; it goes to helpers that add placements and is read and written through
    // poluchitSchetchik and zadatSchetchik.
    val schetchik = remember { mutableLongStateOf(1L) }
    // Id of the selected placement, matched against Razmeshchenie.id below; null means nothing is
    // selected.
    val vybran = remember(dokument) { mutableStateOf<Long?>(null) }
    val gotovo = remember(dokument) { mutableStateOf<File?>(null) }
    // Selection frame: the Int travels with the array and is handed as the first argument to
    // tekstIzPdfLoader; the array holds page-relative 0..1 coordinates in the order that
    // obrabotkaZhesta fills.
    val ramka = remember(dokument) { mutableStateOf<Pair<Int, FloatArray>?>(null) }
    val rezhimVyd = remember(dokument) { mutableStateOf(false) }
    // Zoom factor, starting at 1, changed by the two-finger gesture over the pages and also passed
    // to sohranit.
    val masshtab = remember(dokument) { mutableFloatStateOf(1f) }
    // Paper width in millimetres, first guessed from the document by ugadatList and later replaced
    // when a paper chip is chosen.
    val listMm = remember(dokument) { mutableFloatStateOf(ugadatList(dokument)) }
    // Read once from stored settings when the screen is first composed; afterwards it only changes
    // through pereklyuchitRezhim.
    val pechatSverhu = remember { mutableStateOf(Redaktor.pechatSverhu(c)) }
    val zanyat = remember { mutableStateOf(false) }
    // An empty string means the message is hidden; the same rule holds for podskazka, fragIdet and
    // paketIdet.
    val oshibka = remember(dokument) { mutableStateOf("") }
    val podskazka = remember(dokument) { mutableStateOf("") }
    val fragIdet = remember { mutableStateOf("") }
    // Null keeps the area-text dialog closed; any string, even an empty one, opens it.
    val tekstObl = remember { mutableStateOf<String?>(null) }
    val oknoTeksta = remember { mutableStateOf(false) }
    val oknoImeni = remember { mutableStateOf(false) }
    val paketIdet = remember { mutableStateOf("") }
    val paket = remember { mutableStateOf<List<File>>(emptyList()) }
    // The system picker returns a null uri when the user backs out, and onKartinkaChosen receives
    // it unchanged.
    val vyborKartinki = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onKartinkaChosen(scope, lenta, dokument, razm, c, schetchik, nazad, vpered, poslShag, rezhimVyd, listMm,
            ramka, pechatSverhu, gotovo, vybran, podskazka, uri)
    }
    // The helper receives the application context, not the activity context, together with the
    // list of chosen PDF uris.
    val vyborPaketa = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        onPaketChosen(razm, scope, dokument, listMm, paketIdet, paket, c.applicationContext, it)
    }
    // The page content is built once per document and then called with the BoxWithConstraints
    // scope, so it can size pages from the available space; each holder it captures is keyed on
    // the same document or is never replaced.
    val stranicy = remember(dokument) {
        EkranRedaktorBoxContent(lenta, dokument, razm, vybran, nazad, vpered, gotovo, ramka, masshtab, poslShag, rezhimVyd)
    }
    // Shared right padding, so buttons and chips in the horizontal rows keep a gap between them.
    val knopka = Modifier.padding(end = 6.dp)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = zakryt) { Text("← Назад") }
            Text(dokument.imya, Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            TextButton(onClick = { otmenit(nazad, vpered, razm, vybran, gotovo, podskazka) },
                enabled = nazad.isNotEmpty()) { Text("↶", fontSize = 20.sp) }
            TextButton(onClick = { vernut(vpered, nazad, razm, vybran, gotovo, podskazka) },
                enabled = vpered.isNotEmpty()) { Text("↷", fontSize = 20.sp) }
        }
        // Shows up to four lines in a fixed order: the error in KRAS, then the hint, fragment
        // progress and batch progress in dark grey. Empty entries are skipped.
        for ((t, cvet) in listOf(oshibka.value to KRAS, podskazka.value to Color.DarkGray,
            fragIdet.value to Color.DarkGray, paketIdet.value to Color.DarkGray))
            if (t.isNotEmpty()) Text(t, color = cvet, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
        // Два пальца где угодно над страницами — масштаб; один палец идёт страницам и элементам.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFECEFF1))
            .pointerInput(Unit) { awaitEachGesture { detectPinchZoom(masshtab) } }) { stranicy(this) }

        // The panel is capped at 340 dp and scrolls on its own, so the page area keeps the
        // remaining height.
        Column(Modifier.fillMaxWidth().heightIn(max = 340.dp).background(Color.White)
            .verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Null when nothing is selected or the selected id is no longer in razm, and in that
            // case the remove row is hidden.
            val vyb = razm.find { it.id == vybran.value }
            if (vyb != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Тяните пальцем; два пальца — размер и поворот", Modifier.weight(1f), fontSize = 12.sp)
                TextButton(onClick = { udalitRazmeshchenie(vyb, razm, nazad, vpered, poslShag, vybran, gotovo, podskazka) }) {
                    Text("Убрать")
                }
            }
            // Selection mode: every action except Cancel stays disabled until a frame exists.
            if (rezhimVyd.value) {
                val est = ramka.value != null
                // The two flags select the action: Copy sends (true, false), Cut sends (true,
                // true) and Fill white sends (false, true).
                fun vyrez(kopir: Boolean, zaplata: Boolean) = sRamkoy(scope, ramka, oshibka, fragIdet, dokument, razm,
                    c, listMm, nazad, vpered, poslShag, schetchik, pechatSverhu, gotovo, rezhimVyd, podskazka, kopir, zaplata)
                if (!est) Text("Проведите пальцем по странице — выделится область", fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    OutlinedButton({ vyrez(true, false) }, knopka, enabled = est) { Text("Копировать") }
                    OutlinedButton({ vyrez(true, true) }, knopka, enabled = est) { Text("Вырезать") }
                    OutlinedButton({ vyrez(false, true) }, knopka, enabled = est) { Text("Закрасить белым") }
                    // The extraction runs on the main dispatcher and shows its result through
                    // tekstObl, which opens the dialog at the end of this function. With no frame
                    // the click does nothing.
                    if (dokument.format == Format.PDF) OutlinedButton({
                        val (s, r) = ramka.value ?: return@OutlinedButton
                        scope.launch(Dispatchers.Main) { tekstIzPdfLoader(c, dokument, s, r, tekstObl) }
                    }, knopka, enabled = est) { Text("Текст области") }
                    OutlinedButton({ zapustitPechat(scope, ramka, c, dokument, fragIdet) }, knopka, enabled = est) {
                        Text("Печать")
                    }
                    // Passes 0.01 for both arguments of rasshirit on the current frame.
                    OutlinedButton({ rasshirit(ramka, 0.01f, 0.01f) }, knopka, enabled = est) { Text("Шире") }
                    // Cancel stays enabled without a frame; it clears any frame and always leaves
                    // selection mode.
                    OutlinedButton({ zadatRamku(ramka, null); zadatRezhimVyd(rezhimVyd, false) }, knopka) { Text("Отмена") }
                }
            }
            // Fragmenty.bufer is shared outside this screen, so its chips appear for any document
            // as long as it holds fragments.
            if (Fragmenty.bufer.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
                for (f in Fragmenty.bufer) AssistChip(onClick = {
                    vybratFragment(f, lenta, dokument, razm, schetchik, nazad, vpered, poslShag, vybran, rezhimVyd, listMm,
                        gotovo, podskazka, ramka, pechatSverhu)
                }, label = { Text("📋 ${f.podpis}") }, modifier = knopka)
            }
            // Only elements of the active profile are offered; with none, a hint names that
            // profile.
            val elementy = Hranilishche.elementy.filter { it.profil == Sostoyanie.profil }
            if (elementy.isEmpty()) Text("В профиле «${Sostoyanie.profil}» нет подписей и печатей — добавьте их во вкладке «Элементы»",
                fontSize = 12.sp, color = Color.Gray)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying by element id lets the row keep item identity when the filtered list
                // changes.
                items(elementy, key = { it.id }) { e ->
                    Miniatyura(e) {
                        vybratElement(e, lenta, dokument, razm, nazad, vpered, poslShag, rezhimVyd, listMm, schetchik,
                            pechatSverhu, gotovo, vybran)
                    }
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                OutlinedButton({ oknoTeksta.value = true }, knopka) { Text("Текст") }
                // Both entering and leaving selection mode drop the current frame and clear the
                // placement selection before the mode flips.
                OutlinedButton({
                    zadatRamku(ramka, null); zadatRezhimVyd(rezhimVyd, !rezhimVyd.value); vybran.value = null
                }, knopka) { Text(if (rezhimVyd.value) "Выйти из выделения" else "Выделить область") }
                OutlinedButton({ vyborKartinki.launch("image/*") }, knopka) { Text("Картинка") }
                OutlinedButton({ pereklyuchitRezhim(c, nazad, razm, vpered, poslShag, pechatSverhu, gotovo) }, knopka) {
                    Text(if (pechatSverhu.value) "Печать поверх подписи" else "Печать под подписью")
                }
                // Disabled until at least one placement exists, so an empty layout cannot be
                // saved.
                OutlinedButton({ oknoImeni.value = true }, knopka, enabled = razm.isNotEmpty()) { Text("Запомнить расстановку") }
                OutlinedButton({ vyborPaketa.launch(arrayOf("application/pdf")) }, knopka) { Text("Подписать пакет PDF") }
            }
            if (Rasstanovki.vse.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Расстановки:", fontSize = 12.sp, modifier = knopka)
                // Tapping a chip applies that saved layout; the ✕ inside the chip deletes it
                // through Rasstanovki.udalit.
                for (s in Rasstanovki.vse) AssistChip(onClick = {
                    primenitShablon(razm, s, dokument, nazad, vpered, poslShag, schetchik, listMm, pechatSverhu, gotovo)
                }, label = { Text(s.imya) }, modifier = knopka,
                    trailingIcon = { Text("✕", Modifier.clickable { Rasstanovki.udalit(c, s) }) })
            }
            // Ширина бумаги нужна только картинкам: у PDF размер листа известен.
            if (dokument.format != Format.PDF) Row(Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Бумага:", fontSize = 12.sp, modifier = knopka)
                // A chip counts as selected only when listMm equals its width exactly, so the
                // guessed initial width may match no chip.
                for ((imya, mm) in Redaktor.LISTY) FilterChip(selected = listMm.floatValue == mm, modifier = knopka,
                    onClick = { masshtabirovat(mm, razm, nazad, vpered, poslShag, listMm, gotovo) }, label = { Text(imya) })
            }
            Row {
                // The last argument is false here; the extra button for images passes true, and
                // both stay disabled while a save is running.
                Button({ sohranit(scope, zanyat, oshibka, c, dokument, razm, gotovo, masshtab, false) }, knopka,
                    enabled = !zanyat.value) { Text("Сохранить") }
                if (dokument.format == Format.KARTINKA) OutlinedButton({
                    sohranit(scope, zanyat, oshibka, c, dokument, razm, gotovo, masshtab, true)
                }, enabled = !zanyat.value) { Text("Сохранить как PDF") }
            }
            // Shown while zanyat is true, next to the disabled save buttons.
            if (zanyat.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Lists the single saved file first, then every file produced by batch signing.
            gotovo.value?.let { GotovyyFayl(it) }
            for (f in paket.value) GotovyyFayl(f)
        }
    }

    // The callback closes the dialog first, then places the entered text with its chosen height
    // and colour.
    if (oknoTeksta.value) OknoTeksta({ oknoTeksta.value = false }) { t, vysota, cvet ->
        oknoTeksta.value = false
        postavitTekst(lenta, dokument, razm, c, nazad, vpered, poslShag, rezhimVyd, schetchik, listMm, vybran, gotovo,
            t, vysota, cvet)
    }
    // The name is remembered inside this branch, so it resets to empty each time the dialog opens
    // again.
    if (oknoImeni.value) {
        val imya = remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { oknoImeni.value = false },
            title = { Text("Запомнить расстановку") },
            text = { OutlinedTextField(imya.value, { imya.value = it }, placeholder = { Text("название") }, singleLine = true) },
            confirmButton = { TextButton({ zapomnitRasstanovku(c, dokument, razm, listMm, oknoImeni, imya.value) },
                enabled = imya.value.isNotBlank()) { Text("Запомнить") } },
            dismissButton = { TextButton({ oknoImeni.value = false }) { Text("Отмена") } })
    }
    // An empty result still opens the dialog: it then shows a no-text notice and disables copying.
    tekstObl.value?.let { t ->
        val bufer = LocalClipboardManager.current
        AlertDialog(onDismissRequest = { tekstObl.value = null },
            title = { Text("Текст области") },
            text = { SelectionContainer { Text(t.ifEmpty { "Текста в области нет" }) } },
            confirmButton = { TextButton({ bufer.setText(AnnotatedString(t)); tekstObl.value = null },
                enabled = t.isNotEmpty()) { Text("Скопировать") } },
            dismissButton = { TextButton({ tekstObl.value = null }) { Text("Закрыть") } })
    }
}

/** Растр страницы для экрана — вне главного потока. */
internal suspend fun zagruzitStranicu(d: Dokument, i: Int, px: Int): Bitmap? =
    withContext(Dispatchers.IO) { bitmapStranicy(d, i, px) }

/** Рамка пальцем: у ручки — тянем эту ручку, иначе — новая рамка от точки касания. */
internal suspend fun PointerInputScope.obrabotkaZhesta(
    w: Float, h: Float, ruchka: Float, naRamku: (FloatArray) -> Unit, ramka: State<FloatArray?>
) {
    // The working frame in left, top, right, bottom order; each report sends a copy, so receivers
    // never share this mutable array.
    var r = FloatArray(4)
    // Какие края двигает палец: индекс в рамке (0/2 — лево/право, 1/3 — верх/низ), -1 — никакой.
    var ix = 2
    // The defaults ix = 2 and iy = 3 mean a new frame grows from its start point by moving its
    // right and bottom edges. For example, a drag from (100, 50) to (300, 200) on a 1000 by 500
    // page gives 0.1, 0.1, 0.3, 0.4.
    var iy = 3
    // At drag start the existing frame is checked for handles: four corners and four edge
    // midpoints. The nearest one within ruchka pixels is chosen, and a touch outside every handle
    // starts a new frame at the touch point.
    detectDragGestures(onDragStart = { p ->
        val t = ramka.value?.let { Fragmenty.norm(it) }
        var blizh: Pair<Int, Int>? = null
        var dMin = ruchka
        if (t != null) for (a in listOf(0, -1, 2)) for (b in listOf(1, -1, 3)) {
            // The centre pair is skipped, leaving eight of the nine combinations.
            if (a == -1 && b == -1) continue
            // Index -1 puts the handle at the midpoint of that axis and later leaves that axis
            // fixed. For example, a = -1 with b = 1 is the top-edge midpoint, which moves only the
            // top edge.
            val x = if (a == -1) (t[0] + t[2]) / 2 else t[a]
            val y = if (b == -1) (t[1] + t[3]) / 2 else t[b]
            // Distances are in pixels because normalized values are scaled by w and h. For
            // example, a left edge at 0.2 on a page 1000 wide sits at x = 200.
            val d = hypot(x * w - p.x, y * h - p.y)
            // dMin starts at ruchka, so anything farther is ignored; with <=, a tie goes to the
            // later candidate.
            if (d <= dMin) { dMin = d; blizh = a to b }
        }
        val ruch = blizh
        if (t != null && ruch != null) { r = t.copyOf(); ix = ruch.first; iy = ruch.second }
        else { r = floatArrayOf(p.x / w, p.y / h, p.x / w, p.y / h); ix = 2; iy = 3 }
        naRamku(r.copyOf())
    }) { ch, _ ->
        ch.consume()
        // Positions are clamped to the page, but the array is not reordered here, so the left
        // value can pass the right one. The change is consumed, so parents do not receive the
        // drag.
        if (ix >= 0) r[ix] = (ch.position.x / w).coerceIn(0f, 1f)
        if (iy >= 0) r[iy] = (ch.position.y / h).coerceIn(0f, 1f)
        // Every move reports a fresh copy of the whole frame.
        naRamku(r.copyOf())
    }
}

// Простые чтения и записи состояния редактора.
internal fun zadatGotovo(s: MutableState<File?>, v: File?) { s.value = v }
internal fun poluchitSchetchik(s: MutableLongState): Long = s.longValue
internal fun zadatSchetchik(s: MutableLongState, v: Long) { s.longValue = v }
internal fun zadatRezhimVyd(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun zadatFragIdet(s: MutableState<String>, v: String) { s.value = v }
internal fun zadatOshibku(s: MutableState<String>, v: String) { s.value = v }
internal fun zadatPodskazku(s: MutableState<String>, v: String) { s.value = v }
/**
 * Passing null removes the frame; Cancel and the selection-mode toggle do this.
 */
internal fun zadatRamku(s: MutableState<Pair<Int, FloatArray>?>, v: Pair<Int, FloatArray>?) { s.value = v }
/**
 * Only sets an id; clearing the selection is done by assigning null directly, as the toggle above
 * does.
 */
internal fun zapisatId(s: MutableState<Long?>, v: Long) { s.value = v }
internal fun poluchitRamku(s: MutableState<Pair<Int, FloatArray>?>): Pair<Int, FloatArray>? = s.value
