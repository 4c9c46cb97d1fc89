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
 * Checks the selection box first, then works on scope: kopir copies the cut piece into
 * Fragmenty.bufer, and zaplata covers the area with a white patch. Both can run in one call.
 */
internal fun sRamkoy(
    scope: CoroutineScope,
    ramka: MutableState<Pair<Int, FloatArray>?>,
    oshibka: MutableState<String>,
    fragIdet: MutableState<String>,
    dokument: Dokument,
    razm: SnapshotStateList<Razmeshchenie>,
    c: Context,
    listMm: MutableFloatState,
    nazad: SnapshotStateList<List<Razmeshchenie>>,
    vpered: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState,
    schetchik: MutableLongState,
    pechatSverhu: MutableState<Boolean>,
    gotovo: MutableState<File?>,
    rezhimVyd: MutableState<Boolean>,
    podskazka: MutableState<String>,
    kopir: Boolean,
    zaplata: Boolean
) {
    // When poluchitRamku gives null, the function returns with no error and no progress text.
    val (str, raw) = poluchitRamku(ramka) ?: return
    val n = Fragmenty.norm(raw)
    // Normalized page fractions; a box under 1% of the page width or 0.5% of its height is
    // rejected before any work starts.
    if (n[2] - n[0] < 0.01f || n[3] - n[1] < 0.005f) {
        zadatOshibku(oshibka, "Выделите область побольше")
        return
    }
    zadatFragIdet(fragIdet, "Вырезаю…")
    scope.launch {
        try {
            if (kopir) {
                // Only the cutting of the bitmap runs on Dispatchers.IO. The buffer and placement
                // updates run back in scope's own context.
                val b = withContext(Dispatchers.IO) { ramkaBitmap(dokument, str, n) }
                // The label number comes from the buffer size before this add, so the first
                // fragment is "1".
                Fragmenty.bufer.add(
                    Fragmenty.Fragment(
                        Hranilishche.vremennyy(b),
                        (n[2] - n[0]) * shirinaMm(dokument, listMm, str),
                        "Фрагмент ${Fragmenty.bufer.size + 1}"
                    )
                )
            }
            if (zaplata) {
                // The undo snapshot is taken before the patch is inserted, so undo removes it.
                shag(nazad, razm, vpered, poslShag)
                val elementId = Hranilishche.vremennyy(Fragmenty.zaplatka(dokument, str, n), "b-")
                // The counter value is taken as this placement's id, and the counter is moved on
                // by one, so the next placement gets a new id.
                val id = poluchitSchetchik(schetchik)
                zadatSchetchik(schetchik, id + 1)
                // The patch goes in at index 0 so it sits below every other placement before
                // reordering. Its centre is the middle of the box, and its width is the box's
                // width fraction.
                razm.add(0, Razmeshchenie(id, elementId, str, (n[0] + n[2]) / 2, (n[1] + n[3]) / 2, n[2] - n[0], 0f))
                uporyadochit(razm, pechatSverhu, gotovo)
                zadatGotovo(gotovo, null)
            }
            Otchety.sobytie(c, "fragment", JSONObject().put("kopir", kopir).put("zaplata", zaplata))
            zadatRamku(ramka, null)
            zadatRezhimVyd(rezhimVyd, false)
            zadatPodskazku(
                podskazka,
                when {
                    // kopir is true in both of these branches, so bufer already holds the fragment
                    // added above and last() does not throw.
                    kopir && zaplata ->
                        "Вырезано: место закрыто белым, кусок — в «📋 ${Fragmenty.bufer.last().podpis}» внизу. Вставить — нажмите его. «↶ Отменить» — вернуть как было"

                    kopir ->
                        "Скопировано в «📋 ${Fragmenty.bufer.last().podpis}» внизу — нажмите, чтобы вставить (можно и в другой документ)"

                    else -> "Закрашено белым. «↶ Отменить» — вернуть"
                }
            )
        } catch (e: Throwable) {
            // A null exception message shows up as the text "null" here.
            zadatOshibku(oshibka, "Не получилось: ${e.message}")
            Otchety.oshibka(c, "fragment", e)
        }
        // This runs after both success and failure, so the progress text is always cleared.
        zadatFragIdet(fragIdet, "")
    }
}

/**
 * Replaces the placement that has the given id with f applied to it. Any change resets gotovo to
 * null.
 */
internal fun izmenit(
    list: SnapshotStateList<Razmeshchenie>, undo: SnapshotStateList<List<Razmeshchenie>>,
    redo: SnapshotStateList<List<Razmeshchenie>>, poslShag: MutableLongState, gotovo: MutableState<File?>,
    id: Long, f: (Razmeshchenie) -> Razmeshchenie
) {
    val i = list.indexOfFirst { it.id == id }
    if (i >= 0) {
        // Nothing is recorded for undo when the id is not found, so a missing id leaves the
        // history unchanged.
        shag(undo, list, redo, poslShag, true)
        list[i] = f(list[i])
        zadatGotovo(gotovo, null)
    }
}

/**
 * Places the element on the first visible page, next to its pair when that page has one. The undo
 * snapshot is taken before anything changes.
 */
internal fun postavit(
    lenta: LazyListState, dokument: Dokument, list: SnapshotStateList<Razmeshchenie>,
    undo: SnapshotStateList<List<Razmeshchenie>>, redo: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, rezhimVyd: MutableState<Boolean>, listMm: MutableFloatState,
    schetchik: MutableLongState, pechatSverhu: MutableState<Boolean>, gotovo: MutableState<File?>,
    poslId: MutableState<Long?>, element: Element
) {
    shag(undo, list, redo, poslShag)
    zadatRezhimVyd(rezhimVyd, false)
    // The page is the first visible list item, clamped to a valid index. At least one page must
    // exist, or coerceIn throws.
    val str = lenta.firstVisibleItemIndex.coerceIn(0, dokument.stranicy.size - 1)
    val pw = dokument.stranicy[str].first.toFloat()
    val shir = shirinaMm(dokument, listMm, str)
    val id = poluchitSchetchik(schetchik)
    zadatSchetchik(schetchik, id + 1)
    // Element millimetres become a share of the page width. For example, 40 mm on a 210 mm page
    // gives about 0.19. The share is kept between 0.01 and 0.95.
    val shirStr = (element.shirinaMm / shir).coerceIn(0.01f, 0.95f)

    // Высота размещения в долях высоты страницы.
    val pw2 = dokument.stranicy[str].first
    val ph2 = dokument.stranicy[str].second
    // Gives the height as a share of page height: width share × hPx/wPx × page width/height. For
    // example, 0.3 × 100/200 × 595/842 ≈ 0.106. A wPx of 0 counts as 1.
    fun vysotaVDolyah(r: Razmeshchenie, e: Element?) =
        if (e == null) 0f else r.shir * e.hPx / e.wPx.coerceAtLeast(1) * pw2 / ph2

    // This finds the last placement on this page whose stored element has the opposite type. A
    // placement whose element is no longer in storage has a null type and never matches.
    val drugoj = list.lastOrNull {
        it.str == str && Hranilishche.elementy.find { e -> e.id == it.elementId }?.tip ==
            if (element.tip == Tip.PECHAT) Tip.PODPIS else Tip.PECHAT
    }

    // Ставится рядом с парным элементом на той же странице; без пары — около центра.
    val (cx, cy) = when {
        // A seal is placed three quarters of the signature's width to the right, and 15% of the
        // signature's height lower. A signature mirrors this to the left and higher.
        drugoj != null && element.tip == Tip.PECHAT ->
            (drugoj.cx + drugoj.shir * 0.75f) to (drugoj.cy + vysotaVDolyah(
                drugoj,
                Hranilishche.elementy.find { it.id == drugoj.elementId }) * 0.15f)

        drugoj != null && element.tip == Tip.PODPIS ->
            (drugoj.cx - drugoj.shir * 0.75f) to (drugoj.cy - vysotaVDolyah(
                drugoj,
                Hranilishche.elementy.find { it.id == drugoj.elementId }) * 0.15f)

        element.tip == Tip.PECHAT -> 0.55f to 0.55f // чуть правее и ниже центра
        else -> 0.42f to 0.5f
    }
    // The centre is kept between 0.03 and 0.97 on both axes, so a pair offset cannot push the
    // element past the page edge.
    list.add(
        Razmeshchenie(
            id, element.id, str, cx.coerceIn(0.03f, 0.97f), cy.coerceIn(0.03f, 0.97f), shirStr, 0f
        )
    )
    uporyadochit(list, pechatSverhu, gotovo)
    zapisatId(poslId, id)
    zadatGotovo(gotovo, null)
}

/**
 * Puts text, rendered as a bitmap, near the middle of the first visible page. Blank text returns
 * before an undo snapshot is taken.
 */
internal fun postavitTekst(
    lenta: LazyListState, dokument: Dokument, list: SnapshotStateList<Razmeshchenie>,
    c: Context, undo: SnapshotStateList<List<Razmeshchenie>>, redo: SnapshotStateList<List<Razmeshchenie>>,
    poslShag: MutableLongState, rezhimVyd: MutableState<Boolean>, schetchik: MutableLongState,
    listMm: MutableFloatState, poslId: MutableState<Long?>, gotovo: MutableState<File?>, tekst: String,
    vysotaStroki: Float = 4.5f, цвет: Int = android.graphics.Color.BLACK
) {
    if (tekst.isBlank()) return
    shag(undo, list, redo, poslShag)
    zadatRezhimVyd(rezhimVyd, false)
    val bmp = Generator.tekst(tekst, цвет)
    val elementId = Hranilishche.vremennyy(bmp)
    val str = lenta.firstVisibleItemIndex.coerceIn(0, dokument.stranicy.size - 1)
    // An empty line count is raised to 1 so the width never becomes zero.
    val strok = tekst.lines().size.coerceAtLeast(1)
    // The width in mm is the bitmap's aspect ratio times the line height times the line count. For
    // example, a 300×100 bitmap with 2 lines at 4.5 gives 3·4.5·2 = 27 mm.
    val shirV = bmp.width.toFloat() / bmp.height * vysotaStroki * strok // мм
    val id = poluchitSchetchik(schetchik)
    zadatSchetchik(schetchik, id + 1)
    list.add(
        Razmeshchenie(
            id,
            elementId,
            str,
            0.5f,
            0.6f,
            (shirV / shirinaMm(dokument, listMm, str)).coerceIn(0.01f, 0.95f),
            0f
        )
    )
    zapisatId(poslId, id)
    zadatGotovo(gotovo, null)
    Otchety.sobytie(c, "tekst_postavlen", JSONObject().put("dlina", tekst.length))
}
