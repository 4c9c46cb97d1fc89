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
internal fun shirinaMm(dokument: Dokument, shirinaMmProxy: MutableFloatState, str: Int): Float =
    if (dokument.format == Format.PDF) dokument.stranicy[str].first.toFloat() * 25.4f / 72f
    else shirinaMmProxy.floatValue

// Describes the placed elements by type and name; anything not found in the store counts as text.
internal fun chtoPostavleno(raspradka: List<Razmeshchenie>): String =
    raspradka.joinToString(", ") { r ->
        Hranilishche.elementy.find { it.id == r.elementId }
            ?.let { "${it.tip.nazvanie} «${it.imya}»" } ?: "текст"
    }

internal fun onPaketChosen(
    skanRaspradka: SnapshotStateList<Razmeshchenie>,
    scope: CoroutineScope,
    skanDocument: Dokument,
    skanShirinaMmProxy: MutableFloatState,
    paketProgress: MutableState<String>,
    paketPodpisi: MutableState<List<File>>,
    app: Context,
    spiski: List<Uri>,
) {
    // With no documents chosen, progress and results are left as they were.
    if (spiski.isEmpty()) return
    // The template keeps positions rather than a rendered image; inserted text ("t-") is left out.
    val maket = skanRaspradka.filter { !it.elementId.startsWith("t-") }
        .map { Rasstanovki.Mesto(it.elementId, skanDocument.stranicy.size > 1
                && it.str == skanDocument.stranicy.size - 1,
                it.str, it.cx, it.cy,
                it.shir * shirinaMm(skanDocument, skanShirinaMmProxy, it.str), it.ugol) }
    val shablon = Rasstanovki.Shablon("пакет", maket)
    // Progress text and earlier results are reset before the background work starts.
    paketProgress.value = "Подписываю 0 из ${spiski.size}…"
    paketPodpisi.value = emptyList()
    scope.launch {
        paketVybor(spiski, app, paketProgress, shablon, paketPodpisi)
    }
}

private fun tipElementa(r: Razmeshchenie): Tip? =
    Hranilishche.elementy.find { it.id == r.elementId }?.tip

// Orders placements by layer: "b-" items first, then stamp and signature (their order depends on the flag),
// elements missing from the store last.
internal fun uporyadochit(
    raspradka: SnapshotStateList<Razmeshchenie>,
    dialogSeychasVisible: MutableState<Boolean>,
    redaktirovanieId: MutableState<File?>,
) {
    fun uroven(r: Razmeshchenie): Int = when {
        r.elementId.startsWith("b-") -> 0
        else -> when (tipElementa(r)) {
            null -> 3
            Tip.PECHAT -> if (dialogSeychasVisible.value) 2 else 1
            Tip.PODPIS -> if (dialogSeychasVisible.value) 1 else 2
            else -> 1
        }
    }
    // sortedWith is stable, so elements in the same layer keep their relative order.
    val novyi = raspradka.sortedWith(compareBy { uroven(it) })
    raspradka.clear()
    raspradka.addAll(novyi)
    redaktirovanieId.value = null
}

// With srazu set, steps less than 800 ms apart are merged into one undo step.
internal fun shag(
    historiya: SnapshotStateList<List<Razmeshchenie>>,
    raspradka: SnapshotStateList<Razmeshchenie>,
    budushee: SnapshotStateList<List<Razmeshchenie>>,
    poslednyyShag: MutableLongState,
    srazu: Boolean = false,
) {
    val seychas = System.currentTimeMillis()
    // A step is recorded unless srazu is set and under 800 ms passed since the last one; the
    // timestamp below is updated either way, so a continuous gesture keeps extending one undo
    // step.
    if (!srazu || seychas - poslednyyShag.longValue >= 800) {
        historiya.add(raspradka.toList())        // current state goes into the undo snapshot
        // The undo history is capped at 200 snapshots; the oldest is dropped first.
        if (historiya.size > 200) historiya.removeAt(0)
        budushee.clear()                         // a new action drops the redo branch
    }
    poslednyyShag.longValue = seychas
}

internal fun otmenit(
    historiya: SnapshotStateList<List<Razmeshchenie>>,
    budushee: SnapshotStateList<List<Razmeshchenie>>,
    raspradka: SnapshotStateList<Razmeshchenie>,
    vybrannyyId: MutableState<Long?>,
    redaktirovanieId: MutableState<File?>,
    soobshchenie: MutableState<String>,
) {
    // With an empty history undo does nothing and the redo list is left untouched.
    val snimok = historiya.removeLastOrNull() ?: return
    // The state being replaced moves to redo, so undo and redo mirror each other.
    budushee.add(raspradka.toList())
    raspradka.clear(); raspradka.addAll(snimok)
    // Selection and editing are cleared because the restored list may not contain those elements.
    vybrannyyId.value = null; redaktirovanieId.value = null
    soobshchenie.value = "Отменено. «↷» — вернуть"
}

internal fun vernut(
    budushee: SnapshotStateList<List<Razmeshchenie>>,
    historiya: SnapshotStateList<List<Razmeshchenie>>,
    raspradka: SnapshotStateList<Razmeshchenie>,
    vybrannyyId: MutableState<Long?>,
    redaktirovanieId: MutableState<File?>,
    soobshchenie: MutableState<String>,
) {
    val snimok = budushee.removeLastOrNull() ?: return
    // Redo pushes the current state back onto the undo history without the 200 cap or the redo
    // clearing done in shag.
    historiya.add(raspradka.toList())
    raspradka.clear(); raspradka.addAll(snimok)
    vybrannyyId.value = null; redaktirovanieId.value = null
    soobshchenie.value = "Возвращено"
}

internal fun onKartinkaChosen(
    scope: CoroutineScope, skanStranica: LazyListState, skanDocument: Dokument,
    skanRaspradka: SnapshotStateList<Razmeshchenie>, app: Context, skanSchetchik: MutableLongState,
    skanHistoriya: SnapshotStateList<List<Razmeshchenie>>, skanBudushee: SnapshotStateList<List<Razmeshchenie>>,
    skanDiarHistoriyu: MutableLongState, skanZasechka: MutableState<Boolean>,
    skanShirinaMmProxy: MutableFloatState, skanSdvigConteyner: MutableState<Pair<Int, FloatArray>?>,
    skanDialogSeychasVisible: MutableState<Boolean>, skanRedaktirovanieId: MutableState<File?>,
    skanVybrannyyId: MutableState<Long?>, skanSoobshchenie: MutableState<String>,
    uri: Uri?,
) {
    if (uri != null) {
        scope.launch {
            // A picture that cannot be turned into a fragment is silently ignored.
            val fr = Fragmenty.izKartinki(app, uri) ?: return@launch
            vstavitFragment(skanStranica, skanDocument, skanRaspradka, skanSchetchik, skanHistoriya,
                skanBudushee, skanDiarHistoriyu, skanZasechka, skanSdvigConteyner, skanShirinaMmProxy,
                skanDialogSeychasVisible, skanRedaktirovanieId, skanVybrannyyId, skanSoobshchenie, fr)
        }
    }
}

internal fun vstavitFragment(
    skanStranica: LazyListState, skanDocument: Dokument,
    skanRaspradka: SnapshotStateList<Razmeshchenie>, skanSchetchik: MutableLongState,
    skanHistoriya: SnapshotStateList<List<Razmeshchenie>>, skanBudushee: SnapshotStateList<List<Razmeshchenie>>,
    skanDiarHistoriyu: MutableLongState, skanZasechka: MutableState<Boolean>,
    skanSdvigConteyner: MutableState<Pair<Int, FloatArray>?>,
    skanShirinaMmProxy: MutableFloatState, skanDialogSeychasVisible: MutableState<Boolean>,
    skanRedaktirovanieId: MutableState<File?>, skanVybrannyyId: MutableState<Long?>,
    skanSoobshchenie: MutableState<String>, fr: Fragmenty.Fragment,
) {
    // The fragment goes on the first visible page, clamped into range so an index past the last
    // page cannot be used.
    val str = skanStranica.firstVisibleItemIndex.coerceIn(0, skanDocument.stranicy.size - 1)
    val novyi = skanSchetchik.longValue; skanSchetchik.longValue = novyi + 1
    // The snapshot is taken before the new element is added, so undo removes exactly this
    // insertion.
    shag(skanHistoriya, skanRaspradka, skanBudushee, skanDiarHistoriyu)
    skanZasechka.value = false
    skanSdvigConteyner.value = null
    // Width is stored as a fraction of page width, clamped to 0.02..1; for example a 40 mm
    // fragment on a 210 mm page gives about 0.19, and one wider than the page is capped at 1.
    skanRaspradka.add(Razmeshchenie(novyi, fr.id, str, 0.5f, 0.5f,
        (fr.shirMm / shirinaMm(skanDocument, skanShirinaMmProxy, str)).coerceIn(0.02f, 1f), 0f))
    // Reordering runs after the add so the new element lands in its layer; it also clears
    // redaktirovanieId.
    uporyadochit(skanRaspradka, skanDialogSeychasVisible, skanRedaktirovanieId)
    skanVybrannyyId.value = novyi; skanRedaktirovanieId.value = null
    skanSoobshchenie.value = "${fr.podpis} вставлен в центр страницы ${str + 1} — перетащите пальцем; два пальца — размер и поворот; «↶» — отменить"
}
