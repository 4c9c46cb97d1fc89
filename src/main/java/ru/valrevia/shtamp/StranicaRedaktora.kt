/*
 * Renders two pieces of the editor UI: a clickable thumbnail card for one element, and a white
 * frame for a single document page whose content is drawn by StranicaSoderzhanie. The thumbnail
 * loads its bitmap from Hranilishche and falls back to a "?" when none comes back. The page frame
 * takes its height from the page's width-to-height ratio and reports selection changes upward
 * through onVybor. It passes placement edits upward through onObnovit, keyed by a Long id, so the
 * caller owns both the selection and the placement list.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Miniatyura(e: Element, nazhali: () -> Unit) {
    val context = LocalContext.current
    // remember keyed on e.id runs the load again only when the element id changes, not on every
    // recomposition; a null result falls through to the "?" placeholder.
    val kartinka = remember(e.id) { Hranilishche.kartinka(context, e.id) }
    Column(
        modifier = Modifier
            .width(92.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFFCFD8DC), RoundedCornerShape(10.dp))
            .clickable(onClick = nazhali)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.height(52.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (kartinka != null) {
                Image(
                    kartinka.asImageBitmap(),
                    e.imya,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text("?")
            }
        }
        // Both labels are cut to one line with an ellipsis, so each card keeps the same height
        // however long the name or profile text is.
        Text(e.imya, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            e.profil, fontSize = 10.sp,
            color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Parameters are forwarded to StranicaSoderzhanie, with ramka, rezhimVyd and naRamku defaulting to
 * no frame, selection mode off and a no-op callback.
 */
@Composable
internal fun Stranica(
    dokument: Dokument,
    nomerStranicy: Int,
    shirina: Float,
    visota: Float,
    razmeshcheniya: List<Razmeshchenie>,
    vybrannoe: Long?,
    onVybor: (Long?) -> Unit,
    onObnovit: (Long, (Razmeshchenie) -> Razmeshchenie) -> Unit,
    rezhimVyd: Boolean = false,
    ramka: FloatArray? = null,
    naRamku: (FloatArray) -> Unit = {},
) {
    val context = LocalContext.current
    val plotnost = LocalDensity.current
    // Frame height follows from the page proportions: shirina 210 and visota 297 give a ratio of
    // about 0.707, so a frame 300 dp wide is about 424 dp tall.
    val kadr = Modifier
        .fillMaxWidth()
        .aspectRatio(shirina / visota)
        .background(Color.White)
        .border(1.dp, Color(0xFFDDDDDD))

    // A tap on the page itself clears the current selection.
    val snyatVybor: suspend PointerInputScope.() -> Unit = remember(onVybor) {
        { detectTapGestures { onVybor(null) } }
    }
    // The key is nomerStranicy, not snyatVybor: pointerInput restarts its gesture coroutine only
    // when a key changes, so a new onVybor alone would not restart detection. Remembering
    // snyatVybor per onVybor keeps the lambda identity stable between recompositions.
    BoxWithConstraints(modifier = kadr.pointerInput(nomerStranicy, snyatVybor)) {
        StranicaSoderzhanie(dokument, nomerStranicy, razmeshcheniya, vybrannoe, onVybor, onObnovit, ramka, rezhimVyd, naRamku, context)
    }
}
