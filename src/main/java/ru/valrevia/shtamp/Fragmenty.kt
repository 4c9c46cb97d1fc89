package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF

import androidx.compose.runtime.mutableStateListOf

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripperByArea

/**
 * Вырезание фрагментов страниц: рамка задаётся в долях сторон страницы (0..1)
 * и зажимается здесь в эти пределы.
 */
object Fragmenty {

    /** Фрагмент — вырезанный кусочек страницы. */
    data class Fragment(
        val id: String,
        val shirMm: Float,            // ширина в миллиметрах
        val podpis: String            // подпись фрагмента
    )

    /** Вырезанные фрагменты. */
    val bufer = mutableStateListOf<Fragment>()

    /**
     * Orders the corners and clamps them to 0..1, e.g. [0.8, 1.2, 0.2, 0.1] becomes [0.2, 0.1,
     * 0.8, 1.0].
     */
    fun norm(r: FloatArray): FloatArray =
        floatArrayOf(minOf(r[0], r[2]).coerceIn(0f, 1f), minOf(r[1], r[3]).coerceIn(0f, 1f),
                     maxOf(r[0], r[2]).coerceIn(0f, 1f), maxOf(r[1], r[3]).coerceIn(0f, 1f))

    /** Картинка выреза из отрисованной страницы. */
    fun kartinka(d: Dokument, str: Int, ramka: FloatArray): Bitmap {
        val r = norm(ramka)
        val polnaya = Dokumenty.stranica(d, str, 2600)
        val x = (r[0] * polnaya.width).toInt(); val y = (r[1] * polnaya.height).toInt()
        /**
         * At least 2 px, so a zero-width frame still yields a bitmap.
         */
        val w = ((r[2]-r[0]) * polnaya.width).toInt().coerceAtLeast(2)
        val h = ((r[3]-r[1]) * polnaya.height).toInt().coerceAtLeast(2)
        /**
         * The start is pulled back so that x + w and y + h never pass the bitmap edge.
         */
        return Bitmap.createBitmap(polnaya, x.coerceAtMost(polnaya.width-w), y.coerceAtMost(polnaya.height-h), w, h)
    }

    /** Белая заплатка шириной 400 пикселей с пропорциями выреза. */
    fun zaplatka(d: Dokument, str: Int, ramka: FloatArray): Bitmap {
        val r = norm(ramka)
        val (pw, ph) = d.stranicy[str]
        // Frame aspect ratio in page units, e.g. pw=600, ph=800, half by half gives k = 300/400 =
        // 0.75, so h = 533. The floor of 0.001 keeps a zero-height frame from dividing by zero.
        val k = ((r[2]-r[0]) * pw) / ((r[3]-r[1]) * ph).coerceAtLeast(0.001f)
        val w = 400; val h = (w / k).toInt().coerceIn(2, 8000)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFFFFF.toInt()) }
    }

    /** Текст внутри выделения на странице PDF. */
    fun tekst(c: Context, d: Dokument, str: Int, ramka: FloatArray): String {
        val r = norm(ramka)
        // PDFBox needs its resources initialised before the first load.
        PDFBoxResourceLoader.init(c.applicationContext)
        return PDDocument.load(d.fayl).use { doc ->
            val page = doc.getPage(str)
            val box = page.cropBox
            // Fractions are scaled by the size returned for the page rotation, so the region
            // matches the frame the user drew.
            val (pw, ph) = Geometriya.vidimyy(box.width, box.height, page.rotation)
            val strip = PDFTextStripperByArea()
            strip.sortByPosition = true
            strip.addRegion("r", RectF(
                r[0]*pw, r[1]*ph, r[2]*pw, r[3]*ph))
            strip.extractRegions(page)
            strip.getTextForRegion("r").trim()
        }
    }
}
