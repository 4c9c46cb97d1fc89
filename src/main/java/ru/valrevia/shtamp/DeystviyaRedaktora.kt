package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

// Helpers for the editor screen: page width, element ordering, undo and redo, and placing a fragment on the page.

// PDF page widths are stored in points (1/72 inch); other formats take the width from the state.
internal fun shirinaMm(dokument: Dokument, listMm: MutableFloatState, str: Int): Float =
    if (dokument.format == Format.PDF) dokument.stranicy[str].first.toFloat() * 25.4f / 72f
    else listMm.floatValue

// Describes the placed elements by type and name; anything not found in the store counts as text.
internal fun chtoPostavleno(raspradka: List<Razmeshchenie>): String =
    raspradka.joinToString(", ") { r ->
        Hranilishche.elementy.find { it.id == r.elementId }
            ?.let { "${it.tip.nazvanie} «${it.imya}»" } ?: "текст"
    }

internal fun onPaketChosen(
    razm: SnapshotStateList<Razmeshchenie>,
    scope: CoroutineScope,
    dokument: Dokument,
    listMm: MutableFloatState,
    paketIdet: MutableState<String>,
    paket: MutableState<List<File>>,
    app: Context,
    spisok: List<Uri>,
) {
    // With no documents chosen, progress and results are left as they were.
    if (spisok.isEmpty()) return
    // The template keeps positions rather than a rendered image; inserted text ("t-") is left out.
    val maket = razm.filter { !it.elementId.startsWith("t-") }
        .map { Rasstanovki.Mesto(it.elementId, dokument.stranicy.size > 1
                && it.str == dokument.stranicy.size - 1,
                it.str, it.cx, it.cy,
                it.shir * shirinaMm(dokument, listMm, it.str), it.ugol) }
    val shablon = Rasstanovki.Shablon("пакет", maket)
    // Progress text and earlier results are reset before the background work starts.
    paketIdet.value = "Подписываю 0 из ${spisok.size}…"
    paket.value = emptyList()
    scope.launch {
        paketVybor(spisok, app, paketIdet, shablon, paket)
    }
}

private fun tipElementa(r: Razmeshchenie): Tip? =
    Hranilishche.elementy.find { it.id == r.elementId }?.tip

// Orders placements by layer: "b-" items first, then stamp and signature (their order depends on the flag),
// elements missing from the store last.
internal fun uporyadochit(
    raspradka: SnapshotStateList<Razmeshchenie>,
    pechatSverhu: MutableState<Boolean>,
    gotovo: MutableState<File?>,
) {
    fun uroven(r: Razmeshchenie): Int = when {
        r.elementId.startsWith("b-") -> 0
        else -> when (tipElementa(r)) {
            null -> 3
            Tip.PECHAT -> if (pechatSverhu.value) 2 else 1
            Tip.PODPIS -> if (pechatSverhu.value) 1 else 2
            else -> 1
        }
    }
    // sortedWith is stable, so elements in the same layer keep their relative order.
    val novyi = raspradka.sortedWith(compareBy { uroven(it) })
    raspradka.clear()
    raspradka.addAll(novyi)
    gotovo.value = null
}

// With srazu set, steps less than 800 ms apart are merged into one undo step.
internal fun shag(
    historiya: SnapshotStateList<List<Razmeshchenie>>,
    raspradka: SnapshotStateList<Razmeshchenie>,
    budushee: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState,
    srazu: Boolean = false,
) {
    val seychas = System.currentTimeMillis()
    // A step is recorded unless srazu is set and under 800 ms passed since the last one; the
    // timestamp below is updated either way, so a continuous gesture keeps extending one undo
    // step.
    if (!srazu || seychas - poslShag.longValue >= 800) {
        historiya.add(raspradka.toList())        // current state goes into the undo snapshot
        // The undo history is capped at 200 snapshots; the oldest is dropped first.
        if (historiya.size > 200) historiya.removeAt(0)
        budushee.clear()                         // a new action drops the redo branch
    }
    poslShag.longValue = seychas
}

internal fun otmenit(
    nazad: SnapshotStateList<List<Razmeshchenie>>,
    vpered: SnapshotStateList<List<Razmeshchenie>>,
    razm: SnapshotStateList<Razmeshchenie>,
    vybran: MutableState<Long?>,
    gotovo: MutableState<File?>,
    podskazka: MutableState<String>,
) {
    // With an empty history undo does nothing and the redo list is left untouched.
    val snimok = nazad.removeLastOrNull() ?: return
    // The state being replaced moves to redo, so undo and redo mirror each other.
    vpered.add(razm.toList())
    razm.clear(); razm.addAll(snimok)
    // Selection and editing are cleared because the restored list may not contain those elements.
    vybran.value = null; gotovo.value = null
    podskazka.value = "Отменено. «↷» — вернуть"
}

internal fun vernut(
    vpered: SnapshotStateList<List<Razmeshchenie>>,
    nazad: SnapshotStateList<List<Razmeshchenie>>,
    razm: SnapshotStateList<Razmeshchenie>,
    vybran: MutableState<Long?>,
    gotovo: MutableState<File?>,
    podskazka: MutableState<String>,
) {
    val snimok = vpered.removeLastOrNull() ?: return
    // Redo pushes the current state back onto the undo history without the 200 cap or the redo
    // clearing done in shag.
    nazad.add(razm.toList())
    razm.clear(); razm.addAll(snimok)
    vybran.value = null; gotovo.value = null
    podskazka.value = "Возвращено"
}

internal fun onKartinkaChosen(
    scope: CoroutineScope, lenta: LazyListState, dokument: Dokument,
    razm: SnapshotStateList<Razmeshchenie>, app: Context, schetchik: MutableLongState,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, rezhimVyd: MutableState<Boolean>,
    listMm: MutableFloatState, ramka: MutableState<Pair<Int, FloatArray>?>,
    pechatSverhu: MutableState<Boolean>, gotovo: MutableState<File?>,
    vybran: MutableState<Long?>, podskazka: MutableState<String>,
    uri: Uri?,
) {
    if (uri != null) {
        scope.launch {
            // A picture that cannot be turned into a fragment is silently ignored.
            val fr = Fragmenty.izKartinki(app, uri) ?: return@launch
            vstavitFragment(lenta, dokument, razm, schetchik, nazad,
                vpered, poslShag, rezhimVyd, ramka, listMm,
                pechatSverhu, gotovo, vybran, podskazka, fr)
        }
    }
}

internal fun vstavitFragment(
    lenta: LazyListState, dokument: Dokument,
    razm: SnapshotStateList<Razmeshchenie>, schetchik: MutableLongState,
    nazad: SnapshotStateList<List<Razmeshchenie>>, vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, rezhimVyd: MutableState<Boolean>,
    ramka: MutableState<Pair<Int, FloatArray>?>,
    listMm: MutableFloatState, pechatSverhu: MutableState<Boolean>,
    gotovo: MutableState<File?>, vybran: MutableState<Long?>,
    podskazka: MutableState<String>, fr: Fragmenty.Fragment,
) {
    // The fragment goes on the first visible page, clamped into range so an index past the last
    // page cannot be used.
    val str = lenta.firstVisibleItemIndex.coerceIn(0, dokument.stranicy.size - 1)
    val novyi = schetchik.longValue; schetchik.longValue = novyi + 1
    // The snapshot is taken before the new element is added, so undo removes exactly this
    // insertion.
    shag(nazad, razm, vpered, poslShag)
    rezhimVyd.value = false
    ramka.value = null
    // Width is stored as a fraction of page width, clamped to 0.02..1; for example a 40 mm
    // fragment on a 210 mm page gives about 0.19, and one wider than the page is capped at 1.
    razm.add(Razmeshchenie(novyi, fr.id, str, 0.5f, 0.5f,
        (fr.shirMm / shirinaMm(dokument, listMm, str)).coerceIn(0.02f, 1f), 0f))
    // Reordering runs after the add so the new element lands in its layer; it also clears
    // gotovo.
    uporyadochit(razm, pechatSverhu, gotovo)
    vybran.value = novyi; gotovo.value = null
    podskazka.value = "${fr.podpis} вставлен в центр страницы ${str + 1} — перетащите пальцем; два пальца — размер и поворот; «↶» — отменить"
}
