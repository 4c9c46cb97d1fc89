package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Starts a save in the given scope and reports the outcome only through the passed state holders.
 * Callers watch zanyat for progress, oshibka for failure and gotovo for the written file.
 */
internal fun sohranit(
    scope: CoroutineScope,
    zanyat: MutableState<Boolean>, oshibka: MutableState<String>,
    kontekst: Context, dokument: Dokument, razm: SnapshotStateList<Razmeshchenie>,
    gotovo: MutableState<File?>, masshtab: MutableFloatState, kakPdf: Boolean
) {
    // The busy flag is set and the previous error cleared before the coroutine starts, so the
    // screen reflects the new save at once.
    zanyat.value = true; oshibka.value = ""
    scope.launch {
        val start = System.currentTimeMillis()
        try {
            // File writing runs on the IO dispatcher; the state updates after it run back in the
            // calling scope.
            val fayl = withContext(Dispatchers.IO) { sohranitDokument(dokument, kontekst, razm, kakPdf) }
            // The result is stored before logging, because the journal entry and the size report
            // below both read gotovo.
            gotovo.value = fayl
            // A journal entry is written only when a file came back. A null result still sends the
            // report with kb 0.
            gotovo.value?.let {
                Zhurnal.zapisat(kontekst, dokument.fayl, it, chtoPostavleno(razm.toList()), dokument.stranicy.size)
            }
            // stranic_s_podpisyu counts distinct page numbers among the placements. For example,
            // three placements on pages 0, 0 and 2 give 2. kb uses integer division, so a
            // 1500-byte file reports 1.
            Otchety.sobytie(kontekst, "sohraneno", JSONObject().put("format", dokument.format.name)
                .put("kakPdf", kakPdf).put("postavleno", razm.size)
                .put("stranic_s_podpisyu", razm.map { it.str }.distinct().size)
                .put("masshtab", masshtab.floatValue)
                .put("ms", System.currentTimeMillis() - start)
                .put("kb", gotovo.value?.let { it.length() / 1024 } ?: 0L))
        } catch (e: Sohranenie.Oshibka) {
            // A save error's own message is shown as is; any other failure gets a generic prefix
            // and falls back to the exception class name when there is no message.
            oshibka.value = e.message ?: "Не сохранилось"
            // Both failure branches report under the same tag, built from the document format, so
            // they can be counted together.
            Otchety.oshibka(kontekst, "sohranit_" + dokument.format.name, e)
        } catch (e: Throwable) {
            oshibka.value = "Не сохранилось: ${e.message ?: e.javaClass.simpleName}"
            Otchety.oshibka(kontekst, "sohranit_" + dokument.format.name, e)
        }
        // The busy flag is cleared after both success and every caught failure, since Throwable is
        // caught here and nothing escapes past this line.
        zanyat.value = false
    }
}

/**
 * Flips whether the stamp is drawn above the signature and reorders the placements to match. The
 * file saved so far is handed to uporyadochit along with them.
 */
internal fun pereklyuchitRezhim(
    kontekst: Context, nazad: SnapshotStateList<List<Razmeshchenie>>,
    razm: SnapshotStateList<Razmeshchenie>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState,
    pechatSverhu: MutableState<Boolean>, gotovo: MutableState<File?>
) {
    // shag receives the placement list before anything below changes it.
    shag(nazad, razm, vpered, poslShag)
    // Whether the stamp lies above the signature is persisted immediately after toggling, so it
    // survives leaving the editor.
    pechatSverhu.value = !pechatSverhu.value; Redaktor.zapomnit(kontekst, pechatSverhu.value)
    // The order is rebuilt only after the flag is flipped, because uporyadochit reads the new
    // value.
    uporyadochit(razm, pechatSverhu, gotovo)
}

internal fun masshtabirovat(
    mm: Float, razm: SnapshotStateList<Razmeshchenie>, nazad: SnapshotStateList<List<Razmeshchenie>>,
    vpered: SnapshotStateList<List<Razmeshchenie>>, poslShag: MutableLongState,
    listMm: MutableFloatState, gotovo: MutableState<File?>
) {
    // shag runs before the scale and widths change, so it sees the placements as they were.
    shag(nazad, razm, vpered, poslShag)
    // The old scale has to be read before it is overwritten, because the rescale loop below
    // divides by the new value and multiplies by the old one.
    val staryj = listMm.floatValue; listMm.floatValue = mm
    // Rescale every placement so it keeps its size relative to the new scale
    for (i in 0 until razm.size)
        // The new width is the old width times staryj / mm, clamped to 0.01..1; e.g. shir 0.3
        // going from scale 1.0 to 1.5 becomes 0.2, so the placement keeps the same absolute size.
        razm[i] = razm[i].copy(shir = (razm[i].shir * staryj / mm).coerceIn(0.01f, 1f))
    // Scaling changes the layout, so the previously saved file no longer matches and is discarded.
    gotovo.value = null
}

// Grows the selected box by dx/dy on each side, clamped to the page
internal fun rasshirit(
    ramka: MutableState<Pair<Int, FloatArray>?>, dx: Float, dy: Float
) {
    // When nothing is selected the box stays null. With dx 0.02, edges at 0.1 and 0.5 become 0.08
    // and 0.52. A negative dx or dy shrinks the box instead.
    ramka.value = ramka.value?.let { (str, b) ->
        val n = Fragmenty.norm(b)
        str to floatArrayOf(
            (n[0] - dx).coerceIn(0f, 1f),
            (n[1] - dy).coerceIn(0f, 1f),
            (n[2] + dx).coerceIn(0f, 1f),
            (n[3] + dy).coerceIn(0f, 1f)
        )
    }
}

internal fun zapustitPechat(
    scope: CoroutineScope, ramka: MutableState<Pair<Int, FloatArray>?>,
    kontekst: Context, dokument: Dokument, fragIdet: MutableState<String>
) {
    // The selected box is asserted non-null, so this may only be called while a fragment is
    // selected; otherwise it throws before any coroutine starts.
    val (str, granicy) = ramka.value!!
    // The page and bounds are taken at call time. A later change to the selection does not affect
    // the running job.
    scope.launch { Fragmenty.pechatFragmenta(kontekst, dokument, str, granicy, fragIdet) }
}

internal fun udalitRazmeshchenie(
    rec: Razmeshchenie, razm: SnapshotStateList<Razmeshchenie>,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState,
    vybran: MutableState<Long?>, gotovo: MutableState<File?>, podskazka: MutableState<String>
) {
    // shag is called while the entry is still in the list.
    shag(nazad, razm, vpered, poslShag)
    // Removal matches on id rather than object equality, so every entry with that id is removed
    // and the selection is cleared because it may have pointed at one of them.
    razm.removeAll { it.id == rec.id }; vybran.value = null; gotovo.value = null
    // The hint points the user to undo, because removal is immediate and not confirmed.
    podskazka.value = "Убрано. «↶ Отменить» — вернуть"
}

/**
 * Only forwards to vstavitFragment, whose parameter order differs from this one.
 */
@Suppress("LongParameterList")
internal fun vybratFragment(
    fragment: Fragmenty.Fragment, lenta: LazyListState, dokument: Dokument,
    razm: SnapshotStateList<Razmeshchenie>, schetchik: MutableLongState,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, vybran: MutableState<Long?>, rezhimVyd: MutableState<Boolean>,
    listMm: MutableFloatState, gotovo: MutableState<File?>, podskazka: MutableState<String>,
    ramka: MutableState<Pair<Int, FloatArray>?>, pechatSverhu: MutableState<Boolean>
) {
    vstavitFragment(lenta, dokument, razm, schetchik, nazad, vpered, poslShag, rezhimVyd, ramka,
        listMm, pechatSverhu, gotovo, vybran, podskazka, fragment)
}

@Suppress("LongParameterList")
internal fun vybratElement(
    element: Element, lenta: LazyListState, dokument: Dokument,
    razm: SnapshotStateList<Razmeshchenie>, nazad: SnapshotStateList<List<Razmeshchenie>>,
    vpered: SnapshotStateList<List<Razmeshchenie>>, poslShag: MutableLongState, rezhimVyd: MutableState<Boolean>,
    listMm: MutableFloatState, schetchik: MutableLongState, pechatSverhu: MutableState<Boolean>,
    gotovo: MutableState<File?>, vybran: MutableState<Long?>
) {
    // Only forwards to postavit, reordering the arguments to match its parameter list.
    postavit(lenta, dokument, razm, nazad, vpered, poslShag, rezhimVyd, listMm, schetchik, pechatSverhu,
        gotovo, vybran, element)
}

@Suppress("LongParameterList")
internal fun primenitShablon(
    razm: SnapshotStateList<Razmeshchenie>, shablon: Rasstanovki.Shablon, dokument: Dokument,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, schetchik: MutableLongState, listMm: MutableFloatState,
    pechatSverhu: MutableState<Boolean>, gotovo: MutableState<File?>
) {
    // shag sees the placements before the template's ones are added.
    shag(nazad, razm, vpered, poslShag)
    // Each new placement takes the next free id
    var id = schetchik.longValue
    // Each placement the template produces takes the current id and then increments the local
    // counter; writing it back afterwards means the next insert continues after the last id used,
    // e.g. 5 with three placements leaves schetchik at 8.
    razm.addAll(Rasstanovki.primenit(shablon, dokument, ShirinaMmRef(dokument, listMm)) { id++ })
    schetchik.longValue = id
    // The list is reordered after insertion, so the new placements also follow the
    // stamp-over-signature setting.
    uporyadochit(razm, pechatSverhu, gotovo)
    gotovo.value = null
}

/**
 * Stores the current placements under the given name. toList hands over a separate list, so later
 * edits here do not change what was passed.
 */
internal fun zapomnitRasstanovku(
    kontekst: Context, dokument: Dokument, razm: SnapshotStateList<Razmeshchenie>,
    listMm: MutableFloatState, oknoImeni: MutableState<Boolean>, imya: String
) {
    // The name is trimmed before saving, so names differing only in surrounding spaces are stored
    // the same way.
    Rasstanovki.zapomnit(kontekst, imya.trim(), dokument, razm.toList(), ShirinaMmRef(dokument, listMm))
    // The name dialog closes only after zapomnit returns. If it throws, the dialog stays open and
    // no event is sent.
    oknoImeni.value = false
    Otchety.sobytie(kontekst, "rasstanovka_zapomnena", JSONObject().put("mest", razm.size))
}
