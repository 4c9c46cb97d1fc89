/*
 * Shows a presentation as a list of slides and lets the user place signature and stamp elements on
 * chosen slides before saving. EkranPptx keeps all screen state in remembered Compose state:
 * slides, slide size, error text, the open slide, placements, the finished file and a running
 * flag. A background read fills the slides and the size. Tapping a slide opens OknoSlaydaPptx,
 * which appends PostanovkaP entries to the shared list. The bottom panel lists those entries and
 * starts sohranitPptx with the slide width in millimetres.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The presentation screen: it reads the file, lists the slides, lets the user pick
// elements and their positions on a slide, and starts saving.
@Composable
fun EkranPptx(d: Dokument, zakryt: () -> Unit) {
    // Every state below except okno and zapusk is keyed on d, so opening another document resets
    // it; okno and zapusk keep their values across a change of d.
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the file has not been read yet; the list view appears only once this is set.
    val slaydy: MutableState<List<Pptx.Slayd>?> = remember(d) { mutableStateOf(null) }
    // The default of 12192000 by 6858000 EMU stands in until loadPptx returns, so the width gives
    // 12192000 / 36000 ≈ 338.67 mm.
    val razmer: MutableState<Pair<Long, Long>> = remember(d) { mutableStateOf(12192000L to 6858000L) }
    val oshibka: MutableState<String> = remember(d) { mutableStateOf("") }
    val okno: MutableState<Pptx.Slayd?> = remember { mutableStateOf(null) }
    // Placements chosen in the slide dialog; the bottom panel edits this same list and the save
    // call reads it.
    val postanovki: SnapshotStateList<PostanovkaP> = remember(d) { mutableStateListOf<PostanovkaP>() }
    // The saved file is cleared whenever placements change, so the panel never offers a file that
    // no longer matches the list.
    val gotovo: MutableState<File?> = remember(d) { mutableStateOf(null) }
    val zapusk = remember { mutableStateOf(false) }

    // Ширина слайда в миллиметрах (36000 EMU в миллиметре).
    val shirinaSlaydaMm = (getRazmer(razmer).first / 36000f)

    // Keyed on d, so a new document cancels the running read and starts another one.
    LaunchedEffect(d) {
        try {
            // The file is read on the IO dispatcher, and both states are then set back in the
            // effect's coroutine.
            val (razmerSlayda: Pair<Long, Long>, spisok: List<Pptx.Slayd>) =
                withContext(Dispatchers.IO) { loadPptx(d) }
            // The size is set before the slides, so the width in millimetres is already updated
            // when the list first shows.
            setRazmer(razmer, razmerSlayda)
            setSlaydy(slaydy, spisok)
        } catch (t: CancellationException) { throw t }
        catch (t: Throwable) {
            // Slides stay null here, so the loading text is hidden by the check below and only
            // this error shows.
            setOshibka(oshibka, "Презентация не читается: ${t.message}")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Shapka(d, zakryt)

        KnopkaKakPdf(d)

        Text(
            text = "…или нажмите слайд — подпись и печать встанут в выбранное место (файл останется презентацией).",
            modifier = Modifier.padding(12.dp, 4.dp),
            color = Color.DarkGray,
            fontSize = 13.sp
        )

        val oshibkaText = getOshibka(oshibka)
        if (oshibkaText.isNotEmpty()) {
            Text(text = oshibkaText, modifier = Modifier.padding(12.dp), color = KRAS)
        }

        val spisok = getSlaydy(slaydy)
        if (spisok != null) {
            // weight(1f) gives the list all the leftover height and keeps NizOfisa at the bottom;
            // the Spacer in the else branch does the same job.
            LazyColumn(
                modifier = Modifier.weight(1.0f).fillMaxWidth(),
                contentPadding = PaddingValues(8.dp, 8.dp, 8.dp, 8.dp)
            ) {
                // Slide nomer is the item key, so numbers must be unique within the list.
                items(spisok.size, key = { idx -> spisok[idx].nomer }) { idx ->
                    SlaydKartochka(spisok, okno, postanovki, idx)
                }
            }
        } else {
            // The loading text shows only while there is no error.
            if (getOshibka(oshibka).isEmpty()) {
                Text(
                    text = "Читаю презентацию…",
                    modifier = Modifier.padding(12.dp)
                )
            }
            Spacer(Modifier.weight(1.0f))
        }
        // Entries are in the same order as postanovki, so an index from onRemove matches the list.
        // A deleted element shows as "?", and slides are numbered from 1 (slayd 0 shows as "слайд
        // 1").
        val list = postanovki.map { p ->
            val imya = Hranilishche.elementy.find { it.id == p.elementId }?.imya ?: "?"
            "$imya → слайд ${p.slayd + 1}"
        }
        // Removing an entry also drops the finished file, because it no longer matches the
        // placements.
        NizOfisa(
            list,
            onRemove = { idx: Int ->
                postanovki.removeAt(idx)
                setGotovo(gotovo, null)
            },
            file = getGotovo(gotovo),
            idet = getZapusk(zapusk),
            nazvanieKnopki = "Сохранить презентацию",
            onConfirm = {
                zapusk.value = true
                scope.launch { sohranitPptx(context, d, postanovki, shirinaSlaydaMm, gotovo, oshibka, zapusk) }
            }
        )
    }

    // The dialog sits outside the Column. Setting okno to null removes it, so its remembered
    // values start again from the defaults on the next open.
    val s = getOkno(okno)
    if (s != null) {
        OknoSlaydaPptx(d, s, postanovki, shirinaSlaydaMm, { setGotovo(gotovo, null) }) { setOkno(okno, null) }
    }
}

// Окно слайда: какие элементы поставить и куда. Без известного размера слайд считаем
// 12192000 EMU (338.67 мм) шириной, как EkranPptx до чтения файла.
@Composable
internal fun OknoSlaydaPptx(
    d: Dokument,
    s: Pptx.Slayd,
    postanovki: SnapshotStateList<PostanovkaP>,
    shirinaSlaydaMm: Float = 12192000L / 36000f,
    postavleno: () -> Unit = {},
    zakryt: () -> Unit,
) {
        // Only the elements ticked in otmecheny are placed, and they are added in the order of
        // Hranilishche.elementy.
        run {
            val otmecheny = rememberOtmecheny()
            // Positions are fractions of the slide width and height. The defaults are 0.78 and
            // 0.82, near the lower right corner.
            val x = remember { mutableFloatStateOf(0.78f) }
            val y = remember { mutableFloatStateOf(0.82f) }
            AlertDialog(
                onDismissRequest = zakryt,
                confirmButton = {
                    TextButton(
                        onClick = {
                            Hranilishche.elementy
                                .filter { otmecheny.contains(it.id) }
                                .forEach { e ->
                                    // Печать сдвигаем на 30 мм правее подписи, но не дальше 0.97 ширины слайда.
                                    val pechat = e.tip == Tip.PECHAT
                                    // One entry is added per ticked element, with no check for
                                    // entries already in the list. At 338.67 mm the stamp moves by
                                    // 30 / 338.67 ≈ 0.089, so 0.78 becomes 0.869. From 0.95 it
                                    // would become 1.039, which is capped to 0.97.
                                    postanovki += PostanovkaP(
                                        slayd = s.nomer,
                                        elementId = e.id,
                                        x = if (pechat)
                                            (x.floatValue + 30f / shirinaSlaydaMm).coerceAtMost(0.97f)
                                        else x.floatValue,
                                        y = y.floatValue
                                    )
                                }
                            postavleno()
                            zakryt()
                        },
                        enabled = otmecheny.isNotEmpty()
                    ) { sohranitLabel() }
                },
                dismissButton = {
                    TextButton(onClick = zakryt) { otmenaLabel() }
                },
                title = { Text("Слайд ${s.nomer + 1}", fontSize = 16.sp) },
                text = {
                    Column {
                        // VyborElementov receives the same otmecheny that enables the confirm
                        // button and filters the elements.
                        VyborElementov(otmecheny)
                        Text(
                            "Слева → справа: ${(x.floatValue * 100).roundToInt()} %",
                            fontSize = 13.sp
                        )
                        // The slider keeps the signature between 5 % and 95 % of the width; only
                        // the stamp shift can go past 95 %, up to the 0.97 cap.
                        Slider(
                            value = x.floatValue,
                            onValueChange = { setPolozhX(x, it) },
                            valueRange = 0.05f..0.95f
                        )
                        Text(
                            "Сверху → вниз: ${(y.floatValue * 100).roundToInt()} %",
                            fontSize = 13.sp
                        )
                        // The vertical position uses the same 5–95 % range and is never shifted,
                        // so signature and stamp share one height.
                        Slider(
                            value = y.floatValue,
                            onValueChange = { setPolozhY(y, it) },
                            valueRange = 0.05f..0.95f
                        )
                        Text(
                            "Печать встанет чуть правее подписи. Подвинуть можно потом в PowerPoint.",
                            color = Color.DarkGray,
                            fontSize = 12.sp
                        )
                    }
                }
            )
        }
}

/**
 * These are plain reads and writes of state values; a read made during composition still
 * subscribes the caller to changes.
 */
private fun getRazmer(s: MutableState<Pair<Long, Long>>): Pair<Long, Long> = s.value
private fun setRazmer(s: MutableState<Pair<Long, Long>>, v: Pair<Long, Long>) { s.value = v }
private fun getSlaydy(s: MutableState<List<Pptx.Slayd>?>): List<Pptx.Slayd>? = s.value
private fun setSlaydy(s: MutableState<List<Pptx.Slayd>?>, v: List<Pptx.Slayd>?) { s.value = v }
private fun getOshibka(s: MutableState<String>): String = s.value
private fun setOshibka(s: MutableState<String>, v: String) { s.value = v }
private fun getOkno(s: MutableState<Pptx.Slayd?>): Pptx.Slayd? = s.value
private fun setOkno(s: MutableState<Pptx.Slayd?>, v: Pptx.Slayd?) { s.value = v }
private fun getGotovo(s: MutableState<File?>): File? = s.value
private fun setGotovo(s: MutableState<File?>, v: File?) { s.value = v }
private fun getZapusk(s: MutableState<Boolean>): Boolean = s.value
/**
 * These setters let the sliders write the float state directly, which recomposes the percentage
 * labels above them.
 */
private fun setPolozhX(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun setPolozhY(s: MutableFloatState, v: Float) { s.floatValue = v }

// Подтверждение в окне слайда ставит выбранное в список (сохраняет кнопка внизу экрана).
@Composable
private fun sohranitLabel() = Text("Поставить")

/**
 * This is the dismiss label; the dismiss button only closes the dialog and adds nothing to the
 * placements.
 */
@Composable
private fun otmenaLabel() = Text("Отмена")
