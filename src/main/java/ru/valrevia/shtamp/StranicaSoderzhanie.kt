/*
 * Draws one document page: its rendered bitmap (or a placeholder), the placements on the page, and
 * an interest frame with handles. The page bitmap loads asynchronously and is cached per document
 * and page index. Each placement is drawn by ElementNaStranice, given the page size in pixels.
 * Frame coordinates are fractions of the page size. In selection mode, a full-size overlay passes
 * gestures to obrabotkaZhesta, which reports the new frame through naRamku.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Содержимое одной страницы: картинка страницы, размещения,
 * рамка интереса с ручками и жесты в режиме выделения.
 */
@Composable
fun BoxWithConstraintsScope.StranicaSoderzhanie(
    dokument: Dokument,
    i: Int,
    naStranice: List<Razmeshchenie>,
    vybran: Long?,
    vybrat: (Long) -> Unit,
    izmenit: (Long, (Razmeshchenie) -> Razmeshchenie) -> Unit,
    ramka: FloatArray?,
    rezhimVyd: Boolean,
    naRamku: (FloatArray) -> Unit,
    context: Context
) {
    val shirinaPx = constraints.maxWidth.toFloat()
    val vysotaPx = constraints.maxHeight.toFloat()

    // Ширина рендера страницы: ширина области, округлённая вверх до шага 400 px.
    val shirinaRendera = ((shirinaPx / 400f).toInt() + 1) * 400
    // Keyed on document and page, so switching page resets the bitmap to null and shows the
    // placeholder until the new one loads.
    var картинка: Bitmap? by remember(dokument, i) { mutableStateOf(null) }
    // Also reruns when the render width step changes, e.g. an area 1080 px wide gives 1080/400 →
    // 2, then +1 → 1200 px.
    LaunchedEffect(dokument, i, shirinaRendera) {
        картинка = zagruzitStranicu(dokument, i, shirinaRendera)
    }
    картинка?.let { img ->
        Image(
            bitmap = img.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
    } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Страница ${i + 1}…", color = Color.Gray)
    }

    naStranice.forEach { r ->
        key(r.id) {
            // Cached per elementId. If the store returns no picture, the placement is not drawn.
            val kart = remember(r.elementId) { Hranilishche.kartinka(context, r.elementId) }
            if (kart != null) {
                ElementNaStranice(r, kart, shirinaPx, vysotaPx, vybran, vybrat, izmenit)
            }
        }
    }

    // Рамка интереса: в режиме выделения жесты передают её через naRamku.
    val ramkaTekushya = rememberUpdatedState(ramka)
    // The 28 dp touch zone for handles is larger than the 14 dp drawn handles, so they are easier
    // to grab.
    val razmerRuchki = with(LocalDensity.current) { 28.dp.toPx() }
    if (rezhimVyd) {
        Box(
            Modifier.fillMaxSize().pointerInput(i, shirinaPx, vysotaPx) {
                obrabotkaZhesta(shirinaPx, vysotaPx, razmerRuchki, naRamku, ramkaTekushya)
            }
        )
    }
    // r is read as left, top, right, bottom fractions; for example r[0]=0.25 on a 1080 px width
    // gives a 270 px offset.
    ramka?.let { raw ->
        val r = Fragmenty.norm(raw)
        val density = LocalDensity.current
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (r[0] * shirinaPx).roundToInt(),
                        (r[1] * vysotaPx).roundToInt()
                    )
                }
                .size(
                    width = with(density) { ((r[2] - r[0]) * shirinaPx).toDp() },
                    height = with(density) { ((r[3] - r[1]) * vysotaPx).toDp() }
                )
                .background(Color(0x332962FF))
                .border(2.dp, Color(0xFF2962FF))
        )
        // Белые ручки по углам и серединам сторон рамки.
        val rucka = with(density) { 14.dp.toPx() }
        val xs = listOf(r[0], (r[0] + r[2]) / 2f, r[2])
        val ys = listOf(r[1], (r[1] + r[3]) / 2f, r[3])
        // The 3×3 grid of corners, midpoints and centre gives nine points. The centre is skipped,
        // so eight handles are drawn.
        for (x in xs) for (y in ys) {
            if (x == (r[0] + r[2]) / 2f && y == (r[1] + r[3]) / 2f) continue
            Box(
                Modifier
                    .offset {
                        // Subtracting half the handle size centres each handle on its point.
                        IntOffset(
                            (x * shirinaPx - rucka / 2).roundToInt(),
                            (y * vysotaPx - rucka / 2).roundToInt()
                        )
                    }
                    .size(with(density) { rucka.toDp() })
                    .background(Color.White)
                    .border(2.dp, Color(0xFF2962FF))
            )
        }
    }
}
