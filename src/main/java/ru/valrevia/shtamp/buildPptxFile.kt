/*
 * Turns placements into image insertions for Sohranenie.pptx, one for each placement whose element
 * and image both exist.
 */
package ru.valrevia.shtamp

import android.content.Context
import java.io.File

// Собрать подписанный pptx: каждая расставленная печать — картинкой поверх своего слайда.
internal fun buildPptxFile(
    context: Context, dokument: Dokument,
    postanovki: List<PostanovkaP>, shirinaSlaydaMm: Float,
): File {
    val vstavki = postanovki.mapNotNull { p ->
        val el = Hranilishche.elementy.find { it.id == p.elementId } ?: return@mapNotNull null
        val png = Hranilishche.png(context, el.id) ?: return@mapNotNull null
        // The stamp width is a fraction of the slide width, clamped to 0.02–0.9. For example, 40
        // mm on a 254 mm slide gives about 0.157.
        Pptx.Vstavka(
            slayd = p.slayd, png = png, wPx = el.wPx, hPx = el.hPx,
            widthFrac = (el.shirinaMm / shirinaSlaydaMm).coerceIn(0.02f, 0.9f),
            cx = p.x, cy = p.y,
        )
    }
    return Sohranenie.pptx(context, dokument, vstavki)
}
