/*
 * Turns the placed stamps into cell insertions and passes them to Sohranenie.xlsx, which produces
 * the resulting workbook file.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

// Сборка итогового файла: печати вставляются по своим ячейкам.
internal fun sobratFayl(
    kontekst: Context,
    dokument: Dokument,
    postanovki: SnapshotStateList<PostanovkaX>
): File {
    // A placement is silently dropped if its element is gone from Hranilishche.elementy or has no
    // PNG. The remaining placements keep their order.
    val vstavki = postanovki.mapNotNull { p ->
        val element = Hranilishche.elementy.find { it.id == p.elementId } ?: return@mapNotNull null
        val png = Hranilishche.png(kontekst, element.id) ?: return@mapNotNull null
        // Sheet and cell come from the placement, image size from the element, and dx/dy become
        // offsets in millimetres.
        Xlsx.Vstavka(
            list = p.list, st = p.st, str = p.str,
            png = png, wPx = element.wPx, hPx = element.hPx,
            wMm = element.shirinaMm, smeshHMm = p.dx, smeshVMm = p.dy
        )
    }
    return Sohranenie.xlsx(kontekst, dokument, vstavki)
}
