package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/**
 * Сохранить проштампованный документ в подходящем виде: Word — по страницам,
 * PDF — как PDF, остальное — как картинку (или в PDF, если задано kakPdf).
 */
suspend fun sohranitDokument(
    dokument: Dokument,
    ctx: Context,
    razmeshcheniya: SnapshotStateList<Razmeshchenie>,
    kakPdf: Boolean
): File = when {
    // Word documents are checked first, before format, since they are saved page by page.
    dokument.docx != null -> Sohranenie.docxPoStranicam(
        ctx, dokument, razmeshcheniya.toList()
    )
    // Placements are copied to a plain list so later edits to the state list don't affect saving.
    dokument.format == Format.PDF -> Sohranenie.pdf(
        ctx, dokument, razmeshcheniya.toList()
    )
    else -> Sohranenie.kartinka(
        ctx, dokument, razmeshcheniya.toList(), kakPdf
    )
}
