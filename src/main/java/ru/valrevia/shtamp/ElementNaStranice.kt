/*
 * Draws one placed bitmap as a box whose position, width and rotation come from a Razmeshchenie,
 * with cx, cy and shir kept as fractions that kfX and kfY scale into pixels. Gestures never change
 * razm directly: they report through naVybrat and naIzmenit, handing over an update function for
 * the caller to apply, so the box only moves when it is recomposed with the new value.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Places an element on the page and handles drag, zoom, rotate and tap on it.
@Composable
internal fun ElementNaStranice(
    razm: Razmeshchenie,
    bitmap: Bitmap,
    kfX: Float,
    kfY: Float,
    vybId: Long?,
    naVybrat: (Long) -> Unit,
    naIzmenit: (Long, (Razmeshchenie) -> Razmeshchenie) -> Unit
) {
    val plotnost = LocalDensity.current
    // For example, shir 0.5 with kfX 600 gives a width of 300 px.
    val shirinaPx = razm.shir * kfX
    // Height follows the bitmap's aspect ratio, so a 200x100 bitmap at shirinaPx = 300 px gets vysotaPx = 150
    // px.
    val vysotaPx = shirinaPx * bitmap.height / bitmap.width
    val id = razm.id
    // The graphicsLayer comes after offset and size, so it rotates around the box centre without
    // changing its layout bounds. The border is added after it, so the outline turns with the
    // image.
    val mod = Modifier
        .offset {
            // The offset sets the top-left corner, so half the size is subtracted to centre the
            // box on (cx, cy). For example, cx 0.5, kfX 600 and width 300 give x = 150.
            IntOffset(
                (razm.cx * kfX - shirinaPx / 2f).roundToInt(),
                (razm.cy * kfY - vysotaPx / 2f).roundToInt()
            )
        }
        .size(with(plotnost) { shirinaPx.toDp() }, with(plotnost) { vysotaPx.toDp() })
        .pointerInput(id, kfX, kfY) {
            // The handler is keyed on id, kfX and kfY, so it restarts with the current scale
            // factors. Each event also selects the element.
            detectTransformGestures { _, pan, zoom, rot ->
                naVybrat(id)
                // The update works from the r it is given, not the captured razm. Pan is divided
                // back into fractions, the centre is kept within 0..1 and the width within
                // 0.02..1, and the angle has no bounds.
                naIzmenit(id) { r ->
                    r.copy(
                        cx = (r.cx + pan.x / kfX).coerceIn(0f, 1f),
                        cy = (r.cy + pan.y / kfY).coerceIn(0f, 1f),
                        shir = (r.shir * zoom).coerceIn(0.02f, 1f),
                        ugol = r.ugol + rot
                    )
                }
            }
        }
        .pointerInput("tap$id") { detectTapGestures(onTap = { naVybrat(id) }) }
        .graphicsLayer { rotationZ = razm.ugol }
        .then(
            if (vybId == id) Modifier.border(
                1.5.dp,
                Color(0xFF2962FF)
            ) else Modifier
        )
    Box(mod, contentAlignment = Alignment.TopStart) {
        // fillMaxSize stretches the bitmap to the box, which already matches its aspect ratio, so
        // it is not distorted.
        Image(
            contentDescription = null,
            bitmap = bitmap.asImageBitmap(),
            modifier = Modifier.fillMaxSize()
        )
    }
}
