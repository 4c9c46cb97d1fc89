package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import org.json.JSONObject

// Helper functions for the signature pad screen: reading the stored points and stroke width,
// drawing the signature strokes onto a canvas, and saving the finished signature as a stamp.
private fun getLinii(tekushchiy: MutableState<List<Offset>>): List<Offset> {
    return tekushchiy.value;
}

private fun getTolshchina(tolshchina: MutableFloatState): Float {
    return tolshchina.floatValue;
}

private fun getNazvanie(nazvanie: MutableState<String>): String {
    return nazvanie.value;
}

/**
 * Draws every finished stroke and the current one in SINIY_RUCHKA, as straight segments between
 * the recorded points.
 */
internal fun ekranPodpisPaltsemRisovat(plotnost: Float, rosherki: SnapshotStateList<List<Offset>>, tolshchina: MutableFloatState, tekushchiy: MutableState<List<Offset>>, canvas: DrawScope): Unit {
    // Width is scaled by plotnost so a stroke keeps its visual thickness at any canvas scale; with
    // Round caps and joins, segment corners stay smooth.
    val stroke = Stroke(width = getTolshchina(tolshchina) * plotnost, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Finished strokes followed by the stroke currently being drawn
    val iter = (rosherki + listOf(getLinii(tekushchiy))).iterator()
    while (iter.hasNext()) {
        val line = iter.next()
        // A stroke with one point has no segment for lineTo, so single taps draw nothing.
        if (line.size > 1) {
            val path = Path()
            path.moveTo(line[0].x, line[0].y)
            val tochki = line.drop(1).iterator()
            while (tochki.hasNext()) {
                val offset = tochki.next()
                path.lineTo(offset.x, offset.y)
            }
            canvas.drawPath(path, Color(Generator.SINIY_RUCHKA), style = stroke)
        }
    }
    return Unit
}

// Moves all items of the second list into the first one in reverse order and empties the second
internal fun <T> ekranPodpisPaltsemOchistit(kuda: SnapshotStateList<T>, otkuda: SnapshotStateList<T>) {
    // Reversal means the last item of otkuda lands first in kuda, e.g. otkuda [a, b, c] is
    // appended as [c, b, a].
    kuda.addAll(otkuda.reversed())
    // The clear comes after addAll. The other way round, nothing would be moved.
    otkuda.clear()
}

internal fun ekranPodpisPaltsemKnopkaOk(rosherki: SnapshotStateList<List<Offset>>, plotnost: Float, context: Context, onGotovo: () -> Unit, tolshchina: MutableFloatState, podpis: MutableState<String>) {
    // Only finished strokes are saved; the in-progress stroke in linii is not included.
    val linii = rosherki.map { line -> line.map { offset -> offset.x to offset.y } }
    // The width passed is the same tolshchina × plotnost used on screen, so the saved strokes
    // match the drawn thickness.
    val bitmap: Bitmap? = Generator.podpisIzLiniy(linii, getTolshchina(tolshchina) * plotnost)
    // A null bitmap skips storing, the event report and onGotovo, so the screen stays open.
    if (bitmap != null) {
        val nazvanie = getNazvanie(podpis)
        // A blank name falls back to the default label "Подпись".
        Hranilishche.dobavit(context, Tip.PODPIS, if (nazvanie.isBlank()) "Подпись" else nazvanie, Sostoyanie.profil, bitmap)
        // rosherkov counts only finished strokes, the same ones that were saved.
        val dannye = JSONObject().put("tip", "PODPIS").put("sposob", "palcem").put("rosherkov", rosherki.size)
        Otchety.sobytie(context, "element_dobavlen", dannye)
        // onGotovo is called only after the element is stored and the event is reported.
        onGotovo()
    }
}
