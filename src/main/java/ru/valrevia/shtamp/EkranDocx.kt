/*
 * A Compose screen for one Word document. It reads the document's paragraphs once per document on
 * the IO dispatcher and lists the non-blank ones, filtered by the search field. Tapping a
 * paragraph opens a choice dialog that leads either to text editing or to the placement window.
 * Placements chosen there collect in the shared list `postanovki`, which drives the row badges,
 * the bottom panel and the build of a new .docx. Any change to that list clears `fayl`, so a built
 * file is only shown while it still matches the list. A separate button renders all pages in the
 * background and puts the result into `Sostoyanie`.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt

/** На столько мм печать ставится правее подписи. */
private const val PECHAT_PRAVEE = 30f
/** На столько мм печать ставится выше подписи. */
private const val PECHAT_VYSHE = 6f
/** Начальный сдвиг по вертикали от строки, мм. */
private const val SDVIG_PO_VERTIKALI = -8f

/** Начальный сдвиг вправо от начала строки, мм. */
private const val SDVIG_VPRAVO = 40f

/**
 * Экран документа Word: список абзацев, выбор строки для подписи и печати
 * и сборка нового .docx.
 */
@Composable
fun EkranDocx(d: Dokument, zakryt: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the paragraphs are not read yet. The value is keyed on `d`, so opening another
    // document starts from null again.
    val abzacy = remember(d) { mutableStateOf<List<Docx.Abzac>?>(null) }
    // An empty string means there is no error. The load, the page rendering and the save all write
    // their messages into this one field.
    val oshibka = remember(d) { mutableStateOf("") }
    // Unlike the per-document state, the search text has no key on `d`, so it is kept when the
    // document changes.
    val poisk = remember { mutableStateOf("") }

    /** По какому абзацу открыто окно постановки (координаты + штамп). */
    val okno = remember { mutableStateOf<Docx.Abzac?>(null) }

    /** Абзац, нажатый в списке. Владелец выбирает проставить или исправить текст. */
    val vybor = remember { mutableStateOf<Docx.Abzac?>(null) }

    /** Абзац, текст которого владелец сейчас правит. */
    val pravka = remember { mutableStateOf<Docx.Abzac?>(null) }

    /** Открыт диалог согласия перед показом страниц. */
    val pokazatSoglasie = remember { mutableStateOf(false) }
    /** Идёт отрисовка страниц. */
    val prevyuIdet = remember { mutableStateOf(false) }

    /** Все постановки, которые владелец уже выбрал по этому документу. */
    val postanovki = remember(d) { mutableStateListOf<Postanovka>() }

    /** Готовый файл после сборки. Пусто, пока не собрали. */
    val fayl = remember(d) { mutableStateOf<File?>(null) }
    // True while a save is running. It disables the save button and switches its label.
    val idet = remember { mutableStateOf(false) }

    /** Открыт диалог замены текста во всём документе. */
    val pokazatDialog = remember { mutableStateOf(false) }

    // Keyed on `d`, so the load runs again for a new document and is cancelled when the screen
    // leaves composition. Cancellation is rethrown so that it never shows up as a read error.
    LaunchedEffect(d) {
        try {
            abzacy.value = withContext(Dispatchers.IO) { zagruzkaAbzacev(d) }
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            // `abzacy` stays null in this case, and the "Читаю документ…" line hides because
            // `oshibka` is no longer empty.
            oshibka.value = "Документ не читается: " + e.message
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leaving the screen is left entirely to the caller's `zakryt`.
            TextButton(onClick = zakryt) { nazadTekst() }
            Text(
                d.imya, Modifier.weight(1f),
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // When `Konvert.neSprashivat(context)` is true, rendering starts at once. Otherwise the
        // consent dialog below opens first and starts rendering only on accept. The button stays
        // disabled while rendering, so a second run cannot start on top of the first.
        Button(
            onClick = {
                if (Konvert.neSprashivat(context)) otkrytStranicy(scope, prevyuIdet, oshibka, context, d)
                else pokazatSoglasie.value = true
            },
            enabled = !prevyuIdet.value,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                if (prevyuIdet.value) "Рисую страницы…"
                else "👁 Документ целиком — подписать на страницах (останется Word)",
                fontSize = 14.sp
            )
        }
        // The progress bar has no fixed value and is visible only while `prevyuIdet` is true.
        if (prevyuIdet.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        }

        KnopkaKakPdf(d)

        // This only opens the replace dialog further down. Nothing is changed until that dialog is
        // confirmed.
        OutlinedButton(
            onClick = { pokazatDialog.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
        ) { Text("Найти и заменить текст") }

        Text(
            "…или нажмите строку, у которой поставить подпись и печать (файл останется Word).",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontSize = 14.sp, color = Color.DarkGray
        )

        OutlinedTextField(
            value = poisk.value,
            onValueChange = { poisk.value = it },
            placeholder = { Text("Поиск по тексту") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
        )
        // The error appears above the list and stays until the next save or render clears it.
        if (oshibka.value.isNotEmpty()) {
            Text(oshibka.value, color = KRAS, modifier = Modifier.padding(12.dp))
        }
        // The loading text shows only when neither the list nor an error is present.
        if (abzacy.value == null && oshibka.value.isEmpty()) {
            Text("Читаю документ…", modifier = Modifier.padding(12.dp))
        }

        // Без поиска сверху идут строки, похожие на подпись, ниже — все
        // непустые строки документа; с поиском — только совпавшие строки.
        val spisok = abzacy.value
        if (spisok != null) {
            // The query is trimmed and lowercased, and each paragraph is lowercased too, so
            // matching ignores case. For example, "  Подпись " becomes "подпись" and matches
            // "ПОДПИСЬ директора".
            val zapros = poisk.value.trim().lowercase()
            // Blank paragraphs are always dropped, with or without a query.
            val vse = spisok.filter { !it.tekst.isBlank() &&
                (zapros.isEmpty() || it.tekst.lowercase().contains(zapros)) }
            // Похожие на подпись строки показываем только без поиска.
            val pohozhie = if (zapros.isEmpty()) vse.filter { Docx.pohozheNaPodpis(it.tekst) } else emptyList()
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(8.dp)
            ) {
                if (pohozhie.isNotEmpty()) {
                    item {
                        Text("Похоже на строки для подписи:", fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(8.dp))
                    }
                    // `pohozhie` is a subset of `vse`, so these rows appear twice in the list. The
                    // "p" and "v" prefixes keep the LazyColumn keys unique even though both copies
                    // share the same paragraph number.
                    items(pohozhie, key = { "p" + it.nomer }) { a ->
                        val skolko = postanovki.count { it.nomerAbzaca == a.nomer }
                        Stroka(a, skolko, skolko > 0) { vybor.value = a }
                    }
                    item {
                        Text("Все строки документа:", fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(8.dp))
                    }
                }
                items(vse, key = { "v" + it.nomer }) { a ->
                    val skolko = postanovki.count { it.nomerAbzaca == a.nomer }
                    // Tapping either copy opens the same choice dialog for that paragraph.
                    Stroka(a, skolko, skolko > 0) { vybor.value = a }
                }
            }
        }

        // Панель снизу: всё выбранное владельцем и кнопка сборки.
        Column(Modifier.fillMaxWidth().background(Color.White).padding(8.dp)) {
            // The panel lists every queued placement in the order it was added. Nothing is shown
            // while the list is empty.
            if (postanovki.isNotEmpty()) {
                Text("Будет поставлено:", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                postanovki.forEachIndexed { i, p ->
                    val el = Hranilishche.elementy.firstOrNull { it.id == p.elementId }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The text is cut to 30 characters and the offsets are rounded. For
                        // example, dx 40.4 and dy -8.6 show as "(40 / -9 мм)".
                        Text(
                            (el?.imya ?: "?") + " → «" + p.tekst.take(30) + "» (${p.dx.roundToInt()} / ${p.dy.roundToInt()} мм)",
                            fontSize = 12.sp, modifier = Modifier.weight(1f)
                        )
                        // Removal is by index within the list as currently drawn. Clearing `fayl`
                        // brings the save button back, because the file no longer matches the
                        // list.
                        TextButton(onClick = {
                            postanovki.removeAt(i)
                            fayl.value = null
                        }) { Text("✕") }
                    }
                }
            }
            val gotov = fayl.value
            // Once a file exists, the save button gives way to `GotovyyFayl`. Any later add or
            // remove clears `fayl` and restores the button.
            if (gotov != null) {
                GotovyyFayl(gotov)
                Text("Точное место проверьте в Word: картинки можно подвинуть там же.",
                    fontSize = 12.sp, color = Color.DarkGray)
            } else {
                // Both the flag and the error are reset on the same click, before the coroutine
                // starts, so the button disables immediately.
                Button(
                    onClick = {
                        idet.value = true
                        oshibka.value = ""
                        // Main: the file and the flags are written on the main thread after the IO work.
                        scope.launch(Dispatchers.Main) {
                            // A snapshot copy is passed, so edits to the list during the IO
                            // work do not reach the build in progress. The file is set only on
                            // success; on failure the button stays and the error text appears
                            // above the list.
                            val snimok = postanovki.toList()
                            // `fayl`, `oshibka` and `idet` are handed over as state holders. This
                            // lambda sets `idet` to true but does not reset it itself.
                            sohranitDocx(context, d, snimok, fayl, oshibka, idet)
                            // A list changed during the save no longer matches the file: the button comes back.
                            if (postanovki.toList() != snimok) fayl.value = null
                        }
                    },
                    enabled = !idet.value && postanovki.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (idet.value) "Сохраняю…" else "Сохранить документ Word")
                }
            }
        }
    }

    // Замена текста во всём документе.
    if (pokazatDialog.value) {
        // These three values are remembered inside the `if`, so they are dropped when the dialog
        // closes. Each opening therefore starts with empty fields.
        val chto = remember { mutableStateOf("") }
        val na = remember { mutableStateOf("") }
        val otvet = remember { mutableStateOf("") }
        // The confirm button comes from `EkranDocxButtonContent`. It is called with the dialog's
        // state holders, and its result is invoked in place.
        AlertDialog(
            onDismissRequest = { pokazatDialog.value = false },
            confirmButton = { EkranDocxButtonContent(scope, d, context, chto, na, otvet, pokazatDialog)() },
            dismissButton = {
                TextButton(onClick = { pokazatDialog.value = false }) { zakrytTekst() }
            },
            title = { Text("Найти и заменить") },
            text = {
                Column {
                    OutlinedTextField(
                        value = chto.value,
                        onValueChange = { chto.value = it },
                        label = { Text("Что заменить") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = na.value,
                        onValueChange = { na.value = it },
                        label = { Text("На что") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Во всём документе. Результат — новый файл, исходник не меняется.",
                        fontSize = 12.sp, color = Color.Gray
                    )
                    // The answer text appears in red under the fields only when it is not empty.
                    if (otvet.value.isNotEmpty()) Text(otvet.value, color = KRAS)
                }
            }
        )
    }

    // Dismissing only closes the dialog. Accepting closes it and then starts the same rendering as
    // the no-question path.
    if (pokazatSoglasie.value) {
        SoglasieNaPerevod({ pokazatSoglasie.value = false }) {
            pokazatSoglasie.value = false
            otkrytStranicy(scope, prevyuIdet, oshibka, context, d)
        }
    }

    // This dialog has no confirm button. Each of its two actions moves the paragraph into `pravka`
    // or `okno` and clears `vybor`, so exactly one follow-up dialog opens.
    val vybrannyj = vybor.value
    if (vybrannyj != null) {
        AlertDialog(
            onDismissRequest = { vybor.value = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { vybor.value = null }) { otmenaTekst() } },
            title = { Text("«" + vybrannyj.tekst.take(60) + "»", fontSize = 15.sp) },
            text = {
                Column {
                    TextButton(onClick = { pravka.value = vybrannyj; vybor.value = null }) {
                        Text("✏ Исправить/дописать текст абзаца")
                    }
                    TextButton(onClick = { okno.value = vybrannyj; vybor.value = null }) {
                        Text("✍ Проставить подпись и/или печать")
                    }
                }
            }
        )
    }

    // Правка текста выбранного абзаца; результат — новый файл.
    val pPravka = pravka.value
    if (pPravka != null) {
        // Both values are keyed on the chosen paragraph, so editing a different paragraph starts
        // from its own text with an empty answer.
        val novy = remember(pPravka) { mutableStateOf(pPravka.tekst) }
        val otvet = remember(pPravka) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pravka.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The coroutine runs in the screen's scope. The dialog itself is closed
                        // only through the `pravka` holder passed in.
                        try {
                            sohranitAbzac(context, d, pPravka, novy, pravka, otvet)
                        } catch (e: Throwable) {
                            // A failure leaves `pravka` set, so the dialog stays open and shows
                            // the message under the field.
                            otvet.value = "Не получилось: " + e.message
                        }
                    }
                }) { poluchitTekst() }
            },
            dismissButton = { TextButton(onClick = { pravka.value = null }) { otmenaTekst() } },
            title = { Text("Исправить текст") },
            text = {
                Column {
                    OutlinedTextField(
                        value = novy.value,
                        onValueChange = { novy.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 12,
                        minLines = 3
                    )
                    Text(
                        "Оформление абзаца — как у его начала. Результат — новый файл, исходник не меняется.",
                        fontSize = 12.sp, color = Color.Gray
                    )
                    if (otvet.value.isNotEmpty()) Text(otvet.value, color = KRAS)
                }
            }
        )
    }

    // Confirming appends the new placements rather than replacing any. Choosing the same paragraph
    // again adds further entries, each shown and counted separately.
    val abzacOkna = okno.value
    if (abzacOkna != null) {
        OknoPostanovki(
            abzac = abzacOkna,
            otmena = { okno.value = null },
            gotovo = { novye ->
                postanovki.addAll(novye)
                fayl.value = null
                okno.value = null
            }
        )
    }
}

/**
 * Отрисовывает страницы документа в фоне и кладёт результат в [Sostoyanie].
 * Пока идёт, кнопку нельзя нажать повторно.
 */
private fun otkrytStranicy(
    scope: CoroutineScope,
    prevyuIdet: MutableState<Boolean>,
    oshibka: MutableState<String>,
    context: Context,
    d: Dokument
) {
    // Both flags are set before launching, so the button disables on the same click. Any old error
    // is cleared at the same time.
    prevyuIdet.value = true
    oshibka.value = ""
    scope.launch {
        try {
            // `otkrytDokument` runs on IO. Its result replaces `Sostoyanie.dokument`, and the page
            // count is sent as the "stranic" field of the event.
            val doc = withContext(Dispatchers.IO) { otkrytDokument(context, d) }
            Sostoyanie.dokument = doc
            Otchety.sobytie(context, "word_stranicy", JSONObject().put("stranic", doc.stranicy.size))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The message lands in the same error field the screen shows above the list, and the
            // exception is also reported under the same event name.
            oshibka.value = "Страницы не получились: " + e.message
            Otchety.oshibka(context, "word_stranicy", e)
        }
        // The flag is reset after both success and ordinary failure. A rethrown cancellation skips
        // this line.
        prevyuIdet.value = false
    }
}

// Один абзац в списке; выделен цветом, если отмечен.
@Composable
internal fun Stroka(
    abzac: Docx.Abzac,
    skolko: Int,
    otmechen: Boolean,
    nazhat: () -> Unit
) {
    // The whole card is clickable. Its background turns light indigo when `otmechen` is true and
    // stays white otherwise.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 3.dp)
            .clickable(onClick = nazhat),
        colors = CardDefaults.cardColors(
            containerColor = if (otmechen) Color(0xFFE8EAF6) else Color.White
        )
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                abzac.tekst.replace('\t', ' '),
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis
            )
            // The badge appears only when at least one placement targets this paragraph, for
            // example "✍️×2".
            if (skolko > 0) {
                Text(
                    "✍️×" + skolko,
                    color = SINIY, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Окно, где владелец выбирает подписи и печати для одного абзаца и их сдвиг
 * от начала строки.
 */
@Composable
private fun OknoPostanovki(
    abzac: Docx.Abzac,
    otmena: () -> Unit,
    gotovo: (List<Postanovka>) -> Unit
) {
    // Сначала элементы текущего профиля, потом остальные.
    val svoi = Hranilishche.elementy.sortedBy { if (it.profil == Sostoyanie.profil) 0 else 1 }
    // The selection holds element ids. It is remembered without a key, but the window leaves
    // composition whenever `okno` is cleared, so each opening starts from the defaults again.
    val otmecheny = remember {
        // Сразу отмечаем первую подпись и первую печать.
        val nach = mutableStateListOf<String>()
        // Because `svoi` lists the current profile first, the preselected signature and stamp come
        // from that profile whenever it has them.
        svoi.firstOrNull { it.tip == Tip.PODPIS }?.let { nach.add(it.id) }
        svoi.firstOrNull { it.tip == Tip.PECHAT }?.let { nach.add(it.id) }
        nach
    }
    // Each opening starts at 40 mm to the right and 8 mm above the line.
    val dx = remember { mutableFloatStateOf(SDVIG_VPRAVO) }
    val dy = remember { mutableFloatStateOf(SDVIG_PO_VERTIKALI) }

    AlertDialog(
        onDismissRequest = otmena,
        confirmButton = {
            TextButton(
                onClick = {
                    val gotovye = svoi.filter { it.id in otmecheny }.map { el ->
                        // Печать ставим правее и чуть выше подписи.
                        val sdvig = if (el.tip == Tip.PECHAT) {
                            (dx.floatValue + PECHAT_PRAVEE) to (dy.floatValue - PECHAT_VYSHE)
                        } else dx.floatValue to dy.floatValue
                        Postanovka(
                            nomerAbzaca = abzac.nomer,
                            tekst = abzac.tekst,
                            elementId = el.id,
                            dx = sdvig.first,
                            dy = sdvig.second
                        )
                    }
                    gotovo(gotovye)
                },
                enabled = otmecheny.isNotEmpty()
            ) { dobavitTekst() }
        },
        dismissButton = { TextButton(onClick = otmena) { otmenaTekst() } },
        title = { Text("«" + abzac.tekst.take(60) + "»", fontSize = 16.sp) },
        text = {
            Column {
                // With no elements at all, only this hint and the sliders are shown.
                if (svoi.isEmpty()) {
                    Text(
                        "Нет подписей и печатей — добавьте во вкладке «Подписи и печати».",
                        color = KRAS
                    )
                }
                svoi.forEach { el ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Clicking the row toggles the element the same way the checkbox
                                // does, so both stay in sync through `otmecheny`.
                                if (el.id in otmecheny) otmecheny.remove(el.id)
                                else otmecheny.add(el.id)
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = el.id in otmecheny,
                            onCheckedChange = {
                                if (it) otmecheny.add(el.id) else otmecheny.remove(el.id)
                            }
                        )
                        Text(el.imya + " · " + el.profil, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Правее начала строки: " + dx.floatValue.roundToInt() + " мм",
                    fontSize = 13.sp
                )
                // Horizontal offset from 0 to 150 mm to the right of the line start.
                Slider(value = dx.floatValue, onValueChange = { dx.floatValue = it }, valueRange = 0f..150f)
                Text(
                    "Выше (−) / ниже (+) строки: " + dy.floatValue.roundToInt() + " мм",
                    fontSize = 13.sp
                )
                // Vertical offset from 40 mm above (-40) to 20 mm below (+20) the line.
                Slider(value = dy.floatValue, onValueChange = { dy.floatValue = it }, valueRange = -40f..20f)
                // Only the horizontal gap is mentioned here. The stamp is also raised by
                // `PECHAT_VYSHE`.
                Text(
                    "Печать встанет на " + PECHAT_PRAVEE.roundToInt() + " мм правее подписи.",
                    color = Color.DarkGray, fontSize = 12.sp
                )
            }
        }
    )
}

// Подписи кнопок экрана.
@Composable private fun nazadTekst() = Text("← Назад")
@Composable private fun zakrytTekst() = Text("Закрыть")
@Composable private fun otmenaTekst() = Text("Отмена")
@Composable private fun dobavitTekst() = Text("Добавить")
/**
 * Label of the confirm button in the paragraph edit dialog.
 */
@Composable private fun poluchitTekst() = Text("Получить файл")
