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

internal fun sohranit(
    korotina: CoroutineScope,
    zanyat: MutableState<Boolean>, oshibka: MutableState<String>,
    kontekst: Context, dokument: Dokument, postavleno: SnapshotStateList<Razmeshchenie>,
    gotovo: MutableState<File?>, masshtab: MutableFloatState, vlozetPdf: Boolean
) {
    // The busy flag is set and the previous error cleared before the coroutine starts, so the
    // screen reflects the new save at once.
    zanyat.value = true; oshibka.value = ""
    korotina.launch {
        val start = System.currentTimeMillis()
        try {
            // File writing runs on the IO dispatcher; the state updates after it run back in the
            // calling scope.
            val fayl = withContext(Dispatchers.IO) { sohranitDokument(dokument, kontekst, postavleno, vlozetPdf) }
            gotovo.value = fayl
            gotovo.value?.let {
                Zhurnal.zapisat(kontekst, dokument.fayl, it, chtoPostavleno(postavleno.toList()), dokument.stranicy.size)
            }
            Otchety.sobytie(kontekst, "sohraneno", JSONObject().put("format", dokument.format.name)
                .put("kakPdf", vlozetPdf).put("postavleno", postavleno.size)
                .put("stranic_s_podpisyu", postavleno.map { it.str }.distinct().size)
                .put("masshtab", masshtab.floatValue)
                .put("ms", System.currentTimeMillis() - start)
                .put("kb", gotovo.value?.let { it.length() / 1024 } ?: 0L))
        } catch (e: Sohranenie.Oshibka) {
            // A save error's own message is shown as is; any other failure gets a generic prefix
            // and falls back to the exception class name when there is no message.
            oshibka.value = e.message ?: "Не сохранилось"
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

internal fun pereklyuchitRezhim(
    kontekst: Context, aktivnoe: SnapshotStateList<List<Razmeshchenie>>,
    undoStack: SnapshotStateList<Razmeshchenie>, redoStack: SnapshotStateList<List<Razmeshchenie>>,
    schetchik: MutableLongState,
    ramka: MutableState<Boolean>, gotovo: MutableState<File?>
) {
    shag(aktivnoe, undoStack, redoStack, schetchik)
    // The new frame mode is persisted immediately after toggling, so it survives leaving the
    // editor.
    ramka.value = !ramka.value; Redaktor.zapomnit(kontekst, ramka.value)
    uporyadochit(undoStack, ramka, gotovo)
}

internal fun masshtabirovat(
    man: Float, aktimatica: SnapshotStateList<Razmeshchenie>, undoStack: SnapshotStateList<List<Razmeshchenie>>,
    redoStack: SnapshotStateList<List<Razmeshchenie>>, schetchik: MutableLongState,
    tekShir: MutableFloatState, gotovo: MutableState<File?>
) {
    shag(undoStack, aktimatica, redoStack, schetchik)
    // The old scale has to be read before it is overwritten, because the rescale loop below
    // divides by the new value and multiplies by the old one.
    val staryj = tekShir.floatValue; tekShir.floatValue = man
    // Rescale every placement so it keeps its size relative to the new scale
    for (i in 0 until aktimatica.size)
        // The new width is the old width times staryj / man, clamped to 0.01..1; e.g. shir 0.3
        // going from scale 1.0 to 1.5 becomes 0.2, so the placement keeps the same absolute size.
        aktimatica[i] = aktimatica[i].copy(shir = (aktimatica[i].shir * staryj / man).coerceIn(0.01f, 1f))
    // Scaling changes the layout, so the previously saved file no longer matches and is discarded.
    gotovo.value = null
}

// Grows the selected box by dx/dy on each side, clamped to the page
internal fun rasshirit(
    rect: MutableState<Pair<Int, FloatArray>?>, dx: Float, dy: Float
) {
    rect.value = rect.value?.let { (str, b) ->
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
    korotina: CoroutineScope, izrabotnyeBounds: MutableState<Pair<Int, FloatArray>?>,
    kontekst: Context, dokument: Dokument, podgotovkaPrint: MutableState<String>
) {
    // The selected box is asserted non-null, so this may only be called while a fragment is
    // selected; otherwise it throws before any coroutine starts.
    val (sN, bN) = izrabotnyeBounds.value!!
    korotina.launch { Fragmenty.pechatFragmenta(kontekst, dokument, sN, bN, podgotovkaPrint) }
}

internal fun udalitRazmeshchenie(
    rec: Razmeshchenie, aktimatica: SnapshotStateList<Razmeshchenie>,
    undoStack: SnapshotStateList<List<Razmeshchenie>>, redoStack: SnapshotStateList<List<Razmeshchenie>>,
    schetchik: MutableLongState,
    fokus: MutableState<Long?>, gotovo: MutableState<File?>, soobshchenie: MutableState<String>
) {
    shag(undoStack, aktimatica, redoStack, schetchik)
    // Removal matches on id rather than object equality, so every entry with that id is removed
    // and focus is cleared because it may have pointed at one of them.
    aktimatica.removeAll { it.id == rec.id }; fokus.value = null; gotovo.value = null
    soobshchenie.value = "Убрано. «↶ Отменить» — вернуть"
}

@Suppress("LongParameterList")
internal fun vybratFragment(
    fragment: Fragmenty.Fragment, fokus: LazyListState, dokument: Dokument,
    aktimatica: SnapshotStateList<Razmeshchenie>, sledId: MutableLongState,
    undoStack: SnapshotStateList<List<Razmeshchenie>>, redoStack: SnapshotStateList<List<Razmeshchenie>>,
    schetchik: MutableLongState, vybran: MutableState<Long?>, rezhim: MutableState<Boolean>,
    masshtab: MutableFloatState, gotovo: MutableState<File?>, soobshchenie: MutableState<String>,
    vstavlen: MutableState<Pair<Int, FloatArray>?>, pechatSverhu: MutableState<Boolean>
) {
    vstavitFragment(fokus, dokument, aktimatica, sledId, undoStack, redoStack, schetchik, rezhim, vstavlen,
        masshtab, pechatSverhu, gotovo, vybran, soobshchenie, fragment)
}

@Suppress("LongParameterList")
internal fun vybratElement(
    element: Element, fokus: LazyListState, dokument: Dokument,
    aktimatica: SnapshotStateList<Razmeshchenie>, undoStack: SnapshotStateList<List<Razmeshchenie>>,
    redoStack: SnapshotStateList<List<Razmeshchenie>>, schetchik: MutableLongState, ramka: MutableState<Boolean>,
    masshtab: MutableFloatState, sledId: MutableLongState, rezhim: MutableState<Boolean>,
    gotovo: MutableState<File?>, vybran: MutableState<Long?>
) {
    postavit(fokus, dokument, aktimatica, undoStack, redoStack, schetchik, ramka, masshtab, sledId, rezhim,
        gotovo, vybran, element)
}

@Suppress("LongParameterList")
internal fun primenitShablon(
    aktimatica: SnapshotStateList<Razmeshchenie>, shablon: Rasstanovki.Shablon, dokument: Dokument,
    undoStack: SnapshotStateList<List<Razmeshchenie>>, redoStack: SnapshotStateList<List<Razmeshchenie>>,
    schetchik: MutableLongState, sledId: MutableLongState, masshtab: MutableFloatState,
    ramka: MutableState<Boolean>, gotovo: MutableState<File?>
) {
    shag(undoStack, aktimatica, redoStack, schetchik)
    // Each new placement takes the next free id
    var id = sledId.longValue
    // Each placement the template produces takes the current id and then increments the local
    // counter; writing it back afterwards means the next insert continues after the last id used,
    // e.g. 5 with three placements leaves sledId at 8.
    aktimatica.addAll(Rasstanovki.primenit(shablon, dokument, ShirinaMmRef(dokument, masshtab)) { id++ })
    sledId.longValue = id
    uporyadochit(aktimatica, ramka, gotovo)
    gotovo.value = null
}

internal fun zapomnitRasstanovku(
    kontekst: Context, dokument: Dokument, aktimatica: SnapshotStateList<Razmeshchenie>,
    masshtab: MutableFloatState, dialog: MutableState<Boolean>, imya: String
) {
    // The name is trimmed before saving, so names differing only in surrounding spaces are stored
    // the same way.
    Rasstanovki.zapomnit(kontekst, imya.trim(), dokument, aktimatica.toList(), ShirinaMmRef(dokument, masshtab))
    dialog.value = false
    Otchety.sobytie(kontekst, "rasstanovka_zapomnena", JSONObject().put("mest", aktimatica.size))
}
